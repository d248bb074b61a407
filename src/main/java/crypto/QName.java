package crypto;

/**
 * A qualified element or attribute name as HtmlTokenizer resolves it: prefix, local name, the
 * namespace the prefix is bound to, and the name as written.
 */
public class QName {
    public String prefix;
    public String localName;
    public String namespace;
    public String rawName;

    public QName(String name) {
        this("", name, "", name);
    }

    public QName(String prefix, String localName, String namespace, String rawName) {
        this.prefix = prefix;
        this.localName = localName;
        this.namespace = namespace;
        this.rawName = rawName;
    }
}
