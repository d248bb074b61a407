/*
 * Runs a keyed engine over input from a caller stream, a file path or a byte array, writing to a
 * caller stream, a file or memory. execute passes the whole input through engine.unwrapKey with a
 * key from inputHeader or inputKey. runTransform checks the signature in outputData. In provider
 * mode it streams the input into the engine's signer. Otherwise it digests the input into
 * inputData and calls verifyMessage. Each operation calls openStreams first and closeStreams in a
 * finally block. The close flags set by openStreams decide which streams get closed. applyArgument
 * reads and writes settings by name.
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

public class StreamTransform extends CipherSettings {
  public FieldBuffers inputHeader = new FieldBuffers();
  public FieldBuffers outputHeader = new FieldBuffers();
  public FieldBuffers trailer = new FieldBuffers();
  public ByteStore inputBytes = new ByteStore();
  public TextField outputData = new TextField();
  public TextField inputData = new TextField();


  public KeyEntry inputKey = null;
  public KeyEntry outputKey = null;
  public KeyEntry recipientKey = null;

  public ErrorListener progressListener = null;
  public InputStream inputStream = null;
  public OutputStream outputStream = null;

  public TextField inputPath = new TextField();
  public TextField outputPath = new TextField();
  public ByteStore inputArray = new ByteStore();
  public TextField outputBuffer = new TextField();
  public boolean compressed = false;
  public TextField headerText = new TextField();
  public TextField extraParams = new TextField();
  /**
   * Set by openStreams: true for a stream this object opened itself, otherwise a copy of keepInput
   * or keepOutput.
   */
  public boolean closeInput = false;
  public boolean closeOutput = false;
  /**
   * Starts at 1024 and is replaced by the engine's key size after every key load in initEngine or
   * processHeader.
   */
  public int bufferSize;
  public CipherDelegate engine;
  public int compressionLevel;
  public boolean lastBlock;
  public boolean keepInput;
  public boolean keepOutput;
  public int algorithmId;
  public boolean skipKeyCheck;
  public boolean armored;
  public boolean integrityCheck;
  /**
   * inputSize is taken from available() when streams open, or -1 if that throws; bytesDone grows
   * in reportProgress.
   */
  public long inputSize;
  public long bytesDone;

  public StreamTransform(Object listener, Object provider) {
    super(provider);
    // Only an ErrorListener is kept; any other listener object leaves progressListener null.
    if (listener instanceof ErrorListener) {
      this.progressListener = (ErrorListener) listener;
    }
    this.bufferSize = 1024;
    this.engine = new CipherDelegate(
        ChallengeUtil.parseChecked(IntFormatter.formatTripleText(0, 3, 109)),
        this.bufferSize);
    this.compressionLevel = -1;
    this.lastBlock = true;
    this.keepInput = true;
    this.keepOutput = true;
    this.engine.clearKey();
    this.inputBytes.clear();
    this.inputHeader.clearAll();
    this.outputHeader.clearAll();
    this.trailer.clearAll();
    this.inputData.clear();
    this.outputData.clear();
    this.inputArray.clear();
    this.outputBuffer.clear();
    this.inputPath.clear();
    this.outputPath.clear();
    // Nothing is closed here because both close flags still hold their initial false values.
    closeStreams();
    this.algorithmId = 2;
    this.compressed = false;
    this.skipKeyCheck = false;
    this.armored = false;
    this.integrityCheck = false;
    this.inputSize = 0L;
    this.bytesDone = 0L;
    this.extraParams.setValue(
        IntFormatter.formatTripleText(3, 6, 100));
  }

  /**
   * Chooses the engine key for the outbound side (forEncrypt, outputHeader or recipientKey) or the
   * inbound side (trailer or outputKey). A KeyEntry is converted through loadKey only when the
   * matching buffers are empty, so filled buffers win. With neither source, error 102 is thrown
   * before anything is loaded.
   */
  public final void initEngine(boolean forEncrypt) {
    boolean hasTrailerKey = this.outputKey != null;
    boolean hasHeaderKey = this.recipientKey != null;
    if (forEncrypt) {
      if (outputHeader.isEmpty() && !hasHeaderKey) {
        throw new ValidationException(102,
            IntFormatter.formatTripleText(420, 26, 24));
      }
    } else {
      if (trailer.isEmpty() && !hasTrailerKey) {
        throw new ValidationException(102,
            IntFormatter.formatTripleText(446, 23, 43));
      }
    }
    KeyBundle bundle = new KeyBundle();
    if (forEncrypt) {
      if (hasHeaderKey && outputHeader.isEmpty()) {
        bundle = loadKey(this.recipientKey, true);
      } else {
        outputHeader.copyInto(bundle);
      }
    } else {
      if (hasTrailerKey && trailer.isEmpty()) {
        bundle = loadKey(this.outputKey, true);
      } else {
        trailer.copyInto(bundle);
      }
    }
    try {
      this.engine.initKey(bundle);
    } catch (TlsException e) {
      throw new ValidationException(e);
    }
    bufferSize = engine.getKeySize();
  }

  /**
   * Clearing inputData drops any earlier digest, so the next runTransform digests the new bytes
   * from inputArray.
   */
  public void setInputBytes(byte[] bytes) {
    this.inputData.clear();
    this.inputArray.assign(bytes);
  }

  /**
   * Same key selection as initEngine but from inputHeader or inputKey, with loadKey called with
   * client false.
   */
  public final void processHeader() {
    boolean hasInputKey = inputKey != null;
    if (inputHeader.isEmpty()) {
      if (!hasInputKey) {
        throw new ValidationException(102,
            IntFormatter.formatTripleText(403, 17, 73));
      }
    }
    KeyBundle bundle = new KeyBundle();
    if (!hasInputKey || !inputHeader.isEmpty()) {
      inputHeader.copyInto(bundle);
    } else {
      bundle = loadKey(this.inputKey, false);
    }
    try {
      engine.initKey(bundle);
    } catch (TlsException e) {
      throw new ValidationException(e);
    }
    this.bufferSize = engine.getKeySize();
  }

  /**
   * Closes only the streams flagged by openStreams and nulls them, so the next openStreams builds
   * fresh defaults. An IOException becomes error 304.
   */
  public final void closeStreams() {
    try {
      if (closeInput && inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
      if (closeOutput && outputStream != null) {
        // In-memory output is kept so it can be read back after closing
        if (outputStream instanceof ByteArrayOutputStream) {
          outputBuffer.assign(((ByteArrayOutputStream) outputStream).toByteArray());
        }
        outputStream.close();
        outputStream = null;
      }
    } catch (IOException e) {
      throw new ValidationException(304,
          IntFormatter.formatTripleText(771, 19, 63));
    }
  }

  /**
   * Refused in provider mode. Reads the whole input into memory and converts it with
   * writeHexPayload when armored. Writes the engine's result to the output stream. The header text
   * is converted only when compressed is set and it is non-empty.
   */
  public void execute() {
    if (CipherSettings.providerSet) {
      throw new ValidationException(
          IntFormatter.formatTripleText(267, 37, 25));
    }

    TextField inputEncoded = new TextField();
    TextField decodedData = new TextField();
    String cipherName = ChallengeUtil.describeCode(algorithmId);

    TextField headerBuf = new TextField();
    if (compressed && headerText.length() > 0) {
      ChallengeUtil.writeHexPayload(headerText.asString(), headerBuf);
    }
    // The key is loaded before streams open, so a missing key fails with error 102 before
    // FileOutputStream creates an output file.
    processHeader();
    openStreams();
    try {
      readAllInto(inputEncoded);
      if (armored) {
        ChallengeUtil.writeHexPayload(inputEncoded.asString(), decodedData);
        // Replaces the armored text with its decoded bytes before decryption.
        inputEncoded.assignLimited(decodedData.toBytes(), decodedData.length());
        decodedData.clear();
      }
      decodedData.append(
          engine.unwrapKey(inputEncoded.toBytes(), compressed,
              headerBuf.toBytes(), cipherName, this.extraParams.asString()));
      outputStream.write(decodedData.toBytes());
    } catch (IOException e) {
      throw new ValidationException(104,
          IntFormatter.formatTripleText(304, 31, 51)
              + ValidationException.describe(e));
    } catch (TlsException e) {
      throw new ValidationException(e);
    } finally {
      // Runs even on failure, so streams opened here are closed and in-memory output is still
      // copied to outputBuffer.
      closeStreams();
    }
  }

  /**
   * Returns the verification result; outputData must hold the signature to check, or error 124 is
   * thrown.
   */
  public boolean runTransform() {
    if (CipherSettings.providerSet) {
      // Provider mode: stream the input straight into the engine's signer
      RsaEcDsaKeyHolder cat = (RsaEcDsaKeyHolder) this.engine.target;
      String cipherName = ChallengeUtil.describeCode(algorithmId);
      // Input reaches the signer in 262144-byte chunks, so a large file is never held whole in
      // memory on this path.
      byte[] chunkBuf = new byte[262144];
      initEngine(false);
      if (outputData.length() <= 0) {
        throw new ValidationException(124,
            IntFormatter.formatTripleText(511, 28, 45));
      }
      if (inputPath.length() <= 0 && inputArray.length() <= 0
          && inputStream == null) {
        throw new ValidationException(113,
            IntFormatter.formatTripleText(570, 29, 66));
      }
      openStreams();
      try {
        // compressionLevel is passed to the signer only with integrityCheck; otherwise it gets -1.
        if (integrityCheck) {
          cat.initSignature(cipherName, false, true, compressionLevel);
        } else {
          cat.initSignature(cipherName, false, false, -1);
        }
        int bytesRead;
        while ((bytesRead = inputStream.read(chunkBuf)) > 0) {
          cat.updateSignature(chunkBuf, 0, bytesRead);
        }
        // An armored signature is Base64-decoded before the check; otherwise outputData's bytes
        // are used as they are.
        return armored
            ? cat.verifySignature(
                Base64Utils.decodeText(outputData.asString()))
            : cat.verifySignature(outputData.toBytes());
      } catch (TlsException e) {
        throw new ValidationException(e);
      } catch (IOException e) {
        throw new ValidationException(104,
            IntFormatter.formatTripleText(539, 31, 0)
                + ValidationException.describe(e));
      } finally {
        closeStreams();
      }
    }

    // With any input source, the input is digested into inputData chunk by chunk, ending with an
    // empty final block. Without a source, inputData must already hold a digest, for example from
    // an earlier call, or error 113 is thrown.
    if (inputPath.length() > 0 || inputArray.length() > 0
        || inputStream != null) {
      TextField output = this.inputData;
      String cipherName = ChallengeUtil.describeCode(algorithmId);
      byte[] chunkBuf = new byte[262144];
      int bytesRead;
      openStreams();
      try {
        StreamDigest digest = SslUtil.lookupCipher(cipherName);
        while ((bytesRead = inputStream.read(chunkBuf)) > 0) {
          ChallengeUtil.writeBlock(digest, chunkBuf, bytesRead, false, output);
          reportProgress(bytesRead);
        }
        ChallengeUtil.writeBlock(digest, CipherSettings.EMPTY_BYTES, 0,
            true, output);
      } catch (IOException e) {
        throw new ValidationException(104,
            IntFormatter.formatTripleText(790, 31, 98)
                + ValidationException.describe(e));
      } catch (TlsException e) {
        throw new ValidationException(106,
            ValidationException.describe(e));
      } finally {
        closeStreams();
      }
      // When armored, the digest just written to inputData is converted with decodeInto and
      // replaces the raw digest.
      if (armored) {
        TextField decodeTemp = new TextField();
        ChallengeUtil.decodeInto(this.inputData.toBytes(),
            this.inputData.length(), decodeTemp);
        this.inputData.assignLimited(decodeTemp.toBytes(),
            decodeTemp.length());
      }
    } else if (this.inputData.length() <= 0) {
      throw new ValidationException(113,
          IntFormatter.formatTripleText(469, 42, 47));
    }

    String cipherName = ChallengeUtil.describeCode(algorithmId);
    TextField decodedInput = new TextField();
    TextField decodeTemp2 = new TextField();
    initEngine(false);
    if (outputData.length() <= 0) {
      throw new ValidationException(124,
          IntFormatter.formatTripleText(821, 32, 4));
    }
    // Digest and signature are both converted with writeHexPayload when armored, otherwise copied
    // as they are, before verifyMessage compares them.
    if (armored) {
      ChallengeUtil.writeHexPayload(outputData.asString(), decodeTemp2);
      ChallengeUtil.writeHexPayload(this.inputData.asString(), decodedInput);
    } else {
      decodedInput.assignLimited(this.inputData.toBytes(),
          this.inputData.length());
      decodeTemp2.assignLimited(outputData.toBytes(), outputData.length());
    }
    try {
      return engine.verifyMessage(decodedInput.toBytes(),
          cipherName, decodeTemp2.toBytes(), integrityCheck,
          compressionLevel, lastBlock);
    } catch (TlsException e) {
      throw new ValidationException(e);
    }
  }

  public void setMimeType(String value) {
    this.extraParams.setValue(value);
  }

  /**
   * Resets the progress counters, and unless skipKeyCheck is set refuses with error 111 to write
   * over an existing output file. Then it opens any missing stream from its path or from memory
   * and sets the close flags. For a caller-supplied stream the flag copies keepInput or
   * keepOutput, which default to true, so by default caller streams are closed as well.
   */
  public final void openStreams() {
    inputSize = 0;
    bytesDone = 0;
    if (outputStream == null && outputPath.length() > 0 && !skipKeyCheck) {
      if (ChallengeUtil.fileExists(outputPath.asString())) {
        throw new ValidationException(111,
            IntFormatter.formatTripleText(660, 49, 51));
      }
    }
    closeInput = false;
    closeOutput = false;
    if (inputStream == null) {
      closeInput = true;
      if (inputPath.length() > 0) {
        try {
          inputStream = new FileInputStream(inputPath.asString());
        } catch (FileNotFoundException e) {
          throw new ValidationException(305,
              TextUtil.appendError(e,
                  new StringBuilder().append(
                      IntFormatter.formatTripleText(709, 31, 4))));
        }
      } else {
        // Without a path, input is read from inputArray's bytes.
        inputStream = new ByteArrayInputStream(inputArray.toBytes());
      }
    } else {
      closeInput = keepInput;
    }

    try {
      // Used by reportProgress for percentages; -1 or 0 turns percentages off.
      inputSize = inputStream.available();
    } catch (Exception e) {
      inputSize = -1;
    }

    if (outputStream == null) {
      closeOutput = true;
      if (outputPath.length() > 0) {
        try {
          outputStream = new FileOutputStream(outputPath.asString());
        } catch (FileNotFoundException e) {
          throw new ValidationException(306,
              TextUtil.appendError(e,
                  new StringBuilder().append(
                      IntFormatter.formatTripleText(740, 31, 14))));
        }
      } else {
        // Without a path, output collects in memory and closeStreams copies it into outputBuffer.
        outputStream = new ByteArrayOutputStream();
      }
    } else {
      closeOutput = keepOutput;
    }
  }

  /**
   * Names are tested in order. With flagOnly, the current value comes back as text; otherwise the
   * value is parsed and stored and an empty string is returned. The two names matched only
   * together with flagOnly answer queries alone, so setting them falls through to the base class,
   * as do unmatched names.
   */
  @Override
  public String applyArgument(ErrorCode2 arg) throws ValidationException {
    if (arg.matchesName(IntFormatter.formatTripleText(9, 7, 124))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(compressed).toString();
      }
      compressed = arg.asBoolean();
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(16, 6, 6))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(integrityCheck).toString();
      } else {
        integrityCheck = arg.asBoolean();
      }
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(22, 10, 119))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(compressionLevel).toString();
      } else {
        compressionLevel = arg.asInt();
      }
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(32, 7, 102))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(bufferSize).toString();
      } else {
        bufferSize = arg.asInt();
      }
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(39, 17, 71)) && arg.flagOnly) {
      return IntFormatter.formatTripleText(56, 15, 107);
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(71, 18, 47)) && arg.flagOnly) {
      return IntFormatter.formatTripleText(89, 42, 58);
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(131, 31, 120))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(keepInput).toString();
      } else {
        keepInput = arg.asBoolean();
      }
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(162, 32, 22))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(keepOutput).toString();
      } else {
        keepOutput = arg.asBoolean();
      }
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(194, 9, 46))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(inputHeader.size).toString();
      } else {
        // One size value goes to all three key buffers, and reading it reports inputHeader's size.
        inputHeader.size = arg.asInt();
        trailer.size = arg.asInt();
        outputHeader.size = arg.asInt();
      }
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(203, 19, 22))) {
      if (arg.flagOnly) {
        return super.applyArgument(arg);
      }
      // Switching provider mode requires a fresh engine
      if (CipherSettings.providerSet != arg.asBoolean()) {
        super.applyArgument(arg);
        this.engine = new CipherDelegate(
            ChallengeUtil.parseChecked(
                IntFormatter.formatTripleText(222, 3, 30)),
            this.bufferSize);
      }
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(225, 17, 49))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(extraParams.asString()).toString();
      }
      setMimeType(arg.value);
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(242, 10, 54))) {
      if (arg.flagOnly) {
        return TextUtil
            .newBuilder("")
            .append(this.headerText.asString()).toString();
      }
      String value = arg.value;
      headerText.setValue(value);
    }
    else if (arg.matchesName(IntFormatter.formatTripleText(252, 15, 75))) {
      if (arg.flagOnly) {
        return TextUtil.newBuilder("").append(this.lastBlock).toString();
      } else {
        lastBlock = arg.asBoolean();
      }
    } else {
      return super.applyArgument(arg);
    }
    return "";
  }

  /**
   * Converts a KeyEntry into a KeyBundle through CryptoUtil and padRsaKeyFields; any exception,
   * including a failed cast, becomes error 121.
   */
  public final KeyBundle loadKey(KeyEntry key, boolean client) {
    try {
      Object wrapped = CryptoUtil.toRsaKeyInfo(key,
          client);
      KeyBundle result = (KeyBundle)
          wrapped;
      SslUtil.padRsaKeyFields(result);
      return result;
    } catch (Exception e) {
      throw new ValidationException(121,
          IntFormatter.formatTripleText(599, 61, 106));
    }
  }

  /**
   * Reads until read returns 0 or -1, appending each chunk, so the whole input ends up in memory.
   */
  public final void readAllInto(TextField output) throws IOException {
    int bytesRead;
    byte[] chunkBuf = new byte[262144];
    while ((bytesRead = inputStream.read(chunkBuf)) > 0) {
      output.appendLimited(chunkBuf, bytesRead);
    }
  }

  /**
   * Example: inputSize 1000 and bytesDone 250 give 25. The product is computed in long, and the
   * result is capped at 100 when more bytes arrive than inputSize predicted. Zero or negative
   * increments are ignored, so no event is sent for them.
   */
  public void reportProgress(long increment) {
    if (increment <= 0) {
      return;
    }
    bytesDone += increment;
    int percentage = -1;
    if (inputSize > 0) {
      percentage = (int) (bytesDone * 100 / inputSize);
      if (percentage > 100) {
        percentage = 100;
      }
    }
    if (progressListener != null) {
      progressListener.onProgress(bytesDone, percentage);
    }
  }

  /**
   * Errors reach the listener only if one was given to the constructor.
   */
  @Override
  public void report(int status, String message) {
    if (progressListener != null) {
      progressListener.onError(status, message);
    }
  }
}
