/*
 * Holds a name and a value; the constructor stores both exactly as passed.
 */
package crypto;

public class NameValuePair {
    public String name = "";
    public String value = "";

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
