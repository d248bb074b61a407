package crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Parses and writes JSON text.
 */
public class Message2
extends LogWriter
implements MarkerType {

    public String path = "";
    public StringBuilder output = new StringBuilder();
    public String inputPath = "";
    public String outputPath = "";
    public boolean closeInput = false;
    public boolean closeOutput = false;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    public boolean prettyPrint = false; 
    // The charset the JSON text is read and written in.
    public EncodingConfig config = new EncodingConfig(false);

    /**
     * Get the path of the current node.
     * 
     * @return    the path
     */
    public String getPathString() { 
        return this.core.getPath();
    }

    /**
     * Get the name for the current node.
     * 
     * @return    the current name
     */
    public String getLastName() { 
        return this.core.name;
    }

    /**
     * Get the JSON produced so far when no output stream is used.
     * 
     * @return    the JSON text produced so far
     */
    public String getText() { 
        return this.output.toString();
    }

    /**
     * When set and the parser reports this token, {@link #readAll()} throws
     * with the current path as message.
     */
    public String errorToken = "";

    public boolean escapeUnicode = true;
    public boolean escapeSlash = true;

    public StatusListener listener = null;
    public NodeStack state = new NodeStack();
    public JsonCore core;

    /**
     * When data is a StatusListener it receives output and error reports; any other object is
     * ignored here.
     */
    public Message2(Object data, Object provider) {
        super(provider);
        if (data instanceof StatusListener)
            this.listener = (StatusListener)data;
        this.core = new JsonCore(this, this.sink);
        this.config.setEncodingSpec(IntFormatter.formatTriple4(0, 5, 23));
        try {
            // A ValidationException from reset is swallowed so construction never fails on it.
            this.reset();
        }
        catch (ValidationException se) {}
    }

    public boolean autoCloseInput = true;

    public boolean autoCloseOutput = true;

    public boolean hasName(String s) { 
        return this.core.hasName(s);
    }

    /**
     * Set the indentation level.
     * 
     * @param level    the indentation level
     */
    public void setIndent(int level) { 
        this.core.setIndent(level);
    }

    /**
     * Clear all input, output and writer state.
     */
    public void reset()
        throws ValidationException { 
        this.errorToken = "";
        this.path = "";
        this.output = new StringBuilder();
        this.inputPath = "";
        this.outputPath = "";
        this.closeInput = false;
        if (this.closeOutput && this.outputStream != null) {
            try {
                this.outputStream.close();
            }
            catch (java.io.IOException ei) {}
            this.outputStream = null;
        }
        this.closeOutput = false;
        this.core.reset();
        NodeStack stack = this.state;
        stack.stack.clear();
        stack.current = null;
        stack.emptyState = 0;
    }

    /**
     * Flushes the parser core and the output stream. Fails when the
     * written document is not yet complete.
     * 
     * @throws ValidationException  when the written document is not yet complete
     */
    public void flush()
        throws ValidationException { 
        this.core.flush();
        NodeStack stack = this.state;
        // An empty stack or state 4 means the document is complete; anything else, such as an
        // unclosed object, fails.
        if (!(stack.current == null && stack.stack.size() == 0 && stack.emptyState == 0) && this.state.getState() != 4) {
            throw 
            new ValidationException(
                10232, 
                IntFormatter.formatTriple4(132, 70, 103));
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.flush();
            }
            catch (java.io.IOException e) {
                throw new ValidationException(304, ValidationException.describe(e));
            }
        }
    }

    /**
     * Set the escape-slash option of the parser core.
     * 
     * @param value    the new setting
     */
    public void setEscapeSlash(boolean value) { 
        this.core.escapeSlash = value;
    }

    /**
     * End the current array.
     * 
     * @throws ValidationException   if something goes wrong
     */
    public void endArray()
        throws ValidationException { 
        writeToken("]", 3);
    }

    /**
     * Begin a JSON array.
     * 
     * @throws ValidationException   if something goes wrong
     */
    public void beginArray()
        throws ValidationException {
        writeToken("[", 2);
    }

    /**
     * Enable or disable pretty-printing in the parser core.
     * 
     * @param value    the new setting
     */
    public void setPrettyPrint(boolean value) { 
        this.core.prettyPrint = value;
    }

    /**
     * Begin a JSON object. Must be matched by exactly one call to
     * {@link #endObject()}.
     * 
     * @throws ValidationException    if something goes wrong
     */
    public void beginObject()
        throws ValidationException {
        writeToken("{", 0);
    }

    /**
     * Get the current nesting depth.
     * 
     * @return    the current nesting depth
     */
    public int getDepth() { 
        return this.core.getDepth();
    }

    /**
     * Convenience method that calls {@link #writeName(String)} and
     * {@link #writeValue(String, int)}.
     * 
     * @param name      the name of the name/value pair to write
     * @param value     the value of the name/value pair to write
     * @param valueType the type of the value
     * 
     * @throws ValidationException    if something goes wrong
     */
    public void writeNamed(String name, String value, int valueType)
        throws ValidationException
    {
        writeToken(name, 4);
        writeValue(value, valueType);
    }

    /**
     * Write a value of the given value type.
     * 
     * @param text       the text to write as value
     * @param valueType  the value type of the text
     * 
     * @throws ValidationException    if something goes wrong
     */
    public void writeValue(String text, int valueType)
        throws ValidationException
    {
        // Value types other than 2 to 5 are written as type 9, unquoted and unchecked.
        int tokenType = 9;
        switch (valueType) {
        case 2:
            tokenType = 5;
            break;
        case 3:
            tokenType = 6;
            break;
        case 4:
            tokenType = 7;
            // Case 4 is normalised before writeToken checks it against the two allowed literals.
            text = text.toLowerCase().trim();
            break;
        case 5:
            tokenType = 8;
            break;
        default:
            break;
        }
        writeToken(text, tokenType);
    }

    /**
     * Token types are 0 begin object, 1 end object, 2 begin array, 3 end array, 4 name, 5 to 9
     * values. Writer states are 0 before any token, 1 inside an object awaiting a name, 2 after a
     * name, 3 inside an array, 4 finished.
     */
    public final void writeToken(String part, int type) {
        // Check on consistency with current state...
        boolean simpleValue = type >= 5 && type <= 9;
        // The checks below reject tokens that would break the document, such as a name at top
        // level or in an array, an end object in an array, or any token after state 4.
        int state = this.state.getState();
        switch (state) {
        case 0:
            if (type == 1 || type == 3 || type == 4) {
                throw 
                new ValidationException(
                    10232,
                    IntFormatter.formatTriple4(651, 99, 16));
            }
        break;
        case 1:
            // In an object only a name or the closing brace is allowed, so no value can appear
            // without its name.
            if (type == 4 || type == 1) break;
            throw 
            new ValidationException(
                10232,
                IntFormatter.formatTriple4(750, 68, 16));
        case 2:
            if (type == 1 || type == 3 || type == 4) {
                throw 
                new ValidationException(
                    10232,
                    IntFormatter.formatTriple4(818, 97, 63));
            }
        break;
        case 3:
            if (type == 1 || type == 4) {
                throw 
                new ValidationException(
                    10232,
                    IntFormatter.formatTriple4(915, 87, 9));
            }
        break;
        case 4:
            throw 
            new ValidationException(
                10232,
                IntFormatter.formatTriple4(1002, 60, 113));
        }
        // State is OK, set up output to stack or file ...
        if (state == 0) {
            if (this.outputStream != null || this.outputPath.length() > 0) {
                try {
                    if (this.outputPath.length() > 0) {
                        this.outputStream = 
                            new java.io.FileOutputStream(this.outputPath);
                        // A stream opened here is always closed when the document ends, whatever
                        // autoCloseOutput says.
                        this.closeOutput = true;
                    }
                    else
                        this.closeOutput = this.autoCloseOutput;
                }
                catch (java.io.IOException ie) {
                    throw 
                    new ValidationException(
                            305, 
                            IntFormatter.formatTriple4(1062, 19, 58) + 
                            this.outputPath + 
                            IntFormatter.formatTriple4(1081, 3, 25) +
                            ValidationException.describe(ie));
                }
            }
            else
                this.output.setLength(0);
        }
        // Check for comma (if needed) ...
        boolean logicOp3 = 
            (state == 1 && (
                type == 4
                && this.state.current.offset > 0) 
            || (state == 3 && (
                simpleValue
                 || type == 0
                 || type == 2)
                 && this.state.current.offset > 0));
        // A comma goes before a name in an object, or before any value or nested container in an
        // array, only once the container already holds an entry.
        if (logicOp3) {
            writeRaw(",");
        }
        // Do operations...
        switch (type) {
            case 0:
                // A nested container counts as an entry of its parent before it is pushed, so the
                // parent's next item gets a comma.
                if (this.state.hasOpen())
                    this.state.incrementCount();
                this.state.push(0);
                this.state.setState(1);
                break;
            case 1:
                this.state.pop();
                break;
            case 2:
                if (this.state.hasOpen())
                    this.state.incrementCount();
                this.state.push(1);
                break;
            case 3:
                this.state.pop();
                break;
            case 4: 
                // Names are quoted and escaped and carry their colon, so the value follows
                // directly.
                part = 
                    TextUtil.newBuilder("\"")
                    .append(JsonCore.escape(part, 
                        this.escapeUnicode, 
                        this.escapeSlash))
                    .append("\":")
                    .toString();
                break;
            case 5: 
                part = 
                    TextUtil.newBuilder("\"")
                    .append(JsonCore.escape(part, 
                        this.escapeUnicode, 
                        this.escapeSlash))
                    .append("\"")
                    .toString();
                break;
            case 6:
                part = JsonCore.formatValue(part);
                break;
            case 7:
                if (!part.equals(IntFormatter.formatTriple4(593, 4, 0)) 
                    && !part.equals(IntFormatter.formatTriple4(597, 5, 60))) {
                    throw new ValidationException(10232, IntFormatter.formatTriple4(602, 45, 73));
                }
                break;
            case 8:
                part = IntFormatter.formatTriple4(647, 4, 102);
                break;
            default:
        }
        if (this.prettyPrint) {
            // Insert line breaks as appropriate...
            if (state != 2) {
                int level = this.state.stack.size();
                // Opening brackets are pushed before writing, so their level is one less to sit at
                // the parent's indentation.
                if (type == 0 || type == 2) --level;
                String tab = "";
                for (int l = 0; l < level; l += 1)
                    tab = TextUtil.concat(tab, "  ");
                part = TextUtil.concat(tab, part);
            }
            else
                part = TextUtil.concat(" ", part);
            // After a name, the value stays on the same line after one space; only the first token
            // of a document gets no leading line break.
            if (state != 0 && state != 2)
                part = TextUtil.concat("\r\n", part);
        }
        writeRaw(part);
        // Adjust state...
        if (simpleValue || type == 1 || type == 3) {
            if (!this.state.hasOpen())
                this.state.setState(4);
            else if (this.state.getState() == 2)
                this.state.setState(1);
        }
        if (type == 4)
            this.state.setState(2);
        // Scalars are counted after writing; containers were already counted when opened.
        if (this.state.hasOpen() 
            && simpleValue) {
            this.state.incrementCount();
        }
        // Terminate output if done...
        if (this.state.getState() == 4) {
            if (this.outputStream != null) {
                try {
                    this.outputStream.flush();
                }
                catch (java.io.IOException ei) {}
            }
            if (this.closeOutput && this.outputStream != null) {
                try {
                    this.outputStream.close();
                }
                catch (java.io.IOException ei) {}
                this.outputStream = null;
            }
        }
    }

    /**
     * End the current object.
     * 
     * @throws ValidationException   if something goes wrong
     */
    public void endObject()
        throws ValidationException {
        writeToken("}", 1);
    }

    /**
     * Write an object name.
     * 
     * @param name    the object name to write
     * 
     * @throws ValidationException   if something goes wrong
     */
    public void writeName(String name)
        throws ValidationException { 
        writeToken(name, 4);
    }

    public void setErrorText(String text)
        throws ValidationException {
        this.core.setErrorText(text);
    }

    public String getLastValue() {
        JsonCore core = this.core;
        String s;
        if (core.recordSeqName) {
            s = core.rawValue;
        } else {
            ValueNode node = core.current;
            s = node == null ? "" : node.text;
        }
        return s;
    }

    /**
     * Pass text to the listener and write it to the output stream, or to
     * the internal buffer when there is no stream.
     * 
     * @param text    the text to write
     */
    public final void writeRaw(String text) {
        // The listener is cast to OutputListener, so one set here must implement it.
        StatusListener listener = this.listener;
        if (listener != null) {
            ((OutputListener)listener).onOutput(text);
        }
        OutputStream stream = this.outputStream;
        if (stream != null) {
            try {
                String charset = this.config.encodingName;
                // A null charset is passed on as an empty string.
                stream.write(Encoding.encode(text, charset == null ? "" : charset));
            }
            catch (IOException ie) {
                throw 
                new ValidationException(
                        305, 
                        IntFormatter.formatTriple4(1084, 19, 66) + 
                        this.outputPath + 
                        IntFormatter.formatTriple4(1103, 3, 9) +
                        ValidationException.describe(ie));
            }
        }
        else
            this.output.append(text);
    }

    public String getNameAt(int index) {
        return this.core.context.names[index];
    }
    
    /**
     * Flush the parser core.
     * 
     * @throws ValidationException   if something goes wrong
     */
    public void endValue()
        throws ValidationException { 
        this.core.flush();
    }

    public void parse()
        throws ValidationException {
        readAll();
    }

    /**
     * Parse the input stream, the input file or the text in {@link #path}.
     * 
     * @throws ValidationException   if reading fails or the error token is found
     */
    public void readAll()
        throws ValidationException {
        // Reading is refused when the core has a read mode set together with its escape-slash
        // flag.
        if (this.core.readMode != 0 && this.core.escapeSlash) {
            throw 
            new ValidationException(
                202, 
                IntFormatter.formatTriple4(45, 67, 46));
        }
        if (this.inputStream != null || this.inputPath.length() > 0) {
            java.io.InputStreamReader reader;
            try {
                this.core.reset();
                if (this.inputPath.length() > 0) {
                    this.inputStream = new java.io.FileInputStream(this.inputPath);
                    this.closeInput = true;
                }
                else
                    this.closeInput = this.autoCloseInput;
                java.io.InputStream ins = this.inputStream;
                String cs = this.config.getEncoding();
                try {
                    reader = new java.io.InputStreamReader(ins, cs);
                }
                catch (java.io.UnsupportedEncodingException ue2) {
                    reader = new java.io.InputStreamReader(ins);
                }
                java.io.BufferedReader buffer = new java.io.BufferedReader(reader);
                // Input is read in 128 KiB chunks.
                char[] chars = new char[128 << 10];
                for (int rc = buffer.read(chars, 0, chars.length); rc > 0; rc = buffer.read(chars, 0, chars.length)) {
                    // A byte order mark is skipped only when it is the first char of a chunk, not
                    // just the first chunk.
                    if (chars[0] == '\uFEFF')
                        this.core.feed(chars, 1, rc - 1);
                    else
                        this.core.feed(chars, 0, rc);
                        
                }
            }
            catch (java.io.IOException ie) {
                throw 
                new ValidationException(
                        305, 
                        IntFormatter.formatTriple4(112, 17, 127) + 
                        this.inputPath + 
                        IntFormatter.formatTriple4(129, 3, 71) + 
                        ValidationException.describe(ie));
            }
            finally {
                // The input is closed only when this object opened it or autoCloseInput was set.
                if (this.closeInput && this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    }
                    catch (java.io.IOException ie) {}
                    this.inputStream = null;
                }
            }
        }
        else
            this.core.parseText(this.path);
        // The error is raised after the whole input has been parsed, with the core's current path
        // as message.
        if (this.errorToken.length() > 0 && this.core.hasError(this.errorToken)) {
            this.core.setErrorText(this.errorToken);
            ValidationException e = new ValidationException(0, this.core.getPath());
            throw e;
        }
    }

    /**
     * Get the number of names in the current path.
     * 
     * @return    the path length
     * 
     * @see       #getNameAt(int index)
     */
    public int getPathLength() { 
        return this.core.context.depth;
    }
    
    /**
     * Get or set a named option. Returns the option's value when queried,
     * otherwise an empty string.
     */
    @Override
    public String applyArgument(ErrorCode2 arg) 
        throws ValidationException {
        // With overwrite set each branch returns the current value as text; otherwise it stores
        // the argument's value and returns "".
        if (arg.matchesName(IntFormatter.formatTriple4(222, 12, 35))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.strictMode).toString();
            this.core.strictMode = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(234, 15, 22))) {
            // Indent 3 means this option is off; turning it on sets indent 0.
            if (arg.overwrite) return (new StringBuilder("").append(this.core.indent != 3)).toString();
            this.core.setIndent((!arg.valueAsBool() ? 3 : 0));
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(249, 16, 55))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.sourceName).toString();
            this.core.sourceName = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(265, 20, 57))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.matchContextSize).toString();
            this.core.matchContextSize = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(285, 14, 126))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.hmacSize).toString();
            this.core.hmacSize = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(299, 21, 33))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.decoyCount).toString();
            this.core.decoyCount = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(320, 31, 52))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.filterName).toString();
            this.core.filterName = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(351, 23, 73))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.indent).toString();
            this.setIndent(arg.valueAsInt());
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(374, 13, 97))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.indentStep).toString();
            this.core.indentStep = arg.valueAsInt();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(387, 28, 15))) {
            if (arg.overwrite) return new StringBuilder("").append(this.autoCloseInput).toString();
            this.autoCloseInput = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(415, 29, 97))) {
            if (arg.overwrite) return new StringBuilder("").append(this.autoCloseOutput).toString();
            this.autoCloseOutput = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(444, 15, 7))) {
            if (arg.overwrite) return new StringBuilder("").append(this.escapeUnicode).toString();
            this.escapeUnicode = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(459, 26, 47))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.prettyPrint).toString();
            this.core.prettyPrint = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(485, 20, 30))) {
            if (arg.overwrite) return this.core.positionName;
            this.core.positionName = arg.value;
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(505, 18, 88))) {
            if (arg.overwrite) return this.core.anchorName;
            this.core.anchorName = arg.value;
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(523, 11, 58))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.readMode).toString();
            this.core.setReadMode(arg.valueAsInt());
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(534, 11, 29))) {
            if (arg.overwrite) return new StringBuilder("").append(this.prettyPrint).toString();
            this.prettyPrint = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(545, 20, 109))) {
            if (arg.overwrite) return new StringBuilder("").append(this.escapeSlash).toString();
            this.escapeSlash = arg.valueAsBool();
            return "";
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(565, 12, 115)) && arg.overwrite) {
            String s = "";
            JsonCore c = this.core;
            if (c.escapeSlash) return s;
            PathContext ctx = c.context;
            // Builds a path from the core's context, using the name of each level or the flag in
            // brackets when the name is empty; it returns "" when the core's escape-slash flag is
            // set.
            for (int i = 0; i < ctx.depth; i += 1)
                if (ctx.names[i].length() > 0)
                    s = TextUtil.concatBuilder(s, "/").append(ctx.names[i]).toString();
                else
                    s = TextUtil.appendStrings(TextUtil.concatBuilder(s, "/["), ctx.flags[i], "]");
            return s;
        }
        else if (arg.matchesName(IntFormatter.formatTriple4(577, 16, 46))) {
            if (arg.overwrite) return new StringBuilder("").append(this.core.recordSeqName).toString();
            // Setting this option sets matchContextSize to the same value as well.
            this.core.matchContextSize = arg.valueAsBool();
            this.core.recordSeqName = arg.valueAsBool();
            return "";
        }
        else return super.applyArgument(arg);
    }

    /**
     * Finish the parser core, then pass the call on to the superclass.
     * 
     * @param success   passed on to the superclass
     */
    @Override
    public void onStateChanged(boolean success) {
        // The core is finished before the superclass sees the change.
        CipherSettings c = this.core;
        if (c != null)
            c.finish();
        super.onStateChanged(success);
    }

    /**
     * Send an error report to the assigned listener, if any.
     * 
     * @param type      the error type identifier
     * @param message   the description of the error that occurred
     */
    @Override
    public void report(int type, String message) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.report(type, message);
        }
    }

}
