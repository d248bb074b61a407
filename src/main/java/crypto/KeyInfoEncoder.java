/*
 * Writes a key container as a BER sequence made of a version 0, an identifier pair with the key's
 * type name, and a tagged block. That block holds version 1, the key's thirdPart and, when
 * present, an exported key wrapped in a context tag.
 */
package crypto;

public class KeyInfoEncoder extends BerReader {
    
    public KeyContainer keyInfo;
    
    public KeyInfoEncoder() { tag = 0x30; }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode seqNode = new BerNode();
        seqNode.reset();
        seqNode.writeInt(0);
        
        BerNode node2 = new BerNode();
        node2.reset();
        node2.writeString(StringConstants.KEY_INFO_ID);
        node2.writeString(keyInfo.getTypeName());
        
        BerNode node3 = new BerNode();
        node3.reset();
        node3.writeInt(1);
        node3.appendTagged(keyInfo.thirdPart, 4);
        
        // The extra element is written only when both key parts are non-null and non-empty;
        // otherwise the block ends after thirdPart.
        if (keyInfo.keyPartA != null && keyInfo.keyPartB != null && keyInfo.keyPartA.length > 0 && keyInfo.keyPartB.length > 0) {
            byte[] encoded = keyInfo.exportEncoded(false);
            BerNode berNode = new BerNode();
            berNode.writeByte(0xa1);
            berNode.writeBytes(encoded, 3);
            berNode.close();
            node3.appendNode(berNode);
        }        
        
        seqNode.appendBytes(node2.toBytes());
        seqNode.appendTagged(node3.getBytes(), 4);
        node.appendBytes(seqNode.toBytes());
    }
}
