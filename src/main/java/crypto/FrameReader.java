/*
 * Runs one HTTP/2 stream over a shared CompressStream. Incoming bytes are buffered and cut into
 * frames with a 9-byte header. Each frame is checked against the stream state and handled by its
 * type byte. Header pairs, payloads and end markers go up to the connection through numbered
 * sendControl calls, and log lines go through sendHeader and sendTrailer. The class keeps the
 * stream state machine and the flow-control windows. It answers non-ACK SETTINGS and PING frames
 * and refills windows with WINDOW_UPDATE. Every outgoing frame passes through writeFrame,
 * including those built by writeHeaders and sendPing.
 */
package crypto;

import java.util.Vector;

/**
 * One instance tracks one stream. Its state, streamId and two windows live here, while values
 * taken from SETTINGS frames (table size, push flag, concurrent streams, initial window size,
 * frame size) are written into the shared connection object instead.
 */
public class FrameReader
{
    /**
     * Log tag passed with the per-frame messages from feedBytes and writeFrame. It is assigned
     * once, in the static block.
     */
    public static final String TAG;
    /**
     * Stream states. Error messages append the raw number of this.state, so these values show up
     * in logs. For example, a HEADERS frame arriving in HALF_CLOSED_REMOTE produces a message
     * ending in "4 .".
     */
    private final static int IDLE = 0;
    private final static int OPEN = 1;
    private final static int RESERVED_LOCAL = 2;
    private final static int RESERVED_REMOTE = 3;
    private final static int HALF_CLOSED_REMOTE = 4;
    private final static int HALF_CLOSED_LOCAL = 5;
    private final static int CLOSED = 6;
    
    // Frame types 
    private final static int DATA_FRAME = 0;
    /**
     * These values match byte 3 of each frame header, which feedBytes switches on. A type byte
     * outside 0 to 9 matches no case, so that frame is logged, removed from the buffer and
     * otherwise ignored.
     */
    private final static int HEADERS_FRAME = 1;
    private final static int PRIORITY_FRAME = 2;
    private final static int RST_STREAM_FRAME = 3;
    private final static int SETTINGS_FRAME = 4;
    private final static int PUSH_PROMISE_FRAME = 5;
    private final static int PING_FRAME = 6;
    private final static int GOAWAY_FRAME = 7;
    private final static int WINDOW_UPDATE_FRAME = 8;
    private final static int CONTINUATION_FRAME = 9;
    
    // Owning connection
    public CompressStream connection = null;
    
    // Set once the closed stream has received END_STREAM or RST_STREAM
    public boolean headersDone = false;
    
    // State of stream 
    public int state = IDLE;
    
    // Stream identifier 
    public int streamId = 1;
    
    // Stream flow-control window 
    public int streamWindow = 0;
    
    // Receive window, refilled by sending WINDOW_UPDATE frames
    public int connectionWindow = 0;
    
    // Set when the marked header arrives; cleared when the header block ends
    public boolean expectingAck = false;
    
    // Request headers added by writeHeaders
    public Vector pendingHeaders = new Vector();
    
    // Buffer holding incoming data we are unable to process yet 
    public ByteArrayBuilder inputBuffer = new ByteArrayBuilder();
    
    /**
     * Runs once at class load, so TAG is ready before any instance logs a frame.
     */
    static
    {
        TAG = StringPool.concatInts(296, 5, 54);
    }
    
    /**
     * Copies both window sizes from the connection at construction time. A later SETTINGS frame
     * that changes connection.initialWindowSize does not change the streamWindow already held
     * here.
     */
    public FrameReader(CompressStream Connection)
    {
        connection = Connection;
        connectionWindow = Connection.connectionWindowSize;
        streamWindow = Connection.initialWindowSize;
    }
    
