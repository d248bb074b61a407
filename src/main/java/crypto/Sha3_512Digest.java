package crypto;

public class Sha3_512Digest extends Keccak {

    public Sha3_512Digest() {
        this.bitLength = 512;
        this.rate = 136;
    }

    @Override
    public byte[] finalDigest() {
        byte[] ext = buffer4;
        int len = bufferLength;
        byte[] msg = new byte[len + rate - len % rate];
        System.arraycopy(ext, 0, msg, 0, len);
        msg[len] = 31;
        msg[rate - 1] = (byte)(msg[rate - 1] ^ 0x80);
        output = new byte[bitLength / 8];
        int pos = 0;
        while (pos < bitLength / 8) {
            absorb(msg, rate);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    if (i * 5 + j < rate / 8) {
                        long v = state[j][i];
                        for(int k = 0; k < 8 && pos < bitLength / 8; k++, pos++) {
                            output[pos] = (byte)v;
                            v >>= 8;
                        }
                    }
                }
            }
            msg = new byte[rate];
        }
        return output;
    }
}
