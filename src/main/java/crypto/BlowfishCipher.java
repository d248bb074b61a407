/*
 * Builds a cipher with 8-byte blocks and IV on the feedback-mode base class: the constructor sizes
 * one 18-entry array and four 256-entry tables, has BlockCipher.initTables fill them and
 * BlockCipher.expandKey mix the key in, and encryptBlock hands the counter and these tables to
 * BlockCipher.applyKeySchedule.
 */
package crypto;

public class BlowfishCipher extends FeedbackModeCipher2 {
	public int[] pArray;
	public int[] sBox0;
	public int[] sBox1;
	public int[] sBox2;
	public int[] sBox3;

	public BlowfishCipher(byte[] keyMaterial, byte[] ivData, int paddingMode, int inFlags, int outFlags) {
		super(ivData, 8, 8, paddingMode, inFlags, outFlags);
		this.pArray = new int[18];
		this.sBox0 = new int[256];
		this.sBox1 = new int[256];
		this.sBox2 = new int[256];
		this.sBox3 = new int[256];
		BlockCipher.initTables(this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
		// Must follow initTables, because key expansion works on the already filled tables.
		BlockCipher.expandKey(keyMaterial, null, this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
		this.finished = true;
	}

	@Override
	public void encryptBlock() throws Exception {
		BlockCipher.applyKeySchedule(this.counter, this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
	}
}