    /**
     * Maps an HTTP status code to its reason text. 200 returns a literal; every other listed code
     * returns a pooled string, and any code not listed falls to the default branch.
     */
    public static String statusText(int code)
    {
        switch(code)
        {
        
        case    100://(100)
            return StringPool.concatInts(301, 8, 81);
                    
        case    101://(101)
            return StringPool.concatInts(309, 19, 16);
    
        case    102:// (102)
            return StringPool.concatInts(328, 10, 37);
            
    case 200:// (200)
            return "OK";   
   
    case 201:// (201)
            return StringPool.concatInts(338, 7, 60);
                    
    case 202:// (202)
            return StringPool.concatInts(345, 8, 85);
                    
    case 203:// (203)
            return StringPool.concatInts(353, 29, 107);
                    
    case 204:// (204)
            return StringPool.concatInts(382, 10, 6);
                    
    case 205:// (205)
            return StringPool.concatInts(392, 13, 64);
                   
    case 206:// (206)
            return StringPool.concatInts(405, 15, 127);
                    
    case 207:// (207)
            return StringPool.concatInts(420, 12, 15);
            
/* Redirection */
    case    300:// (300)
            return StringPool.concatInts(432, 16, 86);
                    
    case    301:// (301)
            return StringPool.concatInts(448, 17, 88);
                    
    case    302:// (302)
            return StringPool.concatInts(465, 5, 14);
                    
    case    303:// (303)
            return StringPool.concatInts(470, 9, 38);
                    
    case    304:// (304)
            return StringPool.concatInts(479, 12, 38);
                    
    case    305:// (305)
            return StringPool.concatInts(491, 9, 34);
                    
    case    306:// (306)
            return StringPool.concatInts(500, 12, 71);
                
    case    307:// (307)
            return StringPool.concatInts(512, 18, 8);
            
/* Client Error */
    case    400:// (400)
            return StringPool.concatInts(530, 11, 75);
                    
    case    401:// (401)
            return StringPool.concatInts(541, 12, 92);
                    
    case    402:// (402)
            return StringPool.concatInts(553, 16, 32);
                    
    case    403:// (403)
            return StringPool.concatInts(569, 9, 24);
                    
    case    404:// (404)
            return StringPool.concatInts(578, 9, 95);
                    
    case    405:// (405)
            return StringPool.concatInts(587, 18, 13);
                    
    case    406:// (406)
            return StringPool.concatInts(605, 14, 58);
                    
    case    407:// (407)
            return StringPool.concatInts(619, 29, 120);
                    
    case    408: // (408)
            return StringPool.concatInts(648, 15, 33);
                    
    case    409:// (409)
            return StringPool.concatInts(663, 8, 74);
                    
    case    410:// (410)
            return StringPool.concatInts(671, 4, 83);
                    
    case    411:// (411)
            return StringPool.concatInts(675, 15, 72);
                    
    case    412:// (412)
            return StringPool.concatInts(690, 19, 2);
                    
    case    413:// (413)
            return StringPool.concatInts(709, 24, 103);
                    
    case    414:// (414)
            return StringPool.concatInts(733, 20, 126);
                    
    case    415:// (415)
            return StringPool.concatInts(753, 22, 4);
                    
    case    416:// (416)
            return StringPool.concatInts(775, 31, 32);
                    
    case    417:// (417)
            return StringPool.concatInts(806, 18, 81);
                    
    case    421:// (421)
            return StringPool.concatInts(824, 57, 114);
                                        
    case    422:// (422)
            return StringPool.concatInts(881, 20, 21);
                    
    case    423:// (423)
            return StringPool.concatInts(901, 6, 101);
                    
    case    424:// (424)
            return StringPool.concatInts(907, 17, 39);
                    
    case    425:// (425)
            return StringPool.concatInts(924, 20, 28);
                    
    case    426:// (426)
            return StringPool.concatInts(944, 16, 115);
                    
    case    449:// (449)
            return StringPool.concatInts(960, 10, 50);
                    
    case    451:// (451)
            return StringPool.concatInts(970, 29, 55);
                    
/* Server Error */
    case    500:// (500)
            return StringPool.concatInts(999, 21, 95);
            
    case    501:// (501)
            return StringPool.concatInts(1020, 15, 29);
                    
    case    502:// (502)
            return StringPool.concatInts(1035, 11, 52);
                    
    case    503:// (503)
            return StringPool.concatInts(1046, 19, 116);
                    
    case    504:// (504)
            return StringPool.concatInts(1065, 15, 113);
                    
    case    505:// (505)
            return StringPool.concatInts(1080, 26, 6);
                    
    case    506:// (506)
            return StringPool.concatInts(1106, 23, 0);
                    
    case    507:// (507)
            return StringPool.concatInts(1129, 20, 12);
                    
    case    509:// (509)
            return StringPool.concatInts(1149, 24, 92);
                    
    case    510:// (510)
            return StringPool.concatInts(1173, 12, 48);
                    
    // Reached for every code without its own case, such as 418 or 508, so callers always get a
    // non-null string from this method.
    default:/* invalid status code number */
            return StringPool.concatInts(1185, 7, 34);
        }
    }
    
    /**
     * Gives a display name for a SETTINGS parameter identifier from 0 to 6. Any other identifier
     * gets the fallback text from the default branch.
     */
    public final String settingsParamName(int type)
    {
        switch (type)
        {
            case 0:
                return StringPool.concatInts(1192, 4, 118);
                
            case 1:
                return StringPool.concatInts(1196, 6, 9);
                
            case 2:
                return StringPool.concatInts(1202, 14, 46);
                
            case 3:
                return StringPool.concatInts(1216, 15, 117);
                
            case 4:
                return StringPool.concatInts(1231, 17, 121);
                
            case 5: 
                return StringPool.concatInts(1248, 16, 103);
                
            case 6:
                return StringPool.concatInts(1264, 6, 54);
                
            default:
                return StringPool.concatInts(1270, 7, 31);
        }
    }
    
    /* Connection errors */
    public final String connectionErrorName(int errorCode)
    {
        // Codes 1 to 13 return fixed names. feedBytes uses this both for the RST_STREAM error
        // message and for the GOAWAY log line.
        switch (errorCode)
        {
            case 1:
                return StringPool.concatInts(1277, 20, 6);

            case 2:
                return StringPool.concatInts(1297, 20, 84);

            case 3:
                return StringPool.concatInts(1317, 24, 11);

            case 4:
                return StringPool.concatInts(1341, 22, 47);

            case 5:
                return StringPool.concatInts(1363, 19, 100);

            case 6:
                return StringPool.concatInts(1382, 22, 125);

            case 7:
                return StringPool.concatInts(1404, 20, 24);

            case 8:
                return StringPool.concatInts(1424, 12, 66);

            case 9:    
                return StringPool.concatInts(1436, 23, 12);

            case 10:
                return StringPool.concatInts(1459, 19, 69);

            case 11:
                return StringPool.concatInts(1478, 23, 66);

            case 12:
                return StringPool.concatInts(1501, 25, 65);

            case 13: 
                return StringPool.concatInts(1526, 23, 38);

            // For unknown codes the text is built from the number itself: the hex form from
            // Base64Utils.toHex followed by a pooled suffix. Unexpected codes therefore still show
            // up readably in logs.
            default:
                return Base64Utils.toHex(errorCode) + StringPool.concatInts(1549, 17, 1);
        }
    }
    
