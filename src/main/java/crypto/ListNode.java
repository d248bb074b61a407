/*
 * A 0x31 set whose elements are AlgorithmHolder readers; encoding wraps them all under the set
 * tag.
 */
package crypto;

public class ListNode extends FilterChain {

	public ListNode() {
		tag		=0x31;
	}

	@Override
	public BerReader createFilter() {
		return new AlgorithmHolder();
	}
	
	@Override
	public void encodeTo(BerNode out) throws ProtocolException{
		BerNode bn= new BerNode();
		for (int i=0;  i<filters.size(); i++) {
			// Any element of another type makes encoding fail with a ProtocolException.
			if (!(filters.get(i) instanceof AlgorithmHolder)) {
				throw new ProtocolException(222,TripleFormatter.formatTripleSixteenth(612, 52, 18));
            }
			((AlgorithmHolder)filters.get(i)).encodeTo(bn);
		} 
		bn.tag=tag;
		out.write(bn.toByteArray());	
	}
}
