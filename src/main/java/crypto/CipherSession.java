/*
 * Runs a stateful symmetric cipher session whose settings arrive through applyArgument and the
 * setters, and whose data passes through transform. processStream opens the input and output (a
 * supplied stream, a file path or an in-memory buffer), reads 256 KiB chunks, passes each to
 * transform, writes what comes back, then calls transform once more with last set and closes the
 * streams. The state field records progress: 0 is fresh, 1 is collecting a header IV while
 * decrypting, 2 is encrypting and 3 is decrypting. The first transform call from state 0 or 1 runs
 * runCipher, which builds the engine, key, IV and the transform object that later calls reuse.
 * Bytes held back between calls sit in pendingBuffer, so the final block and any trailing tag
 * reach finish together; progress and errors go to an optional StatusListener2.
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
import java.util.Locale;

/**
 * Arguments this class does not recognise fall through to CipherSettings.applyArgument, which also
 * owns providerSet.
 */
public class CipherSession extends CipherSettings {
   /**
    * IV bytes from setIv, from key derivation, or read from the head of the input when decrypting
    * with useHeader; setBlockBits resizes it.
    */
   public TextField ivBuffer = new TextField();
   /**
    * Copy of ivBuffer that runCipher installs on the engine; when encrypting with useHeader its
    * bytes are written ahead of the ciphertext, so an IV generated inside runCipher reaches the
    * header even though ivBuffer stays empty.
    */
   public TextField expectedIv = new TextField();
   /**
    * Raw key bytes handed to the engine; runCipher rejects the run with code 102 when this is
    * empty.
    */
   public TextField outBuffer = new TextField();
   /**
    * In-memory input, used only when no input stream is preset and inputPath is empty.
    */
   public TextField inputData = new TextField();
   /**
    * Receives the bytes of an in-memory output each time closeStreams closes it; only the
    * constructor clears it, so repeated runs append.
    */
   public TextField resultBuffer = new TextField();
   public TextField inputPath = new TextField();
   public TextField outputPath = new TextField();
   /**
    * Password for key derivation; when non-empty, runCipher derives outBuffer and ivBuffer from it
    * and overwrites any set directly.
    */
   public TextField keyMaterial = new TextField();
   /**
    * Chooses the engine spec in initEngineForMode; modes 6, 11 and 12 count as AEAD, and mode 7
    * defers to engineType.
    */
   public int mode;
   public boolean useHeader;
   public boolean tagEnabled;
   public boolean randomIv;
   public boolean altMode;
   /**
    * 0 fresh, 1 collecting a header IV, 2 encrypting, 3 decrypting; the setters reset it to 0 so
    * the next transform call reconfigures.
    */
   public int state;
   /**
    * A stream set here before a run is used as is and closed only if inputClosable allows;
    * otherwise openStreams creates one and always closes it.
    */
   public InputStream input = null;
   public OutputStream output = null;
   /**
    * Output of a single transform call; cleared at the start of every call.
    */
   public TextField outputBuilder = new TextField();
   /**
    * Input bytes accepted but not yet processed, carried across transform calls until the final
    * call.
    */
   public TextField pendingBuffer = new TextField();
   public CipherBase engine;
   /**
    * Engine family for mode 7; also decides which engine subclass setBufferLimit writes to.
    */
   public int engineType = 0;
   /**
    * Per-run cipher object created at the end of runCipher and driven by transform.
    */
   public CipherEngine transform;
   /**
    * Bytes passed to setNonce on keyed engines; a non-empty encodedKey replaces them with its
    * hex-decoded value.
    */
   public TextField plainBuffer = new TextField();
   /**
    * Tag read from the transform after a keyed encryption, or a tag supplied for keyed decryption,
    * where runCipher installs it on the engine.
    */
   public TextField authTagBuffer = new TextField();
   /**
    * Hex text form of plainBuffer; reading it builds it lazily from plainBuffer when empty.
    */
   public TextField encodedKey = new TextField();
   public TextField encodedTag = new TextField();
   /**
    * Copy of the key from the last encryption in the isFinished case; runCipher refuses to encrypt
    * again when both this and expectedIv match the new key and IV.
    */
   public TextField tagCheck = new TextField();
   public StatusListener2 listener = null;
   /**
    * Whether closeStreams really closes input and output; openStreams sets these per run from who
    * created each stream.
    */
   public boolean closeInput = false;
   public boolean closeOutput = false;
   /**
    * Caller's choice whether a preset stream may be closed; ignored for streams the session
    * creates itself.
    */
   public boolean inputClosable;
   public boolean outputClosable;
   /**
    * Key length in bits set by argument; 0 means use the engine's own value.
    */
   public int declaredLength;
   public int declaredTagLength;
   /**
    * IV size in bytes for mode 11.
    */
   public int blockSize;
   public int rounds;
   /**
    * Used as the block size in transform when operation is 9, and as the transform's rekeyPeriod
    * when usesNonce holds.
    */
   public int chunkBytes;
   public long nonce;
   /**
    * Total input size for percentages; -1 when it could not be determined, which disables the
    * percentage.
    */
   public long inputSize;
   public long bytesProcessed;
   /**
    * Tag length in bits; transform divides it by 8 to find tag bytes, and a negative value makes
    * runCipher skip setting the tag size.
    */
   public int macBits;
   /**
    * When true, openStreams writes to outputPath even if that file already exists.
    */
   public boolean skipSizeCheck;
   /**
    * When true, encrypted output passes through ChallengeUtil.inflateInto and encrypted input is
    * Base64-decoded before transform.
    */
   public boolean base64Mode;
   /**
    * Index that setPadding maps to an engine code.
    */
   public int paddingMode;
   /**
    * Index that setCipherMode maps to engine.mode; also picks special cases such as 6 with
    * isFinished and 9 with usesNonce.
    */
   public int operation;
   /**
    * Sent to the engine as the mode 11 nonce or, for keyed engines with altMode, as ivCounter.
    */
   public long auxLong;
   public int ivLength;
   /**
    * Pushed into the engine by setBufferLimit for engine types 1 and 2.
    */
   public int bufferLimit;
   public TextField keyText;
   public TextField saltBuffer;
   /**
    * PBKDF iteration count; -1 lets runCipher choose 10 or 10000 from the algorithm name.
    */
   public int iterations;
   /**
    * Mode 12 switch: 0 gives an 8-byte IV, 1 a 24-byte IV, anything else bits/8; also sent as the
    * engine's blockIncrement.
    */
   public int modeFlag;

