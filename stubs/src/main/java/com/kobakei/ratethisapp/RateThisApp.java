// Stand-in for RateThisApp (kobakei): counts launches and remembers the install date in
// SharedPreferences, and shows an AlertDialog asking to rate the app on the store, with
// rate / later / never answers reported to the app's Callback.
package com.kobakei.ratethisapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RateThisApp {

    private static final String PREFS = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static Config config = new Config(7, 10);
    private static Callback callback;

    private RateThisApp() {
    }

    /** When to prompt: after installDays days since install, or after launchTimes launches. */
    public static class Config {
        final int installDays;
        final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    /** The answer given in the dialog. */
    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    /** Counts one launch, and remembers the install date on the first one. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_INSTALL_DATE, 0L) == 0L) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /** Shows the dialog if the user has not opted out and the config's launches or days are reached. */
    public static boolean showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long installDate = prefs.getLong(KEY_INSTALL_DATE, 0L);
        boolean enoughLaunches = prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes;
        boolean enoughDays = installDate != 0L
                && System.currentTimeMillis() - installDate >= config.installDays * 24L * 60 * 60 * 1000;
        if (enoughLaunches || enoughDays) {
            showRateDialog(context);
            return true;
        }
        return false;
    }

    /** Shows the dialog now, whatever the counters say. */
    public static void showRateDialog(final Context context) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using " + appName
                        + ", would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context);
                        setOptOut(context, true);
                        if (callback != null) {
                            callback.onYesClicked();
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetCounters(context);
                        if (callback != null) {
                            callback.onCancelClicked();
                        }
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context, true);
                        if (callback != null) {
                            callback.onNoClicked();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetCounters(context);
                        if (callback != null) {
                            callback.onCancelClicked();
                        }
                    }
                })
                .show();
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(storeIntent(context, "market://details?id=" + packageName));
        } catch (ActivityNotFoundException noStore) {
            try {
                context.startActivity(storeIntent(context,
                        "https://play.google.com/store/apps/details?id=" + packageName));
            } catch (ActivityNotFoundException noBrowser) {
                // Nothing on the device can open the store page.
            }
        }
    }

    private static Intent storeIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** "Later": counting starts over from now. */
    private static void resetCounters(Context context) {
        prefs(context).edit()
                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static void setOptOut(Context context, boolean optOut) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, optOut).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
