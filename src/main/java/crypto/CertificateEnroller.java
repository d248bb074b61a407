package crypto;

import java.util.Vector;

/**
 * Collects the certificates a key store reports (recordCertificate), each with its subject,
 * issuer, serial number and whether it holds a key; run loads the store first, from keyEntry or
 * from keyBytes read as entry type protocol.
 */
public class CertificateEnroller {
    public Marker2 owner;
    public Marker2 listener;
    public KeyEntry keyEntry = null;
    public byte[] keyBytes = null;
    public int protocol = 0;
    public StringBuffer log = new StringBuffer();
    public int action = 0;
    public Vector certificates = new Vector();
    public Vector subjects = new Vector();
    public Vector issuers = new Vector();
    public Vector serials = new Vector();
    public Vector withKey = new Vector();

    public CertificateEnroller(Marker2 owner, Marker2 listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void run(int action) {
        this.action = action;
        KeyEntry entry = keyEntry != null ? keyEntry : new KeyEntry(protocol, keyBytes, "", "*", null);
        if (entry.store != null) {
            try {
                entry.store.loadFrom(this);
            } catch (Exception e) {
                throw new ValidationException(e);
            }
        }
    }

    public void recordCertificate(byte[] encoded, String subject, String issuer, String serial, boolean hasKey) {
        certificates.add(encoded);
        subjects.add(subject);
        issuers.add(issuer);
        serials.add(serial);
        withKey.add(Boolean.valueOf(hasKey));
        log.append(subject).append('\n');
    }

    public void recordCertificate(String encoded, String subject, String issuer, String serial, boolean hasKey) {
        recordCertificate(Base64Utils.getBytesUtf8(encoded), subject, issuer, serial, hasKey);
    }
}
