/*
 * Builds the IDEA key schedule used by FeedbackModeCipher's block step, with 8-byte block and IV
 * sizes. Modes 4, 3 and 6 keep the encryption schedule, and every other mode gets a decryption
 * schedule derived from it.
 */
package crypto;

public class IdeaDecryptionCipher extends FeedbackModeCipher {
	
	public short[] keySchedule = new short[52];

	public IdeaDecryptionCipher(byte[] key, byte[] iv, int cipherMode, int paddingMode, int cfbBlockBits) {
		super(iv, 8, 8, cipherMode, paddingMode, cfbBlockBits);
		
		if (mode == 4 || mode == 3 || mode == 6)
		{
			IdeaCipher2.expandKey(key, this.keySchedule);
		}
		else
		{
			// Build the decryption subkeys by inverting and reordering the encryption subkeys
			short[] encryptionKeys = new short[52];
			IdeaCipher2.expandKey(key, encryptionKeys);
			
			keySchedule[48] = IdeaCipher2.mulInverse(encryptionKeys[0]);
			keySchedule[49] = (short)(-encryptionKeys[1] & 0xffff);
			keySchedule[50] = (short)(-encryptionKeys[2] & 0xffff);
			keySchedule[51] = IdeaCipher2.mulInverse(encryptionKeys[3]);
			
			// Each pass consumes six encryption subkeys and writes one round's keys from the end
			// toward the start; eight passes plus the four keys at 48 to 51 use all 52. Only the
			// last pass (i == 0) keeps the two additive keys unswapped.
			int k = 4;
			for (int i = 42; i >= 0; i -= 6)
			{
				keySchedule[i + 4] = encryptionKeys[k++];
				keySchedule[i + 5] = encryptionKeys[k++];
				keySchedule[i] = IdeaCipher2.mulInverse(encryptionKeys[k++]);
				if (i > 0)
				{
					keySchedule[i + 2] = (short)(-encryptionKeys[k++] & 0xffff);
					keySchedule[i + 1] = (short)(-encryptionKeys[k++] & 0xffff);
				}
				else
				{
					keySchedule[1] = (short)(-encryptionKeys[k++] & 0xffff);
					keySchedule[2] = (short)(-encryptionKeys[k++] & 0xffff);
				}
				keySchedule[i + 3] = IdeaCipher2.mulInverse(encryptionKeys[k++]);
			}
		}
		
		finished = true;
	}

	@Override
	public void transformBlock() throws Exception {
		IdeaCipher2.cryptBlock(counter, keySchedule);
	}

}
