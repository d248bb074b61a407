package crypto;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The checks DebugGuard runs: hooking frameworks (installed packages), emulator and root (as
 * DeviceChecks finds them). The package names are in the hidden string table.
 */
public class EnvironmentChecks {
    public static String[] HOOK_PACKAGES;

    public static boolean isHookPresent(Context ctx, boolean option) {
        PackageManager pm = ctx.getPackageManager();
        for (String name : HOOK_PACKAGES) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    public static boolean isEmulator() {
        return DeviceChecks.isEmulator(null);
    }

    public static boolean isRooted() {
        return DeviceChecks.isRooted(null, true);
    }
}
