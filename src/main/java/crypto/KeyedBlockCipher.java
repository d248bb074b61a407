/*
 * Produces each work block by passing the base cipher's counter and a four-word key read from the
 * skein bytes to XteaEngine2.xteaBlock. Everything else comes from FeedbackModeCipher2.
 */
package crypto;

/**
 * Cipher that encrypts each work block with a 
 * four-word working key.
 */
public class KeyedBlockCipher extends FeedbackModeCipher2 {
	
	public int workingKey[];
	
	@Override
	public void encryptBlock() throws Exception {
		
		XteaEngine2.xteaBlock(counter, workingKey);
	}
	
	/**
	 * Creates an instance of KeyedBlockCipher with a working key 
	 * read from the given key bytes.
	 * @param entropy is passed on to the base cipher.
	 */
	public KeyedBlockCipher(byte[] skein, byte[] entropy, int blockSize, 
			int defaultSkeinLength, int defaultSkeinBlock){
		// entropy supplies both length arguments, so it must be non-null.
		super(entropy, entropy.length, 
				entropy.length, blockSize, defaultSkeinLength, defaultSkeinBlock);
		workingKey = new int[4];
		XteaEngine2.readWords(skein, workingKey);
		finished = true;
	}
}
