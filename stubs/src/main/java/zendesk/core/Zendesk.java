// Stand-in for Zendesk Core SDK's Zendesk singleton: no help desk service here, so it only keeps
// the identity the app sets.
package zendesk.core;

public enum Zendesk {
    INSTANCE;

    private volatile Identity identity;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }
}