   /**
    * A progressListener of any other type is ignored, so reportProgress and report stay silent.
    */
   public CipherSession(Object progressListener, Object settings) {
      super(settings);
      this.keyText = new TextField();
      this.saltBuffer = new TextField();
      if (progressListener instanceof StatusListener2) {
         this.listener = (StatusListener2)progressListener;
      }

      this.mode = 0;
      this.useHeader = false;
      this.tagEnabled = false;
      this.randomIv = false;
      this.altMode = false;
      this.inputClosable = true;
      this.outputClosable = true;
      this.declaredLength = 0;
      this.declaredTagLength = 0;
      this.blockSize = 12;
      this.rounds = 20;
      this.chunkBytes = 512;
      this.nonce = 0L;
      this.setKeyText(IntTextJoiner.bundleInts(0, 3, 40));
      // Runs after mode is set to 0, because initEngineForMode picks the spec from mode.
      this.initEngineForMode();
      this.state = 0;
      this.inputData.clear();
      this.resultBuffer.clear();
      this.inputPath.clear();
      this.outputPath.clear();
      this.outputBuilder.clear();
      this.pendingBuffer.clear();
      this.outBuffer.clear();
      this.ivBuffer.clear();
      this.expectedIv.clear();
      this.tagCheck.clear();
      this.keyMaterial.clear();
      this.saltBuffer.clear();
      this.plainBuffer.clear();
      this.authTagBuffer.clear();
      this.encodedKey.clear();
      this.encodedTag.clear();
      // Both close flags are still false here, so this call closes nothing; it only puts the
      // stream fields through the shared path.
      this.closeStreams();
      this.inputSize = 0L;
      this.bytesProcessed = 0L;
      this.macBits = 128;
      this.skipSizeCheck = false;
      this.base64Mode = false;
      this.paddingMode = 0;
      this.operation = 0;
      this.auxLong = 0L;
      this.ivLength = 0;
      this.bufferLimit = 64;
      this.engineType = 0;
      this.iterations = -1;
      this.modeFlag = 1;
      this.paddingMode = 0;
   }

   /**
    * Holds data only for runs whose output went to an in-memory stream, and only after
    * closeStreams has run.
    */
   public byte[] getResult() {
      return this.resultBuffer.toBytes();
   }

   public void finishEncrypt() {
      this.processStream(true);
   }

   public void finishDecrypt() {
      this.processStream(false);
   }

   public void setKeyText(String key) {
      this.keyText.setString(key);
   }

   /**
    * Resets state so the next transform call runs runCipher again with the new IV.
    */
   public void setIv(byte[] iv) {
      this.state = 0;
      this.ivBuffer.addBytes(iv);
   }

   /**
    * Resetting state forces the next transform to reconfigure the engine before using this data.
    */
   public void setInput(byte[] data) {
      this.state = 0;
      this.inputData.addBytes(data);
   }

   public void addPlainBytes(byte[] data) {
      this.plainBuffer.addBytes(data);
   }

   /** Replaces the additional authenticated data; null leaves none. */
   public void setPlainText(byte[] data) {
      this.plainBuffer.clear();
      if (data != null) {
         this.plainBuffer.addBytes(data);
      }
   }

   public final void resetState() {
      this.state = 0;
   }

   /**
    * The casts assume the engine was built by initEngine for the same engineType; with type 0,
    * only bufferLimit is stored.
    */
   public void setBufferLimit(int limit) {
      this.bufferLimit = limit;
      if (this.engineType == 2) {
         ((KeyGenParams)this.engine).macBits = limit;
      } else if (this.engineType == 1) {
         ((CbcEngine)this.engine).bufferLimit = limit;
      }

   }

   /**
    * Maps the public index to the engine's code, e.g. padding 2 gives code 1; any value outside 0
    * to 4 sends -1 instead of throwing.
    */
   public final void setPadding(int padding) {
      this.state = 0;
      int paddingCode;
      switch(padding) {
      case 0:
         paddingCode = 2;
         break;
      case 1:
         paddingCode = 3;
         break;
      case 2:
         paddingCode = 1;
         break;
      case 3:
         paddingCode = 4;
         break;
      case 4:
         paddingCode = 5;
         break;
      default:
         paddingCode = -1;
      }

      SslUtil.setFieldOne(this.engine, paddingCode);
   }

   /**
    * Several indexes share an engine code: 2 and 5 both give 3, 3 and 7 both give 4; an unknown
    * index throws code 101.
    */
   public final void setCipherMode(int operationCode) {
      this.resetState();
      int modeCode;
      switch(operationCode) {
      case 0:
         modeCode = 1;
         break;
      case 1:
         modeCode = 2;
         break;
      case 2:
      case 5:
         modeCode = 3;
         break;
      case 3:
      case 7:
         modeCode = 4;
         break;
      case 4:
         modeCode = 5;
         break;
      case 6:
         // this operation keeps the engine's own mode
         return;
      case 8:
         modeCode = 6;
         break;
      case 9:
         modeCode = 7;
         break;
      default:
         throw new ValidationException(101, IntTextJoiner.bundleInts(1092, 19, 58));
      }

      this.engine.mode = modeCode;
   }

