/*
 * A BER value with tag 3 whose raw bytes sit in contents and are written out unchanged by
 * writeValue under that tag.
 */
package crypto;

public class BytesValue extends BerReader
{
    public BytesValue()
    {
        tag=3;
    }

    public BytesValue(byte[] value)
    {
        tag=3;
        this.contents=value;
    }

    @Override
    public void encodeTo(BerNode writer) throws ValidationException
    {
        writer.writeValue(contents,tag);
    }
}
// End of BytesValue.java
