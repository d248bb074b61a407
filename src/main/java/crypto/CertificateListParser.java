/*
 * Parses a DER blob into a certificate list. The decoded element's inner codec must be an
 * OptionalTaggedSequenceCodec; its tagged entries are collected and ordered by
 * CryptoUtil.sortChain, and the first one becomes the leaf.
 */
package crypto;

import java.util.Vector;

public class CertificateListParser {
    public Vector certificates = new Vector();
    public SecureSession leafCertificate = null;

    public CertificateListParser() {
        byte[] remaining = CipherSettings.EMPTY_BYTES;
        this.leafCertificate = null;
    }

    public void parse(byte[] raw) {
        Asn1Element element = new Asn1Element();
        element.readAll(raw);

        BerReader reader = element.content.nextCodec;
        if (!(reader instanceof OptionalTaggedSequenceCodec)) {
            throw new ValidationException(271, StringLookup.formatTriple(18921, 38, 34));
        }

        OptionalTaggedSequenceCodec holder = (OptionalTaggedSequenceCodec) reader;
        // parse never clears the list, so a second call adds to the entries from the first call.
        for (int i = 0; i < holder.optionalTag160.filterCount(); i++) {
            certificates.add(holder.optionalTag160.getFilter(i));
        }

        CryptoUtil.sortChain(certificates);

        // An empty list leaves leafCertificate null.
        this.leafCertificate = (certificates.size() == 0) ? null : new SecureSession((TlvDecoder) certificates.get(0));
    }
}