   public int getModeFlag() {
      return this.modeFlag;
   }

   /**
    * A type other than 0, 1 or 2 leaves the current engine in place while engineType still records
    * the value.
    */
   public void initEngine(int type) {
      this.engineType = type;

      try {
         if (type == 0) {
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(85, 5, 102));
         } else if (type == 1) {
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(90, 4, 103));
         } else if (type == 2) {
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(94, 3, 64));
         }

      } catch (TlsException e) {
         throw new ValidationException(101, e.getMessage());
      }
   }

   /**
    * Rebuilds the engine from mode alone; any spec parse failure becomes ValidationException code
    * 101 with the parser's message.
    */
   public void initEngineForMode() {
      try {
         switch(this.mode) {
         case 0:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(473, 3, 120));
            break;
         case 1:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(501, 8, 75));
            break;
         case 2:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(516, 5, 2));
            break;
         case 3:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(476, 3, 97));
            break;
         case 4:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(479, 4, 107));
            break;
         case 5:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(483, 3, 68));
            break;
         case 6:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(486, 3, 99));
            break;
         case 7:
            // Mode 7 uses whichever engine family engineType names, so engineType must be 0, 1 or
            // 2 before mode 7 is used.
            if (this.engineType == 0 || this.engineType == 1 || this.engineType == 2) {
               this.initEngine(this.engineType);
               break;
            }

            throw new ValidationException(101, IntTextJoiner.bundleInts(521, 21, 126));
         case 8:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(497, 4, 37));
            break;
         case 9:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(509, 7, 89));
            break;
         case 10:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(542, 8, 19));
            break;
         case 11:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(489, 8, 67));
            break;
         case 12:
            this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(550, 7, 78));
            break;
         default:
            throw new ValidationException(101, IntTextJoiner.bundleInts(557, 21, 117));
         }

      } catch (TlsException e) {
         throw new ValidationException(101, e.getMessage());
      }
   }

   /**
    * Each branch matches one name: with flagOnly set it returns the current value as text,
    * otherwise it stores the argument's value; an empty string comes back from every set.
    */
   @Override
   public String applyArgument(ErrorCode2 argument) {
      String result = "";
      if (argument.matchesName(IntTextJoiner.bundleInts(97, 31, 78))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.inputClosable).toString();
         } else {
            this.inputClosable = argument.asBoolean();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(128, 32, 8))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.outputClosable).toString();
         } else {
            this.outputClosable = argument.asBoolean();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(160, 9, 87)) && !this.isAeadMode()) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.effectiveLength()).toString();
         } else {
            this.declaredLength = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(169, 7, 73))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.effectiveTagLength()).toString();
         } else {
            this.declaredTagLength = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(176, 9, 6)) && this.mode != 6) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.useHeader).toString();
         } else {
            this.useHeader = argument.asBoolean();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(185, 14, 44))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.tagEnabled).toString();
         } else {
            this.tagEnabled = argument.asBoolean();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(199, 9, 119))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.bufferLimit).toString();
         } else {
            // Goes through setBufferLimit so the engine sees the new limit at once, not just at
            // the next runCipher.
            this.setBufferLimit(argument.asInt());
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(208, 13, 125))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.ivLength).toString();
         } else {
            this.ivLength = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(221, 20, 91))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.keyText.asString()).toString();
         } else {
            this.setKeyText(argument.value);
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(241, 19, 122))) {
         if (argument.flagOnly) {
            result = super.applyArgument(argument);
         } else if (CipherSettings.providerSet != argument.asBoolean()) {
            super.applyArgument(argument);
            this.initEngineForMode();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(260, 10, 97))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.operation).toString();
         } else {
            this.operation = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(270, 15, 101))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.saltBuffer.asString()).toString();
         } else {
            this.saltBuffer.setString(argument.value);
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(285, 24, 100)) || argument.matchesName(IntTextJoiner.bundleInts(309, 21, 0))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.iterations).toString();
         } else {
            this.iterations = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(330, 18, 105))) {
         if (argument.flagOnly) {
            // When no encoded form was set, it is built from plainBuffer on first read and then
            // kept, so later changes to plainBuffer do not show here.
            if (this.encodedKey.length() <= 0 && this.plainBuffer.length() > 0) {
               ChallengeUtil.inflateInto(this.plainBuffer.toBytes(), 0, this.plainBuffer.length(), this.encodedKey);
            }

            result = this.encodedKey.asString();
         } else {
            // Only the text is stored now; runCipher checks it is hex and decodes it into
            // plainBuffer.
            String value = argument.value;
            this.encodedKey.setString(value);
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(348, 7, 32))) {
         if (argument.flagOnly) {
            if (this.encodedTag.length() <= 0 && this.authTagBuffer.length() > 0) {
               ChallengeUtil.inflateInto(this.authTagBuffer.toBytes(), 0, this.authTagBuffer.length(), this.encodedTag);
            }

            result = this.encodedTag.asString();
         } else {
            String value = argument.value;
            // The hex text is decoded straight into authTagBuffer, replacing the previous tag.
            this.authTagBuffer.clear();
            ChallengeUtil.writeHexPayload(value, this.authTagBuffer);
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(355, 13, 85))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.macBits).toString();
         } else {
            this.macBits = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(368, 14, 61))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.auxLong).toString();
         } else {
            this.auxLong = argument.asLong();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(382, 8, 76))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.blockSize).toString();
         } else {
            this.blockSize = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(390, 10, 61))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.altMode).toString();
         } else {
            this.altMode = argument.asBoolean();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(400, 16, 105))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.getModeFlag()).toString();
         } else {
            this.modeFlag = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(416, 11, 101))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.rounds).toString();
         } else {
            this.rounds = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(427, 14, 114))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.randomIv).toString();
         } else {
            this.randomIv = argument.asBoolean();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(441, 17, 33))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.chunkBytes).toString();
         } else {
            this.chunkBytes = argument.asInt();
         }
      } else if (argument.matchesName(IntTextJoiner.bundleInts(458, 15, 97))) {
         if (argument.flagOnly) {
            result = TextUtil.newBuilder(result).append(this.nonce).toString();
         } else {
            this.nonce = argument.asLong();
         }
      } else {
         result = super.applyArgument(argument);
      }

      return result;
   }

   /**
    * True only for operation 6 with mode 0; this combination makes computeBlockSize return 12 and
    * getOpKind return 0.
    */
   public final boolean isFinished() {
      return this.operation == 6 && this.mode == 0;
   }

   /**
    * Closes only what the current run may close and nulls each field, so the next openStreams
    * builds fresh streams; an IOException becomes code 304.
    */
   public final void closeStreams() {
      try {
         if (this.closeInput && this.input != null) {
            this.input.close();
            this.input = null;
         }

         if (this.closeOutput && this.output != null) {
            // in-memory output is kept as the result
            if (this.output instanceof ByteArrayOutputStream) {
               this.resultBuffer.addBytes(((ByteArrayOutputStream)this.output).toByteArray());
            }

            this.output.close();
            this.output = null;
         }

      } catch (IOException e) {
         throw new ValidationException(304, IntTextJoiner.bundleInts(751, 19, 79));
      }
   }

   public final void openStreams() {
      this.bytesProcessed = 0L;
      this.inputSize = 0L;
      // With no preset output, an existing file at outputPath aborts with code 111 unless
      // skipSizeCheck is set.
      if (this.output == null && this.outputPath.length() > 0 && !this.skipSizeCheck && ChallengeUtil.fileExists(this.outputPath.asString())) {
         throw new ValidationException(111, IntTextJoiner.bundleInts(640, 49, 22));
      } else {
         this.closeInput = false;
         this.closeOutput = false;
         boolean fromFile = false;
         // Input source order is a preset stream, then inputPath, then inputData.
         if (this.input == null) {
            this.closeInput = true;
            if (this.inputPath.length() > 0) {
               fromFile = true;

               try {
                  this.input = new FileInputStream(this.inputPath.asString());
               } catch (FileNotFoundException e) {
                  throw new ValidationException(305, TextUtil.appendError(e, new StringBuilder().append(IntTextJoiner.bundleInts(689, 31, 92))));
               }
            } else {
               this.input = new ByteArrayInputStream(this.inputData.toBytes());
            }
         } else {
            this.closeInput = this.inputClosable;
         }

         try {
            if (fromFile) {
               this.inputSize = ChallengeUtil.fileLength(this.inputPath.asString());
            } else {
               // For in-memory or preset streams available() stands in for the size; any failure
               // leaves -1 so progress shows no percentage.
               this.inputSize = (long)this.input.available();
            }
         } catch (Exception e) {
            this.inputSize = -1L;
         }

         if (this.output == null) {
            this.closeOutput = true;
            if (this.outputPath.length() > 0) {
               try {
                  this.output = new FileOutputStream(this.outputPath.asString());
               } catch (FileNotFoundException e) {
                  throw new ValidationException(306, TextUtil.appendError(e, new StringBuilder().append(IntTextJoiner.bundleInts(720, 31, 31))));
               }
            } else {
               this.output = new ByteArrayOutputStream();
            }
         } else {
            this.closeOutput = this.outputClosable;
         }

      }
   }

   /**
    * Selects the chunked transform setup in runCipher: operation 9 with mode 0.
    */
   public final boolean usesNonce() {
      return this.operation == 9 && this.mode == 0;
   }

   public final boolean isAeadMode() {
      return this.mode == 6 || this.mode == 11 || this.mode == 12;
   }

   /**
    * For example, declaredLength 0 asks the engine, while 192 is used as given.
    */
   public int effectiveLength() {
      return this.declaredLength == 0 ? this.queryEngineLength() : this.declaredLength;
   }

   public final int queryEngineLength() {
      return SslUtil.getSpecValue(this.engine);
   }

   public void setParameter(int bits) {
      this.engine.setKeyBits(bits);
   }

   /**
    * Sets the engine's block and key size, then resizes both IV buffers to the matching IV size,
    * e.g. 256 bits outside modes 11 and 12 gives 32 bytes.
    */
   public final void setBlockBits(int bits) {
      try {
         this.engine.setBlockSize(bits);
      } catch (TlsException e) {
         throw new ValidationException(107, IntTextJoiner.bundleInts(1194, 43, 106));
      }

      int ivSize = this.computeBlockSize(bits);
      this.ivBuffer.setLength(ivSize);
      this.expectedIv.setLength(ivSize);
      this.engine.setKeyBits(bits);
   }

   public int effectiveTagLength() {
      return this.declaredTagLength == 0 ? this.queryEngineTagLength() : this.declaredTagLength;
   }

   /**
    * A failure reading the engine's key length becomes code 108.
    */
   public int queryEngineTagLength() {
      try {
         return SslUtil.getSpecKeyLength(this.engine);
      } catch (TlsException e) {
         throw new ValidationException(108, IntTextJoiner.bundleInts(3, 41, 120));
      }
   }

   public void setTagLength(int length) {
      try {
         this.engine.setKeySize(length);
      } catch (TlsException e) {
         throw new ValidationException(108, IntTextJoiner.bundleInts(44, 41, 2));
      }
   }

   /**
    * True only when a positive length was declared and differs from the engine's, so runCipher
    * skips setBlockBits when they already agree.
    */
   public final boolean hasDeclaredLength() {
      return this.declaredLength > 0 && this.declaredLength != this.queryEngineLength();
   }

   public final boolean hasTagLength() {
      return this.declaredTagLength > 0 && this.declaredTagLength != this.queryEngineTagLength();
   }

   /**
    * Operations 5 and 7 force the parameter to 8, operations 2 and 3 use effectiveLength, and
    * every other operation leaves the engine unchanged.
    */
   public final void applyLength() {
      if (this.operation == 5 || this.operation == 7) {
         this.setParameter(8);
      } else if (this.operation == 2 || this.operation == 3) {
         this.setParameter(this.effectiveLength());
      }

   }

   /**
    * 0 for the isFinished case, 1 for mode 11 with altMode, 2 otherwise; runCipher and transform
    * treat any value other than 2 as a keyed engine.
    */
   public final int getOpKind() {
      return this.isFinished() ? 0 : (this.mode == 11 && this.altMode ? 1 : 2);
   }

   /**
    * IV size in bytes: 12 when isFinished, blockSize in mode 11, modeFlag-driven in mode 12, else
    * bits/8, so 128 bits gives 16.
    */
   public int computeBlockSize(int bits) {
      int size;
      if (this.isFinished()) {
         size = 12;
      } else if (this.mode == 11) {
         size = this.blockSize;
      } else if (this.mode == 12) {
         if (this.modeFlag == 0) {
            size = 8;
         } else if (this.modeFlag == 1) {
            size = 24;
         } else {
            size = bits / 8;
         }
      } else {
         size = bits / 8;
      }

      return size;
   }

   // Rejects algorithm names outside the accepted set.
   public final void checkDigest() {
      TextField name = new TextField();
      name.setString(this.keyText.asString());
      name.setString(name.asString().toLowerCase(new Locale("")));
      if ((name.compareTo(IntTextJoiner.bundleInts(1111, 4, 0)) != 0
         || name.compareTo(IntTextJoiner.bundleInts(1115, 9, 109)) < 0
            && name.compareTo(IntTextJoiner.bundleInts(1124, 4, 92)) < 0
            && name.compareTo(IntTextJoiner.bundleInts(1128, 3, 98)) < 0
            && name.compareTo(IntTextJoiner.bundleInts(1131, 6, 82)) < 0
            && name.compareTo(IntTextJoiner.bundleInts(1137, 6, 102)) < 0
            && name.compareTo(IntTextJoiner.bundleInts(1143, 6, 12)) < 0
            && name.compareTo(IntTextJoiner.bundleInts(1149, 6, 15)) < 0)
         && !name.startsWith(IntTextJoiner.bundleInts(1155, 4, 85))
         && !name.startsWith(IntTextJoiner.bundleInts(1159, 3, 116))
         && !name.startsWith(IntTextJoiner.bundleInts(1162, 3, 76))) {
         throw new ValidationException(101, IntTextJoiner.bundleInts(1165, 29, 106));
      }
   }

   /**
    * Checks provider limits, tunes the engine for modes 7 and 12, may replace the engine for keyed
    * kinds, applies mode, padding and lengths, installs key and IV, then creates transform; every
    * failure becomes a ValidationException.
    */
   public final void runCipher(boolean encrypt) {
      // With a provider set, only modes 0 and 8 pass, operations 2 and 4 are refused, and key
      // material needs a supported algorithm name; each refusal uses code 501.
      if (CipherSettings.providerSet && this.mode != 0 && this.mode != 8) {
         throw new ValidationException(501, IntTextJoiner.bundleInts(1237, 37, 40));
      } else if (CipherSettings.providerSet && (this.operation == 4 || this.operation == 2)) {
         throw new ValidationException(501, IntTextJoiner.bundleInts(1274, 53, 86));
      } else if (CipherSettings.providerSet
         && this.keyMaterial.length() > 0
         && !this.keyText.contains(IntTextJoiner.bundleInts(1327, 9, 32))
         && !this.keyText.contains(IntTextJoiner.bundleInts(1336, 11, 90))
         && !this.keyText.contains(IntTextJoiner.bundleInts(1347, 11, 68))
         && !this.keyText.contains(IntTextJoiner.bundleInts(1358, 11, 118))
         && !this.keyText.contains(IntTextJoiner.bundleInts(1369, 4, 12))) {
         TextField message = new TextField();
         message.format(IntTextJoiner.bundleInts(1373, 116, 8), new Object[]{this.keyText.asString()});
         message.append(IntTextJoiner.bundleInts(1489, 6, 22));
         message.append(IntTextJoiner.bundleInts(1495, 53, 19));
         throw new ValidationException(501, message.asString());
      } else {
         boolean finished = this.isFinished();
         if (this.mode == 7) {
            // Engine type 0 rejects lengths over 2048 with padding modes 0, 3 or 4, code 119.
            if (this.engineType == 0 && this.effectiveLength() > 2048 && (this.paddingMode == 0 || this.paddingMode == 3 || this.paddingMode == 4)) {
               throw new ValidationException(119, IntTextJoiner.bundleInts(578, 20, 31));
            }

            this.setBufferLimit(this.bufferLimit);
            if (this.engineType == 1) {
               ((CbcEngine)this.engine).ivLength = this.ivLength;
            }
         } else if (this.mode == 12) {
            ((AesSpec)this.engine).blockIncrement = this.getModeFlag();

            try {
               ((AesSpec)this.engine).setRounds(this.rounds);
            } catch (TlsException e) {
               throw new ValidationException(130, IntTextJoiner.bundleInts(598, 42, 115));
            }
         }

         // Computed before any engine swap, so the kind matches the engine this block builds.
         boolean keyed = this.getOpKind() != 2;
         if (keyed) {
            try {
               if (finished) {
                  if (!CipherSettings.providerSet && this.randomIv) {
                     this.engine = SslUtil.parseSpecWithSize(IntTextJoiner.bundleInts(770, 7, 61), 3);
                     this.setTagLength(256);
                  } else {
                     this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(777, 7, 65));
                  }
               } else {
                  this.engine = SslUtil.parseSpec(IntTextJoiner.bundleInts(784, 17, 46));
               }
            } catch (TlsException e) {
            }
         } else if (this.mode == 0 && !CipherSettings.providerSet && this.randomIv) {
            try {
               this.engine = SslUtil.parseSpecWithSize(IntTextJoiner.bundleInts(801, 3, 37), 3);
            } catch (TlsException e) {
               throw new ValidationException(101, e.getMessage());
            }
         }

         // Runs after any engine swap so mode and padding land on the engine that will be used.
         this.setCipherMode(this.operation);
         this.setPadding(this.paddingMode);
         if (this.hasTagLength()) {
            this.setTagLength(this.declaredTagLength);
         }

         if (this.hasDeclaredLength()) {
            this.setBlockBits(this.declaredLength);
         }

         try {
            // Both sizes come from the engine after the lengths above are applied, e.g. a tag
            // length of 256 gives 32 key bytes.
            int keyBytes = this.effectiveTagLength() / 8;
            int ivBytes = this.computeBlockSize(this.effectiveLength());
            // derive key and IV from the key material
            if (this.keyMaterial.length() > 0) {
               byte[] derivedKey = new byte[keyBytes];
               byte[] derivedIv = new byte[ivBytes];
               this.checkDigest();
               TextField algorithmName = new TextField();
               algorithmName.setString(this.keyText.asString());
               algorithmName.replace("-", "");
               algorithmName.replace("_", "");
               algorithmName.setString(algorithmName.asString().toUpperCase(new Locale("")));
               // Separators are stripped and the name upper-cased before this comparison; an
               // explicit iterations value always wins over the default.
               int iterationCount = this.iterations == -1 ? (algorithmName.compareTo(IntTextJoiner.bundleInts(804, 4, 14)) < 0 ? 10 : 10000) : this.iterations;
               TextField salt = new TextField();
               // The salt is decoded only when it has at least two characters and both of the
               // first two are alphanumeric; otherwise the derivation runs with no salt.
               if (this.saltBuffer.length() >= 2
                  && ChallengeUtil.isAlphanumeric(this.saltBuffer.charAt(0))
                  && ChallengeUtil.isAlphanumeric(this.saltBuffer.charAt(1))) {
                  salt.addBytes(Base64Utils.decodeWithMode(8, this.saltBuffer.toBytes()));
               }

               KeyDerivation derivation = new KeyDerivation();
               if (salt.length() > 0) {
                  derivation.salt = salt.toBytes();
               }

               derivation.algorithm = algorithmName.asString();
               derivation.password = this.keyMaterial.asString();
               derivation.deriveKeyAndIv(iterationCount, derivedKey, derivedIv, false);
               this.ivBuffer.setLimited(derivedIv, ivBytes);
               this.outBuffer.setLimited(derivedKey, keyBytes);
            }

            // Blocks a second encryption in the isFinished case that reuses both the IV and the
            // key of the previous one, code 129.
            if (finished && encrypt && this.expectedIv.matchesBytes(this.ivBuffer.toBytes(), this.ivBuffer.length()) && this.tagCheck.matchesBytes(this.outBuffer.toBytes(), this.outBuffer.length())) {
               throw new ValidationException(129, IntTextJoiner.bundleInts(808, 39, 126));
            }

            if (this.outBuffer.length() <= 0) {
               throw new ValidationException(102, IntTextJoiner.bundleInts(847, 17, 89));
            }

            SslUtil.setRawBytes(this.engine, this.outBuffer.toBytes());
            // expectedIv, not ivBuffer, is what reaches the engine and the header.
            this.expectedIv.assign(this.ivBuffer);
            // Mode 6 and operations 1 and 9 run without an IV; otherwise decryption needs one
            // (code 103), while encryption has ChallengeUtil.writeInt fill expectedIv using
            // ivBytes.
            if (this.mode != 6 && this.operation != 1 && this.operation != 9 && this.expectedIv.length() <= 0) {
               if (!encrypt) {
                  throw new ValidationException(103, IntTextJoiner.bundleInts(864, 21, 69));
               }

               ChallengeUtil.writeInt(this.expectedIv, ivBytes);
            }

            if (this.expectedIv.length() > 0) {
               if (keyed) {
                  // Keyed engines check the IV themselves and code 123 is thrown when it is
                  // refused.
                  if (!((KeyedCipherSpec)this.engine).setKeyChecked(this.expectedIv.toBytes())) {
                     throw new ValidationException(123, IntTextJoiner.bundleInts(885, 52, 124));
                  }
               } else {
                  this.engine.setKey(this.expectedIv.toBytes());
               }
            }

            // Applied after the key and IV so the parameter reaches the engine that now holds
            // them.
            this.applyLength();
            if (keyed) {
               // A hex key string replaces plainBuffer before it is sent as the nonce; non-hex
               // text is refused with code 127.
               if (this.encodedKey.length() > 0) {
                  if (!ChallengeUtil.isHexString(this.encodedKey.asString())) {
                     throw new ValidationException(127, IntTextJoiner.bundleInts(937, 39, 35));
                  }

                  this.plainBuffer.clear();
                  ChallengeUtil.writeHexPayload(this.encodedKey.asString(), this.plainBuffer);
               }

               ((KeyedCipherSpec)this.engine).setNonce(this.plainBuffer.toBytes());
               // Encryption in the isFinished case remembers the key for the reuse check;
               // decryption installs a supplied tag, and without one it needs the tag in the
               // stream (tagEnabled) or macBits of 0 or less, else code 126.
               if (encrypt) {
                  if (finished) {
                     this.tagCheck.setString(this.outBuffer.asString());
                  }
               } else if (this.authTagBuffer.length() > 0) {
                  ((KeyedCipherSpec)this.engine).iv = this.authTagBuffer.toBytes();
               } else if (!this.tagEnabled && this.macBits > 0) {
                  throw new ValidationException(126, IntTextJoiner.bundleInts(976, 26, 76));
               }

               // A negative macBits leaves the engine's tag size unchanged; failures become code
               // 125.
               if (this.macBits >= 0) {
                  try {
                     ((KeyedCipherSpec)this.engine).setKeySize(this.macBits);
                  } catch (TlsException e) {
                     throw new ValidationException(125, ValidationException.describe(e));
                  }
               }
            }

            if (!keyed) {
               if (this.mode == 11) {
                  ((AesCipherSpec)this.engine).nonce = this.auxLong;
               }

               if (encrypt) {
                  this.transform = this.engine.createDecryptor();
               } else {
                  this.transform = this.engine.createEncryptor();
               }

               // Operation 9 with mode 0 sets the chunk length and starting counter, and assumes
               // the transform is a Gf128BlockCipher.
               if (this.usesNonce()) {
                  Gf128BlockCipher chunked = (Gf128BlockCipher)this.transform;
                  chunked.rekeyPeriod = this.chunkBytes;
                  chunked.blockCounter = this.nonce;
               }
            } else {
               if (this.altMode) {
                  ((GcmCipher3)this.engine).ivCounter = this.auxLong;
               }

               if (encrypt) {
                  this.transform = ((KeyedCipherSpec)this.engine).createCipher();
               } else {
                  this.transform = ((KeyedCipherSpec)this.engine).createCipherWithTag();
               }
            }

         } catch (TlsException e) {
            throw new ValidationException(e);
         }
      }
   }

   /**
    * Every chunk passes through transform and its output is written at once; the finally block
    * closes the streams even when a step throws.
    */
   public final void processStream(boolean encrypt) {
      byte[] buffer = new byte[262144];
      TextField encoded = new TextField();
      this.openStreams();

      int read;
      try {
         do {
            read = this.input.read(buffer);
            byte[] chunk;
            if (read > 0) {
               // In Base64 mode each chunk is encoded or decoded on its own before or after
               // transform, depending on direction.
               if (this.base64Mode) {
                  encoded.clear();
                  if (encrypt) {
                     chunk = this.transform(encrypt, buffer, read, false);
                     ChallengeUtil.inflateInto(chunk, 0, chunk.length, encoded);
                     this.output.write(encoded.toBytes(), 0, encoded.length());
                  } else {
                     chunk = Base64Utils.decodeRange(8, buffer, 0, read);
                     encoded.append(chunk);
                     chunk = this.transform(encrypt, encoded.toBytes(), encoded.length(), false);
                     this.output.write(chunk);
                  }
               } else {
                  chunk = this.transform(encrypt, buffer, read, false);
                  this.output.write(chunk);
               }
            }

            // Called with the final non-positive read too; reportProgress ignores counts of zero
            // or less.
            this.reportProgress((long)read);
         } while(read > 0);

         // If decryption ends while state is not 3, transform never got past setup, e.g. empty
         // input or a header shorter than the IV, so code 112 is thrown unless mode is 6.
         if (read <= 0 && !encrypt && this.state != 3 && this.mode != 6) {
            throw new ValidationException(112, IntTextJoiner.bundleInts(1039, 22, 39));
         }

         // Empty input with last set flushes the pending bytes and any tag through finish.
         buffer = this.transform(encrypt, CipherSettings.EMPTY_BYTES, 0, true);
         encoded.clear();
         if (this.base64Mode && encrypt) {
            ChallengeUtil.inflateInto(buffer, 0, buffer.length, encoded);
         } else {
            encoded.addBytes(buffer);
         }

         this.output.write(encoded.toBytes(), 0, encoded.length());
      } catch (IOException e) {
         throw new ValidationException(104, IntTextJoiner.bundleInts(1061, 31, 52) + ValidationException.describe(e));
      } finally {
         this.closeStreams();
      }

   }

   /**
    * Buffers input in pendingBuffer, processes whole blocks while holding the tail back, and on
    * the final call runs finish and handles the tag; runCipher runs on the first call of each
    * session.
    */
   public final byte[] transform(boolean encrypt, byte[] data, int length, boolean last) {
      int tagBytes = this.macBits / 8;
      boolean finished = this.isFinished();
      boolean aead = this.isAeadMode();
      boolean keyed = this.getOpKind() != 2;
      this.outputBuilder.clear();
      // switching direction starts a new session
      if ((this.state == 2 || this.state == 3) && this.state != (encrypt ? 2 : 3)) {
         this.state = 0;
      }

      // State 1 only applies to decryption, so an encrypt call there starts afresh.
      if (encrypt && this.state == 1) {
         this.state = 0;
      }

      // effectiveLength must be at least 8 unless operation is 9, or the divisions below throw
      // ArithmeticException.
      int blockBytes = this.effectiveLength() / 8;
      if (this.operation == 9) {
         blockBytes = this.chunkBytes;
      }

      int headerLength = this.computeBlockSize(this.effectiveLength());
      if (this.state == 0 || this.state == 1) {
         // when decrypting with a header, the IV is read from the start of the input
         if (this.useHeader && !encrypt) {
            if (this.state == 0) {
               this.ivBuffer.clear();
               this.state = 1;
            }

            int consumed;
            // Bytes are taken only until the header is full, e.g. a 16-byte header and a first
            // call of 10 bytes returns empty in state 1; a second call of 20 bytes takes 6 and
            // passes on 14.
            for(consumed = 0; this.ivBuffer.length() < headerLength && consumed < length; ++consumed) {
               this.ivBuffer.append(data[consumed]);
            }

            if (this.ivBuffer.length() < headerLength) {
               return CipherSettings.EMPTY_BYTES;
            }

            length -= consumed;
            byte[] remaining = new byte[length];
            System.arraycopy(data, consumed, remaining, 0, length);
            data = remaining;
         }

         // The header IV has to be complete before this call, because runCipher installs ivBuffer
         // on the engine.
         this.runCipher(encrypt);
         this.pendingBuffer.clear();
         if (this.useHeader && encrypt) {
            // The IV goes first in the output, ahead of any ciphertext from this call.
            this.outputBuilder.assignLimited(this.expectedIv.toBytes(), this.expectedIv.length());
         }

         this.state = encrypt ? 2 : 3;
      }

      this.pendingBuffer.appendLimited(data, length);
      // keep the last block (and a trailing tag) pending until the final call
      int processLength;
      // Holds back the tag plus at least one block, e.g. 50 pending bytes, 16-byte blocks and a
      // 16-byte tag give (50-16)/16-1 = 1, so 16 bytes are processed and 34 stay.
      if (finished && !encrypt && this.tagEnabled) {
         processLength = (this.pendingBuffer.length() - tagBytes) / blockBytes - 1;
         processLength *= blockBytes;
      } else if (keyed && !encrypt && this.tagEnabled) {
         processLength = (this.pendingBuffer.length() - this.macBits / 8) / blockBytes - 1;
         processLength *= blockBytes;
      } else if (!aead && (this.operation != 8 || this.paddingMode != 2)) {
         processLength = this.pendingBuffer.length() / blockBytes - 1;
         processLength *= blockBytes;
      } else {
         processLength = this.pendingBuffer.length();
      }

      if (processLength > 0) {
         try {
            byte[] processed = new byte[processLength];
            int produced = this.transform.process(this.pendingBuffer.toBytes(), 0, processLength, processed, 0);
            this.outputBuilder.appendLimited(processed, produced);
         } catch (Exception e) {
            throw new ValidationException(105, ValidationException.describe(e));
         }

         // Drops only what was processed, so the held-back tail stays for the next call.
         this.pendingBuffer.skip(processLength);
      }

      if (last) {
         int remainingLength = this.pendingBuffer.length();
         // The last tagBytes pending bytes are the tag and go to the transform through setData;
         // fewer bytes than a tag give code 128.
         if (keyed && !encrypt && this.tagEnabled) {
            if (remainingLength < tagBytes) {
               throw new ValidationException(128, IntTextJoiner.bundleInts(1002, 17, 11));
            }

            remainingLength -= tagBytes;
            ((DataHolder2)this.transform).setData(java.util.Arrays.copyOfRange(this.pendingBuffer.toBytes(), remainingLength, this.pendingBuffer.length()));
         }

         try {
            byte[] tail = this.transform.finish(this.pendingBuffer.toBytes(), 0, remainingLength);
            this.outputBuilder.appendLimited(tail, tail.length);
         } catch (Exception e) {
            int code = ValidationException.codeOf(e);
            // Exception code 2001 from finish is reported as code 128; any other code is passed on
            // with its description.
            if (code == 2001) {
               throw new ValidationException(128, IntTextJoiner.bundleInts(1019, 20, 25));
            }

            throw new ValidationException(code, ValidationException.describe(e));
         }

         // Resetting state means the next call configures a fresh session.
         this.state = 0;
         // After keyed encryption the tag is always kept in authTagBuffer, but added to the output
         // only when tagEnabled.
         if (keyed && encrypt) {
            this.authTagBuffer.clear();
            byte[] tag = ((DataHolder2)this.transform).getData();
            if (this.tagEnabled) {
               this.outputBuilder.append(tag);
            }

            this.authTagBuffer.setLimited(tag, tag.length);
         }
      }

      return this.outputBuilder.toBytes();
   }

   /**
    * Example: 300 bytes done of a 1200-byte input gives 25; the cap at 100 covers sizes from
    * available() that were too small, and -1 is sent when the size is unknown.
    */
   public void reportProgress(long count) {
      if (count > 0L) {
         this.bytesProcessed += count;
         int percent = -1;
         if (this.inputSize > 0L) {
            percent = (int)(this.bytesProcessed * 100L / this.inputSize);
            if (percent > 100) {
               percent = 100;
            }
         }

         if (this.listener != null) {
            this.listener.onProgress(this.bytesProcessed, percent);
         }
      }

   }

   /**
    * Forwards error reports to the listener; with no listener they are dropped.
    */
   @Override
   public void report(int code, String message) {
      if (this.listener != null) {
         this.listener.onError(code, message);
      }

   }
}
