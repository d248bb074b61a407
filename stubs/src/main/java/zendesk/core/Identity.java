// Stand-in for Zendesk Core SDK's Identity: the user identity handed to Zendesk.INSTANCE.setIdentity.
package zendesk.core;

public interface Identity {
}
