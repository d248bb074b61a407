/*
 * Pairs a negotiated cipher with a running sequence number and a rekey flag. initCipher must run
 * before getOutput or setKey, which both read the cipher field.
 */
package crypto;

/**
 * Holds a cipher together with its sequence counter.
 *
 */
public class CipherSession2 {
	public CipherNegotiator cipher;
	public int keySize;
	public boolean needsRekey = false;
	public long sequence = 0L;
	public boolean inbound = true;

	/**
	 * Post-increment: returns the current value and then advances it, so a fresh session yields 0,
	 * 1, 2 and so on.
	 */
	public long nextSequence() {
		long currentSequence = this.sequence;
		this.sequence = (currentSequence + 1);
		return currentSequence;
	}

	public void initCipher(int version) throws Exception {
		this.cipher = CipherNegotiator.create(version, this.inbound);
	}

	public byte[] getOutput() {
		return this.cipher.output;
	}

	public boolean isRekeyPending() {
		return this.needsRekey;
	}

	/**
	 * Restarts numbering at 0; no method of this class clears the flag again.
	 */
	public void requestRekey() {
		this.sequence = 0L;
		this.needsRekey = true;
	}

	public void setKey(byte[] data) throws TlsException {
		CipherNegotiator suite = this.cipher;
		SslUtil.setValueBytes(suite.keyParam, data);
		suite.keyBytes = data;
	}
}
