// Stand-in for Tookan's tracking SDK (tookan.tookantrack): the settings the tracker was built with.
package tookan.tookantrack.appdata;

import android.content.Context;

import tookan.tookantrack.Trackio;

public final class TDependencies {
    private TDependencies() {
    }

    /** The maps key given to Trackio.Builder.mapKey, or "" before the tracker is set up. */
    public static String getGoogleApiKey(Context context) {
        return Trackio.isInitialized() && Trackio.get().getMapKey() != null ? Trackio.get().getMapKey() : "";
    }

    /** The name given to Trackio.Builder.appName, else the app's label. */
    public static String getAppName(Context context) {
        if (Trackio.isInitialized()) {
            String name = Trackio.get().getAppName();
            if (name != null && !name.isEmpty()) return name;
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
