package crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ChallengeUtil {
    public static String getScheme(String desc) {
        if (desc == null || desc.length() == 0 || isSpaceOrTab(desc.charAt(0))) {
            return "";
        }
        int p = desc.indexOf(58);
        return desc.substring(0, p == -1 ? desc.length() : p);
    }

    public static String getSchemeSpecificPart(String desc) {
        if (desc == null || desc.length() == 0 || isSpaceOrTab(desc.charAt(0))) {
            return desc.substring(0);
        }
        int schemeEstart = desc.indexOf("");
        if (schemeEstart != -1) {
            return desc.substring(schemeEstart + 2);
        }
        int p = desc.indexOf(58);
        return p == -1 ? "" : desc.substring(p + 1);
    }

    public static String decodeXorString(int keyOffset, int length, int xorKey) {
        return xorDecode("", keyOffset, length, xorKey);
    }

    public static String decodeXorSegment(int keyOffset, int length, int xorKey) {
        return xorDecode("", keyOffset, length, xorKey);
    }

    // Reads `length` chars of src starting at keyOffset, XOR-ing each with a key derived from the arguments.
    public static String xorDecode(String src, int keyOffset, int length, int xorKey) {
        StringBuilder sb = new StringBuilder();

        int key = (xorKey ^ length ^ keyOffset) & 0xFF;

        for (int i = 0; i < length; i++) {
            sb.append((char) ((src.charAt(i + keyOffset)) ^ (key ^ (i & 0xFF))));
        }

        return sb.toString();
    }

    public static boolean isHexString(String value) {
        if (value.length() % 2 != 0) {
            return false;
        } else {
            for (int i = 0; i <
                    value.length(); ++i) {
                char c = value.charAt(i);
                if ((c < 'a' || c > 'f') && (c < 'A' || c > 'F') && (c < '0' || c > '9')) {
                    return false;
                }
            }

            return true;
        }
    }

    public static byte[] encryptAes(byte[] data, byte[] key) throws Exception {
        if (CipherSettings.providerSet) {
            throw new ValidationException(TripleFormatter.formatTripleSeventh(0, 67, 71));
        } else {
            SecretKeySpec keySpec = new SecretKeySpec(key, TripleFormatter.formatTripleSeventh(67, 3, 110));
            Cipher cipher = Cipher.getInstance(TripleFormatter.formatTripleSeventh(70, 3, 31));
            cipher.init(1, keySpec);
            return cipher.doFinal(data);
        }
    }

}
