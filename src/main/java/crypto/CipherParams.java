/*
 * Holds an offset and a stride; the stride is 3 for interleave 1 and keeps its initializer value 1
 * otherwise.
 */
package crypto;

public class CipherParams {
	
	public CipherParams(int interleave) {
		if(interleave == 1) stride = 3;
	}
	
	public int offset = 0;
	public int stride = 1;
}
