package crypto;

import java.util.Vector;

/**
 * The key store of a PKCS #7 certificate list (types 11 and 12; 11 names a file): each certificate
 * becomes an entry named by its subject. Other types are read as ChainKeyStore reads them.
 */
public class ProtocolV11Handler extends ChainKeyStore {

    @Override
    public void setKeyEntry(int type, byte[] binaryData, String pass) {
        if (type != 11 && type != 12) {
            super.setKeyEntry(type, binaryData, pass);
            return;
        }
        passphrase = pass;
        entryType = type;
        byte[] data = type == 11 ? CryptoUtil.readFileBytes2(Base64Utils.stripTrailingNul(binaryData)) : binaryData;
        CertificateListParser list = new CertificateListParser();
        list.parse(CryptoUtil.encodeBase64(data));
        Vector certs = list.certificates;
        for (int i = 0; i < certs.size(); i++) {
            CertEntry entry = new CertEntry();
            entry.tlv = (TlvDecoder) certs.get(i);
            entry.alias = getSubjectName(entry.tlv);
            entries.add(entry);
        }
    }
}
