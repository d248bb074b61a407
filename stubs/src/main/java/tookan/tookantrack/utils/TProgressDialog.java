// Stand-in for Tookan's tracking SDK (tookan.tookantrack): its progress dialog. The stand-in tracker never
// shows one, so dismissing finds nothing to close.
package tookan.tookantrack.utils;

public final class TProgressDialog {
    private TProgressDialog() {
    }

    /** Closes the SDK's progress dialog, if it shows one. */
    public static void dismiss() {
    }
}
