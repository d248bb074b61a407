/*
 * Pairs two TextField objects, name and value, both created empty by either constructor; the
 * two-argument one sets their text.
 */
package crypto;

public class NameValuePair2 extends AeadBase {
	public TextField value = new TextField();
	public TextField name;

	public NameValuePair2() {
		this.name = new TextField();
	}

	public NameValuePair2(String key, String val) {
		this.name = new TextField();
		this.name.setText(key);
		this.value.setText(val);
	}
}
