/*
 * Decodes a BER OCTET STRING into value from a buffer that may not yet hold the whole encoding,
 * and writes it back out. parseBody works with inherited header state (firstByte, length,
 * headerRead, constructed, done) that readHeader sets. For constructed encodings the content of
 * each nested segment is appended to value in order. When bytes are missing, the current offset is
 * returned so a later call can resume.
 */
package crypto;

public class ChunkedDecoder extends OctetString {

    public int position = 0;

    public ChunkedDecoder() {
        // OCTET STRING tag
        tag = 4;
    }

    public ChunkedDecoder(BerContext context) {
        tag = 4;
        position = 0;
    }

    @Override
    public int parseBody(byte[] in, int in_pos) {


        if (constructed) {

            while (!done) {

                headerRead = false;

                int p = readHeader(in, in_pos);

                constructed = true;


                if (done) {
                    break;
                }

                if (headerRead == true) {

                    if (done) {
                        break;
                    }

                    if (firstByte > 0) {
                        if ((length + p) < (in.length)) {

                            byte copy[] = Base64Utils.copyBytes(value);
                            // Example: value holds 3 bytes and the segment length is 5, so the new
                            // array has 8 bytes, with the old 3 at offsets 0–2 and the segment at
                            // 3–7; in_pos then moves to p + 5.
                            value = new byte[length + copy.length];

                            System.arraycopy(copy, 0, value, 0, copy.length);

                            System.arraycopy(in, p, value, copy.length, length);

                            in_pos = p + length;
                            continue;
                        }
                    }

                    // If a segment's content is not fully buffered, the call ends at the offset of
                    // that segment's header, so the next call reads the header again.
                    return in_pos;

                } else {
                    headerRead = true;
                    return in_pos;
                }


            }

            return readEoc(in, in_pos);
        }


        if (!headerRead) {
            return in_pos;
        }

        int end_pos = in_pos + length;

        // The content is not fully buffered yet, so no progress is reported and the caller retries
        // once more data has arrived.
        if (end_pos > in.length) {
            return in_pos;
        }




        // constructed encoding: concatenate the nested segments
        if ((firstByte & 0x20) == 0x20) {


            int p = 0;

            // Nested segments are read only within this element's definite length; done is then
            // set and end_pos returned, wherever the last segment stopped.
            while (!done && in_pos < end_pos) {
                headerRead = false;

                p = readHeader(in, in_pos);

                if (done) {
                    break;
                }

                if (p > end_pos) {
                    break;
                }

                if (headerRead == true) {
                    if (firstByte > 0) {
                        if ((length + p) <= in.length) {

                            byte copy[] = Base64Utils.copyBytes(value);
                            value = new byte[length + copy.length];

                            System.arraycopy(copy, 0, value, 0, copy.length);

                            System.arraycopy(in, p, value, copy.length, length);

                            in_pos = p + length;
                            continue;
                        }
                    }

                    break;

                } else {
                    headerRead = true;
                    break;
                }
            }

            done = true;

            return end_pos;

        } else {

            value = Base64Utils.copyRange(in, in_pos, length);
            in_pos += length;

        }

        return readEoc(in, in_pos);
    }

    @Override
    public void encodeTo(BerNode tlv)
            throws ValidationException {

        byte[] bytes = value;



        // An empty value is written with the constructed bit 0x20 set, so tag 4 becomes 0x24; any
        // other value uses the primitive tag 4.
        if (bytes.length == 0) {

            tlv.writeRaw(bytes, tag | 0x20);

        } else {

            tlv.writeRaw(bytes, tag);

        }

    }

}
