/*
 * A FeedbackModeCipher whose constructor runs KeyExpander.expandKey once into table2 and then
 * marks itself finished. Its transformBlock applies table2 to the inherited counter with the
 * forward routine, or with the inverse routine in modes 3 and 4.
 */
package crypto;

public class HuffmanTableReader extends FeedbackModeCipher {

    public int[] table2 = new int[120];
    public int expansion_bits = 16;
    public int pwd_size = 10;

    public HuffmanTableReader(byte[] transformers, byte[] key, int offset, int length,
            int transformCount, int mode) {
        // transformCount is passed for two superclass parameters and is also kept as
        // expansion_bits.
        super(key, transformCount, transformCount, offset, length, mode);
        this.expansion_bits = transformCount;
        // In modes 3 and 4, table2 is passed as the third argument of expandKey; in other modes it
        // is the fourth. The other slot gets a 120-entry array that is then dropped, and pwd_size
        // takes the return value.
        if (this.mode != 4 && this.mode != 3) {
            this.pwd_size = KeyExpander.expandKey(transformers, transformCount, new int[120], this.table2);
        } else {
            this.pwd_size = KeyExpander.expandKey(transformers, transformCount, this.table2, new int[120]);
        }
        this.finished = true;
    }

    @Override
    public void transformBlock() throws Exception {
        if (this.mode != 4 && this.mode != 3) {
            KeyExpander.expandKeyForward(this.counter, this.table2, this.pwd_size, this.expansion_bits);
        } else {
            KeyExpander.expandKeyInverse(this.counter, this.table2, this.pwd_size, this.expansion_bits);
        }
    }
}
