/*
 * Callback interface that extends KeyExchanger with two entry callbacks, each also given a boolean
 * array.
 */
package crypto;

public interface KeyInfoListener extends KeyExchanger {
    void onEntry(String object, String pem, String name, String label, String text, String detail, String note, String info, String extra, boolean[] flags);

    void onSimpleEntry(String name, String label, String text, boolean enabled, boolean[] flags);
}
