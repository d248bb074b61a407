/*
 * Wraps an SslClient. The constructor connects it, derives a session id that it stores in
 * SharedPreferences, and checks that id against the app version and the client's getVersion
 * string. Connecting runs in a fixed order: prefixed options, listener registration, the connect
 * command, the remaining options, two queries, and then reading the log level. Some getters
 * reconnect lazily through ensureConnected, while others return "" when the client is null. Events
 * from the client are passed on to the ClientEventListener; those handlers, and log, do nothing
 * when the listener is null.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.alrovan.ipworks3ds.sdk.ClientEventListener;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.List;
import java.util.TooManyListenersException;
import java.util.UUID;

/**
 * Wrapper around SslClient that configures it, keeps a stored session id
 * checked against the app version, and forwards its events to a ClientEventListener.
 */
public class SdkClient implements ResponseListener {

    // Appended to the configuration command sent right after connecting.
    public static final String CONNECT_ARGUMENT = EncodedStrings.decodeTextC(0, 29, 76);

    // SharedPreferences name + keys.
    public static final String PREFS_NAME = EncodedStrings.decodeTextC(29, 23, 65);
    public static final String KEY_SESSION_ID = EncodedStrings.decodeTextC(52, 19, 127);
    public static final String KEY_HOST = EncodedStrings.decodeTextC(71, 21, 50);
    public static final String KEY_APP_VERSION = EncodedStrings.decodeTextC(92, 21, 15);
    public static final String KEY_CHECKSUM = EncodedStrings.decodeTextC(113, 21, 48);


    public final ClientEventListener listener;
    public Context context;
    public String sessionId;
    /**
     * Set to null by disconnect; ensureConnected then builds a new client with the same context
     * and license.
     */
    public SslClient client;
    public HostResolver addressParser;
    public LicenseConfig config;
    public List<ConfigWrapper> pendingItems;
    /**
     * Level threshold that log uses; connect reads it from a command reply and keeps the old value
     * if the reply is not a number.
     */
    public int logLevel;

    public SdkClient(Context context, ClientEventListener listener, LicenseConfig config) {
        this.context = context;
        this.listener = listener;
        this.config = config;
        addressParser = new HostResolver(this.config);
        // Must run before the session checks, because computeChecksum sends its command through
        // the client.
        connect(context, config.runtimeLicense);

        // Stays "" if the package lookup fails, so the stored version is then compared against "".
        String appVersionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (Exception e) {
            // ignore
        }

        ensureConnected();
        String hostName = this.client.getVersion();

        // Reuse the stored session id only while the app version and host still match and its checksum verifies.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String sessionId = readPreference(prefs, KEY_SESSION_ID);
        String savedVersion = prefs.getString(KEY_APP_VERSION, null);
        String savedHost = prefs.getString(KEY_HOST, null);
        String checksum = prefs.getString(KEY_CHECKSUM, null);

        // Any missing or changed version or host starts a fresh session; for example, a stored
        // version "1.0" against a current "1.1" yields a new lowercase UUID and a checksum over
        // it.
        if (savedVersion == null || savedHost == null || !appVersionName.equals(savedVersion) || !hostName.equals(savedHost)) {
            sessionId = UUID.randomUUID().toString().toLowerCase();
            String newChecksum = computeChecksum(sessionId, appVersionName, hostName);
            // Each key is written in its own edit and committed synchronously.
            prefs.edit().putString(KEY_SESSION_ID, sessionId).commit();
            prefs.edit().putString(KEY_APP_VERSION, appVersionName).commit();
            prefs.edit().putString(KEY_HOST, hostName).commit();
            prefs.edit().putString(KEY_CHECKSUM, newChecksum).commit();
        } else if (sessionId == null || checksum == null || !computeChecksum(sessionId, savedVersion, savedHost).equals(checksum)) {
            prefs.edit().remove(KEY_SESSION_ID).commit();
            prefs.edit().remove(KEY_APP_VERSION).commit();
            prefs.edit().remove(KEY_HOST).commit();
            prefs.edit().remove(KEY_CHECKSUM).commit();
            throw new SDKRuntimeException(EncodedStrings.decodeTextC(339, 25, 114));
        }
        this.sessionId = sessionId;
    }

