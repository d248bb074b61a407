/*
 * A tag-48 constructed BER value made of two integer children, parsed in order and encoded by
 * wrapping both children's encoding under its own tag.
 */
package crypto;

/**
 * Constructed field holding two integer fields
 */
public class CompositeField extends BerReader
{
    public IntField2 firstField=new IntField2();
    public IntField2 secondField=new IntField2();

    public CompositeField()
    {
        tag=48;
    }

    @Override
    public int parseBody(byte[] data, int pos)
    {
        pos=firstField.readValue(data,pos);
        // When the first integer is not yet done, the position is returned at once, so the second
        // is never read past incomplete data.
        if(!firstField.done)
            return pos;

        pos=secondField.readValue(data,pos);
        if(!secondField.done)
            return pos;

        return readEoc(data,pos);
    }

    @Override
    public void encodeTo(BerNode writer) throws ValidationException
    {
        BerNode subWriter=new BerNode();
        firstField.encodeTo(subWriter);
        secondField.encodeTo(subWriter);
        subWriter.tag=tag;
        writer.writeBytes(subWriter.toByteArray());
    }
}
// End of CompositeField.java
