/*
 * Verifies signatures over streamed input, keeping key material, input and output buffers, and the
 * open streams for one operation in mutable public fields. Options arrive through applyArgument,
 * which fills the text buffers, key queues and flags; setFilePath decodes a key into the session
 * and copies it into the read, write and finish queues. execute then calls flushQueue to install
 * the public key and set the session counter, and opens streams with openStreams. It either feeds
 * the input into a provider signature or hashes it in 256 KiB chunks, compares the result with the
 * signature held in inputData, and releases opened streams through closeStreams. Progress and
 * messages go to an optional LogSink.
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

public class StreamCodec extends CipherSettings
{
  /**
   * Resolved once in the static initializer; the constructor places it in primaryBuffer.
   */
  public static final String defaultArgument;
  /**
   * Labels returned by applyArgument's mode query; which one is chosen depends on the session
   * counter read through getCodecState.
   */
  public static final String labelMethod0;
  public static final String labelMethod1;
  public static final String labelMethod2;
  public static final String labelMethod10;
  public static final String labelMethod9;
  public static final String labelMethod8;
  public static final String labelMethod7;
  public static final String labelMethod3And5;
  public static final String labelMethod4And6;
  /**
   * Key slots: readQueue feeds applyReadKey, writeQueue feeds flushQueue(false) and finishQueue
   * feeds flushQueue(true); setFilePath fills them from the session key.
   */
  public ScanState readQueue;
  public ScanState writeQueue;
  public ScanState finishQueue;
  /**
   * Holds the signature to check; execute requires it to be non-empty and, when useBuffers is set,
   * treats its text as an encoding rather than raw bytes.
   */
  public TextField inputData;
  /**
   * Digest of the input, written by execute's hashing path, or preset by the caller when no input
   * source is given.
   */
  public TextField outputData;
  public TextField tempData;
  public TextField partBuffer;
  public TextField primaryBuffer;
  /**
   * Receives the bytes of an in-memory output stream when closeStreams closes it.
   */
  public TextField sinkData;
  public TextField outputPath;
  public LogSink progressListener;
  /**
   * A caller-supplied stream is used as is; otherwise openStreams opens inputPath or, failing
   * that, wraps inputBytes.
   */
  public InputStream inputStream;
  public OutputStream outputStream;
  /**
   * Set by openStreams: true for a stream it opened, writeIntegrity for a caller's stream;
   * closeStreams closes the output only when this is true.
   */
  public boolean closeOutput;
  public TextField inputPath;
  public TextField inputBytes;
  /**
   * Optional explicit keys; when set and the matching queue is empty they are converted with
   * deserializeBlock instead.
   */
  public KeyEntry readKey;
  public KeyEntry writeKey;
  public boolean closeInput;
  public TextField stringPropA;
  public TextField stringPropB;
  public TextField propsBuffer;
  public TextField stringPropC;
  public TextField ingestBuffer;
  public TextField resultData;
  public TextField bufferA;
  public TextField bufferB;
  public TextField bufferC;
  public TextField bufferD;
  public TextField bufferE;
  public TextField stringPropD;
  public TextField bufferF;
  public TextField bufferG;
  public int tempValue;
  /**
   * Defaults to 256; here it is only stored and reported through applyArgument.
   */
  public int keyBits;
  /** Non-zero in strict mode. */
  public int flags;
  public int argCount;
  /**
   * These decide whether a caller-supplied input stream (readIntegrity) or output stream
   * (writeIntegrity) is closed after an operation.
   */
  public boolean readIntegrity;
  public boolean writeIntegrity;
  public boolean flagValue;
  public CryptoWrapper session;
  public int inputFormat;
  public int outputFormat;
  /**
   * Expected input length for progress; -1 when it could not be determined.
   */
  public long totalInputSize;
  public long bytesProcessed;
  /**
   * When true, signatures and digests are exchanged as text encodings instead of raw bytes.
   */
  public boolean useBuffers;
  /**
   * Lets openStreams write to an existing output file instead of refusing it.
   */
  public boolean skipCheck;

  /**
   * Any listener that is not a LogSink is ignored. After the session is created, configure(false)
   * turns strict mode on (flags = 1) with compat mode off. The closeStreams call closes nothing
   * because both close flags are still false. Input format defaults to 1 and output format to 2.
   */
  public StreamCodec(Object listener, Object config)
  {
    super(config);
    this.readQueue = new Person();
    this.writeQueue = new Person();
    this.finishQueue = new Person();
    this.inputData = new TextField();
    this.outputData = new TextField();
    this.tempData = new TextField();
    this.partBuffer = new TextField();
    this.primaryBuffer = new TextField();
    this.sinkData = new TextField();
    this.outputPath = new TextField();
    this.progressListener = null;
    this.inputStream = null;
    this.outputStream = null;
    this.closeOutput = false;
    this.inputPath = new TextField();
    this.inputBytes = new TextField();
    this.readKey = null;
    this.writeKey = null;
    this.closeInput = false;
    this.stringPropA = new TextField();
    this.stringPropB = new TextField();
    this.propsBuffer = new TextField();
    this.stringPropC = new TextField();
    this.ingestBuffer = new TextField();
    this.resultData = new TextField();
    this.bufferA = new TextField();
    this.bufferB = new TextField();
    this.bufferC = new TextField();
    this.bufferD = new TextField();
    this.bufferE = new TextField();
    this.stringPropD = new TextField();
    this.bufferF = new TextField();
    this.bufferG = new TextField();
    if ( listener instanceof LogSink )
      this.progressListener = (LogSink) listener;
    this.stringPropB.clear();
    this.stringPropA.clear();
    this.propsBuffer.clear();
    this.ingestBuffer.clear();
    this.stringPropC.clear();
    this.bufferA.clear();
    this.bufferB.clear();
    this.bufferC.clear();
    this.bufferD.clear();
    this.bufferE.clear();
    this.stringPropD.clear();
    this.tempValue = 0;
    this.keyBits = 256;
    this.argCount = 0;
    this.readIntegrity = true;
    this.writeIntegrity = true;
    this.flagValue = false;
    this.session = new CryptoWrapper( ChallengeUtil.parseChecked( StringLookup.encodeSlice(111, 5, 62)));
    configure( false);
    this.session.reset();
    this.readQueue.reset();
    this.writeQueue.reset();
    this.finishQueue.reset();
    this.outputData.clear();
    this.inputData.clear();
    this.tempData.clear();
    this.inputBytes.clear();
    this.inputPath.clear();
    this.outputPath.clear();
    this.partBuffer.clear();
    this.session.setFlagA( false);
    closeStreams();
    this.primaryBuffer.setText( defaultArgument);
    this.inputFormat = 1;
    this.outputFormat = 2;
    this.totalInputSize = 0L;
    this.bytesProcessed = 0L;
    this.useBuffers = false;
    this.skipCheck = false;
  }

  /**
   * Installs a public key in the session and sets the session counter from it. With useFinishValue
   * the finishQueue must be non-empty. Otherwise the key comes from writeQueue, or from writeKey
   * converted by deserializeBlock when writeQueue is empty; if both are missing, error 102 is
   * raised. The counter set here is what execute later reads through getCodecState to choose its
   * path.
   */
  public final void flushQueue( boolean useFinishValue)
  {
    KeyContainer publicComponent;
    KeyEntry keyEntry;
    int i;
    // i records whether an explicit writeKey exists.
    if ( this.writeKey != null )
    {
      i = 1;
    }
    else
    {
      i = 0;
    }
    // Entered when the finish slot is not requested or holds a key; a requested but empty finish
    // slot falls through to the 102 error at the end.
    if ( !useFinishValue || !this.finishQueue.isEmpty() )
    {
      if ( !useFinishValue && i == 0 && this.writeQueue.isEmpty() )
      {
        throw new ValidationException(102, StringLookup.encodeSlice(679, 23, 45));
      }
      publicComponent = new KeyContainer();
      if ( useFinishValue )
      {
        publicComponent.copyFrom( this.finishQueue.primary, false);
        // The counter comes from the queue position here, and from the key's type code when the
        // key was converted from writeKey.
        setCodecParam( this.finishQueue.getPosition());
      }
      else if ( i != 0 && this.writeQueue.isEmpty() )
      {
        keyEntry = this.writeKey;
        publicComponent = deserializeBlock(keyEntry);
        setCodecParam( publicComponent.typeCode);
      }
      else
      {
        publicComponent.copyFrom( this.writeQueue.primary, false);
        setCodecParam( this.writeQueue.getPosition());
      }
      try
      {
        // TLS-layer failures are rethrown as ValidationException, so callers handle a single
        // exception type.
        this.session.setKey(publicComponent);
        return;
      }
      catch (TlsException ex)
      {
        throw new ValidationException( ex);
      }
    }
    throw new ValidationException(102, StringLookup.encodeSlice(653, 26, 61));
  }

  public void setStrictFlag( boolean strict)
  {
    // Maps the boolean onto flags as 1 or 0.
    this.flags = strict ? 1 : 0;
  }

  /**
   * Keeps the two settings opposite: formatFlag true enables compat mode and clears strict mode,
   * false does the reverse.
   */
  public void configure( boolean formatFlag)
  {
    setStrictFlag( !formatFlag);
    this.session.setCompatMode( formatFlag);
  }

  /**
   * A value is produced only when isFinished is true and the session key lacks a third part. In
   * that case resultData is set to EdSigner's empty byte array, run through
   * ChallengeUtil.decodeInto into itself and returned as text. Any other combination ends in a 702
   * ValidationException. The session target must be an EdSigner, because assertSupported is
   * followed by a cast.
   */
  public String readResult( boolean isFinished, boolean forceOutput)
  {
    TextField blobBuffer = this.resultData;
    CryptoWrapper cryptoWrapper = this.session;
    cryptoWrapper.assertSupported();
    EdSigner stream = (EdSigner) cryptoWrapper.target;
    if ( isFinished && !stream.key.hasThirdPart() )
    {
      byte[] emptyPayload = EdSigner.EMPTY_BYTES;
      blobBuffer.setData( emptyPayload);
      byte[] bytes = this.resultData.getData();
      int size = this.resultData.size();
      blobBuffer = this.resultData;
      ChallengeUtil.decodeInto(bytes, size, blobBuffer);
      return this.resultData.getText();
    }
    KeyContainer key = stream.key;
    byte[] partA = key.keyPartA;
    byte[] partB = key.keyPartB;
    byte[] partC = key.thirdPart;
    throw new ValidationException(702, IntFormatter2.formatIntsC(908, 16, 47));
  }

  /**
   * Reports the session's ready state; execute combines it with the counter to choose between raw
   * verification and the hashing path.
   */
  public boolean isFinished()
  {
    return this.session.isReady();
  }

  /**
   * The counter holds the value that flushQueue and applyReadKey derive from the chosen key;
   * getCodecState reads it back.
   */
  public void setCodecParam( int value)
  {
    this.session.setCounter( value);
  }

  /**
   * Closes only what openStreams marked as closable and nulls each closed field, so the next
   * openStreams opens fresh streams. For in-memory output the collected bytes are copied to
   * sinkData before closing. An IOException during closing becomes error 304.
   */
  public final void closeStreams()
  {
    try
    {
      if ( this.closeInput )
      {
        InputStream streamIn = this.inputStream;
        if ( streamIn != null )
        {
          streamIn.close();
          this.inputStream = null;
        }
      }
      if ( this.closeOutput )
      {
        OutputStream streamOut = this.outputStream;
        if ( streamOut != null )
        {
          if ( streamOut instanceof ByteArrayOutputStream )
          {
            ByteArrayOutputStream updater = (ByteArrayOutputStream) streamOut;
            byte[] resultBytes = updater.toByteArray();
            this.sinkData.setData( resultBytes);
          }
          this.outputStream.close();
          this.outputStream = null;
        }
      }
    }
    catch (IOException ex)
    {
      throw new ValidationException(304, StringLookup.encodeSlice(943, 19, 78));
    }
  }

  public int getCodecState()
  {
    return this.session.getCounter();
  }

  /**
   * Returns whether the signature in inputData matches the input. With a provider set, the input
   * is streamed straight into the provider's signature. Otherwise the session counter chooses raw
   * verification (counter 3 or 4 while the session is not ready) or hashing followed by
   * session.verify. Failures surface as ValidationException: 104 for read errors, 113 for no
   * input, 124 for no signature, 106 for digest TLS errors, or a wrapped TLS error.
   */
  public boolean execute()
  {
    CryptoWrapper sw;
    int chunkSize;
    byte[] input;
    int bytesRead;
    String digestName;
    int mode;
    TextField targetField;
    TextField sourceField;
    byte[] hashResult;
    boolean verified;
    boolean hasData;
    if ( CipherSettings.providerSet )
    {
      sw = this.session;
      RsaEcDsaKeyHolder worker = (RsaEcDsaKeyHolder) sw.target;
      // On the provider path the digest is named from outputFormat, not chosen by the switch
      // further down.
      digestName = ChallengeUtil.describeCode( this.outputFormat);
      // 262144 bytes is a 256 KiB read buffer, reused for every chunk.
      chunkSize = 262144;
      input = new byte[chunkSize];
      // The public key is loaded before any input checks, so a missing key fails with 102 even
      // when no input is given.
      flushQueue( false);
      if ( this.inputData.size() > 0 )
      {
        if ( this.inputPath.size() > 0 || this.inputBytes.size() > 0 || this.inputStream != null )
        {
          openStreams();
          try
          {
            worker.initSignature( digestName, false, false, -1);
            // InputStream.read returns -1 at end of stream, which ends the loop; for a non-empty
            // buffer it does not return 0 before that.
            do
            {
              bytesRead = this.inputStream.read(input);
              if ( bytesRead > 0 )
              {
                worker.updateSignature(input, 0, bytesRead);
              }
            }
            while ( bytesRead > 0 );
            // With useBuffers the stored signature is Base64 text and is decoded first; otherwise
            // its raw bytes are passed.
            if ( this.useBuffers )
            {
              byte[] decoded = Base64Utils.decodeText( this.inputData.getText());
              return worker.verifySignature(decoded);
            }
            return worker.verifySignature( this.inputData.getData());
          }
          catch (TlsException ex)
          {
            throw new ValidationException( ex);
          }
          catch (IOException ex)
          {
            throw new ValidationException(104, StringLookup.encodeSlice(772, 31, 113) + ValidationException.describe(ex));
          }
          finally
          {
            // Runs after both success and failure, so the streams opened above are released.
            closeStreams();
          }
        }
        throw new ValidationException(113, StringLookup.encodeSlice(803, 29, 69));
      }
      throw new ValidationException(124, StringLookup.encodeSlice(744, 28, 12));
    }
    else
    {
      // Non-provider path: the counter set by flushQueue decides which method follows.
      flushQueue( false);
      int mode2 = getCodecState();
      // Counter 3 or 4 selects raw verification, but only while the session is not yet ready.
      if ( mode2 == 3 || mode2 == 4 )
      {
        hasData = true;
      }
      else
      {
        hasData = false;
      }
      if ( hasData && !isFinished() )
      {
        targetField = new TextField();
        sourceField = new TextField();
        flushQueue( false);
        if ( this.inputData.size() > 0 )
        {
          if ( this.useBuffers )
          {
            // With useBuffers the signature text goes through writeHexPayload; otherwise its raw
            // bytes are copied.
            ChallengeUtil.writeHexPayload( this.inputData.getText(), sourceField);
          }
          else
          {
            sourceField.appendData( this.inputData.getData(), this.inputData.size());
          }
          try
          {
            openStreams();
            // The input is copied into targetField and passed to verifyRaw together with the
            // signature; this path reports no progress.
            ChallengeUtil.copyStreamInChunks( this.inputStream, targetField);
            sw = this.session;
            hashResult = targetField.getData();
            byte[] expected = sourceField.getData();
            sw.assertSupported();
            return ((EdSigner) sw.target).verifyRaw( hashResult, expected);
          }
          catch (TlsException ex)
          {
            throw new ValidationException(ex);
          }
          finally
          {
            closeStreams();
          }
        }
        throw new ValidationException(124, StringLookup.encodeSlice(1025, 32, 68));
      }
      // Hashing path, taken when an input source exists; without one, outputData must already hold
      // a digest.
      if ( this.inputPath.size() > 0 || this.inputBytes.size() > 0 || this.inputStream != null )
      {
        TextField destField = this.outputData;
        mode = this.outputFormat;
        int continueModeInternal = getCodecState();
        // Once the session is ready, counters 3 and 4 force fixed digest names. Every other case
        // maps outputFormat 0 to 9 through the switch, and any other value yields an empty name.
        if ( continueModeInternal == 3 && isFinished() )
        {
          digestName = StringLookup.encodeSlice(1130, 6, 90);
        }
        else if ( continueModeInternal == 4 && isFinished() )
        {
          digestName = StringLookup.encodeSlice(1136, 8, 52);
        }
        else
        {
          switch (mode)
          {
            case 0:
              digestName = StringLookup.encodeSlice(1144, 4, 123);
              break;
            case 1:
              digestName = StringLookup.encodeSlice(1148, 6, 10);
              break;
            case 2:
              digestName = StringLookup.encodeSlice(1154, 6, 72);
              break;
            case 3:
              digestName = StringLookup.encodeSlice(1160, 6, 108);
              break;
            case 4:
              digestName = StringLookup.encodeSlice(1166, 6, 68);
              break;
            case 5:
              digestName = StringLookup.encodeSlice(1172, 3, 95);
              break;
            case 6:
              digestName = StringLookup.encodeSlice(1175, 3, 124);
              break;
            case 7:
              digestName = StringLookup.encodeSlice(1178, 3, 28);
              break;
            case 8:
              digestName = StringLookup.encodeSlice(1181, 7, 88);
              break;
            case 9:
              digestName = StringLookup.encodeSlice(1188, 9, 48);
              break;
            default:
              digestName = "";
              break;
          }
        }
        chunkSize = 262144;
        input = new byte[chunkSize];
        // openStreams may refuse an existing output file with error 111 before anything is read.
        openStreams();
        try
        {
          StreamDigest updater = SslUtil.lookupCipher( digestName);
          do
          {
            bytesRead = this.inputStream.read(input);
            if ( bytesRead > 0 )
            {
              // Each chunk goes to the digest with the final flag false. Progress is reported
              // after every read, and reportProgress ignores the -1 end-of-stream value.
              ChallengeUtil.writeBlock( updater, input, bytesRead, false, destField);
            }
            reportProgress(bytesRead);
          }
          while ( bytesRead > 0 );
          // An empty block with the final flag true completes the digest, leaving the result in
          // destField, which is outputData.
          ChallengeUtil.writeBlock(updater, CipherSettings.EMPTY_BYTES, 0, true, destField);
        }
        catch (IOException ex)
        {
          throw new ValidationException(104, StringLookup.encodeSlice(962, 31, 90) + ValidationException.describe(ex));
        }
        catch (TlsException ex)
        {
          throw new ValidationException(106, ValidationException.describe(ex));
        }
        finally
        {
          closeStreams();
        }
        // With useBuffers the digest in outputData is converted in place through decodeInto.
        if ( this.useBuffers )
        {
          byte[] encodedHex = this.outputData.getData();
          int hexLen = this.outputData.size();
          TextField hexTarget = this.outputData;
          ChallengeUtil.decodeInto(encodedHex, hexLen, hexTarget);
        }
      }
      else if ( this.outputData.size() <= 0 )
      {
        throw new ValidationException(113, StringLookup.encodeSlice(702, 42, 107));
      }
      // Both the computed and the preset digest end up here. The digest and the signature are
      // copied or converted into fresh fields and compared by session.verify.
      targetField = new TextField();
      sourceField = new TextField();
      if ( this.inputData.size() > 0 )
      {
        if ( this.useBuffers )
        {
          ChallengeUtil.writeHexPayload( this.outputData.getText(), targetField);
          ChallengeUtil.writeHexPayload( this.inputData.getText(), sourceField);
        }
        else
        {
          targetField.appendData( this.outputData.getData(), this.outputData.size());
          sourceField.appendData( this.inputData.getData(), this.inputData.size());
        }
        try
        {
          verified = this.session.verify( targetField.getData(), sourceField.getData());
        }
        catch (TlsException ex)
        {
          throw new ValidationException(ex);
        }
        return verified;
      }
      throw new ValidationException(124, StringLookup.encodeSlice(993, 32, 54));
    }
  }

  /**
   * Private-key counterpart of flushQueue. It installs the readQueue key, or readKey converted by
   * deserializeBlock when readQueue is empty, and sets the session counter from it. It fails with
   * 102 only when there is no readKey and readQueue.isSettled() is true, a different test from
   * flushQueue's isEmpty check. The queue key is copied with the true flag, as setFilePath does
   * when filling readQueue.
   */
  public final void applyReadKey()
  {
    KeyContainer privateComponent;
    int i;
    if ( this.readKey != null )
    {
      i = 1;
    }
    else
    {
      i = 0;
    }
    if ( i == 0 && this.readQueue.isSettled() )
    {
      throw new ValidationException(102, StringLookup.encodeSlice(636, 17, 24));
    }
    privateComponent = new KeyContainer();
    if ( i != 0 && this.readQueue.isEmpty() )
    {
      privateComponent = deserializeBlock( this.readKey);
      setCodecParam( privateComponent.typeCode);
    }
    else
    {
      privateComponent.copyFrom( this.readQueue.primary, true);
      setCodecParam( this.readQueue.getPosition());
    }
    try
    {
      this.session.setKey(privateComponent);
      return;
    }
    catch (TlsException ex)
    {
      throw new ValidationException( ex);
    }
  }

  /**
   * Loads a key from its argument into the session and distributes it to the queues. Decoding
   * happens only when the text has at least two characters and the first two pass
   * ChallengeUtil.isAlphanumeric: the text is converted by writeHexPayload, the session is reset
   * and the bytes are decoded as an EdSigner key. For example, a value starting "ab" is decoded,
   * while "-a" or a one-character value skips decoding and the current session key is distributed
   * instead.
   */
  public void setFilePath( String encodedDigest)
  {
    TextField buffer = TextUtil.createFrom( encodedDigest);
    int minLength = buffer.size();
    int requiredLength = 2;
    if ( minLength >= requiredLength )
    {
      char firstChar = buffer.charAt(0);
      if ( ChallengeUtil.isAlphanumeric( firstChar) )
      {
        char secondChar = buffer.charAt(1);
        if ( ChallengeUtil.isAlphanumeric( secondChar) )
        {
          buffer.clear();
          ChallengeUtil.writeHexPayload( encodedDigest, buffer);
          this.session.reset();
          CryptoWrapper cryptoWrapper = this.session;
          byte[] bufferData = buffer.getData();
          cryptoWrapper.assertSupported();
          ((EdSigner) cryptoWrapper.target).decodeKey(bufferData);
        }
      }
    }
    try
    {
      KeyContainer keyInfoNullable = this.session.getKey(true);
      ScanState target;
      // readQueue receives the key only when it has a non-empty third part. writeQueue and
      // finishQueue receive it regardless, with the false flag.
      if ( keyInfoNullable.thirdPart != null )
      {
        target = this.readQueue;
        int emptyCheck = keyInfoNullable.thirdPart.length;
        if ( emptyCheck > 0 )
        {
          target.primary.copyFrom(keyInfoNullable, true);
        }
      }
      this.writeQueue.primary.copyFrom( keyInfoNullable, false);
      this.finishQueue.primary.copyFrom( keyInfoNullable, false);
    }
    catch (TlsException ex)
    {
      throw new ValidationException( ex);
    }
  }

  // Handles a single option; queries (flagOnly) return the current value as text.
  @Override
  public String applyArgument( ErrorCode2 extraBracket)
      throws ValidationException
  {
    // Options are matched by name in a fixed order, and the first match wins. Some branches are
    // set-only (they require !flagOnly), so a query for such a name passes them by and reaches the
    // superclass at the end. Setting an option returns an empty string.
    if ( extraBracket.matchesName( StringLookup.encodeSlice(116, 31, 114)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.readIntegrity).toString();
      }
      this.readIntegrity = extraBracket.asBoolean();
      return "";
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(147, 32, 6)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.writeIntegrity).toString();
      }
      this.writeIntegrity = extraBracket.asBoolean();
      return "";
    }
    else if ( extraBracket.flagOnly && extraBracket.matchesName( StringLookup.encodeSlice(179, 5, 54)))
    {
      StringBuilder builder = TextUtil.newBuilder("");
      String methodText;
      // Modes 3 and 5 share one label, as do 4 and 6; any counter without a branch gives an empty
      // string.
      int mode = getCodecState();
      if ( mode == 0 )
      {
        methodText = labelMethod0;
      }
      else if ( mode == 1 )
      {
        methodText = labelMethod1;
      }
      else if ( mode == 2 )
      {
        methodText = labelMethod2;
      }
      else if ( mode == 3 || mode == 5 )
      {
        methodText = labelMethod3And5;
      }
      else if ( mode == 4 || mode == 6 )
      {
        methodText = labelMethod4And6;
      }
      else if ( mode == 10 )
      {
        methodText = labelMethod10;
      }
      else if ( mode == 9 )
      {
        methodText = labelMethod9;
      }
      else if ( mode == 8 )
      {
        methodText = labelMethod8;
      }
      else if ( mode == 7 )
      {
        methodText = labelMethod7;
      }
      else
      {
        methodText = "";
      }
      return builder.append(methodText).toString();
    }
    else if ( extraBracket.flagOnly && extraBracket.matchesName( StringLookup.encodeSlice(184, 7, 30)))
    {
      StringBuilder builder = TextUtil.newBuilder("");
      int codeLength = KeyContainer.keyLengthForCode( getCodecState());
      int bitWidth;
      // Counter 2 reports 521 bits, a width that is not a multiple of 8. Other counters report the
      // byte length times 8, so a 32-byte key length reports 256.
      if ( getCodecState() == 2 )
      {
        bitWidth = 521;
      }
      else
      {
        bitWidth = codeLength * 8;
      }
      return builder.append(bitWidth).toString();
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(191, 13, 109)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.stringPropA.getText()).toString();
      }
      this.stringPropA.setText( extraBracket.value);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(204, 12, 114)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.stringPropB.getText()).toString();
      }
      this.stringPropB.setText( extraBracket.value);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(216, 8, 19)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.stringPropC.getText()).toString();
      }
      this.stringPropC.setText( extraBracket.value);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(224, 7, 67)))
    {
      if ( extraBracket.flagOnly )
      {
        StringBuilder output = TextUtil.newBuilder("");
        TextField summaryField = new TextField();
        byte[] rawPartial = this.propsBuffer.getData();
        int rawLength = this.propsBuffer.size();
        ChallengeUtil.decodeInto( rawPartial, rawLength, summaryField);
        return output.append(summaryField.getText()).toString();
      }
      String bufferName = extraBracket.value;
      loadFileBytes( bufferName, this.propsBuffer);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(231, 7, 39)) && !extraBracket.flagOnly )
    {
      String bufferName2 = extraBracket.value;
      loadFileBytes( bufferName2, this.ingestBuffer);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(238, 7, 26)) && !extraBracket.flagOnly )
    {
      String bufferName = extraBracket.value;
      loadFileBytes( bufferName, this.propsBuffer);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(245, 11, 125)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.readResult( false, false)).toString();
      }
      String stringValue2 = extraBracket.value;
      setFilePath( stringValue2);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(256, 10, 89)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.readResult( false, true)).toString();
      }
      String stringValue = extraBracket.value;
      setFilePath( stringValue);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(266, 19, 112)))
    {
      if ( extraBracket.flagOnly )
      {
        return super.applyArgument( extraBracket);
      }
      boolean flag = extraBracket.asBoolean();
      // The provider switch acts only when the value changes. The superclass records the value, a
      // new session replaces the old one, and configure resets the mode pair. compat is true when
      // a provider is now set or strict mode was off. For example, flags 1 with providerSet now
      // false gives compat false, which keeps strict mode on.
      if ( CipherSettings.providerSet != flag)
      {
        super.applyArgument( extraBracket);
        this.session = new CryptoWrapper( ChallengeUtil.parseChecked( StringLookup.encodeSlice(285, 5, 0)));
        boolean compat = !CipherSettings.providerSet && this.flags != 0 ? false : true;
        configure( compat);
      }
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(290, 17, 44)) && !extraBracket.flagOnly )
    {
      String stringValue = extraBracket.value;
      loadFileBytes( stringValue, this.bufferA);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(307, 16, 124)) && !extraBracket.flagOnly )
    {
      String stringValue2 = extraBracket.value;
      loadFileBytes( stringValue2, this.bufferB);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(323, 16, 30)) && !extraBracket.flagOnly )
    {
      String stringValue = extraBracket.value;
      loadFileBytes( stringValue, this.bufferC);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(339, 17, 105)) && !extraBracket.flagOnly )
    {
      String stringValue2 = extraBracket.value;
      loadFileBytes( stringValue2, this.bufferD);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(356, 18, 34)) && !extraBracket.flagOnly )
    {
      String stringValue = extraBracket.value;
      loadFileBytes( stringValue, this.bufferE);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(374, 19, 109)))
    {
      if ( extraBracket.flagOnly )
      {
        return this.stringPropD.getText();
      }
      this.stringPropD.setText( extraBracket.value);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(393, 22, 38)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.flags).toString();
      }
      // configure receives the negation, so true turns strict mode on (flags 1); the option is
      // then also passed to the superclass.
      configure( !extraBracket.asBoolean());
      super.applyArgument( extraBracket);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(415, 20, 57)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.tempValue).toString();
      }
      this.tempValue = extraBracket.asInt();
    }
    else if ( !extraBracket.flagOnly && extraBracket.matchesName( StringLookup.encodeSlice(435, 15, 119)))
    {
      String stringValue2 = extraBracket.value;
      loadFileBytes( stringValue2, this.bufferF);
    }
    else if ( !extraBracket.flagOnly && extraBracket.matchesName( StringLookup.encodeSlice(450, 16, 31)))
    {
      String stringValue = extraBracket.value;
      loadFileBytes( stringValue, this.bufferG);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(466, 19, 51)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.session.isFlagB()).toString();
      }
      boolean flag = extraBracket.asBoolean();
      this.session.setFlagB( flag);
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(485, 17, 41)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.keyBits).toString();
      }
      this.keyBits = extraBracket.asInt();
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(502, 11, 10)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.argCount).toString();
      }
      this.argCount = extraBracket.asInt();
    }
    else if ( !extraBracket.flagOnly && extraBracket.matchesName( StringLookup.encodeSlice(513, 12, 105)))
    {
      String resourceData = extraBracket.value;
      // The value is converted like the other buffers and installed as the EdSigner context,
      // replacing any previous one.
      TextField bufferJ = new TextField();
      loadFileBytes( resourceData, bufferJ);
      CryptoWrapper sw = this.session;
      byte[] hashResult = bufferJ.getData();
      sw.assertSupported();
      ((EdSigner) sw.target).context = hashResult;
    }
    else if ( extraBracket.matchesName( StringLookup.encodeSlice(525, 24, 67)))
    {
      if ( extraBracket.flagOnly )
      {
        return TextUtil.newBuilder("").append(this.flagValue).toString();
      }
      this.flagValue = extraBracket.asBoolean();
    }
    else
    {
      // Names with no branch here, and queries of set-only names, are handled by the superclass.
      return super.applyArgument( extraBracket);
    }
    return "";
  }

  /**
   * Prepares inputStream and outputStream for one operation and resets the progress counters.
   * Caller-supplied streams are kept, and readIntegrity and writeIntegrity decide whether they are
   * closed later; streams opened here are marked for closing. Input comes from inputPath if set,
   * else from inputBytes. Output goes to outputPath if set, else to memory.
   */
  public final void openStreams()
  {
    boolean inferredInput = false;
    this.bytesProcessed = 0L;
    this.totalInputSize = 0L;
    // Unless skipCheck is set, an existing output file is refused with error 111; this check runs
    // before any stream is opened.
    if ( this.outputStream == null && this.outputPath.size() > 0 && !this.skipCheck
        && ChallengeUtil.fileExists( this.outputPath.getText()) )
    {
      throw new ValidationException(111, StringLookup.encodeSlice(832, 49, 64));
    }
    // Close flags from a previous operation are cleared before being decided anew below.
    this.closeOutput = false;
    this.closeInput = false;
    if ( this.inputStream == null )
    {
      this.closeInput = true;
      if ( this.inputPath.size() > 0 )
      {
        try
        {
          this.inputStream = new FileInputStream( this.inputPath.getText());
          inferredInput = true;
        }
        catch ( FileNotFoundException p)
        {
          throw new ValidationException(305, TextUtil.appendError( p, new StringBuilder().append(StringLookup.encodeSlice(881, 31, 23))));
        }
      }
      else
      {
        byte[] inlineInput = this.inputBytes.getData();
        this.inputStream = new ByteArrayInputStream( inlineInput);
      }
    }
    else
    {
      this.closeInput = this.readIntegrity;
    }
    try
    {
      // A file's size comes from its length. Otherwise available() is used, which for a
      // ByteArrayInputStream is the whole remaining array. Any failure sets -1, which
      // reportProgress treats as an unknown total.
      if ( inferredInput )
      {
        this.totalInputSize = ChallengeUtil.fileLength( this.inputPath.getText());
      }
      else
      {
        this.totalInputSize = this.inputStream.available();
      }
    }
    catch (Exception ex)
    {
      this.totalInputSize = -1L;
    }
    if ( this.outputStream == null )
    {
      this.closeOutput = true;
      if ( this.outputPath.size() > 0 )
      {
        try
        {
          this.outputStream = new FileOutputStream( this.outputPath.getText());
        }
        catch (FileNotFoundException p)
        {
          throw new ValidationException(306, TextUtil.appendError( p, new StringBuilder().append(StringLookup.encodeSlice(912, 31, 54))));
        }
      }
      else
      {
        // In-memory output, which closeStreams later copies into sinkData.
        this.outputStream = new ByteArrayOutputStream();
      }
    }
    else
    {
      this.closeOutput = this.writeIntegrity;
    }
  }

  /**
   * Converts a KeyEntry through CryptoUtil.convertEcKey; any exception, including a failed cast to
   * KeyContainer, becomes error 121.
   */
  public static KeyContainer deserializeBlock( KeyEntry pointA)
  {
    try
    {
      return (KeyContainer) CryptoUtil.convertEcKey( pointA);
    }
    catch (Exception ex)
    {
      throw new ValidationException(121, StringLookup.encodeSlice(575, 61, 96));
    }
  }

  /**
   * Stores filePath's text in destination. When the text has two or more characters and the first
   * two pass ChallengeUtil.isAlphanumeric, it is replaced by what writeHexPayload writes for it.
   * So "0a" is converted, while "/x" or a one-character value stays as text. No stream is opened
   * here.
   */
  public final void loadFileBytes( String filePath, TextField destination)
  {
    destination.setText( filePath);
    if ( destination.size() >= 2 )
    {
      char firstChar = destination.charAt(0);
      if ( ChallengeUtil.isAlphanumeric( firstChar) )
      {
        char secondChar = destination.charAt(1);
        if ( ChallengeUtil.isAlphanumeric( secondChar) )
        {
          destination.clear();
          ChallengeUtil.writeHexPayload( filePath, destination);
        }
      }
    }
  }

  /**
   * Adds amount to bytesProcessed and passes the running total and a percentage to the listener.
   * Zero or negative amounts, such as -1 at end of stream, are ignored.
   */
  public void reportProgress( long amount)
  {
    if ( amount <= 0L )
    {
      return;
    }
    this.bytesProcessed += amount;
    int percent = -1;
    long totalBytes = this.totalInputSize;
    if ( totalBytes > 0L )
    {
      // The product is computed in long arithmetic, so large inputs cannot overflow int; for
      // example 250 of 1000 bytes gives 25. Percent is capped at 100 when more bytes arrive than
      // expected, and stays -1 when the total is unknown or zero.
      percent = (int) (100L * this.bytesProcessed / totalBytes);
      if ( percent > 100 )
      {
        int cap = 100;
        percent = cap;
      }
    }
    LogSink sink = this.progressListener;
    if ( sink != null )
    {
      long processed = this.bytesProcessed;
      sink.logMetric( processed, percent);
    }
  }

  /**
   * Forwards messages to the listener; without a listener they are dropped.
   */
  @Override
  public void report( int id, String message)
  {
    LogSink sink = this.progressListener;
    if ( sink != null )
    {
      sink.logMessage( id, message);
    }
  }

  /**
   * Resolves the label constants once at class load; several of these calls discard their results.
   */
  static
  {
    StringLookup.encodeSlice(0, 4, 76);
    defaultArgument = StringLookup.encodeSlice(4, 4, 99);
    labelMethod0 = StringLookup.encodeSlice(8, 9, 50);
    labelMethod1 = StringLookup.encodeSlice(17, 9, 92);
    labelMethod2 = StringLookup.encodeSlice(26, 9, 58);
    labelMethod10 = StringLookup.encodeSlice(35, 9, 68);
    labelMethod9 = StringLookup.encodeSlice(44, 9, 2);
    labelMethod8 = StringLookup.encodeSlice(53, 9, 110);
    labelMethod7 = StringLookup.encodeSlice(62, 9, 78);
    StringLookup.encodeSlice(71, 7, 69);
    StringLookup.encodeSlice(78, 5, 57);
    StringLookup.encodeSlice(83, 6, 45);
    StringLookup.encodeSlice(89, 4, 100);
    labelMethod3And5 = StringLookup.encodeSlice(93, 10, 72);
    labelMethod4And6 = StringLookup.encodeSlice(103, 8, 63);
  }
}
