/*
 * Builds and opens encrypted packets made of a key-info header, a wrapped key body, salt, IV and
 * tag. On the encrypt side, execute checks that the key material needed by the packet's key-info
 * type is present, then opens streams from paths, in-memory buffers or caller-supplied streams. It
 * then calls processInput to read the whole input and encrypt it through one key-management
 * branch, writeHeader to emit the dot-separated record, and closeStreams. On the decrypt side,
 * executeCommands fills the shared packet from a five-part token, and processOutput reverses the
 * matching branch to recover the content key and write plaintext to outputStream, which must
 * already be open. Settings can be read or changed by name through applyArgument.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// --- Encrypts and decrypts data through the configured key-management paths ---

public class CipherTool extends CipherSettings {
    // --- Fields ---
    public AeadParams packet = new AeadParams();                  // parsed header record
    public ByteBuffer inputBuffer = new ByteBuffer();             // input data payload
    public ByteBuffer outputBuffer = new ByteBuffer();            // output payload when no output path is set
    public ByteBuffer inputPath = new ByteBuffer();               // input file path (empty = use inputBuffer)
    public ByteBuffer outputPath = new ByteBuffer();              // output file path (empty = use outputBuffer)
    public CharAccumulator keyBuffer = new CharAccumulator();      // raw key bytes
    public ByteBuffer passwordBuffer = new ByteBuffer();           // passphrase for the password-based path
    public KeyEntry keySource = null;                             // key used by the key-transport and key-agreement paths
    public Vector commandLog = new Vector();                       // header entries collected while parsing
    /**
     * Set by openStreams and read by closeStreams; streams the tool created itself are always
     * owned, adopted ones only when the matching auto-close flag is set.
     */
    public boolean closeInput = false;                            // true if this tool owns the input stream
    public boolean closeOutput = false;                           // true if this tool owns the output stream
    public InputStream inputStream = null;                        // current input stream (open or adopted)
    public OutputStream outputStream = null;                      // current output stream (open or adopted)
    public LogSink2 listener = null;                               // optional log listener
    public boolean overwrite;                                     // allow overwriting an existing output file
    public int expectedVersion;                                   // expected header size code for verification
    public int expectedAlgorithm;                                 // expected algorithm id for verification
    public boolean autoCloseInput;                                // close an adopted input stream after execute()
    public boolean autoCloseOutput;                               // close an adopted output stream after execute()
    public int stage;                                             // operational stage
    /**
     * Passed as the second argument to ChallengeUtil.transformInto whenever keyBuffer is turned
     * into key bytes, on both the encrypt and decrypt sides.
     */
    public int keyOffset;                                         // parameter used when transforming keyBuffer into key bytes
    /**
     * Passed to ChallengeUtil.writeInt to fill the salt buffer in the hybrid branch of
     * processInput; the decrypt side reads the stored salt instead.
     */
    public int saltLength;                                        // salt length in bytes for KDF operations
    public int iterationCount;                                    // KDF iteration count
    public boolean verifyHeaders;                                 // verify header algorithm/size match expected
    public boolean rawMode;                                       // raw mode: uses the key buffer directly

    // --- Constructor ---

    public CipherTool(Object owner, Object settings) {
        // The superclass is built first from the settings object; everything below only resets
        // this class's own state.
        super(settings);
        // An owner that does not implement LogSink2 leaves listener null, and every logging call
        // in this class then becomes a no-op.
        if (owner instanceof LogSink2) {
            this.listener = (LogSink2) owner;
        }
        // Clears every part of the packet so a fresh tool never carries header, body, salt, IV or
        // tag from a shared record.
        packet.keyInfo.reset3();
        packet.body.clear();
        packet.salt.clear();
        packet.iv.clear();
        packet.tag.clear();
        inputBuffer.clear();
        outputBuffer.clear();
        inputPath.clear();
        outputPath.clear();
        keyBuffer.clear();
        passwordBuffer.clear();
        commandLog.clear();
        overwrite = false;
        closeInput = false;
        closeOutput = false;
        keySource = null;
        expectedVersion = 0;
        expectedAlgorithm = 0;
        // Caller-supplied streams are closed after execute unless these flags are switched off
        // through applyArgument.
        autoCloseInput = true;
        autoCloseOutput = true;
        stage = 0;
        keyOffset = 0;
        // Defaults used by the hybrid path: a salt length of 16 and an iteration count of 1000 for
        // deriveKey.
        saltLength = 16;
        iterationCount = 1000;
        verifyHeaders = false;
        rawMode = false;
    }

    // --- Helpers ---

    // Configures the transform's compression and armour settings for the given mode.
    public static void configureCipher(StreamTransform stream, int mode) {
        // Mode 0 turns compression off; modes 1 and 2 turn it on with algorithm id 0 or 2 and a
        // matching MIME type; any other mode throws code 104 before the transform is touched
        // further.
        switch (mode) {
            case 0:
                stream.compressed = false;
                break;
            case 1:
                stream.compressed = true;
                stream.algorithmId = 0;
                stream.setMimeType(IntFormatter.decodeText(1830, 4, 1));
                break;
            case 2:
                stream.compressed = true;
                stream.algorithmId = 2;
                stream.setMimeType(IntFormatter.decodeText(1834, 6, 31));
                break;
            default:
                throw new ProtocolException(104, IntFormatter.decodeText(1840, 28, 94));
        }
        // Armour is switched off for every accepted mode.
        stream.armored = false;
    }

    // Sets the expected header size code for verify-on-output mode.
    public void setExpectedVersion(int value) {
        // Writes both the value that processOutput checks against and the packet's own size code,
        // so a header built afterwards carries the same code that verification expects.
        expectedVersion = value;
        packet.keyInfo.sizeCode = value;
    }

    // Sets the expected algorithm for verify-on-output mode.
    public void setExpectedAlgorithm(int value) {
        // Like setExpectedVersion, this keeps the verification value and the packet's algorithm in
        // step.
        expectedAlgorithm = value;
        packet.keyInfo.algorithm = value;
    }

    // Sets the operational stage.
    public void setStage(int value) {
        stage = value;
    }

    // Sets raw key material previously supplied as a byte array.
    public void setKey(byte[] value) {
        keyBuffer.assign(value);
    }

    // Serialises a complete AeadParams record to outputStream as dot-separated encoded segments.
    public final void writeHeader(AeadParams p) {
        // The header is assembled in memory first, so either the whole record is written in one
        // call or nothing is written.
        ByteBuffer scratch = new ByteBuffer();
        // Only stage 0 may write; executeCommands sets stage 0 after a five-part parse and stage 1
        // for any other input, so headers are refused after a non-token parse.
        if (stage != 0) {
            throw new ProtocolException(116, IntFormatter.decodeText(1408, 36, 75));
        }
        // Layout is keyInfo.body.salt.iv.tag: five segments joined by four '.' separators. An
        // empty body, salt or tag leaves an empty segment, so a packet without salt comes out as
        // K.B..I.T. executeCommands relies on this five-part shape when it splits the text.
        p.keyInfo.writeTo(scratch);
        scratch.appendChar('.');
        if (p.body.length() > 0) {
            ChallengeUtil.inflateInto(p.body.toBytes(), 0, p.body.length(), scratch);
        }
        scratch.appendChar('.');
        if (p.salt.length() > 0) {
            ChallengeUtil.inflateInto(p.salt.toBytes(), 0, p.salt.length(), scratch);
        }
        scratch.appendChar('.');
        // The IV segment is encoded unconditionally, unlike the other byte segments.
        ChallengeUtil.inflateInto(p.iv.toBytes(), 0, p.iv.length(), scratch);
        scratch.appendChar('.');
        if (p.tag.length() > 0) {
            ChallengeUtil.inflateInto(p.tag.toBytes(), 0, p.tag.length(), scratch);
        }
        try {
            // An IOException from the stream is rethrown as code 112; the partially built text is
            // discarded.
            outputStream.write(scratch.toBytes(), 0, scratch.length());
        } catch (IOException ex) {
            throw new ProtocolException(ex, 112, IntFormatter.decodeText(1444, 19, 77));
        }
    }

    /**
     * Returns outputBuffer, which closeStreams fills only when it closes an owned
     * ByteArrayOutputStream, so this is empty while streams are open or when output went to a
     * file.
     */
    public String getOutputText() {
        return outputBuffer.asString();
    }

    // Validates the configured packet and I/O, then reads or writes the channel in a protected try block.
    public void execute() {
        // Raw mode needs only a non-empty keyBuffer; the key-info type checks below are skipped
        // because processInput then uses keyBuffer directly.
        if (rawMode) {
            if (keyBuffer.length() <= 0) {
                throw new ProtocolException(109, IntFormatter.decodeText(1046, 16, 94));
            }
        } else {
            // Simple and special types need a keySource; the ternary reduces to a null test.
            if ((packet.keyInfo.isSimpleType() || packet.keyInfo.isSpecialType()) && (keySource != null ? 1 : 0) == 0) {
                throw new ProtocolException(110, IntFormatter.decodeText(1062, 70, 108));
            }
            // Null, extended and private types read their key from keyBuffer, so it must hold at
            // least one character.
            if ((packet.keyInfo.isNullType() || packet.keyInfo.isExtendedType() || packet.keyInfo.isPrivateType()) && keyBuffer.length() <= 0) {
                throw new ProtocolException(109, IntFormatter.decodeText(1132, 43, 20));
            }
            // The hybrid type derives its key from a password, so an empty passwordBuffer fails
            // here with code 108 rather than later inside the KDF.
            if (packet.keyInfo.isHybridType() && passwordBuffer.length() <= 0) {
                throw new ProtocolException(108, IntFormatter.decodeText(1175, 51, 87));
            }
        }
        // Streams are opened only after validation, so a rejected configuration never creates or
        // truncates an output file.
        openStreams();
        try {
            // processInput must run before writeHeader because it fills body, IV, tag and key-info
            // fields that the header serialises.
            processInput(packet);
            writeHeader(packet);
            // The salt is cleared after it has been written, so a second run starts without it.
            packet.salt.clear();
        } finally {
            // Runs even when encryption throws, so owned files are released and an in-memory
            // result is copied into outputBuffer.
            closeStreams();
        }
    }

    // Closes the streams owned by this tool and commits the output buffer when writing to a byte array.
    public final void closeStreams() {
        // Only owned streams are closed; an adopted stream whose auto-close flag was false is left
        // open for the caller.
        try {
            if (closeInput) {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            }
            if (closeOutput) {
                if (outputStream != null) {
                    // The bytes must be copied before close, and the reference is dropped
                    // afterwards, so getOutputText keeps working after the stream is gone.
                    if (outputStream instanceof ByteArrayOutputStream) {
                        outputBuffer.setValue(((ByteArrayOutputStream) outputStream).toByteArray());
                    }
                    outputStream.close();
                    outputStream = null;
                }
            }
        } catch (IOException ex) {
            // Any IOException from either close becomes code 304.
            throw new ProtocolException(304, IntFormatter.decodeText(1027, 19, 126));
        }
    }

    /**
     * Stores header text in the key-info header field; the value is not checked here.
     */
    public void setHeaderText(String value) {
        packet.keyInfo.headerField.setString(value);
    }

    /**
     * Reads the whole input as the payload, then takes the first key-management branch that
     * matches: raw or null type, simple, private or extended, hybrid, or special. Each branch ends
     * with ChannelCipher.encrypt on a content key and returns; if no branch matches, code 104 is
     * thrown. In most branches the content key is the param buffer filled by
     * ChallengeUtil.writeInt from the key-info bit size, and only its wrapped form is kept in
     * p.body.
     */
    public final void processInput(AeadParams p) {
        ByteBuffer extraParams = new ByteBuffer();
        // The entire input is buffered in memory before any key work starts.
        ChallengeUtil.copyStream(inputStream, extraParams);
        EncodedRecord keyInfo = packet.keyInfo;
        Vector commands = commandLog;
        // userFrames is cleared first so repeated runs do not pile up entries, then refilled from
        // the frames collected by executeCommands.
        keyInfo.userFrames.clear();
        int iIterator = 0;
        for (iIterator = 0; iIterator < commands.size(); iIterator++) {
            keyInfo.userFrames.add(commands.get(iIterator));
        }
        // Raw mode wins over the packet type. The transformed keyBuffer itself is the content key,
        // and p.body is left as it was.
        if (rawMode || p.keyInfo.isNullType()) {
            CharAccumulator key = new CharAccumulator();
            ChallengeUtil.transformInto(keyBuffer, keyOffset, key);
            byte[] keyBytes = key.toBytes();
            byte[] payload = extraParams.toBytes();
            new ChannelCipher().encrypt(keyBytes, payload, p);
            return;
        }
        if (p.keyInfo.isSimpleType()) {
            // The content key is encrypted to keySource with a StreamTransform, and the
            // transform's output becomes the packet body.
            KeyEntry key = keySource;
            byte[] payload = extraParams.toBytes();
            ByteBuffer param = new ByteBuffer();
            ChallengeUtil.writeInt(param, p.keyInfo.getBitSize());
            StreamTransform transform = new StreamTransform(null, new Object());
            transform.recipientKey = key;
            configureCipher(transform, p.keyInfo.algorithm);
            transform.setInputBytes(param.toBytes());
            // The global disabled flag is checked after configuration but before the engine is
            // initialised or any stream is opened.
            if (CipherSettings.disabled) {
                throw new ProtocolException(IntFormatter.formatTripleText(335, 37, 122));
            }
            ByteBuffer buffer = new ByteBuffer();
            ByteBuffer comment = new ByteBuffer();
            String mime = ChallengeUtil.describeCode(transform.algorithmId);
            ByteBuffer armourHd = new ByteBuffer();
            // Header text is converted only when compression is on and text is present; otherwise
            // an empty byte array goes to wrapKey.
            if (transform.compressed && transform.headerText.length() > 0) {
                ChallengeUtil.writeHexPayload(transform.headerText.asString(), armourHd);
            }
            transform.initEngine(true);
            transform.openStreams();
            try {
                transform.readAllInto(buffer);
                // wrapKey receives the transform's buffered input (the content key), the
                // compression flag, the converted header, the MIME description and the extra
                // parameters, all in that order.
                comment.append(transform.engine.wrapKey(buffer.toBytes(), transform.compressed, armourHd.toBytes(), mime, transform.extraParams.asString()));
                // When armour is on, the wrapped bytes are truncated into buffer and re-encoded
                // into comment before being written.
                if (transform.armored) {
                    buffer.setTruncated(comment.toBytes(), comment.length());
                    comment.clear();
                    ChallengeUtil.encodeInto(buffer.toBytes(), buffer.length(), comment);
                }
                transform.outputStream.write(comment.toBytes());
            } catch (IOException ex) {
                throw new ProtocolException(104, IntFormatter.formatTripleText(372, 31, 89) + ProtocolException.messageOf(ex));
            } catch (TlsException ex) {
                throw new ProtocolException(ex);
            } finally {
                // Closing in finally runs before outputBuffer is read on the next step, and it
                // also runs when wrapping fails.
                transform.closeStreams();
            }
            p.body.setValue(transform.outputBuffer.toBytes());
            // The plain content key, not the wrapped body, is what encrypts the payload.
            new ChannelCipher().encrypt(param.toBytes(), payload, p);
            return;
        }
        if (p.keyInfo.isPrivateType() || p.keyInfo.isExtendedType()) {
            CharAccumulator key = new CharAccumulator();
            ChallengeUtil.transformInto(keyBuffer, keyOffset, key);
            byte[] keyBytes = key.toBytes();
            byte[] payload = extraParams.toBytes();
            ByteBuffer param = new ByteBuffer();
            // Throws code 106 unless the key length matches the algorithm, for example 16 bytes
            // for algorithm 3.
            checkKeyLength(keyBytes, p);
            ChallengeUtil.writeInt(param, p.keyInfo.getBitSize());
            // The extended type seals the content key with a CipherSession in operation 6 with
            // 128-bit MAC. The buffer written by writeInt with argument 12 becomes the IV and is
            // saved in keyInfo.image, and the authentication tag goes to keyInfo.initVector.
            // processOutput reads both back under these same names.
            if (p.keyInfo.isExtendedType()) {
                ByteBuffer iv = new ByteBuffer();
                ChallengeUtil.writeInt(iv, 12);
                CipherSession engine = new CipherSession(null, new Object());
                engine.operation = 6;
                // State is reset before the key is placed in outBuffer, so setup from an earlier
                // operation cannot mix with this one.
                engine.resetState();
                engine.outBuffer.setValue(keyBytes);
                engine.setIv(iv.toBytes());
                engine.setPlainText((byte[]) null);
                engine.macBits = 128;
                engine.setInput(param.toBytes());
                engine.finishEncrypt();
                p.keyInfo.image.setValue(iv.toBytes());
                p.keyInfo.initVector.setValue(engine.authTagBuffer.toBytes());
                p.body.setValue(engine.getResult());
            } else {
                // The non-extended branch wraps the content key with KeyWrapper under the supplied
                // key; any exception becomes code 114.
                KeyWrapper wrapper = new KeyWrapper();
                try {
                    p.body.setValue(wrapper.encrypt(keyBytes, param.toBytes(), 0, param.length()));
                } catch (Exception ex) {
                    throw new ProtocolException(ex, 114, IntFormatter.decodeText(2096, 40, 109));
                }
            }
            new ChannelCipher().encrypt(param.toBytes(), payload, p);
            return;
        }
        if (p.keyInfo.isHybridType()) {
            // Iterations and the salt are stored in key info so the decrypt side can run the same
            // derivation; processOutput refuses a count of zero or less.
            p.keyInfo.iterations = iterationCount;
            String password = passwordBuffer.asString();
            int saltLen = saltLength;
            byte[] payload = extraParams.toBytes();
            ByteBuffer salt = new ByteBuffer();
            ByteBuffer derivedKey = new ByteBuffer();
            ByteBuffer param = new ByteBuffer();
            ChallengeUtil.writeInt(salt, saltLen);
            // The same salt bytes go into deriveKey and hashBuf, and processOutput passes hashBuf
            // back to deriveKey.
            deriveKey(password, salt.toBytes(), p.keyInfo.iterations, p, derivedKey);
            p.keyInfo.hashBuf.assign(salt.toBytes());
            ChallengeUtil.writeInt(param, p.keyInfo.getBitSize());
            KeyWrapper wrapper = new KeyWrapper();
            try {
                p.body.setValue(wrapper.encrypt(derivedKey.toBytes(), param.toBytes(), 0, param.length()));
            } catch (Exception ex) {
                throw new ProtocolException(ex, 114, IntFormatter.decodeText(2309, 53, 42));
            }
            new ChannelCipher().encrypt(param.toBytes(), payload, p);
            return;
        }
        if (p.keyInfo.isSpecialType()) {
            KeyEntry key = keySource;
            byte[] payload = extraParams.toBytes();
            // With ignoreError true, a settled key state is still accepted on this side.
            ScanState sender = loadKey(key, true);
            StreamCodec codec = new StreamCodec(null, new Object());
            int offset = sender.getPosition();
            codec.session.reset();
            codec.session.setSessionParam(offset);
            try {
                // The session is seeded with the loaded key's position, and the derived keys are
                // appended to the codec's read queue, which then acts as the local state.
                KeyContainer derivedKeys = codec.session.deriveKeys(true);
                codec.readQueue.append(derivedKeys, true);
            } catch (TlsException ex) {
                throw new ProtocolException(ex);
            }
            ScanState recipient = codec.readQueue;
            ScanState recipientBase = new ScanState();
            // A copy is taken before buildKeyBlock uses the state, and the copy's primary entry is
            // what is stored in ecParams at the end.
            recipientBase.copyFrom(recipient);
            ByteBuffer keyBlock = new ByteBuffer();
            // The generated state is passed as the local key and the loaded key as the peer.
            // processOutput passes the loaded key as local and ecParams as peer, so each side
            // pairs its own state with the other's.
            buildKeyBlock(recipient, sender, p, keyBlock);
            ByteBuffer encryptedOut = new ByteBuffer();
            // For algorithm 7 the key block is itself the content key and no body is kept. Other
            // algorithms create a new content key and wrap it under the key block.
            if (p.keyInfo.algorithm == 7) {
                encryptedOut.append(keyBlock);
                p.body.clear();
            } else {
                ByteBuffer wrapKey = new ByteBuffer();
                ChallengeUtil.writeInt(encryptedOut, p.keyInfo.getBitSize());
                wrapKey.append(keyBlock);
                KeyWrapper wrapper = new KeyWrapper();
                byte[] ciphertext;
                try {
                    ciphertext = wrapper.encrypt(wrapKey.toBytes(), encryptedOut.toBytes(), 0, encryptedOut.length());
                } catch (Exception ex) {
                    throw new ProtocolException(ex, 114, IntFormatter.decodeText(1933, 40, 116));
                }
                p.body.setValue(ciphertext);
            }
            // processOutput refuses an empty ecParams and compares its position with the
            // recipient's loaded key.
            p.keyInfo.ecParams.primary.copyFrom(recipientBase.primary, false);
            new ChannelCipher().encrypt(encryptedOut.toBytes(), payload, p);
            return;
        }
        // Reached only when no type predicate matched.
        throw new ProtocolException(104, IntFormatter.decodeText(1226, 32, 35));
    }

    // Opens the input and output streams unless they were already supplied.
    public final void openStreams() {
        // The existence check applies only when this tool will create the file itself, meaning no
        // stream was supplied and a path is set. An existing file then fails with code 107 unless
        // overwrite is true, before anything is opened.
        if (outputStream != null || outputPath.length() <= 0) {
        } else if (!overwrite && ChallengeUtil.fileExists(outputPath.asString())) {
            throw new ProtocolException(107, IntFormatter.decodeText(916, 49, 124));
        }
        // Ownership is recomputed on every call, so flags from an earlier run never decide what
        // closeStreams closes.
        closeOutput = false;
        closeInput = false;
        if (inputStream != null) {
            // An adopted input stream is closed afterwards only if autoCloseInput is set.
            closeInput = autoCloseInput;
        } else {
            closeInput = true;
            if (inputPath.length() <= 0) {
                // With no path the input is read from a snapshot of inputBuffer.
                inputStream = new ByteArrayInputStream(inputBuffer.toBytes());
            } else {
                try {
                    inputStream = new FileInputStream(inputPath.asString());
                } catch (FileNotFoundException ex) {
                    throw new ProtocolException(305, TextUtil.appendError(ex, new StringBuilder().append(IntFormatter.decodeText(965, 31, 62))));
                }
            }
        }
        if (outputStream != null) {
            closeOutput = autoCloseOutput;
        } else {
            closeOutput = true;
            if (outputPath.length() <= 0) {
                // With no path the output is collected in memory and copied to outputBuffer by
                // closeStreams.
                outputStream = new ByteArrayOutputStream();
            } else {
                try {
                    outputStream = new FileOutputStream(outputPath.asString());
                } catch (FileNotFoundException ex) {
                    throw new ProtocolException(306, TextUtil.appendError(ex, new StringBuilder().append(IntFormatter.decodeText(996, 31, 0))));
                }
            }
        }
    }

    // Parses a five-part token into the packet; any other text is read as a structured document and rejected.
    public final void executeCommands(String commandText, AeadParams params) {
        // An empty command text is rejected with code 116 before any parsing.
        if (commandText.length() <= 0) {
            throw new ProtocolException(116, IntFormatter.decodeText(1463, 17, 13));
        }
        StringVector parts = new StringVector();
        // The text is split by ChallengeUtil.iterateChars. Exactly five parts is taken as header,
        // body, salt, IV and tag, the same order writeHeader produces.
        ChallengeUtil.iterateChars(commandText, parts);
        if (parts.size() == 5) {
            // Stage 0 is what later lets writeHeader run.
            stage = 0;
            String headerText = parts.getItem(0);
            KeyInfoRecord info = params.keyInfo;
            ByteBuffer headerBytes = new ByteBuffer();
            // The log and key info are reset so fields from an earlier parse cannot survive into
            // this one.
            commandLog.clear();
            info.reset3();
            info.setCurve(headerText);
            // The header part is decoded into bytes, and their text is handed to the reader as the
            // document to parse.
            ChallengeUtil.loadFileContent(headerText, headerBytes);
            ByteBuffer path = new ByteBuffer();
            ByteBuffer decoded = new ByteBuffer();
            JsonStreamWriter reader = new JsonStreamWriter(null, new Object());
            reader.path = headerBytes.asString();
            reader.setEscapeSlash(true);
            reader.setLevel(1);
            reader.setCompact(true);
            reader.readAll();
            path.setString(IntFormatter.decodeText(1602, 9, 93));
            boolean found = reader.select(path.asString());
            // The first lookup uses its own selector; after each entry the selector is rebuilt
            // from a fixed prefix, the next index and a closing bracket. For example, the second
            // pass selects with index 2, and the loop stops once select returns false.
            int index = 1;
            // Walks the header entries one by one until no further entry is found.
            for (; found; found = reader.select(path.asString())) {
                ByteBuffer name = new ByteBuffer();
                name.setString(reader.currentName());
                String value = reader.currentValue();
                int kind = reader.currentKind();
                // Every entry is logged to commandLog before it is interpreted, so processInput
                // later copies all of them, known or not, into userFrames.
                EncodedRecord.appendFrame(commandLog, name.asString(), value, kind);
                String fieldName = name.asString();
                if (listener != null) {
                    listener.logMessageWithCode(fieldName, value, kind);
                }
                if (name.equalsString(IntFormatter.decodeText(1611, 3, 62))) {
                    TextField text = TextUtil.createFrom(value);
                    // The value is compared with KEY_ALG_0 to KEY_ALG_16 in order and the first
                    // match gives the index 0 to 16. No match yields -1, which is rejected below
                    // with the value appended to the message.
                    info.algorithm = text.equalsString(KeyInfoRecord.KEY_ALG_0) ? 0
                            : text.equalsString(KeyInfoRecord.KEY_ALG_1) ? 1
                            : text.equalsString(KeyInfoRecord.KEY_ALG_2) ? 2
                            : text.equalsString(KeyInfoRecord.KEY_ALG_3) ? 3
                            : text.equalsString(KeyInfoRecord.KEY_ALG_4) ? 4
                            : text.equalsString(KeyInfoRecord.KEY_ALG_5) ? 5
                            : text.equalsString(KeyInfoRecord.KEY_ALG_6) ? 6
                            : text.equalsString(KeyInfoRecord.KEY_ALG_7) ? 7
                            : text.equalsString(KeyInfoRecord.KEY_ALG_8) ? 8
                            : text.equalsString(KeyInfoRecord.KEY_ALG_9) ? 9
                            : text.equalsString(KeyInfoRecord.KEY_ALG_10) ? 10
                            : text.equalsString(KeyInfoRecord.KEY_ALG_11) ? 11
                            : text.equalsString(KeyInfoRecord.KEY_ALG_12) ? 12
                            : text.equalsString(KeyInfoRecord.KEY_ALG_13) ? 13
                            : text.equalsString(KeyInfoRecord.KEY_ALG_14) ? 14
                            : text.equalsString(KeyInfoRecord.KEY_ALG_15) ? 15
                            : text.equalsString(KeyInfoRecord.KEY_ALG_16) ? 16 : -1;
                    if (info.algorithm == -1) {
                        ByteBuffer message = new ByteBuffer();
                        message.append(IntFormatter.decodeText(1614, 41, 76));
                        message.append(value);
                        throw new ProtocolException(104, message.asString());
                    }
                } else if (name.equalsString(IntFormatter.decodeText(1655, 3, 122))) {
                    TextField text = TextUtil.createFrom(value);
                    // Works like the algorithm mapping, against ENC_ALG_0 to ENC_ALG_5, and fails
                    // with code 103.
                    info.setSizeCode(text.equalsString(KeyInfoRecord.ENC_ALG_0) ? 0
                            : text.equalsString(KeyInfoRecord.ENC_ALG_1) ? 1
                            : text.equalsString(KeyInfoRecord.ENC_ALG_2) ? 2
                            : text.equalsString(KeyInfoRecord.ENC_ALG_3) ? 3
                            : text.equalsString(KeyInfoRecord.ENC_ALG_4) ? 4
                            : text.equalsString(KeyInfoRecord.ENC_ALG_5) ? 5 : -1);
                    if (info.sizeCode == -1) {
                        ByteBuffer message = new ByteBuffer();
                        message.append(IntFormatter.decodeText(1658, 43, 35));
                        message.append(value);
                        throw new ProtocolException(103, message.asString());
                    }
                } else if (name.equalsString(IntFormatter.decodeText(1701, 3, 29))) {
                    info.setKindText(value);
                } else if (name.equalsString(IntFormatter.decodeText(1704, 3, 28))) {
                    info.setPrimaryName(value);
                } else if (name.equalsString(IntFormatter.decodeText(1707, 4, 26))) {
                    info.setContentText(value);
                } else if (name.equalsString(IntFormatter.decodeText(1711, 3, 1))) {
                    info.setReferenceText(value);
                } else if (name.equalsString(IntFormatter.decodeText(1714, 3, 73))) {
                    info.setLabelText(value);
                } else if (name.equalsString(IntFormatter.decodeText(1717, 3, 76))) {
                    info.setName(value);
                } else if (name.equalsString(IntFormatter.decodeText(1720, 3, 96))) {
                    info.setSecondaryName(value);
                } else if (name.equalsString(IntFormatter.decodeText(1723, 3, 59))) {
                    info.setTypeName(value);
                } else if (name.equalsString(IntFormatter.decodeText(1726, 3, 92))) {
                    info.setLocationText(value);
                } else if (name.equalsString(IntFormatter.decodeText(1729, 8, 51))) {
                    info.setExtendedText(value);
                } else if (name.equalsString(IntFormatter.decodeText(1737, 3, 42))) {
                    info.setDetailText(value);
                } else if (name.equalsString(IntFormatter.decodeText(1740, 3, 3))) {
                    // Binary fields are decoded through loadFileContent into one shared buffer,
                    // which is cleared before each use so values do not run together.
                    decoded.clear();
                    ChallengeUtil.loadFileContent(value, decoded);
                    info.setContentBytes(decoded.toBytes());
                } else if (name.equalsString(IntFormatter.decodeText(1743, 3, 57))) {
                    // A non-numeric value propagates the NumberFormatException from
                    // Integer.parseInt.
                    info.setCount(Integer.parseInt(value));
                } else if (name.asString().equals("iv")) {
                    decoded.clear();
                    ChallengeUtil.loadFileContent(value, decoded);
                    info.setIv(decoded.toBytes());
                } else if (name.equalsString(IntFormatter.decodeText(1746, 3, 124))) {
                    decoded.clear();
                    ChallengeUtil.loadFileContent(value, decoded);
                    info.setSecondaryBytes(decoded.toBytes());
                } else if (name.equalsString(IntFormatter.decodeText(1749, 3, 125))) {
                    decoded.clear();
                    ChallengeUtil.loadFileContent(value, decoded);
                    byte[] bytes = decoded.toBytes();
                    info.paramBuf.setValue(bytes);
                } else if (name.equalsString(IntFormatter.decodeText(1752, 3, 122))) {
                    decoded.clear();
                    ChallengeUtil.loadFileContent(value, decoded);
                    info.setReferenceBytes(decoded.toBytes());
                } else if (name.equalsString(IntFormatter.decodeText(1755, 3, 21))) {
                    // Reads structured key parameters from the reader's current position into
                    // ecParams.
                    KeyInfoRecord.readInto(reader, info.ecParams);
                } else {
                    // Names with no dedicated setter are kept as extra fields, not dropped.
                    info.setExtraField(name.asString(), value, kind);
                }
                index++;
                path.setString(IntFormatter.decodeText(1758, 4, 96));
                path.append(index);
                path.appendChar(']');
            }
            String primaryName = info.getPrimaryName();
            String typeName = info.getTypeName();
            if (listener != null) {
                listener.logMessage(primaryName, typeName);
            }
            // The other four parts are decoded into the packet, each buffer cleared first so an
            // empty part leaves it empty.
            params.body.clear();
            ChallengeUtil.loadFileContent(parts.getItem(1), params.body);
            params.salt.clear();
            ChallengeUtil.loadFileContent(parts.getItem(2), params.salt);
            params.iv.clear();
            ChallengeUtil.loadFileContent(parts.getItem(3), params.iv);
            params.tag.clear();
            ChallengeUtil.loadFileContent(parts.getItem(4), params.tag);
            // After all fields are in place, the key info must report its required keys, or code
            // 111 is thrown.
            if (!params.keyInfo.hasRequiredKeys()) {
                throw new ProtocolException(111, IntFormatter.decodeText(1548, 54, 106));
            }
            return;
        }
        // Any input that is not five parts is parsed as a whole document with this tool as owner.
        // A parse failure becomes code 101; a successful parse still sets stage 1 and throws code
        // 116, so this path always ends in an exception.
        JsonStreamWriter writer = new JsonStreamWriter(this, this);
        writer.path = commandText;
        writer.setEscapeSlash(true);
        try {
            writer.readAll();
        } catch (ProtocolException ex) {
            throw new ProtocolException(101, IntFormatter.decodeText(1480, 34, 76));
        }
        stage = 1;
        throw new ProtocolException(116, IntFormatter.decodeText(1514, 34, 98));
    }

    // Sets the entry encoding based on the supplied scheme identifier.
    public void setEncoding(int scheme) {
        String value;
        // Scheme 0 stores an empty name and scheme 1 stores ModeConstants.MODE_VALUE; anything
        // else is code 102. The flag-only query in applyArgument maps keyInfo.getName() back to 0
        // or 1.
        switch (scheme) {
            case 0:
                value = "";
                break;
            case 1:
                value = ModeConstants.MODE_VALUE;
                break;
            default:
                throw new ProtocolException(102, IntFormatter.decodeText(1762, 34, 122));
        }
        packet.keyInfo.nameBuf.setString(value);
    }

    // Copies caller-supplied byte array into the input payload buffer.
    public void setInputBytes(byte[] value) {
        inputBuffer.setValue(value);
    }

    // --- Overrides and public API ---

    // Applies supported command-line settings before the cipher pipeline.
    @Override
    public String applyArgument(ErrorCode2 line) throws ProtocolException {
        // Each recognised setting follows one pattern: a flag-only line returns the current value
        // as text, otherwise the value is parsed and stored and an empty string is returned. Names
        // not matched here fall through to the superclass.
        if (line.matchesName(IntFormatter.decodeText(739, 19, 22))) {
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(stage).toString();
            } else {
                stage = line.asInt();
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(758, 10, 30))) {
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(iterationCount).toString();
            } else {
                iterationCount = line.asInt();
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(768, 15, 25))) {
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(saltLength).toString();
            } else {
                saltLength = line.asInt();
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(783, 28, 84))) {
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(autoCloseInput).toString();
            } else {
                autoCloseInput = line.asBoolean();
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(811, 29, 95))) {
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(autoCloseOutput).toString();
            } else {
                autoCloseOutput = line.asBoolean();
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(840, 20, 120))) {
            if (line.flagOnly) {
                StringBuilder sb = TextUtil.newBuilder("");
                TextField copy = TextUtil.createFrom(packet.keyInfo.getName());
                int val;
                // The reverse of setEncoding: an empty name reads as 0, MODE_VALUE as 1, and any
                // other stored name throws code 102.
                if (copy.length() <= 0) {
                    val = 0;
                } else if (copy.equalsString(ModeConstants.MODE_VALUE)) {
                    val = 1;
                } else {
                    throw new ProtocolException(102, IntFormatter.decodeText(1796, 34, 51));
                }
                return sb.append(val).toString();
            } else {
                setEncoding(line.asInt());
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(860, 10, 10))) {
            if (line.flagOnly) {
                return packet.keyInfo.paramBuf.asString();
            } else {
                KeyInfoRecord info = packet.keyInfo;
                // The text is stored in paramBuf, which buildKeyBlock length-prefixes into its
                // second input block.
                KeyInfoRecord.assignText(line.value, info.paramBuf);
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(870, 10, 69))) {
            if (line.flagOnly) {
                return packet.keyInfo.valueBuf.asString();
            } else {
                KeyInfoRecord info = packet.keyInfo;
                // The text is stored in valueBuf, which buildKeyBlock length-prefixes into its
                // third input block.
                KeyInfoRecord.assignText(line.value, info.valueBuf);
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(880, 16, 76))) {
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(verifyHeaders).toString();
            } else {
                verifyHeaders = line.asBoolean();
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(896, 11, 120))) {
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(keyOffset).toString();
            } else {
                keyOffset = line.asInt();
            }
            return "";
        }
        if (line.matchesName(IntFormatter.decodeText(907, 9, 66))) {
            // This setting is read-only: a line that carries a value falls through to the
            // superclass.
            if (line.flagOnly) {
                return TextUtil.newBuilder("").append(packet.keyInfo.toString()).toString();
            }
        }
        return super.applyArgument(line);
    }

    // Parses and validates the incoming packet, restores key material, decrypts, and writes output.
    public final void processOutput(AeadParams p) {
        // Verification runs before any key is loaded. Both the algorithm and the size code must
        // match the values set through setExpectedAlgorithm and setExpectedVersion.
        if (verifyHeaders) {
            if (p.keyInfo.algorithm != expectedAlgorithm) {
                throw new ProtocolException(115, IntFormatter.decodeText(1258, 46, 67));
            }
            if (p.keyInfo.sizeCode != expectedVersion) {
                throw new ProtocolException(115, IntFormatter.decodeText(1304, 53, 115));
            }
        }
        byte[] plain;
        if (p.keyInfo.isSimpleType()) {
            KeyEntry key = keySource;
            ByteBuffer param = new ByteBuffer();
            int mime = p.keyInfo.algorithm;
            StreamTransform transform = new StreamTransform(null, new Object());
            transform.inputKey = key;
            // Decrypts the body with a StreamTransform keyed by keySource to recover the content
            // key.
            configureCipher(transform, mime);
            transform.setInputBytes(p.body.toBytes());
            try {
                transform.execute();
                param.setValue(transform.outputBuffer.toBytes());
            } catch (ProtocolException ex) {
                // A failure is swallowed only for mode 0. If that leaves no key, it is rebuilt
                // from the bit size below; other modes rethrow.
                if (mime != 0) {
                    throw ex;
                }
            }
            if (mime == 0 && param.length() == 0) {
                ChallengeUtil.writeInt(param, p.keyInfo.getBitSize());
            }
            plain = new ChannelCipher().decrypt(param.toBytes(), p);
        } else if (p.keyInfo.isNullType()) {
            CharAccumulator key = new CharAccumulator();
            // The null type uses the transformed keyBuffer directly as the content key, the same
            // as processInput.
            ChallengeUtil.transformInto(keyBuffer, keyOffset, key);
            byte[] keyBytes = key.toBytes();
            ChannelCipher d = new ChannelCipher();
            plain = d.decrypt(keyBytes, p);
        } else if (p.keyInfo.isPrivateType() || p.keyInfo.isExtendedType()) {
            CharAccumulator key = new CharAccumulator();
            ChallengeUtil.transformInto(keyBuffer, keyOffset, key);
            byte[] keyBytes = key.toBytes();
            checkKeyLength(keyBytes, p);
            ByteBuffer result = new ByteBuffer();
            if (p.keyInfo.isExtendedType()) {
                byte[] iv = p.keyInfo.image.toBytes();
                // The IV and tag stored by the extended branch of processInput must both be
                // present, or code 105 is thrown before the session is built.
                if (iv == null || iv.length <= 0) {
                    throw new ProtocolException(105, IntFormatter.decodeText(2136, 47, 7));
                }
                byte[] tag = p.keyInfo.initVector.toBytes();
                if (tag == null || tag.length <= 0) {
                    throw new ProtocolException(105, IntFormatter.decodeText(2183, 48, 21));
                }
                CipherSession engine = new CipherSession(null, new Object());
                engine.operation = 6;
                engine.resetState();
                engine.outBuffer.setValue(keyBytes);
                engine.resetState();
                engine.ivBuffer.setValue(iv);
                engine.authTagBuffer.setValue(tag);
                engine.setPlainText((byte[]) null);
                engine.macBits = 128;
                engine.setInput(p.body.toBytes());
                try {
                    engine.finishDecrypt();
                    result.setValue(engine.getResult());
                } catch (ProtocolException ex) {
                    ByteBuffer buf = new ByteBuffer();
                    buf.append(IntFormatter.decodeText(2231, 18, 34));
                    buf.append(ProtocolException.messageOf(ex));
                    throw new ProtocolException(115, buf.asString());
                }
            } else {
                KeyWrapper wrapper = new KeyWrapper();
                try {
                    result.setValue(wrapper.decrypt(keyBytes, p.body.toBytes(), 0, p.body.length()));
                } catch (Exception ex) {
                    throw new ProtocolException(ex, 115, IntFormatter.decodeText(2249, 43, 64));
                }
            }
            plain = new ChannelCipher().decrypt(result.toBytes(), p);
        } else if (p.keyInfo.isHybridType()) {
            String password = passwordBuffer.asString();
            KeyInfoRecord info = p.keyInfo;
            int iterations = info.iterations;
            // The count and salt come from the parsed packet, not from this tool's settings, so
            // decryption repeats the derivation used at encryption time.
            if (iterations <= 0) {
                throw new ProtocolException(105, IntFormatter.decodeText(2362, 48, 104));
            }
            byte[] hash = info.hashBuf.toBytes();
            if (hash == null || hash.length <= 0) {
                throw new ProtocolException(105, IntFormatter.decodeText(2410, 48, 1));
            }
            ByteBuffer derivedKey = new ByteBuffer();
            deriveKey(password, hash, iterations, p, derivedKey);
            KeyWrapper wrapper = new KeyWrapper();
            byte[] unwrapped;
            try {
                unwrapped = wrapper.decrypt(derivedKey.toBytes(), p.body.toBytes(), 0, p.body.length());
            } catch (Exception ex) {
                throw new ProtocolException(ex, 115, IntFormatter.decodeText(2458, 54, 84));
            }
            ChannelCipher d = new ChannelCipher();
            plain = d.decrypt(unwrapped, p);
            // Adopts the packet's count, so a later encryption with this tool uses the same value.
            iterationCount = p.keyInfo.iterations;
        } else if (p.keyInfo.isSpecialType()) {
            KeyEntry key = keySource;
            ScanState peerKey = p.keyInfo.ecParams;
            // The sender state stored by processInput is required; an empty one fails with code
            // 115.
            if (peerKey.isEmpty()) {
                throw new ProtocolException(115, IntFormatter.decodeText(1973, 60, 12));
            }
            ByteBuffer result = new ByteBuffer();
            // With ignoreError false, a settled key state is refused with code 110. The positions
            // must also match the packet's stored state.
            ScanState recipient = loadKey(key, false);
            if (recipient.getPosition() != peerKey.getPosition()) {
                throw new ProtocolException(110, IntFormatter.decodeText(2033, 20, 9));
            }
            buildKeyBlock(recipient, peerKey, p, result);
            ByteBuffer decrypted2 = new ByteBuffer();
            // Mirrors processInput: for algorithm 7 the key block is the content key; otherwise it
            // unwraps the body.
            if (p.keyInfo.algorithm == 7) {
                decrypted2.append(result);
            } else {
                KeyWrapper wrapper = new KeyWrapper();
                try {
                    decrypted2.setValue(wrapper.decrypt(result.toBytes(), p.body.toBytes(), 0, p.body.length()));
                } catch (Exception ex) {
                    throw new ProtocolException(ex, 115, IntFormatter.decodeText(2053, 43, 45));
                }
            }
            plain = new ChannelCipher().decrypt(decrypted2.toBytes(), p);
        } else {
            throw new ProtocolException(104, IntFormatter.decodeText(1357, 32, 12));
        }
        // Writes only when a plaintext was produced; output errors become code 112.
        if (plain != null) {
            try {
                outputStream.write(plain, 0, plain.length);
            } catch (IOException ex) {
                throw new ProtocolException(ex, 112, IntFormatter.decodeText(1389, 19, 59));
            }
        }
    }

    // Derives the shared key block from the two key states and writes hashLen bytes of it to output.
    public static void buildKeyBlock(ScanState localKey, ScanState peerKey, AeadParams params, ByteBuffer output) {
        // The output length comes from the algorithm. Algorithm 7 uses the key-info bit size and
        // the secondary name; 8, 9 and 10 give 16, 24 and 32 bytes with the type name; any other
        // algorithm gives 0, so output is set to zero bytes.
        ByteBuffer hashOut = new ByteBuffer();
        int hashLen;
        int mime = params.keyInfo.algorithm;
        if (mime == 7) {
            hashLen = params.keyInfo.getBitSize();
            hashOut.setString(params.keyInfo.getSecondaryName());
        } else {
            if (mime == 8) {
                hashLen = 16;
            } else if (mime == 9) {
                hashLen = 24;
            } else if (mime == 10) {
                hashLen = 32;
            } else {
                hashLen = 0;
            }
            hashOut.setString(params.keyInfo.getTypeName());
        }
        ByteBuffer3 bufferA = new ByteBuffer3();
        byte[] strLenPrefix = new byte[4];
        // Block A is a 4-byte big-endian length followed by the name bytes; an empty name yields
        // just the four zero bytes.
        writeIntBigEndian(hashOut.length(), strLenPrefix, 0);
        bufferA.append(strLenPrefix);
        byte[] propBuf = hashOut.toBytes();
        int propBytesLen = hashOut.length();
        if (propBytesLen > 0) {
            bufferA.appendLimited(propBuf, propBytesLen);
        }
        byte[] paramBytes = params.keyInfo.paramBuf.toBytes();
        byte[] valueBytes = params.keyInfo.valueBuf.toBytes();
        ByteBuffer3 bufferB = new ByteBuffer3();
        byte[] lenBuf = new byte[4];
        // Blocks B and C each hold a 4-byte big-endian length followed by paramBuf or valueBuf, as
        // set through applyArgument.
        writeIntBigEndian(paramBytes.length, lenBuf, 0);
        bufferB.append(lenBuf);
        if (paramBytes != null) {
            bufferB.append(paramBytes);
        }
        ByteBuffer3 bufferC = new ByteBuffer3();
        writeIntBigEndian(valueBytes.length, lenBuf, 0);
        bufferC.append(lenBuf);
        if (valueBytes != null) {
            bufferC.append(valueBytes);
        }
        byte[] secretLenBuf = new byte[4];
        // Block D carries the output length in bits. For example, algorithm 9 gives 24 bytes, 192
        // bits, encoded as 00 00 00 C0.
        writeIntBigEndian(hashLen * 8, secretLenBuf, 0);
        StreamCodec codec = new StreamCodec(null, new Object());
        codec.bufferA.setValue(bufferA.toBytes());
        codec.bufferB.setValue(bufferB.toBytes());
        codec.bufferC.setValue(bufferC.toBytes());
        codec.bufferD.setValue(secretLenBuf);
        codec.bufferE.setValue((byte[]) null);
        // Format 13 is set here, so the encryptBlock call below is the one taken. The local state
        // is installed as the read queue and the peer state as the finish queue.
        codec.inputFormat = 13;
        codec.readQueue = localKey;
        codec.finishQueue = peerKey;
        KeyContainer keyContainer = new KeyContainer();
        codec.applyReadKey();
        // If the peer state is empty after applyReadKey, there is nothing to combine with, and
        // code 102 is thrown.
        if (codec.finishQueue.isEmpty()) {
            throw new ProtocolException(102, TextResources.encodeSlice(549, 26, 108));
        }
        keyContainer.copyFrom(codec.finishQueue.primary, false);
        byte[] encoded;
        try {
            encoded = codec.inputFormat == 13
                    ? codec.session.encryptBlock(keyContainer, codec.stringPropD.asString(), codec.bufferA.toBytes(), codec.bufferB.toBytes(), codec.bufferC.toBytes(),
                    codec.bufferD.toBytes(), codec.bufferE.toBytes())
                    : codec.session.encryptBlockForFormat(keyContainer, codec.inputFormat, (codec.inputFormat == 12 ? codec.stringPropC : codec.stringPropA).toBytes(),
                    (codec.inputFormat == 12 ? codec.ingestBuffer : codec.stringPropB).toBytes(), codec.propsBuffer.toBytes());
        } catch (TlsException ex) {
            throw new ProtocolException(ex);
        }
        codec.tempData.setValue(encoded);
        // The encoded form replaces the raw bytes when the codec's buffer flag is set.
        if (codec.useBuffers) {
            ChallengeUtil.encodeInto(codec.tempData.toBytes(), codec.tempData.length(), codec.tempData);
        }
        // Only the first hashLen bytes are kept, for example 32 for algorithm 10.
        output.setTruncated(codec.tempData.toBytes(), hashLen);
    }

    /**
     * Turns a key entry into a key state; any ProtocolException from the conversion is replaced by
     * code 110. When ignoreError is false, a state that reports itself settled is also refused.
     */
    public static ScanState loadKey(KeyEntry key, boolean ignoreError) {
        ScanState state;
        try {
            state = ChallengeUtil.wrapSource(key);
        } catch (ProtocolException ex) {
            throw new ProtocolException(110, IntFormatter.decodeText(1868, 31, 54));
        }
        if (!ignoreError && state.isSettled()) {
            throw new ProtocolException(110, IntFormatter.decodeText(1899, 34, 116));
        }
        return state;
    }

    /**
     * Requires 16 bytes for algorithms 3 and 11, 24 bytes for 4 and 12, and 32 bytes otherwise. A
     * null or differently sized key fails with code 106; for example, 24 bytes under algorithm 3
     * fail.
     */
    public static void checkKeyLength(byte[] keyBytes, AeadParams params) {
        int requiredKeyBits = 256;
        int alg = params.keyInfo.algorithm;
        if (alg == 3 || alg == 11) {
            requiredKeyBits = 128;
        } else if (alg == 4 || alg == 12) {
            requiredKeyBits = 192;
        }
        if (keyBytes == null || keyBytes.length != requiredKeyBits / 8) {
            throw new ProtocolException(106, IntFormatter.decodeText(2292, 17, 92));
        }
    }

    // --- Private/static helpers ---

    // Derives the wrapping key from the password, the algorithm name and the salt.
    public static void deriveKey(String pass, byte[] hash, int iterations, AeadParams params, ByteBuffer dest) {
        // The KDF salt is the type-name bytes, one zero byte, then the stored salt. Changing the
        // type name therefore changes the derived key even with the same password.
        ByteBuffer salt = new ByteBuffer();
        salt.append(Base64Utils.toBytes(params.keyInfo.getTypeName()));
        salt.append((byte) 0);
        salt.appendLimited(hash, hash.length);
        String digest = null;
        // Algorithm 14 yields 16 bytes and 15 yields 24; every other algorithm yields 32 bytes.
        // Each size uses its own digest name.
        int keyBits = 256;
        int keyInfoTypeValue = params.keyInfo.algorithm;
        if (keyInfoTypeValue == 14) {
            keyBits = 128;
            digest = IntFormatter.decodeText(2512, 10, 109);
        } else if (keyInfoTypeValue == 15) {
            keyBits = 192;
            digest = IntFormatter.decodeText(2522, 10, 50);
        } else {
            digest = IntFormatter.decodeText(2532, 10, 78);
        }
        try {
            // processInput and processOutput call this with the same inputs, so both sides obtain
            // the same wrapping key; KDF errors become code 114.
            dest.setValue(CryptoUtils.pbkdf2FromString(iterations, digest, pass, salt.toBytes(), keyBits / 8));
        } catch (TlsException ex) {
            throw new ProtocolException(ex, 114, IntFormatter.decodeText(2542, 57, 13));
        }
    }

    // Writes an integer as four big-endian bytes beginning at offset.
    public static void writeIntBigEndian(int value, byte[] destination, int offset) {
        // Unsigned shifts write the high byte first. For example, 258 becomes 00 00 01 02, and -1
        // becomes FF FF FF FF. The destination needs four bytes from offset.
        destination[offset] = (byte) ((value >>> 24) & 255);
        destination[offset + 1] = (byte) ((value >>> 16) & 255);
        destination[offset + 2] = (byte) ((value >>> 8) & 255);
        destination[offset + 3] = (byte) (value & 255);
    }

    @Override
    public void report(int messageId, String eventType) {
        // Events are forwarded only when the owner registered as a listener in the constructor.
        if (listener != null) {
            listener.logCode(messageId, eventType);
        }
    }
}
