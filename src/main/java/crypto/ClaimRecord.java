package crypto;

import java.util.List;
import java.util.Vector;

/**
 * The 3-D Secure session record ProtocolSession extends: the request and response fields as text
 * buffers, the connection settings SslClient and SdkClient read and set, and the named-setting
 * commands (name=value sets, a bare name reads). Its field names are in the hidden string table.
 */
public abstract class ClaimRecord {
    public static String FIELD_NAME;
    public static String HEADER_FIELD;
    public static String EMPTY_VALUE;

    // The object this record's workers synchronise on.
    public Object sink;
    public Message2 claimPerson;
    public Person cipherKey;
    public ValidationException pendingError;

    public TextField batchStatusBuffer = new TextField();
    public TextField bodyBuffer4 = new TextField();
    public TextField bufferAE = new TextField();
    public TextField cardDataBuffer = new TextField();
    public TextField bufferY = new TextField();
    public TextField outputBuffer = new TextField();
    public TextField holderNameBuffer = new TextField();
    public TextField bufferAI = new TextField();
    public TextField messageId = new TextField();
    public TextField onlineUrlBuffer = new TextField();
    public TextField bufferM = new TextField();
    public TextField bufferD = new TextField();
    public TextField amountBuffer3 = new TextField();
    public TextField bufferC = new TextField();
    public TextField genderCode = new TextField();
    public TextField bufferAG = new TextField();
    public TextField bufferAJ = new TextField();
    public TextField bufferAA = new TextField();
    public TextField bufferB = new TextField();
    public TextField bufferAF = new TextField();
    public TextField bufferAH = new TextField();
    public String cachedRetries = "";

    public TextField header = new TextField();
    public TextField keyBlock = new TextField();

    public TextField hostField = new TextField();
    public TextField userName = new TextField();
    public TextField trustStore = new TextField();
    public TextField password = new TextField();
    public TextField extraArgs = new TextField();
    public TextField bannerText = new TextField();
    public TextField localAddress = new TextField();
    public TextField localHostName = new TextField();
    public TextField remoteAddress = new TextField();
    public TextField remoteHostName = new TextField();
    public TextField remoteIp = new TextField();
    public TextField location = new TextField();
    public TextField publicAddress = new TextField();
    public TextField publicHostName = new TextField();
    public TextField publicIp = new TextField();

    public TextField title = new TextField();
    public TextField info = new TextField();
    public TextField warningFlag = new TextField();
    public TextField infoLabel = new TextField();
    public TextField continueButton = new TextField();
    public TextField submitButton = new TextField();
    public TextField resendButton = new TextField();
    public TextField whyInfo = new TextField();
    public TextField expandableInfo = new TextField();
    public TextField completionUrl = new TextField();

    public List items = new Vector();
    public List records = new Vector();
    public List entries = new Vector();
    public KeyEntry callback;

    public boolean connected;
    public boolean checkLooper = true;
    public boolean secureFlag;
    public boolean passive;
    public boolean debugEnabled2;
    public boolean inComment;
    public boolean requiresRedirect;
    public int timeout;
    public int logLevel = 1;
    public String protocol = "";

    public ClaimRecord(Object handler, Object eventhandler) {
        sink = eventhandler == null ? this : eventhandler;
        claimPerson = new Message2(null, sink);
    }

    public abstract void onInfo(int code, String msg, String detail);

    public abstract void report(int error, String msg);

    public abstract void writeBlock(int fieldType, long length, byte[] data);

    // A name no subclass knows reads as "".
    public String handleCommand(ErrorCode2 cmd) throws ValidationException {
        return "";
    }

    public String sendCommandLine(String command) throws ValidationException {
        return handleCommand(new ErrorCode2(command));
    }

    public void setConnected(boolean value) {
        connected = value;
    }

    public void start() throws ValidationException {
        setConnected(true);
    }

    public void reset() throws ValidationException {
        setConnected(false);
    }

    public void finish() throws ValidationException {
        setConnected(false);
    }

    public void setDebug(boolean value) {
        debugEnabled2 = value;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setHeader(String id) {
        header.setValue(id);
    }

    public String getSessionValue() {
        return keyBlock.asString();
    }

    public void writeKeyBlock(Person key) {
        keyBlock.reset();
        PersonUtil.encodeKeyParams(key, keyBlock);
    }

    public boolean isLevelEnabled(int level) {
        return level <= logLevel;
    }

    public void logMessage(int level, String msg, String detail) {
        if (isLevelEnabled(level))
            onInfo(level, msg, detail);
    }

    public void reportFailure(String text, String label) {
        logMessage(3, label, text);
    }

    public void putParameter(String text, String detail) {
        logMessage(3, text, detail);
    }

    public void fail(int code, String msg, String detail) throws ValidationException {
        throw new ValidationException(code, msg + detail);
    }

    public void setException(ValidationException e) {
        pendingError = e;
    }

    // Throws, once, the error a listener callback met.
    public void throwPending() throws ValidationException {
        ValidationException e = pendingError;
        pendingError = null;
        if (e != null)
            throw e;
    }

    public void reportException(Exception e) {
        ValidationException ve = e instanceof ValidationException ? (ValidationException) e : new ValidationException(e);
        report(ve.code, ve.getMessage());
    }

    public void resetParser(Message2 message) throws ValidationException {
        message.reset();
    }

    public void append(Message2 reader) throws ValidationException {
        resetParser(reader);
    }

    public void writeField(Message2 message, String name, String value) throws ValidationException {
        message.writeNamed(name, value, 2);
    }

    // Reads the value of the named member of the parsed document into out ("" when absent).
    public void readField(Message2 reader, String name, TextField out) throws ValidationException {
        out.reset();
        if (reader.hasName(name))
            out.append(reader.getLastValue());
    }

    public void sendRequest2(TextField out) {
    }

    public void process(String text, Object target) throws ValidationException {
    }

    public void processResponse() throws ValidationException {
    }
}