    /**
     * Defaults to 300 seconds; any failure of the command or the integer parse keeps that default.
     */
    public int getTimeout() {
        int secs = 5 * 60;
        try {
            secs = Integer.parseInt(client.sendCommand(EncodedStrings.decodeTextC(196, 22, 54)));
        } catch (Exception e) {
            // ignore
        }
        return secs;
    }

    /**
     * Returns "" when there is no client, without reconnecting.
     */
    public String getLocalAddress() {
        if (this.client == null)
            return "";
        return client.session.localAddress.getValue();
    }

    /**
     * Reconnects if needed, then falls back from remote host name to remote address to remote IP,
     * skipping empty strings.
     */
    public String getRemoteHost() {
        ensureConnected();
        String s = client.session.remoteHostName.getValue();
        if (s.length() > 0)
            return s;
        s = client.session.remoteAddress.getValue();
        if (s.length() > 0)
            return s;
        return client.session.remoteIp.getValue();
    }

    /**
     * Any error from the closing command is ignored, so the client is always dropped afterwards.
     */
    public void disconnect() {
        if (this.client != null) {
            try {
                this.client.sendCommand(EncodedStrings.decodeTextC(134, 18, 58));
            } catch (WrappedError e) {
                // ignore
            }
            this.client = null;
        }
    }

    public void ensureConnected() {
        if (this.client == null) {
            connect(context, this.config.runtimeLicense);
        }
    }

    public String getLocalHost() {
        if (this.client == null)
            return "";
        return client.session.localHostName.getValue();
    }

    public String getUserName() {
        if (this.client == null)
            return "";
        return client.session.userName.getValue();
    }

    public String getProtocol() {
        if (this.client == null)
            return "";
        return client.session.getProtocol();
    }

    public String getTransactionId() {
        if (this.client == null)
            return "";
        return client.session.header.getValue();
    }

    public String getLocation() {
        if (this.client == null)
            return "";
        return client.session.location.getValue();
    }

    /**
     * Same fallback pattern as getRemoteHost: public address, then public host name, then public
     * IP.
     */
    public String getPublicAddress() {
        ensureConnected();
        String s = client.session.publicAddress.getValue();
        if (s.length() > 0)
            return s;
        s = client.session.publicHostName.getValue();
        if (s.length() > 0)
            return s;
        return client.session.publicIp.getValue();
    }


    public void setRemoteAddress(String remoteAddress) throws WrappedError {
        ensureConnected();
        // The trust store is set even for a null or empty argument; only the resolving steps below
        // are skipped in that case.
        client.setTrustStore(remoteAddress);
        if (remoteAddress == null || remoteAddress.length() == 0)
            return;
        try {
            // Clears the stream before adding the resolved items, so addresses from earlier calls
            // do not pile up.
            client.getMessageStream().clear();
            for (ConfigHolder item : addressParser.resolveAll(remoteAddress)) {
                client.getMessageStream().add(item);
            }
        } catch (WrappedError e) {
            // Wraps the failure with a message that ends in the address that failed.
            throw new SdkWrappedException(EncodedStrings.decodeTextC(218, 24, 35) + remoteAddress, e);
        }
        try {
            client.setCallback(addressParser.resolve(remoteAddress));
        } catch (WrappedError e) {
            throw new SdkWrappedException(EncodedStrings.decodeTextC(242, 33, 35) + remoteAddress, e);
        }
    }


    // Applies only the configured options whose prefix match equals the given flag.
    public final void applyOptions(boolean prefixed) {
        // A null list means no options are sent in either pass.
        if (this.config.clientConfigNames == null) {
            return;
        }
        for (String configName : this.config.clientConfigNames) {
            // connect calls this twice, first with true and then with false, so each name is sent
            // exactly once, in whichever pass matches its prefix test.
            if (prefixed == configName.startsWith(EncodedStrings.decodeTextC(275, 4, 79))) { // These are applied at a different time to other configs.
                try {
                    client.sendCommand(configName);
                } catch (WrappedError like) {
                    // A rejected option becomes an InvalidInputException that names that option.
                    throw new InvalidInputException(EncodedStrings.decodeTextC(279, 33, 28) + configName, like);
                }
            }
        }
    }


