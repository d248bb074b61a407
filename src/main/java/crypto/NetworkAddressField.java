/*
 * Reads and writes one BER-tagged address whose tag byte's low four bits pick its form: 0 is a
 * nested name read by TextField, 1, 2 and 6 are read by AlertMessage, 7 is a four-byte IPv4
 * address, and any other value falls back to a plain BerReader. readValue copies the address,
 * type, tag and lengths from the inner reader. encodeTo rebuilds the contents from address for
 * types 1, 2, 6 and 7, taking the type from tag.
 */
package crypto;

/**
 *  An address field holding a name or an IPv4 address
 */
public class NetworkAddressField extends BerReader {

   /**
    *  The unencoded address value
    */
   public String address;

   /**
    *  The type of address
    */
   public int type;

   /**
    * Chooses a reader from the low four bits of the tag byte; other values are read as raw contents.
    */
   @Override
   public int readValue(byte[] source, int index) {
      // At or past the end of the input nothing is read, and the index comes back unchanged.
      if (index >= source.length) {
         return index;
      }
      // Masking with 15 keeps the low four bits, so tag byte 0x87 gives type 7.
      int ltype = source[index] & 0xff & 15;
      this.type = ltype;
      BerReader lobj = null;
      switch (ltype) {
         case 0:
            lobj = new TextField();
            break;
         case 1:
            lobj = new AlertMessage();
            break;
         case 2:
            lobj = new AlertMessage();
            break;
         case 6:
            lobj = new AlertMessage();
            break;
         case 7:
            lobj = new OctetString();
            break;
         default:
            lobj = new BerReader();
            break;
      }
      // Setting bit 128 marks the tag as context-specific, so type 7 gives tag 135. The inner
      // reader keeps the original byte.
      this.tag = ltype | 128;
      lobj.tag = source[index] & 0xff;
      int lindex = lobj.readValue(source, index);
      // When the inner read does not complete, the caller gets the start index back, meaning
      // nothing was consumed, although type and tag have already changed.
      if (!lobj.done) {
         return index;
      }
      if (ltype == 0) {
         TextField gnobj = (TextField)lobj;
         // For the other-name form, the address is the nested contents up to the first zero byte,
         // or all of them if none is zero.
         if (gnobj.reader.oid.equals(StringConstants.otherNameType)) {
            byte[] addrBytes = gnobj.decoderChain.nextCodec.contents;
            int j = 0;
            while (j < addrBytes.length && addrBytes[j] != 0) {
               j = j + 1;
            }
            this.address = Base64Utils.newStringRange(addrBytes, 0, j);
         } else {
            this.address = Base64Utils.bytesToString(lobj.contents);
         }
      } else if (ltype == 7) {
         if (lobj.contents.length != 4) {
            throw new ProtocolException(446,
                  TripleFormatter.formatTripleSixteenth(845, 15, 113));
         }
         this.address = (lobj.contents[0] & 0xff) + "." +
                  (lobj.contents[1] & 0xff) + "." +
                  (lobj.contents[2] & 0xff) + "." +
                  (lobj.contents[3] & 0xff);
      } else {
         this.address = Base64Utils.bytesToString(lobj.contents);
      }
      this.headerLength = lobj.headerLength;
      this.length = lobj.length;
      // The final index comes from readEoc, starting where the inner reader stopped.
      return readEoc(source, lindex);
   }

   @Override
   public void encodeTo(BerNode dest) throws ProtocolException {
      BerNode node = new BerNode();
      node.tag = this.tag;
      // The type is recomputed from tag, so tag decides how address is encoded.
      this.type = node.tag & 15;
      switch (this.type) {
         case 1:
         case 2:
         case 6:
            node.setContents(this.address.getBytes());
            break;
         case 7:
            // The address must split on dots into four parts, and each part is parsed and masked
            // to one byte.
            String[] ipParts = Base64Utils.splitString(this.address, ".");
            if (ipParts.length != 4) {
               throw new ProtocolException(this.address +
                     TripleFormatter.formatTripleSixteenth(801, 14, 39));
            }
            byte[] bytes = new byte[] {
               (byte)(Integer.parseInt(ipParts[0]) & 0xff),
               (byte)(Integer.parseInt(ipParts[1]) & 0xff),
               (byte)(Integer.parseInt(ipParts[2]) & 0xff),
               (byte)(Integer.parseInt(ipParts[3]) & 0xff)
            };
            node.setContents(bytes);
            break;
         default:
            throw new ProtocolException(TripleFormatter.formatTripleSixteenth(815, 15, 30) + this.tag +
                  TripleFormatter.formatTripleSixteenth(830, 15, 37));
      }
      // dest receives the whole encoding of the inner node, tag included.
      dest.setContents(node.toBytes());
   }

   public NetworkAddressField() {
      address = "";
      type = 0;
      tag = 160;
   }

}
