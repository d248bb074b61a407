// Stand-in for Tookan's tracking SDK (tookan.tookantrack): its log.
package tookan.tookantrack.utils;

import android.util.Log;

public final class TLog {
    private TLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