    /**
     * Replaces any existing client; each step below depends on the one before it, and failures of
     * the command steps are rethrown as SdkWrappedException.
     */
    public final void connect(Context context, String runtimeKey) {
        this.client = new SslClient(context, runtimeKey);
        applyOptions(true);
        try {
            // A TooManyListenersException is ignored, so construction continues even if the
            // listener is not added.
            this.client.setListener(this);
        } catch (TooManyListenersException e) {
            // ignored
        }

        try {
            client.sendCommand(EncodedStrings.decodeTextC(312, 19, 98) + CONNECT_ARGUMENT);
        } catch (WrappedError like) {
            throw new SdkWrappedException(like);
        }
        applyOptions(false);
        try {
            this.query(EncodedStrings.decodeTextB(0, 18, 2));
            this.query(EncodedStrings.decodeTextB(18, 22, 102));
        } catch (WrappedError like) {
            throw new SdkWrappedException(like);
        }
        try {
            // Keeps the previous logLevel (0 on the first connect) if the reply is not a number.
            this.logLevel = Integer.parseInt(client.sendCommand(EncodedStrings.decodeTextC(331, 8, 72)));
        } catch (WrappedError like) {
            throw new SdkWrappedException(like);
        } catch (NumberFormatException ignore) {
            // Leave as is
        }
    }

    /**
     * Does nothing when there is no client, and does not reconnect.
     */
    public void setSecure(boolean isSecure) throws WrappedError {
        if (this.client != null)
            client.setSecure(isSecure);
    }

    /**
     * The checksum is the client's reply to a command built from a fixed prefix followed by the
     * id, version and host joined together.
     */
    public final String computeChecksum(String sessionId, String appVersionName, String hostName) {
        String command = EncodedStrings.decodeTextC(364, 20, 1) + sessionId + appVersionName + hostName;
        try {
            return client.sendCommand(command);
        } catch (WrappedError e) {
            throw new SDKRuntimeException(EncodedStrings.decodeTextC(384, 39, 44));
        }
    }

    public static String readPreference(SharedPreferences prefs, String key) {
        return prefs.getString(key, null);
    }

    /**
     * Returns "" without a client instead of reconnecting.
     */
    public String query(String config) throws WrappedError {
        if (this.client == null)
            return "";
        return client.sendCommand(config);
    }

    /**
     * Forwards only levels at or below logLevel; with logLevel 2, levels 1 and 2 pass and 3 is
     * dropped. Listener exceptions are swallowed.
     */
    public void log(int logLevel, String message, String description) {
        if (this.listener == null)
            return;
        if (this.logLevel >= logLevel) {
            try {
                this.listener.fireLog(logLevel, message, description);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void onEvent(DataEvent event) {
        if (this.listener != null)
            this.listener.fireDataPacketIn(event.data);
    }

    @Override
    public void onEvent(ByteEvent event) {
        if (this.listener != null) {
            this.listener.fireDataPacketOut(event.data);
        }
    }

    @Override
    public void onEvent(StatusEvent2 event) {
        if (this.listener != null) {
            // Formatted as a prefix, the code, "] " and the message, then sent straight to the
            // listener at level 1, so it skips the logLevel filter.
            String message = EncodedStrings.decodeTextC(423, 15, 123) + event.code + "] " + event.message;
            this.listener.fireLog(1, message, ThreeDsSdk.INFO_TAG);
        }
    }

    @Override
    public void onEvent(StatusEvent event) {
        if (this.listener != null) {
            // Passed on as-is, with no logLevel filter.
            this.listener.fireLog(event.code, event.message, event.detail);
        }
    }

    @Override
    public void onEvent(CryptoEvent event) {
        if (this.listener != null) {
            // The one-element array lets the listener change the flag, which is then copied back
            // into the event so the client sees the decision.
            boolean[] localEvent = new boolean[]{event.flag};
            this.listener.fireSSLServerAuthentication(event.data, event.name, event.value, event.text, localEvent);
            event.flag = localEvent[0];
        }
    }

    @Override
    public void onEvent(SslEvent event) {
        if (this.listener != null) {
            this.listener.fireSSLStatus(event.message);
        }
    }
}
