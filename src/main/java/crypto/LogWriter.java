/*
 * Writes escaped log entries to an optional file and an optional in-memory sink, and tracks read
 * and write times that decide how long waitForDrain pauses. A static initializer probes the
 * running platform once: it tests whether one class loads, records a lowercased version string,
 * parses a numeric runtime version, sorts a version property into javaMajorVersion and then picks
 * an engine class from that level. Settings are queried or changed by name through applyArgument.
 * The waiting methods synchronize on the inherited lock, so setCapacity and abort can wake a
 * thread inside pause.
 */
package crypto;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class LogWriter extends CipherSettings {

    public boolean autoFlush = true;
    /**
     * Capped at 2147483 by setCapacity; 0 keeps lastWriteTime at 0, which turns the drain deadline
     * off. The cap keeps limit * idleLimit inside int range: 2147483 * 1000 = 2,147,483,000, below
     * Integer.MAX_VALUE.
     */
    public int limit = 0;
    /**
     * 0 means no write deadline is active; otherwise the time in milliseconds of the last
     * markWritten.
     */
    public long lastWriteTime = 0;
    public boolean paused = false;
    /**
     * Milliseconds per limit unit in waitForDrain; applyArgument only ever sets it to 1 or 1000.
     */
    public int idleLimit = 1000;
    public int readCount = 0;
    /**
     * Stays 0 while readCount is 0, as markRead decides.
     */
    public long lastReadTime = 0;
    // Thread that currently owns the writer; owners it replaces are queued in waitingThreads.
    public Thread owner = null;
    public Vector waitingThreads = new Vector();
    public boolean open = false;
    public boolean enabled = true;
    public boolean quiet = false;

    public boolean verbose = true;
    public String prefix = "";

    public FileOutputStream file = null;
    /**
     * In-memory copy of everything writeRaw emits; applyArgument creates or drops it and can
     * return its contents.
     */
    public ByteArrayBuilder sink = null;
    public String headerText = "";
    public String footerText = "";
    public int level2 = 1;

    /**
     * Chosen in the static initializer from javaMajorVersion: levels below 2, levels 2 and 3, and
     * levels 4 and up each get a different implementation.
     */
    public static NetworkAccess engine = null;

    /**
     * Set by the static initializer to a value from 1 to 7.
     */
    public static int javaMajorVersion = 1;
    public static String runtimeName = "";
    public static double javaSpecVersion = 0.0;
    public static String javaVersionString = null;

    public static boolean available = true;

    static {
        // available ends false only if loading the named class throws, because Class.forName
        // either returns a class or throws.
        available = true;
        StringLookup.formatOffset(0,6,82);
        StringLookup.formatOffset(6,6,120);
        StringLookup.formatOffset(12,4,79);
        try {
            available = java.lang.Class.forName(StringLookup.formatOffset(16,19,46)) != null;
        }
        catch (Exception| Error e) {
            available = false;
        }
        try {
            // Lowercased so matchesJavaVersion can compare without regard to case; a missing
            // property or a thrown exception leaves it null.
            String s = System.getProperty(StringLookup.formatOffset(35,7,65));
            javaVersionString = (s != null ? s.toLowerCase() : s);
        }
        catch (Exception e) {
            javaVersionString = null;
        }

        // This getProperty call supplies a default, so java_version is never null in the compareTo
        // chain below.
        String java_version =
          System.getProperty(StringLookup.formatOffset(42,12,88),
                             StringLookup.formatOffset(54,3,90));

        if (System.getProperty(StringLookup.formatOffset(57,12,61)).
            equals(StringLookup.formatOffset(69,6,124))) {
            try {
                Class rtClazz = Class.forName(StringLookup.formatOffset(75,24,80));
                java.lang.reflect.Field nameF =
                    rtClazz.getField(StringLookup.formatOffset(99,7,57));
                runtimeName = (String) nameF.get(null);

                // Keep only the leading numeric part (digits and the first dot).
                String tmpV = runtimeName.trim();
                int dotPos = tmpV.indexOf(".");
                for (int i = 0; i < tmpV.length(); i++) {
                    if (i == dotPos)
                        continue;
                    if (!Character.isDigit(tmpV.charAt(i))) {
                        tmpV = tmpV.substring(0, i);
                        break;
                    }
                }
                // Example: "12.34.5" has its first dot at index 2, which is skipped; the dot at
                // index 5 ends the scan, leaving "12.34", which parses to 12.34. Any failure
                // leaves javaSpecVersion at 0.0.
                javaSpecVersion = Double.parseDouble(tmpV);
            }
            catch (Exception|Error e) {
            }
        }

        // Versions are compared as strings, so the order is lexicographic. The thresholds are
        // tested from lowest up and the first one java_version sorts below sets the level; values
        // at or above the last threshold also get 7. A value of "0" together with a matching
        // second property is taken as level 5.
        if (java_version.equals("0") &&
            System.getProperty(StringLookup.formatOffset(106,12,126)).
            equals(StringLookup.formatOffset(118,6,49))) {
            javaMajorVersion = 5;
        }
        else if (java_version.compareTo(StringLookup.formatOffset(124,3,123)) < 0) {
            javaMajorVersion = 1;
        }
        else if (java_version.compareTo(StringLookup.formatOffset(127,3,9)) < 0) {
            javaMajorVersion = 2;
        }
        else if (java_version.compareTo(StringLookup.formatOffset(130,3,34)) < 0) {
            javaMajorVersion = 3;
        }
        else if (java_version.compareTo(StringLookup.formatOffset(133,3,19)) < 0) {
            javaMajorVersion = 4;
        }
        else if (java_version.compareTo(StringLookup.formatOffset(136,3,100)) < 0) {
            javaMajorVersion = 5;
        }
        else if (java_version.compareTo(StringLookup.formatOffset(139,3,15)) < 0) {
            javaMajorVersion = 6;
        }
        else if (java_version.compareTo(StringLookup.formatOffset(142,3,112)) < 0) {
            javaMajorVersion = 7;
        }
        else {
            javaMajorVersion = 7;
        }

        // Pick the engine implementation for the detected runtime level.
        if (checkLevel(javaMajorVersion)) {
            if (javaMajorVersion < 2) {
                engine = new SocketFactoryImpl2();
            }
            else if (javaMajorVersion < 4) {
                engine = new SocketFactoryImpl();
            }
            else {
                engine = new DefaultSocketFactory();
            }
        }
    }

    /**
     * Starts quiet whenever the probed class loaded, and turns verbose output off at level 7 and
     * above.
     */
    public LogWriter(Object lock) {
        super(lock);
        try {
            setQuiet(available);
            if (javaMajorVersion >= 7)
                verbose = false;
        }
        catch (ValidationException e) {
        }
    }

    /**
     * True when the detected level is at least the requested one; otherwise prints the requested
     * level and a property value to standard error. Example: with javaMajorVersion 4,
     * checkLevel(3) is true and checkLevel(5) prints and returns false.
     */
    public static boolean checkLevel(int level) {
        boolean retV = (level <= javaMajorVersion);
        if (!retV) {
            System.err.println(StringLookup.formatOffset(145,20,39) + level
                + StringLookup.formatOffset(165,17,56)
                + System.getProperty(StringLookup.formatOffset(182,12,13),
                                     StringLookup.formatOffset(194,7,121)) + ".");
        }
        return retV;
    }

    /**
     * Case-insensitive substring test against the version string recorded at class load; false
     * whenever that string is null.
     */
    public static boolean matchesJavaVersion(String test) {
        boolean retV = false;
        if (test != null)
            test = test.toLowerCase();
        retV = (javaVersionString != null &&
                javaVersionString.contains(test));
        return retV;
    }

    /**
     * Under the lock, an open and enabled writer hands ownership to the calling thread and queues
     * the previous owner in waitingThreads; a repeat call by the current owner queues nothing. In
     * every case the timestamps are refreshed through markWritten and the pending error is
     * cleared.
     */
    public void releaseThread() {
        synchronized (lock) {
            if (open && enabled) {
                Thread currentThread = Thread.currentThread();

                if (owner != currentThread) {
                    waitingThreads.addElement(owner);
                    owner = currentThread;
                }
            }
            markWritten();
            pendingError = null;
        }
    }

    public void setLevel(int level) {
        level2 = level;
    }

    public void setCapacity(int capacity) {
        synchronized (lock) {
            // Example: setCapacity(5000000) stores 2147483.
            limit = (capacity > 2147483 ? 2147483 : capacity);
            // wake waiters so they see the new limit
            lock.notifyAll();
        }
    }

    /**
     * Looks up a setting by name. When flagOnly is set it returns the current value as text and
     * changes nothing; otherwise it stores the new value and returns an empty string. Names not
     * matched here are passed to the superclass.
     */
    @Override
    public String applyArgument(ErrorCode2 advance)
        throws ValidationException {

        String ret = "", value = advance.value;
        if (advance.matchesName(StringLookup.formatOffset(201,15,48))) {
            if (advance.flagOnly)
                return TextUtil.newBuilder("").append(paused).toString();
            paused = advance.asBoolean();
        }
        else if (advance.matchesName(StringLookup.formatOffset(216,15,16))) {
            if (advance.flagOnly)
                return TextUtil.newBuilder("").append(enabled).toString();
            enabled = advance.asBoolean();
        }
        else if (advance.matchesName(StringLookup.formatOffset(231,17,109))) {
            if (advance.flagOnly)
                return TextUtil.newBuilder("").append(open).toString();
            open = advance.asBoolean();
        }
        else if (advance.matchesName(StringLookup.formatOffset(248,21,65))) {
            if (advance.flagOnly)
                return TextUtil.newBuilder("").append(idleLimit == 1).toString();
            // True selects 1 ms per limit unit and false selects 1000 ms; the query reports
            // whether the value is 1.
            idleLimit = (advance.asBoolean() ? 1 : 1000);
        }
        else if (advance.matchesName(StringLookup.formatOffset(269,12,25))) {
            if (advance.flagOnly)
                return TextUtil.newBuilder("").append(quiet).toString();
            setQuiet(advance.asBoolean());
        }
        else if (advance.matchesName(StringLookup.formatOffset(281,12,73))) {
            if (advance.flagOnly)
                return prefix;
            prefix = value;
        }
        else if (advance.matchesName(StringLookup.formatOffset(293,14,87))) {
            if (advance.flagOnly)
                return (sink != null ? Base64Utils.bytesToString(sink.toByteArray()) : ret);
            // An empty value starts a fresh sink; any other value discards the current sink and
            // its contents.
            if (value.equalsIgnoreCase(""))
                sink = new ByteArrayBuilder();
            else
                sink = null;
        }
        else if (advance.matchesName(StringLookup.formatOffset(307,22,126))) {
            if (advance.flagOnly)
                return TextUtil.newBuilder("").append(verbose).toString();
            verbose = advance.asBoolean();
        }
        else if (advance.matchesName(StringLookup.formatOffset(329,13,4))) {
            if (advance.flagOnly)
                return headerText;
            headerText = value;
        }
        else if (advance.matchesName(StringLookup.formatOffset(342,15,91))) {
            if (advance.flagOnly)
                return footerText;
            footerText = value;

        }
        else if (advance.matchesName(StringLookup.formatOffset(357,16,71))) {
            if (advance.flagOnly)
                return "" + autoFlush;
            autoFlush = advance.asBoolean();
        }
        else if (advance.matchesName(StringLookup.formatOffset(373,8,57))) {
            if (advance.flagOnly)
                return "" + getLevel();
            setLevel(advance.asInt());
        }
        else {
            return super.applyArgument(advance);
        }
        return ret;
    }

    /**
     * Sends the bytes to the file first, then to the sink. If the file write fails, the
     * IOException becomes ValidationException 304 and the sink never receives the bytes.
     */
    public void writeRaw(byte[] raw) {
        if (file != null) {
            try {
                file.write(raw);
            }
            catch (IOException io) {
                throw new ValidationException(304,
                                              StringLookup.formatOffset(446,36,17));
            }
        }
        if (sink != null) {
            sink.append(raw);
        }
    }

    /**
     * Refreshes the read time first. With limit 0, lastWriteTime becomes 0, which waitForDrain and
     * flushIfIdle treat as no deadline.
     */
    public void markWritten() {
        markRead();
        lastWriteTime = (limit == 0 ? 0 : System.currentTimeMillis());
    }

    /**
     * The pending-error check runs both before and after the wait, so anything recorded during the
     * wait, as abort does, is checked on wake. Each call waits at most 20 ms: pause(500) waits up
     * to 20 ms, pause(0) only checks, and a negative timeout throws 201.
     */
    public void pause(int timeout) throws ValidationException {
        synchronized (lock) {
            if (timeout < 0)
                throw new ValidationException(201,
                                              StringLookup.formatOffset(393,8,84));
            throwPending();
            if (timeout > 0) {
                ChallengeUtil.waitMillis(lock, (timeout > 20 ? 20 : timeout));
            }
            throwPending();
        }
    }

    /**
     * Records error 301 and wakes every thread waiting on the lock, such as one inside pause.
     */
    public void abort() {
        synchronized (lock) {
            setException(new ValidationException(301,
                                                 StringLookup.formatOffset(381,12,77)));
            lock.notifyAll();
        }
    }

    public void markRead() {
        lastReadTime = (readCount == 0 ? 0 : System.currentTimeMillis());
    }

    /**
     * When not paused and a deadline is active, restamps lastWriteTime to now, which pushes the
     * waitForDrain deadline back.
     */
    public void flushIfIdle() {
        markRead();

        if (!paused && lastWriteTime != 0) {
            markWritten();
        }
    }


    /**
     * Close errors are ignored. file is cleared in finally, so later writes skip the file even if
     * close failed.
     */
    public void closeStream() {
        if (file != null) {
            try {
                file.close();
            }
            catch (IOException io) {
            }
            finally {
                file = null;
            }
        }
    }

    public int getLevel() {
        return level2;
    }

    public void setQuiet(boolean value)
        throws ValidationException {
        synchronized (lock) {
            quiet = value;
        }
    }

    public void waitForDrain() throws ValidationException {
        // Deadline is limit * idleLimit ms after the last write; 100 when nothing was written.
        long drainAt = lastWriteTime + limit * idleLimit;

        // Example: limit 5, idleLimit 1000 and a last write 3000 ms ago give drainAt - now = 2000,
        // so pause(2000), which waits at most 20 ms. Once the deadline has passed the value is
        // negative and pause throws 201.
        pause((lastWriteTime != 0 ? (int) (drainAt - System.currentTimeMillis()) : 100));
    }

    /**
     * Aborts when the state turns true before the inherited finished flag is set.
     */
    @Override
    public void onStateChanged(boolean state) {
        if (state && !finished) {
            abort();
        }
    }

    /**
     * Returns without writing when there is neither file nor sink, or when length is below 1.
     * Levels 0 and 1 each write their own opening marker, the escaped bytes buf[offset] to
     * buf[offset + length - 1], and a closing marker; any other level writes nothing.
     */
    public void writeEntry(int level, byte[] buf, int offset, int length) {
        byte[] dats = null;

        if (file == null && sink == null)
            return;
        if (length < 1)
            return;

        if (level == 0) {
            writeRaw(Base64Utils.toDefaultBytes(StringLookup.formatOffset(482,17,98)));
            dats = Base64Utils.copyRange(buf, offset, length);
            writeEscaped(dats);
            dats = Base64Utils.getBytesUtf8("");
            writeEscaped(dats);
            writeRaw(StringLookup.formatOffset(499,3,30).getBytes());
        }
        else if (level == 1) {
            writeRaw(Base64Utils.toDefaultBytes(StringLookup.formatOffset(502,19,120)));
            dats = Base64Utils.copyRange(buf, offset, length);
            writeEscaped(dats);
            dats = Base64Utils.getBytesUtf8("");
            writeEscaped(dats);
            writeRaw(StringLookup.formatOffset(521,3,79).getBytes());
        }
    }

    // Non-printable bytes (other than CR/LF) are written as octal escapes;
    // special characters get a leading backslash.
    public void writeEscaped(byte[] buf) {
        byte[] temp = new byte[1];
        int s1 = 0, s2 = 0, s3 = 0;

        for (int i = 0; i < buf.length; i++) {
            char c = (char) buf[i];
            // Casting a negative byte to char gives 0xFF80 or more, so every byte from 0x80 up
            // takes the octal branch.
            if (c != '\n' && c != '\r' &&
                (c < ' ' || c > 'z')) {

                // Example: byte 0x1B gives \033 and byte -1 (0xFF) gives \377; the masks drop the
                // sign bits that shifting a negative byte right copies in.
                s1 = (buf[i] >> 6) & 0x03;
                s2 = (buf[i] >> 3) & 0x07;
                s3 = buf[i] & 0x07;
                String ter = TextUtil.newBuilder("\\").append(s1).append(s2).append(s3).toString();
                byte[] dats = Base64Utils.toDefaultBytes(ter);
                writeRaw(dats);
            }
            else {
                if (c == '\\' ||
                    c == '$' ||
                    c == '\"' ||
                    c == '{' ||
                    c == '}' ||
                    c == '[' ||
                    c == ']') {
                    byte[] dats = Base64Utils.toDefaultBytes("\\");
                    writeRaw(dats);
                }
                // temp is reused for each single-byte write.
                temp[0] = buf[i];
                writeRaw(temp);
            }
        }
    }

}
