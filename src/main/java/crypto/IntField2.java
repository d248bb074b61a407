/*
 * A tag-2 BER integer whose contents are written through writeTagged under that tag.
 */
package crypto;

public class IntField2 extends BerReader
{
    public IntField2()
    {
        tag=2;
    }

    @Override
    public void encodeTo(BerNode writer) throws ValidationException
    {
        writer.writeTagged(contents,tag);
    }
}
// End of IntField2.java
