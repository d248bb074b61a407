package crypto;

/**
 * SEQUENCE of three fixed elements, an optional [0] element and any
 * remaining bytes, which are kept as they are.
 */
public class FilteredDecoder extends BerReader
{
    public TransferConfig header;
    public ConfigBase body;
    public TrailerCodec filterHead;
    /* Optional [0] element, read only when the next tag is 0xA0 */
    public CompressedBlockCodec contentData;
    /* Remaining bytes up to the end of the sequence */
    public byte[] trailer;
    /* Whether the tag after the fixed elements has been checked */
    public boolean hasContent;
    /* End of contents, fixed on the first call */
    private int contentEnd = -1;

    public FilteredDecoder() {
      this.header = new TransferConfig();
      this.body = new ConfigBase();
      this.filterHead = new TrailerCodec();
      this.contentData = new CompressedBlockCodec();
      this.trailer = null;
      this.hasContent = false;
      this.tag = 0x30;
      this.contentData.definite = false;
      this.contentData.tag = 0xA0;
    } // end constructor

    @Override
    public int parseBody(byte[] contents, int offset) {
        // End of this element's contents. It marks where the trailer stops.
        if (this.contentEnd < 0)
          this.contentEnd = this.length + offset;
        int userEndPos = this.contentEnd;

        offset = this.header.readValue(contents, offset);
        if (!this.header.done)
          return offset;

        offset = this.body.readValue(contents, offset);
        if (!this.body.done)
          return offset;

        offset = this.filterHead.readValue(contents, offset);
        if (!this.filterHead.done)
          return offset;

        // The fixed elements filled the contents, so there is no optional element and no trailer.
        if (offset == userEndPos)
          return readEoc(contents, offset);

        // The tag byte is inspected only once. If it is not yet present, offset is returned to
        // retry.
        if (!hasContent) {
            if (offset >= contents.length) return offset;

            int tb = contents[offset] & 0xFF;
            // Only tag 0xA0 selects the optional element. Anything else is kept as trailer bytes.
            if (tb == 0xA0) {
                this.contentData.definite = true;
            }
            hasContent = true;
        }

        if (this.contentData.definite)
          offset = this.contentData.readValue(
            contents,
            offset);

        // The trailer is copied only once all contents are in the buffer.
        if ((offset < userEndPos)
          && (userEndPos <= contents.length)) {
          int tl = userEndPos - offset;
          this.trailer = Base64Utils.copyRange(
            contents,
            offset,
            tl);
          offset = userEndPos;
        }

        return readEoc(contents, offset);
    }

    @Override
    public void encodeTo(BerNode berNode)
    throws ProtocolException
    {
        BerNode accum = new BerNode();
        this.header.encodeTo(accum);
        this.body.encodeTo(accum);
        accum.writeBytes(
            this.filterHead.contents,
            this.filterHead.tag);
        // The tag is reset so the optional element is always written as 0xA0.
        if (this.contentData.definite) {
            this.contentData.tag = 0xA0;
            this.contentData.encodeTo(accum);
        }
        if (this.trailer != null)
            accum.write(this.trailer);
        berNode.writeRaw(accum.toBytes(), this.tag);
    }
    
}  // end class FilteredDecoder
