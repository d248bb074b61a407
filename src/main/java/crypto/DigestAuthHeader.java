/*
 * Keeps the state for building a digest-style authorization header value. parseChallenge clears
 * the server fields, pulls each named parameter out of the challenge text with extractParam and
 * keeps the first accepted qop token. When a qop survives, it also creates a fresh random cnonce.
 * setCredentials and setRequest supply the user and request parts. buildHeader then joins all of
 * these into quoted parameters plus a response hash, so it needs a prior challenge for realm and
 * nonce.
 */
package crypto;

import java.security.SecureRandom;

public class DigestAuthHeader {

    /**
     * Shared generator for the 32 random seed bytes mixed into each new cnonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public String nonce = "";
    public String qop = "";
    public String realm = "";
    public String opaque = "";
    public String algorithm = "";
    public String cnonce = "";
    /**
     * Sent as the nc value. A new cnonce resets it to zero and buildHeader pre-increments it, so
     * the first header after a challenge carries 1.
     */
    public int nonceCount = 0;
    public String username = "";
    public String password = "";
    public String uri = "";
    public String method = "";
    public byte[] body = new byte[0];

    public DigestAuthHeader() {
        reset();
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void reset() {
        clearChallenge();
        username = "";
        password = "";
        uri = "";
        method = "";
        body = new byte[0];
    }

    public void clearChallenge() {
        nonce = "";
        qop = "";
        realm = "";
        opaque = "";
        algorithm = StringLookup.joinThreeIntsAlt(4578, 3, 93);
        cnonce = "";
        nonceCount = 0;
    }

    public void setRequest(String method, String uri, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.body = body;
        if (this.body == null) {
            this.body = new byte[0];
        }
    }

    /**
     * Returns the text after the first occurrence of paramName plus '=', or an empty string when
     * that is absent. A leading quote is skipped and starts the counter at 1, and each later quote
     * lowers it. Example: for a in a="x,y",b=1, the value starts at index 3. The quote at 6 drops
     * the counter to 0, the comma at 7 sets endIdx to 7, the quote before it pulls that to 6, and
     * x,y is returned.
     */
    public static String extractParam(String header, String paramName) {
        int idx = header.indexOf(paramName + "=");
        if (idx == -1) {
            return "";
        }
        int startIdx = idx + paramName.length() + 1;
        // a comma ends the value only while this counter is zero
        int openQuotes = 0;
        if (header.charAt(startIdx) == '"') {
            ++startIdx;
            openQuotes = 1;
        }
        int endIdx = -1;
        for (int i = startIdx; endIdx == -1 && i < header.length(); ++i) {
            char ch = header.charAt(i);
            if (ch == '\"') {
                --openQuotes;
                continue;
            }
            if (ch != ',') continue;
            if (openQuotes == 0) {
                endIdx = i;
            }
            if (!(endIdx <= 0 || header.charAt(endIdx - 1) != '\"')) {
                --endIdx;
            }
        }
        // With no terminating comma the last character is cut off only when it is the closing
        // quote of the final value.
        return header.substring(startIdx, endIdx == -1 ? (header.endsWith("\"") ? header.length() - 1 : header.length()) : endIdx);
    }

    /**
     * Clears the challenge fields first, so nothing from an earlier challenge carries over. A
     * challenge without an algorithm parameter gets a fixed default.
     */
    public void parseChallenge(String wwwAuthenticate) {
        clearChallenge();
        qop = DigestAuthHeader.extractParam(wwwAuthenticate, StringLookup.joinThreeIntsAlt(4581, 3, 120));
        algorithm = DigestAuthHeader.extractParam(wwwAuthenticate, StringLookup.joinThreeIntsAlt(4584, 9, 125));
        if (algorithm.length() == 0) {
            algorithm = StringLookup.joinThreeIntsAlt(4593, 3, 40);
        }
        nonce = DigestAuthHeader.extractParam(wwwAuthenticate, StringLookup.joinThreeIntsAlt(4596, 5, 64));
        realm = DigestAuthHeader.extractParam(wwwAuthenticate, StringLookup.joinThreeIntsAlt(4601, 5, 41));
        opaque = DigestAuthHeader.extractParam(wwwAuthenticate, StringLookup.joinThreeIntsAlt(4606, 6, 68));
        // The qop list is split on commas and trimmed. Only the first token equal to one of two
        // accepted values is kept; if none matches, qop stays empty and no cnonce is made.
        if (qop.length() > 0) {
            String[] qopValues = Base64Utils.splitTokensTrimmed(qop, ",", true);
            qop = "";
            for (int i = 0; i < qopValues.length; ++i) {
                if (!qopValues[i].equals(StringLookup.joinThreeIntsAlt(4612, 4, 68)) && !qopValues[i].equals(StringLookup.joinThreeIntsAlt(4616, 8, 19))) continue;
                qop = qopValues[i];
                break;
            }
        }
        if (qop.length() > 0 && !cnonce.startsWith("*")) {
            byte[] seed = new byte[32];
            RANDOM.nextBytes(seed);
            // The cnonce is the hex hash of the hex-encoded seed followed by qop, algorithm,
            // nonce, realm, opaque and the current time in milliseconds.
            cnonce = DigestAuthHeader.hashHex(6, Base64Utils.encodeHex(seed) + qop + algorithm + nonce + realm + opaque + System.currentTimeMillis());
            nonceCount = 0;
        }
    }

    /**
     * Returns an empty string without a username and realm. Each call pre-increments nonceCount,
     * so repeated calls for one cnonce send 1, 2, 3 in turn.
     */
    public String buildHeader() {
        if (username.length() == 0 || realm.length() == 0) {
            return "";
        }
        StringBuffer header = new StringBuffer(TextUtil.appendStrings(new StringBuilder().append(StringLookup.joinThreeIntsAlt(4643, 17, 120)), username, "\""));
        header.append(StringLookup.joinThreeIntsAlt(4660, 9, 97) + nonce + "\"");
        if (qop.length() > 0) {
            header.append(StringLookup.joinThreeIntsAlt(4669, 7, 88) + qop + "\"");
        }
        header.append(StringLookup.joinThreeIntsAlt(4676, 13, 107) + algorithm + "\"");
        header.append(StringLookup.joinThreeIntsAlt(4689, 7, 4) + uri + "\"");
        header.append(StringLookup.joinThreeIntsAlt(4696, 9, 48) + realm + "\"");
        // The counter becomes 4 bytes run through decodeOptions mode 8 to give the nc text. The
        // response part below repeats this from the same counter, so both texts agree.
        byte[] icbuf = Base64Utils.intToBytes(++nonceCount, 4);
        byte[] hN = Base64Utils.decodeOptions(8, icbuf, 0, icbuf.length, false);
        String nc = Base64Utils.newStringDefault(hN);
        header.append(StringLookup.joinThreeIntsAlt(4705, 5, 125) + nc);
        String cn = cnonce;
        if (cn.startsWith("*")) {
            cn = cn.substring(1);
        }
        header.append(StringLookup.joinThreeIntsAlt(4710, 10, 52) + cn + "\"");
        StringBuilder response = new StringBuilder().append(StringLookup.joinThreeIntsAlt(4720, 12, 124));
        // hashType stays -1 unless algorithm starts with a given prefix. In that case it becomes 6
        // and A1 joins username, nonce and password with colons. For one exact algorithm name, A1
        // is then replaced by its hash plus realm and cnonce.
        int hashType = -1;
        String A1 = "";
        String A2 = cnonce;
        if (A2.startsWith("*")) {
            A2 = A2.substring(1);
        }
        if (algorithm.startsWith(StringLookup.joinThreeIntsAlt(4624, 3, 104))) {
            hashType = 6;
            A1 = username + ":" + nonce + ":" + password;
            if (algorithm.equals(StringLookup.joinThreeIntsAlt(4627, 8, 114))) {
                A1 = DigestAuthHeader.hashHex(6, A1) + ":" + realm + ":" + A2;
            }
        }
        String A22 = method + ":" + uri;
        // For one qop value, A22 also gets a colon and the hash of the hex-encoded body.
        if (qop.equalsIgnoreCase(StringLookup.joinThreeIntsAlt(4635, 8, 119))) {
            A22 = TextUtil.concatBuilder(A22, ":").append(DigestAuthHeader.hashHex(hashType, Base64Utils.encodeHex(body))).toString();
        }
        // response2 is realm and a colon. When qop is set, nc, cnonce and qop follow, each with a
        // colon, and then the hash of A22. The sent response is hash(hash(A1) + ":" + response2).
        String response2 = TextUtil.appendStrings(new StringBuilder(), realm, ":");
        if (qop.length() > 0) {
            byte[] nc2aBuf = Base64Utils.intToBytes(nonceCount, 4);
            byte[] nc2a = Base64Utils.decodeOptions(8, nc2aBuf, 0, nc2aBuf.length, false);
            response2 = TextUtil.appendStrings(new StringBuilder().append(response2).append(Base64Utils.newStringDefault(nc2a)).append(":").append(A2).append(":"), qop, ":");
        }
        response2 = TextUtil.newBuilder(response2).append(DigestAuthHeader.hashHex(hashType, A22)).toString();
        response.append(DigestAuthHeader.hashHex(hashType, DigestAuthHeader.hashHex(hashType, A1) + ":" + response2));
        header.append(response.append("\"").toString());
        if (opaque.length() > 0) {
            int n = header.length();
            header.insert(n, StringLookup.joinThreeIntsAlt(4732, 10, 65) + opaque + "\"");
        }
        return header.toString();
    }

    /**
     * Hashes the default-charset bytes of msg with the chosen hash and returns it as hex (mode 8).
     */
    public static String hashHex(int hashType, String msg) {
        byte[] d = Base64Utils.toDefaultBytes(msg);
        d = Base64Utils.encodeWithMode(hashType, d);
        d = Base64Utils.encodeWithMode(8, d);
        return Base64Utils.newStringDefault(d);
    }
}
