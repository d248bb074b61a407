package crypto;

/**
 * SEQUENCE of an identifier followed by a value whose decoder is chosen by that identifier.
 */
public class TextField extends BerReader
{
    /**
     * Tag 48 is 0x30, a SEQUENCE.
     */
    public OidValue    reader;
    public ChainedCodec2   decoderChain;
    
    public TextField()
    {
        this.reader     = new OidValue();
        this.decoderChain = new ChainedCodec2(160);
        this.tag         = 48;
    }  // end constructor

    @Override
    public int parseBody(
        byte[] contents,
        int offset)
    { 
        // The identifier is read first. If it is incomplete, the offset is returned so parsing
        // resumes here.
        offset = this.reader.readValue(
                        contents,
                        offset);

        if (!this.reader.done)
            return offset;

        // The identifier decides which value type the chain decodes.
        if (reader.oidString.equals(
                StringConstants.stringConstant44))
            {
            offset = this.decoderChain.decodeWith(
                        contents,
                        offset,
                        new FieldWriter());
            // An incomplete value returns early, and the end-of-contents check waits for the next
            // call.
            if (!this.decoderChain.done)
                return offset;

        }  else if (
            this.reader.oidString.equals(
                    StringConstants.stringConstant45))
        {
            offset = this.decoderChain.decodeWith(
                    contents,
                    offset,
                    new OctetString());
            if (!this.decoderChain.done)
                return offset;
        }
        else
            new ProtocolException(
                    224,
                    TripleFormatter.formatTripleSixteenth(
                            860,
                            44,
                            17) + this.reader.oidString);

        return readEoc(
                    contents,
                    offset);
    }


    @Override
    public void encodeTo(BerNode berNode)
    throws ProtocolException
    {
        // Both parts are encoded into a temporary node, then written wrapped in this element's
        // tag.
        BerNode accum = new BerNode();
        this.reader.encodeTo(accum);
        this.decoderChain.encodeTo(accum);
        accum.tag = this.tag;
        berNode.write(accum.toBytes());
    }
    
}  // end class TextField