    /* Stream errors */
    public final String errorCodeName(int errorCode1)
    {
        // Returns a longer description for error codes 1 to 13. It is paired with
        // connectionErrorName in the RST_STREAM exception and used as the GOAWAY debug text when
        // the frame carries no extra bytes.
        switch (errorCode1)
        {
            case 1:
                return StringPool.concatInts(1566, 27, 14);

            case 2:
                return StringPool.concatInts(1593, 54, 74);

            case 3:
                return StringPool.concatInts(1647, 56, 116);

            case 4:
                return StringPool.concatInts(1703, 67, 37);

            case 5:
                return StringPool.concatInts(1770, 50, 101);

            case 6:
                return StringPool.concatInts(1820, 51, 19);

            case 7:
                return StringPool.concatInts(1871, 32, 58);

            case 8: 
                return StringPool.concatInts(1903, 32, 32);

            case 9:
                return StringPool.concatInts(1935, 55, 16);

            case 10:
                return StringPool.concatInts(1990, 58, 7);

            case 11:
                return StringPool.concatInts(2048, 37, 18);

            case 12:
                return StringPool.concatInts(2085, 69, 90);

            case 13:
                return StringPool.concatInts(2154, 44, 13);

            default:
                return StringPool.concatInts(2198, 54, 3);
        }
    }
    
    /**
     * Names frame types 0 to 9 for logging, in the same numbering as the frame type constants. A
     * negative byte passed from feedBytes, or any value above 9, gets the default name.
     */
    public final String frameTypeName(int type)
    {
        switch (type)
        {
            case 0:
                return StringPool.concatInts(2252, 9, 107);
                
            case 1: 
                return StringPool.concatInts(2261, 12, 74);
                
            case 2: 
                return StringPool.concatInts(2273, 13, 110);
                
            case 3: 
                return StringPool.concatInts(2286, 13, 115);
                
            case 4: 
                return StringPool.concatInts(2299, 13, 85);
                
            case 5: 
                return StringPool.concatInts(2312, 16, 111);
                
            case 6:
                return StringPool.concatInts(2328, 9, 8);
                
            case 7: 
                return StringPool.concatInts(2337, 11, 95);
                
            case 8:
                return StringPool.concatInts(2348, 17, 104);
                
            case 9:
                return StringPool.concatInts(2365, 17, 114);
                
            default:
                return StringPool.concatInts(2382, 12, 26);
        }
    }
    
