package crypto;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProtocolSession extends ClaimRecord {

    public ProtocolSession(Object handler, Object eventhandler) {
        super(handler, eventhandler);
        buffer3 = new TextField();
        if (handler instanceof Handler2) {
            listener4 = (Handler2)handler;
        }

        buffer3.reset();
        setConnected(true);
        batchStatusBuffer.append("01");
        CipherSettings.level = 2;
    }

    public String execute() {
        buffer3.reset();
        setHeader(Base64Utils.randomId());

        cipherKey = new Person();
        try {
            EdSigner tlsk = (EdSigner)SslUtil.getCipherSpec(IntFormatter.concatInts2(15620, 4, 32));
            tlsk.setKeyType(0);
            KeyContainer keyInfo = tlsk.exportKey(true);
            cipherKey.append(keyInfo, true);
        }
        catch (TlsException e) {
            throw new ValidationException(601, IntFormatter.concatInts2(15624, 34, 64) + e.getMessage());
        }
        writeKeyBlock(cipherKey);

        if (debugEnabled2 && isLevelEnabled(3)) {
            TextField key = new TextField();
            PersonUtil.encodeKeyParams(cipherKey, key);

            reportFailure(key.asString(), IntFormatter.concatInts2(3464, 12, 81));
        }
        bodyBuffer4.reset();
        sendRequest2(bodyBuffer4);

        TextField ob = buffer3;
        TextField cb = new TextField();
        Message2 message = new Message2(null, sink);
        resetParser(message);
        message.beginObject();

        writeField(message, IntFormatter.concatInts2(3858, 11, 65), FIELD_NAME);
        writeField(message, IntFormatter.concatInts2(3869, 14, 89), bufferAE.asString());
        writeField(message, IntFormatter.concatInts2(3883, 13, 81), batchStatusBuffer.asString());
        writeField(message, IntFormatter.concatInts2(3896, 10, 3), cardDataBuffer.asString());
        writeField(message, IntFormatter.concatInts2(3906, 8, 8), bufferY.asString());
        writeField(message, IntFormatter.concatInts2(3914, 18, 85), outputBuffer.asString());
        writeField(message, IntFormatter.concatInts2(3932, 14, 75), holderNameBuffer.asString());
        writeField(message, IntFormatter.concatInts2(3946, 10, 48), bodyBuffer4.asString());
        writeField(message, IntFormatter.concatInts2(3956, 13, 19), bufferAI.asString());
        writeField(message, IntFormatter.concatInts2(3969, 12, 15), messageId.asString());
        
        cb.write(cachedRetries);

        writeField(message, IntFormatter.concatInts2(3981, 9, 35), cb.asString());
        message.endObject();
        message.flush();
        ob.append(message.getText());

        if (debugEnabled2)
            putParameter(ob.asString(), EMPTY_VALUE);
        
        return buffer3.asString();
    }

    @Override
    public String handleCommand(ErrorCode2 cmd) throws ValidationException {
        String result = "";
        if (cmd.matchesName(StringLookup.formatTriplet(0, 9, 65)) && !cmd.flagOnly) {
            process(cmd.value, null);
        }
        else if (cmd.matchesName(StringLookup.formatTriplet(9, 10, 122)) && cmd.flagOnly) {
             result = bodyBuffer4.asString();
        }
        else if (cmd.flagOnly && cmd.matchesName(StringLookup.formatTriplet(19, 6, 3))) {
            result = onlineUrlBuffer.asString();
        }
        else if (cmd.matchesName(StringLookup.formatTriplet(25, 19, 46))) {
            if (cmd.flagOnly)
                result = bufferM.asString();
            else {
                String mn = cmd.value;
                bufferM.append(mn);
            }
        }
        else if (cmd.matchesName(StringLookup.formatTriplet(44, 19, 80)) && cmd.flagOnly) {
            result = bufferD.asString();
        }
        else if (cmd.matchesName(StringLookup.formatTriplet(63, 19, 63))) {
            TextField out = new TextField();
            String pwd = cmd.value;
            boolean fix;

            DeflateStream2 ds = new DeflateStream2(null, new Object());
            
            byte[] pwdBytes = pwd.getBytes();
            int n = pwdBytes.length;
            // Fold the value bytes into a 16-byte key.
            byte[] key = new byte[16];
            for (int i = 0; i < n; i++) {
                key[i%16] ^= (byte)(pwdBytes[i]+i);
            }
            ds.inputBuffer.setValue(pwdBytes);
            ds.flag = true;
            ds.dictionaryBuffer.setValue(key);
            ds.setLevel(13);

            byte[] buffer = new byte[262144];

            ds.outputBuffer.reset();
            ds.bytesProcessed = 0L;
            ds.expectedSize = 0L;
            ds.ownsStream = false;
            boolean fromFile;
            if (ds.inputStream == null) {
                ds.ownsStream = true;
                if (ds.counter.size() > 0) {
                    try {
                        ds.inputStream = new FileInputStream(ds.counter.asString());
                        fromFile = true;
                    }
                    catch (FileNotFoundException e) {
                        throw new ValidationException(305, TextUtil.appendError(e, new StringBuilder().append(StringLookup.formatSpan(359, 31, 18))));
                    }
                }
                else {
                    ds.inputStream = new ByteArrayInputStream(ds.inputBuffer.toBytes());
                    fromFile = false;
                }
            }
            else {
                ds.ownsStream = ds.autoFlush;
                fromFile = false;
            }

            try {
                if (fromFile)
                    ds.expectedSize = ChallengeUtil.fileLength(ds.counter.asString());
                else
                    ds.expectedSize = ds.inputStream.available();
            }
            catch (Exception e) {
                ds.expectedSize = -1L;
            }

            try {
                int read;
                do {
                    read = ds.inputStream.read(buffer);
                    if (read > 0) {
                        ds.process(Base64Utils.copyRange(buffer, 0, read), false);
                    }
                    ds.reportProgress(read);
                } while (read > 0);
                ds.process(CipherSettings.EMPTY_BYTES, true);
            }
            catch (IOException ie) {
                throw new ValidationException(104, StringLookup.formatSpan(0, 31, 91) + ValidationException.describe(ie));
            }
            finally {
                ds.closeInput();
            }

            fix = (ds.outputBuffer.size() != ds.getOutputLength()/8);
            if (ds.flag || fix) {
                TextField data = new TextField();
                data.appendBytes(ds.outputBuffer.toBytes(), ds.outputBuffer.size());
                if (ds.flag && !fix) {
                    ds.outputBuffer.reset();
                    ChallengeUtil.decodeInto(data.toBytes(), data.size(), ds.outputBuffer);
                }
                else if (!ds.flag && fix) {
                    ds.outputBuffer.reset();
                    ChallengeUtil.writeHexPayload(data.asString(), ds.outputBuffer);
                }
            }
            
            out.writeBytes(ds.outputBuffer.toBytes());
            result = out.asString();
        }
        else {
            result = super.handleCommand(cmd);
        }

        return result;
    }

    public void login(String msg) {
        if (msg != null && msg.length() > 0) {
            logMessage(1, msg, EMPTY_VALUE);

            TextField cardData = new TextField();
            append(claimPerson);
            claimPerson.path = msg;
            try {
                claimPerson.parse();
                claimPerson.reset();
            }
            catch (ValidationException e) {
                fail(604, IntFormatter.concatInts2(4241, 18, 27), e.getMessage());
            }

            readField(claimPerson, IntFormatter.concatInts2(4259, 13, 117), cardData);
            readField(claimPerson, IntFormatter.concatInts2(4272, 16, 46), bufferAE);
            readField(claimPerson, IntFormatter.concatInts2(4288, 12, 85), cardDataBuffer);
            readField(claimPerson, IntFormatter.concatInts2(4300, 10, 19), bufferY);
            readField(claimPerson, IntFormatter.concatInts2(4310, 15, 3), bufferAI);
            
            if (cardData.contains(FIELD_NAME)) {
                TextField icc = new TextField();
                readField(claimPerson, IntFormatter.concatInts2(4325, 15, 13), batchStatusBuffer);
                readField(claimPerson, IntFormatter.concatInts2(4340, 20, 81), outputBuffer);
                readField(claimPerson, IntFormatter.concatInts2(4360, 16, 65), holderNameBuffer);
                readField(claimPerson, IntFormatter.concatInts2(4376, 12, 104), bodyBuffer4);
                readField(claimPerson, IntFormatter.concatInts2(4388, 14, 46), messageId);
                readField(claimPerson, IntFormatter.concatInts2(4402, 11, 92), icc);

                if (icc.size() > 0)
                    cachedRetries = icc.toStringValue();
            }
            else if (cardData.contains(HEADER_FIELD)) {
                readField(claimPerson, IntFormatter.concatInts2(4413, 22, 118), bufferM);
                readField(claimPerson, IntFormatter.concatInts2(4435, 12, 120), amountBuffer3);
                readField(claimPerson, IntFormatter.concatInts2(4447, 18, 89), bufferC);
                readField(claimPerson, IntFormatter.concatInts2(4465, 13, 118), genderCode);
                readField(claimPerson, IntFormatter.concatInts2(4478, 19, 70), bufferAG);
                readField(claimPerson, IntFormatter.concatInts2(4497, 22, 111), bufferAJ);
                readField(claimPerson, IntFormatter.concatInts2(4519, 15, 6), bufferAA);
                readField(claimPerson, IntFormatter.concatInts2(4534, 20, 119), bufferB);
                readField(claimPerson, IntFormatter.concatInts2(4554, 23, 63), bufferAF);
                readField(claimPerson, IntFormatter.concatInts2(4577, 20, 4), bufferAH);
                readField(claimPerson, IntFormatter.concatInts2(4597, 21, 67), bufferD);
            }
            else {
                fail(604, IntFormatter.concatInts2(4618, 24, 4), IntFormatter.concatInts2(4642, 21, 34));
            }
        }

        processResponse();
    }

    @Override
    public void onInfo(int code, String msg, String detail) {
        if (listener4 != null) {
            
            if (inComment) {
                // Mask the quoted values of the listed fields.
                String[] names = new String[3];
                names[0] = IntFormatter.concatInts2(4663, 12, 52);
                names[1] = IntFormatter.concatInts2(4675, 24, 108);
                names[2] = IntFormatter.concatInts2(4699, 20, 11);
                final String ns = IntFormatter.concatInts2(4719, 6, 126);
                String s = msg;

                for (int n = 0; n < names.length; n++) {
                    String name = names[n];
                    int nlen = name.length();

                    int index = 0;
                    while (true) {
                        int vstart = s.indexOf(name, index);
                        if (vstart < 0)
                            break;
                        vstart += nlen;
                        while (s.charAt(vstart) == ' ' || s.charAt(vstart) == '\t') vstart++;
                        if (s.charAt(vstart) == ':') {
                            do { vstart++; } while (s.charAt(vstart) == ' ' || s.charAt(vstart) == '\t');
                            if (s.charAt(vstart) == '"') {
                                vstart++;
                                int vend = vstart;
                                while (vend < s.length()) {
                                    if (s.charAt(vend) == '\\')
                                        vend++;
                                    else if (s.charAt(vend) == '"')
                                        break;
                                    vend++;
                                }
                                if (vend >= 0) {
                                    s = s.substring(0, vstart) + ns + s.substring(vend);
                                    index = vstart + ns.length();
                                    continue;
                                }
                            }
                        }
                        break;
                    }
                }
                msg = s;
            }

            SslClient client = (SslClient)listener4;
            if (client.listener != null) {
                StatusEvent event = new StatusEvent(client);
                event.code = code;
                event.message = msg;
                event.detail = detail;
              
                try {
                    client.listener.onEvent(event);
                }
                catch (Throwable t) {
                    ValidationException ver = new ValidationException(t, -1, ChallengeUtil.decodeText(500, 54, 69) + t.getMessage());
                    StatusEvent2 ev = new StatusEvent2(client);
                    ev.code = ver.code;
                    ev.message = ver.getMessage();
                    client.listener.onEvent(ev);
                    client.session.setException(ver);
                }
            }
        }
    }

    @Override
    public void report(int error, String msg) {
        if (listener4 != null) {
            SslClient client = (SslClient)listener4;
            if (client.listener != null) {
                StatusEvent2 event = new StatusEvent2(client);
                event.code = error;
                event.message = msg;

                try {
                    client.listener.onEvent(event);
                }
                catch (Throwable t) {
                    ValidationException ver = new ValidationException(t, -1, ChallengeUtil.decodeText(444, 56, 35) + t.getMessage());
                    client.session.setException(ver);
                }
            }
        }
    }

    @Override
    public void writeBlock(int fieldType, long length, byte[] data) {
        if (fieldType == 1 && listener4 != null) {
            SslClient client = (SslClient)listener4;
            if (client.listener != null) {
                DataEvent event = new DataEvent(client);
                event.data = data;

                try {
                    client.listener.onEvent(event);
                }
                catch (Throwable t) {
                    ValidationException ver = new ValidationException(t, -1, ChallengeUtil.decodeText(317, 63, 127) + t.getMessage());
                    StatusEvent2 ev = new StatusEvent2(client);
                    ev.code = ver.code;
                    ev.message = ver.getMessage();
                    client.listener.onEvent(ev);
                    client.session.setException(ver);
                }
            }
        }
        else if (fieldType == 0 && listener4 != null) {
            SslClient client = (SslClient)listener4;
            if (client.listener != null) {
                ByteEvent event = new ByteEvent(client);
                event.data = data;

                try {
                    client.listener.onEvent(event);
                }
                catch (Throwable t) {
                    ValidationException ver = new ValidationException(t, -1, ChallengeUtil.decodeText(380, 64, 14) + t.getMessage());
                    StatusEvent2 ev = new StatusEvent2(client);
                    ev.code = ver.code;
                    ev.message = ver.getMessage();
                    client.listener.onEvent(ev);
                    client.session.setException(ver);
                }
            }
        }
    }

    public Handler2 listener4;
    public TextField buffer3;
}
