/*
 * Provides big-endian int packing and a 64-bit block routine: readKey turns 16 key bytes into four
 * ints, and cryptBlock reads two words from data[0..7], runs the given number of rounds and writes
 * the result back in place.
 */
package crypto;

public class Xtea extends CbcEngine {
	
	/**
	 * Each shifted byte is masked to drop sign extension: byte 0xFF shifted by 16 gives
	 * 0xFFFF0000, and the 0xFF0000 mask leaves 0x00FF0000.
	 */
	public static int readInt(byte[] data, int offset) {
		return data[offset] << 24 & 0xFF000000 | 
			data[offset+1]<<16 & 0xFF0000 | 
			data[offset+2]<<8 & 0xFF00 | 
			data[offset+3] & 0xFF;
	}
	
	public static void writeInt(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >>> 24);
		data[offset+1] = (byte) (value >>> 16);
		data[offset+2] = (byte) (value >>> 8);
		data[offset+3] = (byte) value;
	}
	
	public static void readKey(byte[] key, int[] intKey) {
		for(int i = 0; i < 4; i++) {
			intKey[i] = readInt(key, i << 2);
		}
	}
	
	/**
	 * key needs four entries, chosen by the low two bits of the running sum before the step and by
	 * bits 11-12 after it.
	 */
	public static void cryptBlock(byte[] data, int[] key, int rounds, int mode) {
		int v0 = readInt(data, 0);
		int v1 = readInt(data, 4);
		int v2;
		int v3;
		if(mode == 0) {
			// this mode groups the shifted terms and the additions differently
			v2 = 0;
			for(v3 = 0; v3 < rounds; v3 += 1) {
				// By Java precedence this is (v1 << 4) ^ ((v1 >>> 5) + v1) ^ (key[v2 & 3] + v2),
				// while the other branch computes (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (v2 + key[v2 &
				// 3]).
				v0 += v1 << 4 ^ (v1 >>> 5) + v1 ^ key[v2 & 3] + v2;
				v2 -= 0x61C88647;
				v1 += v0 << 4 ^ (v0 >>> 5) + v0 ^ key[v2 >>> 11 & 3] + v2;
			}
		} else {
			v2 = 0;
			for( v3 = 0; v3 < rounds; v3 += 1) {
				v0 += ((v1 << 4 ^ v1 >>> 5) + v1 ^ v2 + key[v2 & 3]);
				v2 -= 0x61C88647;
				v1 += ((v0 << 4 ^ v0 >>> 5) + v0 ^ v2 + key[v2 >>> 11 & 3]);
			}
		}
		writeInt(v0, data, 0);
		writeInt(v1, data, 4);
	}
}
