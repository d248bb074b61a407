package crypto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.util.List;

/**
 * The device checks AppIntegrityCheck runs: root (an su binary at a known path), emulator (a
 * marker in the build fingerprint, model or product), debugger, the installing store and
 * installed malicious apps. The paths and markers are in the hidden string table.
 */
public class DeviceChecks {
    public static String[] SU_PATHS;
    public static String[] EMULATOR_MARKERS;

    // The last result of checkPinning.
    public static boolean pinnedCheck;

    public static boolean isRooted(Context ctx, boolean checkPaths) {
        if (checkPaths) {
            for (String path : SU_PATHS) {
                if (new File(path).exists())
                    return true;
            }
        }
        return false;
    }

    public static boolean isEmulator(Context ctx) {
        for (String marker : EMULATOR_MARKERS) {
            if (Build.FINGERPRINT.contains(marker) || Build.MODEL.contains(marker) || Build.PRODUCT.contains(marker))
                return true;
        }
        return false;
    }

    public static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    // Whether the app was installed from one of the trusted stores; always true when that is not
    // required.
    public static boolean checkPinning(Context ctx, List<String> trustedStores, boolean required) {
        if (!required)
            return true;
        String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        return installer != null && trustedStores != null && trustedStores.contains(installer);
    }

    // Whether any of the given packages is installed.
    public static boolean isInstalledFromUntrusted(Context ctx, List<String> packages) {
        if (packages == null)
            return false;
        PackageManager pm = ctx.getPackageManager();
        for (String name : packages) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    public static void logEvent(String code) {
        ThreeDsSdk.INSTANCE2.logInfo(code);
    }
}