    /**
     * Appends incoming bytes to the input buffer and handles every
     * complete frame (9 byte header plus payload) found in it.
     */
    public void feedBytes(byte[] frame, int numTons)
    {
        // With zero or a negative count, nothing is appended and frames already sitting in
        // inputBuffer are not looked at again until the next call that brings bytes.
        if (numTons > 0)
        {
            // When nothing is pending, the buffer is overwritten instead of appended to. A
            // leftover partial frame is therefore never lost, because this branch only runs when
            // count is 0.
            if (inputBuffer.count == 0)
            {
                inputBuffer.replace(frame, 0, numTons);
            }
            else
            {
                inputBuffer.appendRange(frame, 0, numTons);
            }

            // Each pass removes one whole frame. The loop ends when fewer than 9 bytes remain, or
            // returns early when a frame's payload has not fully arrived.
            while (inputBuffer.count >= 9) 
            {
                byte[] frameHeaderData = inputBuffer.copyOfRange(0, 9);
                // The first 3 header bytes hold the payload length, so one frame takes length + 9
                // bytes of buffer.
                int length = Base64Utils.readInt(frameHeaderData, 0, 3);
                // Example: with 20 bytes buffered and a length of 15, the frame needs 24 bytes, so
                // the method returns and waits for more input. With a length of 8, it needs 17
                // bytes; the frame is consumed and 3 bytes stay buffered.
                if (length > (inputBuffer.count - 9))
                {
                    return;
                }
                else 
                {
                    byte frameType = frameHeaderData[3];
                    // The frame is copied and deleted from the buffer before it is handled. If a
                    // handler throws, that frame is gone, and any bytes behind it stay in
                    // inputBuffer for the next call.
                    frame = inputBuffer.copyOfRange(0, length + 9);
                    inputBuffer.deleteRange(0, length + 9);
                    // Every complete frame is logged with its type name and number before
                    // validation, including frames that are then rejected or ignored.
                    connection.sendHeader(StringPool.concatInts(2394, 30, 1) + frameTypeName(frameType) + "(" + frameType + ").", TAG);
                    switch (frameType)
                    {
                        // DATA is accepted only with a nonzero flags value and while the stream is
                        // OPEN or HALF_CLOSED_LOCAL. Its payload is passed up with control code 2.
                        case DATA_FRAME:
                            PaddedBytesRecord paddedBytesRecord = new PaddedBytesRecord();
                            paddedBytesRecord.decode(frame);
                            // Frame received on the connection stream (0x0) is
                            // rejected as a connection error of type PROTOCOL_ERROR.
                            if (paddedBytesRecord.flags == 0)
                            {
                                throw new ValidationException(1, StringPool.concatInts(2647, 62, 11));
                            }
                            
                            // DATA frames are only accepted while the stream is
                            // "open" or "half closed (local)".
                            else if (state != OPEN && state != HALF_CLOSED_LOCAL)
                            { 
                                throw new ValidationException(1, StringPool.concatInts(2709, 14, 56));
                            }
                            // Forward packet payload to the connection
                            connection.sendControl(2, paddedBytesRecord.payload);
                            // Control code 3 tells the connection the remote side finished
                            // sending. It is sent before the window updates and the state change
                            // below.
                            if (paddedBytesRecord.isEndStream())
                            {
                                // End of stream reached.
                                connection.sendControl(3, "");
                            }

                            // Updating flow-control window 
                            if (paddedBytesRecord.length > 0)
                            {
                                // Both the stream's receive window and the connection's remaining
                                // window shrink by the record's length. A frame with length 0
                                // leaves both windows alone and never triggers an update.
                                connectionWindow -= paddedBytesRecord.length;
                                connection.remainingWindow -= paddedBytesRecord.length;
                                // A refill happens once at most half the window is left, using
                                // integer division. With a size of 65535 the threshold is 32767.
                                // After 40000 bytes the window is 25535, so an update of 40000 is
                                // sent and the window goes back to 65535.
                                if (connectionWindow <= (connection.connectionWindowSize / 2))
                                { 
                                    WindowUpdateFrame millionwindow = new WindowUpdateFrame();
                                    millionwindow.increment = (connection.connectionWindowSize - connectionWindow);
                                    // The stream-level update reuses the flags value of the DATA
                                    // frame. writeHeaders shows that this field carries the stream
                                    // identifier.
                                    millionwindow.flags = paddedBytesRecord.flags;
                                    this.writeWindowUpdate(millionwindow);
                                    connectionWindow = connection.connectionWindowSize;
                                }
                                // The connection-level refill uses the same half-window rule on
                                // connection.remainingWindow. Unlike the stream update above, this
                                // frame's flags field is not set here.
                                if (connection.remainingWindow <= (connection.connectionWindowSize / 2))
                                {
                                    WindowUpdateFrame newwindow = new WindowUpdateFrame();
                                    newwindow.increment = (connection.connectionWindowSize - connection.remainingWindow);
                                    writeWindowUpdate(newwindow);
                                    connection.remainingWindow = connection.connectionWindowSize;
                                }
                            }
                            // The END_STREAM transition is applied after the window updates.
                            // writeWindowUpdate therefore sees the state the frame was accepted
                            // in, which is OPEN or HALF_CLOSED_LOCAL and never one of the states
                            // it refuses.
                            if (paddedBytesRecord.isEndStream() == true) // END_STREAM flag set
                            {
                                if (state == OPEN)
                                { 
                                    state = HALF_CLOSED_REMOTE;
                                }
                                else if (this.state == CLOSED)
                                { 
                                    headersDone = true;
                                }
                            }
                            break;
                            
                        // HEADERS: forward every decoded header to the connection and update the stream state.
                        case HEADERS_FRAME:
                            // The HeaderBlock is given this reader, so its decoding can use state
                            // reached through the reader and its connection.
                            HeaderBlock headerBlock = new HeaderBlock(this);
                            headerBlock.decode(frame);
                            if (headerBlock.flags == 0)
                            {  
                                throw new ValidationException(1, StringPool.concatInts(2723, 14, 48));
                            }
                            else if (this.state == RESERVED_LOCAL || this.state == HALF_CLOSED_REMOTE || (this.state == CLOSED && headersDone))
                            {  
                                throw new ValidationException(1, StringPool.concatInts(2737, 55, 114) + this.state + " .");
                            }
                            else
                            { 
                                // Each header goes up as its own two-element Vector of name then
                                // value, using control code 0, in the order the block decoded
                                // them.
                                for (int i = 0; i < headerBlock.headers.size(); i++)
                                {
                                    // extract the key/value pair from the Headers array.
                                    String name = ((NameValuePair)headerBlock.headers.get(i)).name;
                                    String value = ((NameValuePair)headerBlock.headers.get(i)).value;
                                    // expectingAck stays set across frames until a HEADERS frame
                                    // with bit 4 in minor arrives. A marked header in one frame
                                    // can therefore be closed by the end bit of a later HEADERS
                                    // frame.
                                    if (name.equals(StringPool.concatInts(2792, 7, 122)))
                                    {
                                        expectingAck = true;
                                    }
                                    Vector transform = new Vector();
                                    transform.add(name);
                                    transform.add(value);
                                    connection.sendControl(0, transform);
                                }
                                // Control code 1 is sent only if the marker header was seen. An
                                // END_HEADERS block without it sends nothing here, which differs
                                // from the CONTINUATION and PUSH_PROMISE paths.
                                if ((headerBlock.minor & 4) == 4)
                                {
                                    // END_HEADERS: report the end of the marked header block.
                                    if (expectingAck)
                                    {
                                        expectingAck = false;
                                        connection.sendControl(1, "");
                                    }
                                }
                                if (headerBlock.isEndStream())
                                {
                                    connection.sendControl(3, "");
                                }
                                // The opening transition must come before the END_STREAM check.
                                // For example, an IDLE stream receiving HEADERS with END_STREAM
                                // goes IDLE to OPEN here, then OPEN to HALF_CLOSED_REMOTE below,
                                // all within one frame.
                                if (state == IDLE)
                                {
                                    state = OPEN; // idle --> open
                                }
                                else if (state == RESERVED_REMOTE)
                                { 
                                    state = HALF_CLOSED_LOCAL;
                                }
                                if (headerBlock.isEndStream() == true) 
                                {
                                    if (state == OPEN)
                                    { 
                                        state = HALF_CLOSED_REMOTE;
                                    }
                                    else if (this.state == CLOSED)
                                    { 
                                        headersDone = true;
                                    }
                                }
                            }
                            break;
                        // PRIORITY is only checked for a nonzero flags value. Its contents change
                        // neither the state nor the connection.
                        case PRIORITY_FRAME:
                            PriorityFrame priorityFrame = new PriorityFrame();
                            priorityFrame.decode(frame);
                            if (priorityFrame.flags == 0)
                            {
                                throw new ValidationException(1, StringPool.concatInts(2799, 14, 92));
                            }
                            break;
                        // RST_STREAM requires a nonzero flags value. It moves any active or
                        // reserved stream to CLOSED before its error code is examined.
                        case RST_STREAM_FRAME:
                            RstStreamFrame rstStreamFrame = new RstStreamFrame();
                            rstStreamFrame.decode(frame);
                            if (rstStreamFrame.flags == 0)
                            {
                                throw new ValidationException(1, StringPool.concatInts(2867, 67, 81));
                            }
                            else if (this.state == IDLE || this.state == CLOSED && headersDone) 
                            {
                                // && binds tighter than ||, so this rejects IDLE always and CLOSED
                                // only after headersDone is set.
                                throw new ValidationException(1, StringPool.concatInts(2934, 57, 16) + this.state + " .");
                            }
                            else if (state == RESERVED_LOCAL || state == RESERVED_REMOTE || state == HALF_CLOSED_LOCAL || state == HALF_CLOSED_REMOTE || state == OPEN)
                            {
                                // The state is closed before any exception for a nonzero error
                                // code, so the stream stays CLOSED even when the frame then
                                // throws.
                                state = CLOSED;
                            }
                            else if ((this.state == CLOSED))
                            { 
                                // A first RST_STREAM on an already CLOSED stream only marks
                                // headersDone. A second one then fails the check above.
                                headersDone = true;
                            }
                            // Any nonzero error code ends processing with code 162. The message
                            // includes both the stream and connection names for that code, and the
                            // rest of the buffer waits for the next call.
                            if (rstStreamFrame.errorCode != 0)
                            {
                                throw new ValidationException(162, StringPool.concatInts(2991, 37, 105) + errorCodeName(rstStreamFrame.errorCode) + StringPool.concatInts(3028, 12, 27) + connectionErrorName(rstStreamFrame.errorCode) + ".");  
                            }
                            break;
                            
                        // SETTINGS is decoded as a ProtoMessage. It is accepted in OPEN,
                        // HALF_CLOSED_LOCAL and in CLOSED before headersDone, and each present
                        // value is stored on the shared connection.
                        case SETTINGS_FRAME:
                            ProtoMessage settingsFrame = new ProtoMessage();
                            settingsFrame.decode(frame);
                            // Same precedence as elsewhere: CLOSED is rejected only together with
                            // headersDone.
                            if (this.state == IDLE || this.state == RESERVED_LOCAL || this.state == RESERVED_REMOTE || this.state == HALF_CLOSED_REMOTE || this.state == CLOSED && headersDone)
                            {                                        
                                throw new ValidationException(1, StringPool.concatInts(3093, 56, 97) + this.state + " .");
                            }
                            else if ((settingsFrame.minor & 1) == 1)
                            {
                                // ACK: must carry no payload and is not answered
                                if (settingsFrame.length != 0)
                                    throw new ValidationException(6, StringPool.concatInts(3149, 74, 33) + settingsFrame.length + StringPool.concatInts(3223, 7, 72));
                                // An acknowledgement changes nothing and is not answered. Replying
                                // would make the two sides acknowledge each other endlessly.
                                break;
                            }
                            // -1 marks a value the frame did not carry. Values are applied in
                            // order, so if the fourth or fifth value fails its range check, the
                            // earlier ones are already stored and no ACK is sent.
                            if (settingsFrame.firstValue != -1)
                            {
                                connection.tableSize = settingsFrame.firstValue;
                                connection.sendHeader(StringPool.concatInts(3230, 67, 29) + settingsFrame.firstValue + ".", HttpConnection.LOG_TAG);
                            }
                            if (settingsFrame.secondValue != -1)
                            { 
                                // Push Promises
                                connection.pushEnabled = settingsFrame.secondValue;
                                connection.sendHeader(StringPool.concatInts(3297, 61, 94) + settingsFrame.secondValue + ".", HttpConnection.LOG_TAG);
                            }
                            if (settingsFrame.thirdValue != -1)
                            { 
                                connection.maxConcurrentStreams = settingsFrame.thirdValue;
                                connection.sendHeader(StringPool.concatInts(3358, 72, 87) + settingsFrame.thirdValue + ".", HttpConnection.LOG_TAG);
                            }
                            if (settingsFrame.fourthValue != -1)
                            { 
                                // Negative initial window sizes are rejected with code 3 before
                                // connection.initialWindowSize is touched. The -1 sentinel never
                                // gets this far.
                                if (settingsFrame.fourthValue < 0 || (long) settingsFrame.fourthValue > Integer.MAX_VALUE)
                                {
                                    throw new ValidationException(3, "SETTINGS_INITIAL_WINDOW_SIZE out of range: " + settingsFrame.fourthValue + " .");
                                }
                                connection.initialWindowSize = settingsFrame.fourthValue;
                                connection.sendHeader(StringPool.concatInts(3430, 69, 53) + settingsFrame.fourthValue + ".", HttpConnection.LOG_TAG);
                            }
                            if (settingsFrame.fifthValue != -1) 
                            {
                                // The accepted maximum frame size runs from 16384 to 16777215
                                // inclusive. Both ends are allowed, and the value is then stored
                                // in connection.level.
                                if (settingsFrame.fifthValue < 16384 || settingsFrame.fifthValue > 16777215)
                                {
                                    throw new ValidationException(1, "SETTINGS_MAX_FRAME_SIZE out of range: " + settingsFrame.fifthValue + " .");
                                }
                                connection.level = settingsFrame.fifthValue;
                                connection.sendHeader(StringPool.concatInts(3499, 64, 75) + settingsFrame.fifthValue + ".", HttpConnection.LOG_TAG);
                            }
                            if (settingsFrame.sixthValue != -1)
                            {
                                // The sixth value is handed to connection.onStatus rather than
                                // stored directly, so whatever it triggers happens before the ACK
                                // is written.
                                connection.onStatus(settingsFrame.sixthValue);
                                connection.sendHeader(StringPool.concatInts(3563, 70, 114) + settingsFrame.sixthValue + ".", HttpConnection.LOG_TAG);
                            }
                            // The ACK is a fresh ProtoMessage with only bit 1 of minor set. It is
                            // sent after all values have been applied.
                            PacketHeader settingsAckFrame = new ProtoMessage();
                            settingsAckFrame.minor |= 1;
                            writeFrame(settingsAckFrame);
                            break;
                            
                        // PUSH_PROMISE is refused when push is disabled on the connection, when
                        // flags is 0, or when the stream is not OPEN, HALF_CLOSED_LOCAL or IDLE.
                        case PUSH_PROMISE_FRAME:
                            PushPromiseFrame pushPromiseFrame = new PushPromiseFrame(this);
                            pushPromiseFrame.decode(frame);
                            if (connection.pushEnabled == 0)
                            {
                                throw new ValidationException(1, StringPool.concatInts(3689, 82, 83));
                            }
                            else if (pushPromiseFrame.flags == 0)
                            {
                                throw new ValidationException(1, StringPool.concatInts(3771, 69, 29));
                            }
                            else if (this.state != OPEN && this.state != HALF_CLOSED_LOCAL && this.state != IDLE)
                            {
                                throw new ValidationException(1, StringPool.concatInts(3840, 59, 16) + this.state + " .");
                            }
                            else
                            {
                                // The reservation is applied to this reader's own state.
                                if (this.state == IDLE)
                                {
                                    state = RESERVED_REMOTE;
                                }
                                // Deliver the promised headers to the connection.
                                for (int j = 0; j < pushPromiseFrame.headers.size(); j++)
                                {
                                    String name = ((NameValuePair)pushPromiseFrame.headers.get(j)).name;
                                    String value = ((NameValuePair)pushPromiseFrame.headers.get(j)).value;
                                    Vector transform = new Vector();
                                    transform.add(name);
                                    transform.add(value);
                                    connection.sendControl(0, transform);
                                }
                                // Unlike HEADERS, any promise frame with bit 4 set sends control
                                // code 1, whether or not a marker header was seen.
                                if ((pushPromiseFrame.minor & 4) == 4)
                                {   
                                    connection.sendControl(1, "");
                                }
                            }
                            break;
                            
                        // PING is the reverse of DATA and HEADERS: it must have flags equal to 0,
                        // and its payload must be exactly 8 bytes.
                        case PING_FRAME:

                            // Ping frame type
                            ByteSerializedBlock pingFrame = new ByteSerializedBlock();
                            pingFrame.decode(frame);

                            // A nonzero flags value is rejected before the state and length
                            // checks, so such a frame is never answered.
                            if (pingFrame.flags != 0)
                            { 
                                throw new ValidationException(1, StringPool.concatInts(3899, 66, 51));
                            }
                            else if (this.state == RESERVED_LOCAL || this.state == RESERVED_REMOTE || this.state == HALF_CLOSED_REMOTE || this.state == CLOSED && headersDone)
                            { 
                                throw new ValidationException(1, StringPool.concatInts(3965, 52, 8) + this.state + " .");
                            }
                            else
                            {
                                // The length check uses code 6. The message is built from the
                                // received length and the literal 8.
                                if (pingFrame.length != 8)
                                { 
                                    throw new ValidationException(6, StringPool.concatInts(4017, 49, 39) + pingFrame.length + StringPool.concatInts(4066, 45, 14) + "8)");
                                }
                                else if ((pingFrame.minor & 1) == 0)
                                {
                                    // not acknowledging ping - create an ack and send it.
                                    ByteSerializedBlock pongFrame = new ByteSerializedBlock();
                                    // The reply copies the ping's data unchanged and sets bit 1 of
                                    // minor as the acknowledgement. An incoming ping that already
                                    // has bit 1 set gets no reply.
                                    pongFrame.minor = pongFrame.minor | 1;
                                    pongFrame.encodedData = pingFrame.encodedData;
                                    writeFrame(pongFrame);
                                }
                            }
                            break;  
                            
                        // GOAWAY needs flags equal to 0. After that, it only produces a log line;
                        // it never changes this stream's state.
                        case GOAWAY_FRAME:
                            SerializedBlock goAwayFrame = new SerializedBlock();
                            goAwayFrame.decode(frame);
                            // This check runs before the version comparison, so a nonzero flags
                            // value throws even for a GOAWAY aimed at another stream.
                            if (goAwayFrame.flags != 0)
                            {
                                throw new ValidationException(1, StringPool.concatInts(4162, 68, 13));
                            }
                            else if (goAwayFrame.version != this.streamId)
                            {          
                                // GOAWAY for another stream is ignored
                            }         
                            else if (this.state == IDLE || this.state == RESERVED_LOCAL || this.state == RESERVED_REMOTE || this.state == HALF_CLOSED_REMOTE || this.state == CLOSED && headersDone)
                            {
                                throw new ValidationException(1, StringPool.concatInts(4230, 54, 18) + this.state + " .");
                            }
                            else if (goAwayFrame.flags2 != 0)
                            { 
                                // When the frame has extra bytes, they become the debug text.
                                // Otherwise the text is the description from errorCodeName, so the
                                // log line always has both parts.
                                String debugStr;
                                if (goAwayFrame.extraBytes == null)
                                { 
                                    debugStr = errorCodeName(goAwayFrame.flags2);
                                }
                                else
                                { 
                                    debugStr = Base64Utils.bytesToString(goAwayFrame.extraBytes);
                                }
                                // The message joins the connection error name and the debug text
                                // with a dash and closes with a parenthesis. It is logged and
                                // nothing is thrown.
                                connection.sendTrailer(StringPool.concatInts(4284, 38, 84) + connectionErrorName(goAwayFrame.flags2) + "-" + debugStr + ")", HttpConnection.LOG_TAG);
                            }
                            break;
                            
                        // WINDOW_UPDATE must carry exactly 4 payload bytes and a positive
                        // increment. The increment goes to this stream's window or the
                        // connection's window depending on flags.
                        case WINDOW_UPDATE_FRAME:
                            WindowUpdateFrame windowUpdateFrame = new WindowUpdateFrame();
                            windowUpdateFrame.decode(frame);
                            // IDLE is always rejected, and CLOSED only once headersDone is set. An
                            // update on a stream closed without headersDone is still applied.
                            if (this.state == IDLE || this.state == CLOSED && this.headersDone)
                            { 
                                throw new ValidationException(1, StringPool.concatInts(4379, 61, 124) + state + " .");
                            }
                            else
                                if (windowUpdateFrame.length != 4)
                            {
                               // A wrong length fails with code 6 before the increment is
                               // examined, so a short frame never reaches the window arithmetic.
                               throw new ValidationException(6, StringPool.concatInts(4440, 58, 101) + windowUpdateFrame.length + StringPool.concatInts(4498, 34, 37) + "4"+ StringPool.concatInts(4532, 3, 108) );
                            }
                            else if (windowUpdateFrame.increment == 0)
                            { 
                                // Zero and negative increments are kept as separate checks, each
                                // with its own message, and both use code 1.
                                throw new ValidationException(1, StringPool.concatInts(4535, 70, 45));
                            }
                            else if (windowUpdateFrame.increment < 0)
                            {
                                throw new ValidationException(1, "WINDOW_UPDATE increment out of range: " + windowUpdateFrame.increment + " .");
                            }
                            else if (windowUpdateFrame.flags == this.streamId)
                            { 
                                // Stream specific flow control 
                                if ((long) this.streamWindow + windowUpdateFrame.increment > Integer.MAX_VALUE)
                                {
                                    // The sum is taken as a long so it cannot wrap. For example, a
                                    // streamWindow of 2147483000 plus an increment of 1000 gives
                                    // 2147484000, which is above 2147483647. The frame throws with
                                    // code 3 and the window is left unchanged.
                                    throw new ValidationException(3, "Stream flow-control window exceeds 2^31-1 .");
                                }
                                // Only the stream matching this reader's streamId grows here. A
                                // flags value that is neither streamId nor 0 falls through both
                                // branches and is ignored.
                                this.streamWindow += windowUpdateFrame.increment;
                            }
                            else if (windowUpdateFrame.flags == 0)
                            { 
                                // Connection-wide flow control 
                                if ((long) connection.initialWindow + windowUpdateFrame.increment > Integer.MAX_VALUE)
                                {
                                    throw new ValidationException(3, "Connection flow-control window exceeds 2^31-1 .");
                                }
                                // The connection-wide send window lives in
                                // connection.initialWindow and uses the same overflow guard, so a
                                // rejected update never changes it.
                                connection.initialWindow += windowUpdateFrame.increment;
                            }
                            break;
                            
                        // CONTINUATION passes its headers on like HEADERS does, but it does not
                        // look for the marker header and does not change the state.
                        case CONTINUATION_FRAME:
                            ContinuationFrame continuationFrame = new ContinuationFrame(this);
                            continuationFrame.decode(frame);
                            if (continuationFrame.flags == 0)
                            {
                                throw new ValidationException(1, StringPool.concatInts(4662, 70, 71));
                            }
                            else if (this.state == IDLE || this.state == RESERVED_LOCAL || this.state == RESERVED_REMOTE || this.state == HALF_CLOSED_REMOTE || this.state == CLOSED && headersDone)
                            {
                                throw new ValidationException(1, StringPool.concatInts(4732, 60, 77) + this.state + " .");
                            }
                            // Pairs are forwarded one by one in decode order with control code 0,
                            // as in the HEADERS path.
                            for (int j = 0; j < continuationFrame.headers.size(); j++)
                            {
                                String name = ((NameValuePair)continuationFrame.headers.get(j)).name;
                                String value = ((NameValuePair)continuationFrame.headers.get(j)).value;
                                Vector transform = new Vector();
                                transform.add(name);
                                transform.add(value);
                                connection.sendControl(0, transform);
                            }
                            // Bit 4 of minor ends the header block. Control code 1 is sent
                            // whenever it is set, and expectingAck is left as it was.
                            if ((continuationFrame.minor & 4) == 4)
                            {
                                connection.sendControl(1, "");
                            }
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Builds and sends a HEADERS frame for this stream from a flat list of alternating names and
     * values. isLast set to true adds END_STREAM. The stream state then moves the same way as for
     * a received HEADERS frame, but from the sending side.
     */
    public void writeHeaders(Vector headers, boolean isLast)
    {
        // An odd size means a name without a value, so nothing is queued or sent. An empty list
        // passes this check and still sends a frame.
        if (headers.size() % 2 != 0)
        { 
            // The headers list alternates (key, value, key, value)
            throw new ValidationException(1, StringPool.concatInts(2424, 50, 95) + headers.size() + " .");
        }
        else if (state == RESERVED_REMOTE || state == HALF_CLOSED_LOCAL || state == CLOSED)
        {
             // Sending headers is refused in RESERVED_REMOTE, HALF_CLOSED_LOCAL and CLOSED.
             // HALF_CLOSED_REMOTE is allowed, which is how the CLOSED transition at the end
             // becomes reachable.
             throw new ValidationException(1, StringPool.concatInts(2474, 52, 112) + state + " .");
        }

        // Queue every header except those in the tokenNames list
        // and "te" headers with any value other than the allowed one.
        for (int i = 0; i < headers.size(); i += 2)
        {
            // Despite its name, pending marks a header to drop. Only pairs left unmarked are added
            // to pendingHeaders.
            String name = (String)headers.get(i);
            String value = (String)headers.get(i + 1);
            boolean pending = false;

            // Names are compared ignoring case.
            for (int k = 0; k < HeaderBlock.tokenNames.length; k++)
            {
                // A "te" header is kept only when its value equals the pooled allowed value. Both
                // comparisons ignore case.
                if (name.equalsIgnoreCase(HeaderBlock.tokenNames[k]) || (name.equalsIgnoreCase("te") && !value.equalsIgnoreCase(StringPool.concatInts(153, 8, 116))))
                {
                    pending = true;
                    break;
                }
            }
            // pendingHeaders is appended to and not cleared here. Pairs from earlier calls stay in
            // it, and the log loop below prints them again.
            if (!pending)
            {
                NameValuePair nvpS = new NameValuePair((String)headers.get(i), (String)headers.get(i + 1));
                pendingHeaders.add(nvpS);
            }
        }

        // Build the headers frame
        HeaderBlock headerData = new HeaderBlock(this);
        // bit 0x04 marks END_HEADERS, so each call sends the whole block in one frame and no
        // CONTINUATION frame follows it.
        headerData.useHuffman = true;
        headerData.minor |= 0x04;
        if (isLast == true)
        {
            headerData.minor |= 0x01;
        }
        // The stream identifier goes into flags, which is the same field the read path checks
        // against 0 and against streamId.
        headerData.flags = streamId;
        writeFrame(headerData);
        connection.sendHeader(StringPool.concatInts(2526, 16, 2), HttpConnection.LOG_TAG);
        // Header lines are logged only when the output log level is at least 1. Each name is
        // lowercased in the log, while the queued pair keeps its original case.
        if (connection.out.logLevel >= 1)
        {
            for (int i = 0; i < this.pendingHeaders.size(); i++)
            {
                connection.sendTrailer(((NameValuePair)pendingHeaders.get(i)).name.toLowerCase() + ": " + ((NameValuePair)pendingHeaders.get(i)).value, HttpConnection.headerTag);
            }
        }
        // Opening happens before the END_STREAM check. For example, an IDLE stream sending with
        // isLast set goes IDLE to OPEN here, then OPEN to HALF_CLOSED_LOCAL below.
        if (state == IDLE)
        {
            state = OPEN;
        }
        else if (state == RESERVED_LOCAL)
        {
            state = HALF_CLOSED_REMOTE;
        }
        // For a stream in RESERVED_LOCAL, this call first moves it to HALF_CLOSED_REMOTE. With
        // isLast set, it then goes to CLOSED in the same call.
        if (headerData.isEndStream() == true)
        {
            if (state == OPEN)
            {
                state = HALF_CLOSED_LOCAL;
            }
            else if (state == HALF_CLOSED_REMOTE)
            {
                state = CLOSED;
            }
        }
    }
    
    /**
     * Sends an unacknowledged PING whose data is formatted from the current time in milliseconds.
     * The peer's reply comes back through the PING case of feedBytes.
     */
    public void sendPing()
    {
        TextField encodedData = new TextField();
        ByteSerializedBlock pingFrame = new ByteSerializedBlock();
        encodedData.setValue(StringPool.concatInts(2617, 4, 55), new Object[]
                    {
                        Long.valueOf(System.currentTimeMillis())
                    });
        if (encodedData.getLength() > 8)
        {
            encodedData.setLength(encodedData.getLength() - 8);
        }
        // A minor value of 0 leaves the ack bit clear, so the peer is expected to answer rather
        // than treat this frame as a reply.
        pingFrame.minor = 0;
        pingFrame.encodedData = encodedData.getData();
        writeFrame(pingFrame);
    }
    
    /**
     * Every outgoing frame goes through here. The frame is encoded and written first, then logged
     * with major read as its frame type, so a failed write produces no log line.
     */
    public void writeFrame(PacketHeader packetHeader)
    {
        connection.write(packetHeader.encode());
        connection.sendHeader(StringPool.concatInts(2621, 26, 99) + frameTypeName(packetHeader.major) + "(" + packetHeader.major + ").", TAG);
    }
    
    /**
     * Refuses window updates in RESERVED_LOCAL and CLOSED with code 1. In feedBytes it is only
     * reached from DATA handling, where the state is already OPEN or HALF_CLOSED_LOCAL.
     */
    public void writeWindowUpdate(WindowUpdateFrame window)
    {
        if (state == RESERVED_LOCAL || state == CLOSED)
        {
            throw new ValidationException(1, StringPool.concatInts(4322, 57, 68) + state + " .");
        }
        else
        {
            writeFrame(window);
        }
    }
}
