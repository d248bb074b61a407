package crypto;

import java.util.Vector;

/**
 * Header of an encrypted packet: the key-management algorithm, the content-encryption size code
 * and the other header fields, on top of EncodedRecord's common fields. The texts of its
 * algorithm-name constants are in the hidden string table.
 */
public class KeyInfoRecord extends EncodedRecord {

    public static String KEY_ALG_0, KEY_ALG_1, KEY_ALG_2, KEY_ALG_3, KEY_ALG_4, KEY_ALG_5,
            KEY_ALG_6, KEY_ALG_7, KEY_ALG_8, KEY_ALG_9, KEY_ALG_10, KEY_ALG_11, KEY_ALG_12,
            KEY_ALG_13, KEY_ALG_14, KEY_ALG_15, KEY_ALG_16;
    public static String ENC_ALG_0, ENC_ALG_1, ENC_ALG_2, ENC_ALG_3, ENC_ALG_4, ENC_ALG_5;

    /** Index of the key-management algorithm in KEY_ALG_n, -1 when unknown. */
    public int algorithm = -1;
    /** Index of the content-encryption algorithm in ENC_ALG_n, -1 when unknown. */
    public int sizeCode = -1;
    /** Iteration count of the password-based key derivation. */
    public int iterations = 0;
    public ByteBuffer nameBuf = new ByteBuffer();
    public ByteBuffer paramBuf = new ByteBuffer();
    public ByteBuffer valueBuf = new ByteBuffer();
    /** Salt of the password-based key derivation. */
    public ByteBuffer hashBuf = new ByteBuffer();
    public ByteBuffer headerField = new ByteBuffer();
    /** Sender's ephemeral key of the key-agreement algorithms. */
    public ScanState ecParams = new ScanState();

    public KeyInfoRecord() {
        super();
    }

    /** Adds no frames: the names of this header's own fields are in the hidden string table. */
    @Override
    public void buildFrames(Vector mimeData) {
    }

    /** Clears every field, the common ones and this header's own. */
    public void reset3() {
        reset();
        algorithm = -1;
        sizeCode = -1;
        iterations = 0;
        nameBuf.clear();
        paramBuf.clear();
        valueBuf.clear();
        hashBuf.clear();
        headerField.clear();
        ecParams.reset();
    }

    /** Keeps the header's text as received, which writeTo then copies through. */
    public void setCurve(String text) {
        setRawText(text);
    }

    public void setSizeCode(int code) {
        sizeCode = code;
    }

    public void setKindText(String value) {
        setComment(value);
    }

    public void setPrimaryName(String value) {
        setTitle(value);
    }

    public String getPrimaryName() {
        return title.toText();
    }

    public void setContentText(String value) {
        setArtist(value);
    }

    public void setReferenceText(String value) {
        setComposer(value);
    }

    public void setLabelText(String value) {
        setGenre(value);
    }

    public void setName(String value) {
        nameBuf.setString(value);
    }

    public String getName() {
        return nameBuf.asString();
    }

    public void setSecondaryName(String value) {
        setAlbum(value);
    }

    public String getSecondaryName() {
        return album.toText();
    }

    public void setTypeName(String value) {
        setYear(value);
    }

    public String getTypeName() {
        return year.toText();
    }

    public void setLocationText(String value) {
        setEncoder(value);
    }

    public void setExtendedText(String value) {
        setUrl(value);
    }

    public void setDetailText(String value) {
        setCopyright(value);
    }

    public void setContentBytes(byte[] value) {
        hashBuf.assign(value);
    }

    public void setCount(int count) {
        iterations = count;
    }

    public void setIv(byte[] value) {
        setImage(value);
    }

    public void setSecondaryBytes(byte[] value) {
        setInitVector(value);
    }

    public void setReferenceBytes(byte[] value) {
        valueBuf.assign(value);
    }

    /** A header field this record has no place for, kept as a user frame. */
    public void setExtraField(String name, String value, int kind) {
        addFrame(name, value, kind);
    }

    /** Key transport to a public key (algorithms 0 to 2). */
    public boolean isSimpleType() {
        return algorithm >= 0 && algorithm <= 2;
    }

    /** Key wrapping with a shared key (algorithms 3 to 5). */
    public boolean isPrivateType() {
        return algorithm >= 3 && algorithm <= 5;
    }

    /** The shared key used directly (algorithm 6). */
    public boolean isNullType() {
        return algorithm == 6;
    }

    /** Key agreement with the recipient's public key (algorithms 7 to 10). */
    public boolean isSpecialType() {
        return algorithm >= 7 && algorithm <= 10;
    }

    /** Key wrapping with a shared key in an authenticated mode, with its own iv and tag (11 to 13). */
    public boolean isExtendedType() {
        return algorithm >= 11 && algorithm <= 13;
    }

    /** Key wrapping under a key derived from a password (algorithms 14 to 16). */
    public boolean isHybridType() {
        return algorithm >= 14 && algorithm <= 16;
    }

    /** Length in bytes of the content key the size code calls for: MAC and cipher keys, or one cipher key. */
    public int getBitSize() {
        switch (sizeCode) {
            case 0: return 32;
            case 1: return 48;
            case 2: return 64;
            case 3: return 16;
            case 4: return 24;
            case 5: return 32;
            default: return 0;
        }
    }

    /** Content encrypted in an authenticated counter mode (size codes 3 to 5). */
    public boolean isGcm() {
        return sizeCode >= 3 && sizeCode <= 5;
    }

    /** Content encrypted in chaining mode with a MAC (size codes 0 to 2). */
    public boolean isCbc() {
        return sizeCode >= 0 && sizeCode <= 2;
    }

    public int getKeyLength() {
        return getBitSize();
    }

    /** The compression mode named in the header, empty when none. */
    public String getAlgorithm() {
        return getName();
    }

    /** A compact packet carries no additional data besides its header. */
    public boolean forbidsAad() {
        return true;
    }

    public boolean requiresAad() {
        return false;
    }

    /** The additional authenticated data: the header as written to the packet. */
    public void writeAuthData(TextField dest) {
        ByteBuffer header = new ByteBuffer();
        writeTo(header);
        dest.append(header.toBytes());
    }

    public static void assignText(String text, ByteBuffer target) {
        target.setString(text);
    }

    /** Reads the current value of reader, the sender's key, into target. */
    public static void readInto(JsonStreamWriter reader, ScanState target) {
        target.reset();
        target.secondary.setString(reader.currentValue());
    }
}
