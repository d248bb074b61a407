/*
 * Keeps a name and a value that grows by tokens. appendToken adds a single space before the new
 * token only when the value is already non-empty.
 */
package crypto;

public class HeaderValueBuilder extends AeadBase {

    public String name = "";
    public String value = "";

    public HeaderValueBuilder() {
        this("", "");
    }

    public HeaderValueBuilder(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void appendToken(String token) {
        if (this.value.length() > 0) {
            this.value = TextUtil.appendStrings(new StringBuilder(), this.value, " ");
        }
        this.value = TextUtil.appendStrings(new StringBuilder(), this.value, token);
    }
}
