/*
 * Contract for incremental cipher processing with a final call and a padding query.
 */
package crypto;

public interface CipherEngine
{

	int process(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) throws Exception;
	
	byte[] finish( byte[] input, int inOffset, int inLength) throws Exception;
	
	boolean isPadded();
}
