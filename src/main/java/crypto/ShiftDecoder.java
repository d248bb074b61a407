package crypto;

public class ShiftDecoder extends FeedbackModeCipher
{
    public int[] expandedKey;
    
    public ShiftDecoder(
        byte[] key,
        byte[] iv,
        int size,
        int mode,
        int direction)
    {
        super(
                iv,
                8,
                8,
                size,
                mode,
                direction);
        // Holds 32 ints, filled from key starting at offset 0.
        this.expandedKey = new int[32];
        DesKeySchedule.expand(
                key,
                0,
                this.expandedKey);
        this.finished = true;
    } // end constructor

    @Override
    public void transformBlock() throws Exception
    {
        // Directions 3, 4 and 6 shrink the buffer with the expanded key. Every other direction
        // expands it.
        if ((this.mode != 4)
                && (this.mode != 3)
                && (this.mode != 6))
            DesKeySchedule.expand(
                    this.counter,
                    this.expandedKey);
        else
            DesKeySchedule.shrink(
                    this.counter,
                    this.expandedKey);
    } // end public void transformBlock()

}  // end class ShiftDecoder
