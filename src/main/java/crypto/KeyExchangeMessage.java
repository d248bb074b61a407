package crypto;

/**
 * A private key as its info encodes it: version (1 when the public key is given), the key
 * algorithm OID (name), the private key's octets (sessionId) wrapped in an OCTET STRING and, when
 * given, the public key (optionalData) as [1].
 */
public class KeyExchangeMessage {
    public String name = "";
    public byte[] sessionId = new byte[0];
    public byte[] optionalData = null;

    public byte[] encode() throws ValidationException {
        boolean withPublic = optionalData != null && optionalData.length > 0;
        BerNode node = new BerNode();
        node.writeInt(withPublic ? 1 : 0);
        node.beginSequence();
        node.writeOid(name);
        node.endSequence();
        BerNode key = new BerNode();
        key.writeOctets(sessionId);
        node.writeOctets(key.toBytes());
        if (withPublic) {
            byte[] bits = new byte[optionalData.length + 1];
            System.arraycopy(optionalData, 0, bits, 1, optionalData.length);
            node.writeRaw(bits, 0x81);
        }
        node.tag = 48;
        return node.toBytes();
    }
}
