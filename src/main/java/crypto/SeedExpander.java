/*
 * Stretches a password and salt into any number of bytes by repeated digesting. Each round feeds a
 * 64-byte seed and a salt-plus-password material into the digest, then mixes that round's output
 * back into the material. expandOnes and expandTwos differ only in the constant that fills the
 * seed, so they give separate streams from the same fields.
 */
package crypto;

public class SeedExpander {
    public String algorithm = StringDecoder.xorDecode("", 0, 3, 96);
    public String password = "";
    public byte[] salt = new byte[0];

    public byte[] expandTwos(int iterations, int bytes_needed) throws Exception {
        byte[] twos = new byte[64];
        for (int i = 0; i < 64; ++i)
            twos[i] = 2;
        return expand(iterations, twos, bytes_needed);
    }

    public byte[] expandOnes(int iterations, int bytes_needed) throws Exception {
        byte[] ones = new byte[64];
        for (int i = 0; i < 64; ++i)
            ones[i] = 1;
        return expand(iterations, ones, bytes_needed);
    }

    public final byte[] expand(int hashIterations, byte[] seed, int bytes_needed) throws Exception {
        // To start with, we need the block size of the chosen algorithm...
        StreamDigest digest = SslUtil.lookupCipher(algorithm);
        // count divided by 8 is taken as the number of bytes each digest round yields, and it sets
        // how many rounds are needed.
        int block_size = ((digest.count / 8));
        
        // We need the salt and the password in a specific binary format, with a length
        // that is a multiple of 64.
        byte[] binary_salt, binary_password;
        if (salt == null || salt.length == 0) {
            binary_salt = ByteArrays.EMPTY_BYTES;
        } else {
            // The salt is repeated cyclically up to a multiple of 64 bytes; a 10-byte salt becomes
            // 64 bytes, with its tenth byte followed again by its first.
            int salt_block_count = (int)Math.ceil( salt.length / 64.0);
            binary_salt = new byte[salt_block_count*64];
            for (int i=0;i<binary_salt.length;i++)
                binary_salt[i] = salt[i%salt.length];
        }
        if (password.length() == 0) {
            binary_password = ByteArrays.EMPTY_BYTES;
        } else {
            // The buffer has room for two bytes per character plus two more; bytes the encoding
            // does not fill stay zero, so "abc" gets an 8-byte buffer.
            binary_password = new byte [2 * (password.length() + 1)];
            byte[] pw_bytes = password.getBytes(TripleFormatter.formatTripleThirteenth(3, 8, 0x5a));
            System.arraycopy(pw_bytes, 0, binary_password, 0, pw_bytes.length);
        }
        if (binary_password == null || binary_password.length == 0) {
            binary_password = ByteArrays.EMPTY_BYTES;
        } else {
            int password_block_count = (int)Math.ceil( binary_password.length / 64.0);
            byte[] temp = new byte[password_block_count*64];
            for (int i=0;i<temp.length;i++)
                temp[i] = binary_password[i%binary_password.length];
            binary_password = temp;
        }
        
        // Combine these as they will be used for all hashes we hash.
        ByteArrayBuilder fixed_material_builder = new ByteArrayBuilder();
        fixed_material_builder.append(binary_salt);
        fixed_material_builder.append(binary_password);
        byte[] fixed_material = fixed_material_builder.toByteArray();
        
        // The round count is rounded up, so 40 bytes from a 20-byte digest means 2 rounds and 41
        // means 3; extra bytes are cut off at the end.
        int hashes_to_do = (int) Math.ceil(bytes_needed / (double) block_size);
        byte[] result = ByteArrays.EMPTY_BYTES;
        for (int i=0;i<hashes_to_do;i++) {
            digest.reset();
            digest.update2(seed, 0, seed.length);
            System.arraycopy(seed, 0, seed, 0, seed.length);
            digest.finish(fixed_material, 0, fixed_material.length);
            byte[] next_block = digest.buffer;
            
            // With hashIterations of 1 or less, the round's first digest is used as is.
            for (int i2=1;i2<hashIterations;i2++) {
                digest.reset();
                next_block = digest.digest(next_block);
            }
            
            // The round output is repeated out to 64 bytes so it can be added to each chunk of the
            // material.
            byte[] incrementing_value = new byte[64];
            for (int i2=0; i2<64; i2++)
                incrementing_value[i2] = next_block[i2%next_block.length];
            
            // Add the block plus one to each 64-byte chunk of the material, as big-endian numbers.
            for (int i2=0;i2<fixed_material.length/64;++i2) {
                int carry = 1;
                // The carry out of a chunk's first byte is dropped, so each chunk wraps around
                // within its 64 bytes, and the changed material feeds the next round.
                for (int i3=63;i3>=0;--i3) {
                    int pos = (i2*64)+i3;
                    int accum = (fixed_material[pos] & 0xFF) + (incrementing_value[i3] & 0xFF) + carry;
                    fixed_material[pos] = (byte)accum;
                    carry = accum >> 8;
                }
            }
            
            byte[] temp = Base64Utils.copyBytes(result);
            result = new byte[temp.length + next_block.length];
            System.arraycopy(temp, 0, result, 0, temp.length);
            System.arraycopy(next_block, 0, result, temp.length, next_block.length);
        }

        ByteArrayBuilder builder = new ByteArrayBuilder();
        builder.append(result);
        return builder.copyOfRange(0, bytes_needed);
    }
}
