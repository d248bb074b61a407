package crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM authentication for SecureProxyClient's proxy exchange (the Negotiate scheme carries the
 * same messages): the negotiate message while no challenge has come, then the NTLMv2
 * authenticate message answering the server's challenge. With debugEnabled set, log collects the
 * messages in hex.
 */
public class NtlmAuthenticator {
    // negotiate flags: Unicode, OEM, request target, NTLM, always sign, extended session security,
    // target info, 128-bit, 56-bit
    public static final int FLAGS = 0x00000001 | 0x00000002 | 0x00000004 | 0x00000200 | 0x00008000
            | 0x00080000 | 0x00800000 | 0x20000000 | 0x80000000;

    // When set, the blob carries the time the server sent in its target info, where it sent one.
    public boolean useTimestamp = false;
    // The server's certificate, as SecureProxyClient knows it.
    public KeyEntry targetInfo = null;
    public String serverPrincipal = "", clientPrincipal = "", realm = "";
    public boolean debugEnabled = false;
    // When set, the LMv2 response is sent as well (it stays zero when the server sent a time).
    public boolean useSimpleKey = true;
    public StringBuilder log = new StringBuilder();
    public int flags = FLAGS;

    public NtlmAuthenticator(boolean server, boolean sign, boolean seal) {
        if (sign)
            flags |= 0x00000010;
        if (seal)
            flags |= 0x00000020;
    }

    public String getLog() {
        return log.toString();
    }

    // The next message of the exchange: the negotiate message when the challenge is empty,
    // otherwise the authenticate message for it. user and domain fall back to clientPrincipal and
    // realm when empty.
    public byte[] generateAuthMessage(String service, String user, String domain, String password, String host,
            byte[] challenge) throws Exception {
        byte[] message;
        if (challenge == null || challenge.length == 0) {
            message = header(1, 32);
            writeInt(message, 12, flags);
        } else {
            if (Base64Utils.isEmpty(user))
                user = clientPrincipal;
            if (Base64Utils.isEmpty(domain))
                domain = realm;
            message = authenticate(user, domain, password, challenge);
        }
        if (debugEnabled)
            log.append(Base64Utils.encodeHex(message)).append("\r\n");
        return message;
    }

    public final byte[] authenticate(String user, String domain, String password, byte[] challenge)
            throws Exception {
        if (challenge.length < 32 || readInt(challenge, 8) != 2)
            throw new ValidationException(0, Base64Utils.encodeHex(challenge));
        byte[] serverChallenge = Base64Utils.copyRange(challenge, 24, 8);
        byte[] info = CipherSettings.EMPTY_BYTES;
        if (challenge.length >= 48) {
            int length = readShort(challenge, 40), offset = readInt(challenge, 44);
            if (length > 0 && offset + length <= challenge.length)
                info = Base64Utils.copyRange(challenge, offset, length);
        }
        byte[] serverTime = useTimestamp ? findTimestamp(info) : null;
        byte[] time = serverTime;
        if (time == null) {
            time = new byte[8];
            // 100 ns ticks since 1601-01-01, least significant byte first
            long ticks = (System.currentTimeMillis() + 11644473600000L) * 10000L;
            for (int i = 0; i < 8; i++)
                time[i] = (byte) (ticks >> (8 * i));
        }
        byte[] clientNonce = new byte[8];
        new SecureRandom().nextBytes(clientNonce);

        byte[] ntHash = new MD5Digest().digest(password.getBytes(StandardCharsets.UTF_16LE));
        byte[] v2Hash = hmacMd5(ntHash, (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
        byte[] blob = new byte[28 + info.length + 4];
        blob[0] = 1;
        blob[1] = 1;
        System.arraycopy(time, 0, blob, 8, 8);
        System.arraycopy(clientNonce, 0, blob, 16, 8);
        System.arraycopy(info, 0, blob, 28, info.length);
        byte[] proof = hmacMd5(v2Hash, Base64Utils.concat(serverChallenge, blob));
        byte[] ntResponse = Base64Utils.concat(proof, blob);
        byte[] lmResponse = new byte[24];
        if (useSimpleKey && serverTime == null)
            lmResponse = Base64Utils.concat(hmacMd5(v2Hash, Base64Utils.concat(serverChallenge, clientNonce)),
                    clientNonce);

        byte[][] fields = { lmResponse, ntResponse, domain.getBytes(StandardCharsets.UTF_16LE),
                user.getBytes(StandardCharsets.UTF_16LE), CipherSettings.EMPTY_BYTES, CipherSettings.EMPTY_BYTES };
        int total = 64;
        for (int i = 0; i < fields.length; i++)
            total += fields[i].length;
        byte[] message = header(3, total);
        // security buffers in the header: LM, NT, domain, user, workstation, session key
        int[] at = { 12, 20, 28, 36, 44, 52 };
        int offset = 64;
        for (int i = 0; i < fields.length; i++) {
            message[at[i]] = (byte) fields[i].length;
            message[at[i] + 1] = (byte) (fields[i].length >> 8);
            message[at[i] + 2] = message[at[i]];
            message[at[i] + 3] = message[at[i] + 1];
            writeInt(message, at[i] + 4, offset);
            System.arraycopy(fields[i], 0, message, offset, fields[i].length);
            offset += fields[i].length;
        }
        writeInt(message, 60, flags & readInt(challenge, 20) | 0x00000001);
        return message;
    }

    // The signature "NTLMSSP\0", the message type and room for the rest.
    public static byte[] header(int type, int length) {
        byte[] message = new byte[length];
        byte[] signature = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
        System.arraycopy(signature, 0, message, 0, 8);
        writeInt(message, 8, type);
        return message;
    }

    // The value of the timestamp pair (id 7) in a target info list, or null.
    public static byte[] findTimestamp(byte[] info) {
        for (int i = 0; i + 4 <= info.length;) {
            int id = readShort(info, i), length = readShort(info, i + 2);
            if (id == 0)
                break;
            if (id == 7 && length == 8 && i + 12 <= info.length)
                return Base64Utils.copyRange(info, i + 4, 8);
            i += 4 + length;
        }
        return null;
    }

    public static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    public static int readShort(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    public static int readInt(byte[] b, int offset) {
        return readShort(b, offset) | readShort(b, offset + 2) << 16;
    }

    public static void writeInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++)
            b[offset + i] = (byte) (value >> (8 * i));
    }
}
