/*
 * Wraps one ProtocolSession in a client API. Setters write straight into session fields. Each
 * operation (connect, disconnect, receive, confirm, sendCommand, sendRawCommand) first runs
 * initialize() once and then delegates to the session, wrapping any ValidationException in
 * WrappedError. As the session's Handler2, the client turns session callbacks into events for a
 * single listener. If the listener throws, the error goes back to that listener as a StatusEvent2
 * and is also passed to session.reportException. initialize() runs the license check, and on some
 * failures it shows a blocking dialog built from logTag and serverName.
 */
package crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class SslClient implements Handler2, Serializable {
    public ProtocolSession session = null;
    /**
     * This field is transient, so a deserialized client fires no events until setListener is
     * called again.
     */
    public transient ResponseListener listener = null;
    public String host = null;
    /**
     * This flag is set after the first initialize() returns, or inside initialize() when a failed
     * check ends in the dialog, so the check runs at most once per client.
     */
    public boolean initialized = false;
    /**
     * sendCommand can replace logTag and serverName. initialize() uses both in its log entry and
     * dialog text.
     */
    public String logTag = ChallengeUtil.decodeText(0, 25, 110);
    public String serverName = ChallengeUtil.decodeText(25, 17, 37);
    /**
     * The context is used only to build the error dialog. initialize() clears it in its finally
     * block, so a dialog can appear at most once.
     */
    public Context context;

    public SslClient() {
        // With a null context, a failed license check is rethrown instead of shown in a dialog.
        this(null, null);
    }

    @Override
    public void finalize() throws Throwable {
        // When the object is garbage-collected, any live session is finished. A
        // ValidationException from finish is rethrown wrapped, but super.finalize still runs.
        try {
            if (this.session != null) {
                this.session.finish();
            }
        } catch (ValidationException e) {
            throw new WrappedError(e);
        } finally {
            super.finalize();
        }
    }

    @Override
    public void fireSSLServerAuthentication(byte[] b, String s, String s1, String s2, boolean[] bdone) {
        if (this.listener != null) {
            CryptoEvent e = new CryptoEvent(this);
            e.data = b;
            e.name = s;
            e.value = s1;
            e.text = s2;
            e.flag = bdone[0];
            try {
                this.listener.onEvent(e);
            } catch (Throwable t) {
                // A listener failure becomes code -1 with the throwable's message appended. It
                // goes back to the same listener as a status event, and then to the session.
                ValidationException ex = new ValidationException(t, -1, ChallengeUtil.decodeText(554, 74, 109) + t.getMessage());
                StatusEvent2 ev = new StatusEvent2(this);
                ev.code = ex.code;
                ev.message = ex.getMessage();
                this.listener.onEvent(ev);
                this.session.reportException((Exception) ex);
            }
            bdone[0] = e.flag;
        }
    }

    @Override
    public void fireSSLStatus(String s) {
        if (this.listener != null) {
            SslEvent e = new SslEvent(this);
            e.message = s;
            try {
                this.listener.onEvent(e);
            } catch (Throwable t) {
                ValidationException ex = new ValidationException(t, -1, ChallengeUtil.decodeText(628, 60, 84) + t.getMessage());
                StatusEvent2 ev = new StatusEvent2(this);
                ev.code = ex.code;
                ev.message = ex.getMessage();
                this.listener.onEvent(ev);
                this.session.reportException((Exception) ex);
            }
        }
    }

    public void setTrustStore(String value) throws WrappedError {
        try {
            this.session.trustStore.setValue(value);
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public ListWrapper getInputStream() {
        // Each call makes a new wrapper over the session's shared items list. Note the true flag,
        // where the record and entry views pass false.
        return new ListWrapper(this.session.items, true);
    }

    public DeepCopyList2 getOutputStream() {
        return new DeepCopyList2(this.session.records, false);
    }

    public void setCallback(ConfigHolder socket) throws WrappedError {
        try {
            this.session.callback = socket != null ? socket.config : null;
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public DeepCopyList getMessageStream() {
        return new DeepCopyList(this.session.entries, false);
    }

    public String getVersion() {
        return AbstractMessage.getLabel();
    }

    /**
     * Same lazy-initialize pattern as the other operations: the check runs on the first call, then
     * session.start().
     */
    public void connect() throws WrappedError {
        try {
            if (!this.initialized) {
                initialize();
                this.initialized = true;
            }
            this.session.start();
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public void disconnect() throws WrappedError {
        try {
            if (!this.initialized) {
                initialize();
                this.initialized = true;
            }
            this.session.reset();
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    /**
     * Builds the session with this object as both arguments and fills in default values: empty
     * strings, insecure, non-passive, timeout 30. The debug setting is applied only when the
     * session asks for it, and is on when the calling thread has a Looper.
     */
    public SslClient(Context context2, String address) {
        this.host = address;
        this.context = context2;
        try {
            this.session = new ProtocolSession(this, this);
            // connected stays true only while the defaults are applied. The next statement after
            // the try block resets it to false, even when one of the setters throws and the
            // remaining defaults are skipped.
            this.session.connected = true;
            if (this.session.checkLooper) {
                this.session.setDebug(Looper.myLooper() != null);
            }
            this.session.hostField.setValue("");
            this.session.userName.setValue("");
            this.session.trustStore.setValue("");
            this.session.secureFlag = false;
            this.session.password.setValue("");
            this.session.extraArgs.setValue("");
            this.session.setTimeout(30);
            this.session.passive = false;
            this.session.bannerText.setValue("");
        } catch (ValidationException e) {
        }
        this.session.connected = false;
    }

    public void setUserName(String value) throws WrappedError {
        try {
            this.session.userName.setValue(value);
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public String receive() throws WrappedError {
        try {
            if (!this.initialized) {
                initialize();
                this.initialized = true;
            }
            // Returns whatever string session.execute produces.
            return this.session.execute();
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public void confirm() throws WrappedError {
        try {
            if (!this.initialized) {
                initialize();
                this.initialized = true;
            }
            this.session.throwPending();
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public void setPassword(String value) throws WrappedError {
        try {
            this.session.password.setValue(value);
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    /**
     * If LicenseChecker.verify fails, the message is logged under logTag. The exception is
     * rethrown when there is no context or when the message contains either of two marker strings.
     * Otherwise the dialog is shown and initialized is set, so later operations proceed without
     * rechecking.
     */
    public final void initialize() {
        try {
            LicenseChecker.verify(14, SslClient.class, this.host);
        } catch (RuntimeException e) {
            String str = this.logTag + "\r\n";
            Log.e(this.logTag, e.getMessage());
            if (this.context == null) {
                throw e;
            } else if (e.getMessage().contains(ChallengeUtil.decodeText(42, 6, 82) + "N") || e.getMessage().contains(ChallengeUtil.decodeText(48, 6, 22) + "O")) {
                throw e;
            } else {
                // The dialog text is logTag plus a line break, several fixed fragments,
                // serverName, and a closing period.
                showErrorDialog(((((str + ChallengeUtil.decodeText(54, 62, 79)) + ChallengeUtil.decodeText(116, 70, 67)) + ChallengeUtil.decodeText(186, 67, 14)) + ChallengeUtil.decodeText(253, 13, 115)) + this.serverName + ".");
                this.initialized = true;
            }
        } finally {
            this.context = null;
        }
    }

    /**
     * When the calling thread has no Looper, this method prepares one, shows the dialog through a
     * Handler and blocks in Looper.loop() until OK posts quit(). When the thread already has a
     * Looper, it shows the dialog and returns immediately.
     */
    public final void showErrorDialog(String text) {
        final boolean needsLooper = Looper.myLooper() == null;
        if (needsLooper) {
            // AlertDialog.Builder and the no-argument Handler both need a Looper on the current
            // thread.
            Looper.prepare();
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        final Handler h = new Handler();
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                if (needsLooper) {
                    // ends the temporary loop that keeps the dialog alive
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Looper.myLooper().quit();
                        }
                    });
                }
            }
        };
        dialog.setMessage(text).setCancelable(false).setPositiveButton("OK", onOk);
        if (needsLooper) {
            // show() is posted so that it runs once Looper.loop() starts processing messages.
            h.post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
            // Blocks here until the OK handler quits this temporary loop. Execution then logs and
            // returns.
            Looper.loop();
            Log.d(ChallengeUtil.decodeText(266, 3, 57), ChallengeUtil.decodeText(269, 14, 77));
            return;
        }
        dialog.show();
    }

    public void setPassive(boolean value) throws WrappedError {
        try {
            this.session.passive = value;
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public void setSecure(boolean value) throws WrappedError {
        try {
            this.session.secureFlag = value;
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public String sendCommand(String command) throws WrappedError {
        try {
            if (command != null) {
                // Two prefixed commands are handled locally and return "" without initializing or
                // reaching the session. replace removes every occurrence of the prefix, not just
                // the leading one, and the rest becomes the new logTag or serverName.
                if (command.startsWith(ChallengeUtil.decodeText(283, 9, 109))) {
                    this.logTag = command.replace(ChallengeUtil.decodeText(292, 9, 6), "");
                    return "";
                } else if (command.startsWith(ChallengeUtil.decodeText(301, 8, 87))) {
                    this.serverName = command.replace(ChallengeUtil.decodeText(309, 8, 94), "");
                    return "";
                }
            }
            if (!this.initialized) {
                initialize();
                this.initialized = true;
            }
            // Any other command, including null, goes through initialization and then to
            // session.sendCommandLine.
            return this.session.sendCommandLine(command);
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public void sendRawCommand(String s) throws WrappedError {
        try {
            if (!this.initialized) {
                initialize();
                this.initialized = true;
            }
            // The raw string is passed to session.login rather than to the command path.
            this.session.login(s);
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    /**
     * Only one listener is kept. A new call replaces the previous one, and null turns events off.
     */
    public synchronized void setListener(ResponseListener listener2) throws TooManyListenersException {
        this.listener = listener2;
    }
}
