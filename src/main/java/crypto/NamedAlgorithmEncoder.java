/*
 * Writes an identifier structure: an outer sequence holding an inner sequence, made of a fixed
 * string and algorithmName, followed by salt under tag 3.
 */
package crypto;

public class NamedAlgorithmEncoder extends BerReader {
    public String algorithmName;
    public byte[] salt;

    public NamedAlgorithmEncoder() {
        this.tag = 48;
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        // The inner sequence is finished in its own node before writeSlice nests it in the outer
        // one.
        BerNode algorithmNode = new BerNode();
        algorithmNode.startSequence();
        algorithmNode.writeString(StringConstants.stringConstant15);
        algorithmNode.writeString(this.algorithmName);
        BerNode wrapper = new BerNode();
        wrapper.startSequence();
        wrapper.writeSlice(algorithmNode.toBufferSlice());
        wrapper.writeTagged(this.salt, 3);
        node.writeSlice(wrapper.toBufferSlice());
    }
}
