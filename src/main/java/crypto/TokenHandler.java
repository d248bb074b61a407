package crypto;

/**
 * Receives the markup HtmlTokenizer reads: elements, namespaces, text, comments, processing
 * instructions, sections, the doctype, entity references (the handler may replace the text in
 * value[0]) and errors.
 */
public interface TokenHandler {
    void startElement(String namespace, String localName, String rawName, boolean isEmpty);

    void endElement(String namespace, String localName, String rawName, boolean isEmpty);

    void startNamespace(String prefix, String namespace);

    void endNamespace(String namespace);

    void text(String text);

    void characters(String text);

    void comment(String text);

    void section(String name, String text);

    void processingInstruction(String text);

    void doctype(String text);

    void entityReference(String name, String[] value);

    void error(int code, String message);
}
