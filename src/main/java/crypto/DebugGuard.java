/*
 * Checks the device for USB debugging or a debuggable app, hooking tools, an emulator, an attached
 * debugger and root, reports each finding to the SDK instance and, for the last three, blocks the
 * calling thread. Findings build up in the static flags bitmask across calls and are never cleared
 * here, so a finding from an earlier call is reported again on later calls even when its check is
 * not requested.
 */
package crypto;

import android.content.Context;
import android.os.Debug;
import android.provider.Settings;

public class DebugGuard {
    public static int flags = 0;

    public static void checkEnvironment(int requested) {
        // A request of zero runs every check
        if (requested == 0) {
            requested = ~0;
        }

        ThreeDsSdk instance = ThreeDsSdk.instance;
        Context ctx = instance.context;
        boolean stop = false;

        // Bit 2 is set when the adb_enabled setting is 1 or the app's ApplicationInfo flags carry
        // FLAG_DEBUGGABLE (value 2).
        if ((2 & requested) > 0
                && (Settings.Secure.getInt(ctx.getContentResolver(),
                        "adb_enabled",
                        0) == 1
                        || (ctx.getApplicationInfo().flags & 2) != 0)) {
            flags |= 2;
        }

        // The hook check is skipped once bit 16 has been recorded, so it runs at most until it
        // first succeeds.
        if ((requested & 16) > 0
                && (flags & 16) == 0
                && EnvironmentChecks.isHookPresent(ctx, false)) {
            flags |= 16;
        }

        // Only the first matching check of emulator, debugger and root runs per call, so with all
        // requested an emulator hit keeps root from being tested in that call.
        if ((requested & 8) > 0 && EnvironmentChecks.isEmulator()) {
            flags |= 8;
        } else if ((requested & 4) > 0 && Debug.isDebuggerConnected()) {
            flags |= 4;
        } else if ((requested & 1) > 0 && EnvironmentChecks.isRooted()) {
            flags |= 1;
        }

        if ((flags & 2) != 0) {
            instance.notifySecurityEvent(1, 7);
        }

        if ((flags & 16) != 0) {
            instance.notifySecurityEvent(3, 1);
        }

        if ((flags & 8) != 0) {
            instance.notifySecurityEvent(3, 5);
            stop = true;
        }

        if ((flags & 4) != 0) {
            instance.notifySecurityEvent(2, 6);
            stop = true;
        }

        if ((flags & 1) != 0) {
            instance.notifySecurityEvent(3, 4);
            stop = true;
        }

        // Emulator, debugger or root: block until the trap thread ends
        if (stop) {
            Thread thread = new Thread(new TamperTrap());
            thread.start();

            // Sleeps in one-second steps and ignores interrupts, so the caller returns only after
            // the TamperTrap thread has finished.
            while (thread.isAlive()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
