/*
 * Holds a user, host and password as TextField values plus an enabled flag; the four-argument
 * constructor fills them and the getters read the text back.
 */
package crypto;

public class ConnectionInfo
    extends AeadBase {
    public TextField user = new TextField();
    public TextField host = new TextField();
    public TextField password = new TextField();
    public boolean enabled = false;

    public ConnectionInfo() {
        super();
    }

    /**
     * Note the argument order: enabled comes before password.
     */
    public ConnectionInfo(String user, String host, boolean enabled, String password) {
        super();
        this.user.setText(user);
        this.host.setText(host);
        this.password.setText(password);
        this.enabled = enabled;
    }

    public String getUser() {
        return user.getText();
    }
    public String getHost() {
        return host.getText();
    }
    public boolean isEnabled() {
        return enabled;
    }
    public String getPassword() {
        return password.getText();
    }

}
