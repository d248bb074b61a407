package crypto;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The JSON core Message2 reads and writes through: the options it sets, the text it is fed (the
 * platform's org.json parses it), the member it points at (its path, name and value) and the
 * escaping its writer uses.
 */
public class JsonCore extends CipherSettings {
    public Object owner;
    public boolean escapeSlash;
    public boolean prettyPrint;
    public boolean strictMode;
    public boolean sourceName;
    public boolean matchContextSize;
    public boolean hmacSize;
    public boolean decoyCount;
    public boolean filterName;
    public boolean recordSeqName;
    public int indent;
    public int indentStep;
    public int readMode;
    public String positionName = "";
    public String anchorName = "";
    public String errorText = "";

    // The member the core points at: its name, its value as text, and the path to it.
    public String name = "";
    public String rawValue = "";
    public ValueNode current;
    public PathContext context = new PathContext();

    public StringBuilder input = new StringBuilder();
    public Object document;

    // The node a path selects (CryptoUtil's key reading): its value, and as a PathNode with its
    // members as children.
    public int mode;
    public boolean ignoreCase;
    public boolean lenient;
    public Object selected;
    public PathNode root;

    public JsonCore(Object owner, Object lock) {
        super(lock);
        this.owner = owner;
    }

    public void reset() {
        input.setLength(0);
        document = null;
        name = "";
        rawValue = "";
        current = null;
        context.depth = 0;
    }

    public void setIndent(int level) {
        indent = level;
    }

    public void setReadMode(int mode) {
        readMode = mode;
    }

    public void setErrorText(String text) {
        errorText = text;
    }

    public void feed(char[] chars, int offset, int length) {
        input.append(chars, offset, length);
        flush();
    }

    public void parseText(String text) throws ValidationException {
        reset();
        if (text.trim().length() == 0)
            return;
        try {
            document = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            throw new ValidationException(e);
        }
    }

    // Parses the text fed so far; an incomplete document leaves nothing parsed yet.
    public void flush() {
        if (input.length() == 0)
            return;
        try {
            document = new JSONTokener(input.toString()).nextValue();
        } catch (JSONException e) {
            document = null;
        }
    }

    @Override
    public void finish() {
        reset();
    }

    // Points at the named member of the top-level object.
    public boolean hasName(String memberName) {
        if (!(document instanceof JSONObject) || !((JSONObject) document).has(memberName))
            return false;
        point(memberName, ((JSONObject) document).opt(memberName), 0);
        return true;
    }

    // Points at the first member anywhere in the document with this name.
    public boolean hasError(String memberName) {
        context.depth = 0;
        return find(document, memberName, 0);
    }

    public final boolean find(Object node, String memberName, int depth) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator it = object.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                if (key.equals(memberName)) {
                    point(key, object.opt(key), depth);
                    return true;
                }
                context.set(depth, key, "");
                if (find(object.opt(key), memberName, depth + 1))
                    return true;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                context.set(depth, "", String.valueOf(i + 1));
                if (find(array.opt(i), memberName, depth + 1))
                    return true;
            }
        }
        return false;
    }

    public final void point(String memberName, Object value, int depth) {
        context.set(depth, memberName, "");
        context.depth = depth + 1;
        name = memberName;
        rawValue = text(value);
        current = new ValueNode();
        current.text = rawValue;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void parse(String text) throws ValidationException {
        parseText(text);
    }

    public boolean has(String path) {
        select(path);
        return selected != null;
    }

    // A slash-separated path whose first part names the document and the rest its members.
    public void select(String path) {
        Object node = document;
        String[] parts = path.split("/");
        int first = -1;
        context.depth = 0;
        for (int i = 0; i < parts.length && node != null; i++) {
            if (parts[i].length() == 0)
                continue;
            context.set(context.depth++, parts[i], "");
            if (first < 0) {
                first = i;
                continue;
            }
            node = member(node, parts[i]);
        }
        selected = node;
        root = node == null ? null : toPathNode(node, parts.length > 0 ? parts[parts.length - 1] : "");
    }

    public final Object member(Object node, String memberName) {
        if (!(node instanceof JSONObject))
            return null;
        JSONObject object = (JSONObject) node;
        if (object.has(memberName))
            return object.opt(memberName);
        if (ignoreCase) {
            for (Iterator it = object.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                if (key.equalsIgnoreCase(memberName))
                    return object.opt(key);
            }
        }
        return null;
    }

    public final PathNode toPathNode(Object node, String nodeName) {
        PathNode pathNode = new PathNode(null, nodeName, 0);
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            int ordinal = 0;
            for (Iterator it = object.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                PathNode child = new PathNode(pathNode, key, ordinal++);
                child.valueBuffer.append(text(object.opt(key)));
                if (pathNode.lastChild == null) {
                    pathNode.firstChild = child;
                } else {
                    pathNode.lastChild.nextSibling = child;
                    child.previousSibling = pathNode.lastChild;
                }
                pathNode.lastChild = child;
                pathNode.childCount++;
            }
        } else {
            pathNode.valueBuffer.append(text(node));
        }
        return pathNode;
    }

    public String readString() {
        return text(selected);
    }

    public static String text(Object value) {
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public String getPath() {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < context.depth; i++) {
            path.append('/');
            path.append(context.names[i].length() > 0 ? context.names[i] : "[" + context.flags[i] + "]");
        }
        return path.toString();
    }

    public int getDepth() {
        return context.depth;
    }

    // JSON string escaping; \\uXXXX for characters above 0x7E when escapeUnicode is set, and \/
    // when escapeSlash is set.
    public static String escape(String text, boolean escapeUnicode, boolean escapeSlash) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '/':
                    out.append(escapeSlash ? "\\/" : "/");
                    break;
                default:
                    if (c < 0x20 || (escapeUnicode && c > 0x7E))
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
            }
        }
        return out.toString();
    }

    // A number is written as given, without surrounding blanks.
    public static String formatValue(String text) {
        return text.trim();
    }
}
