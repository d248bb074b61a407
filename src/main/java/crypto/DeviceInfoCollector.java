package crypto;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collects the device parameters ThreeDsSdk sends with a transaction: platform, model, system
 * name and version, locale, time zone, screen size and the device's names, each as an output item
 * (type 1), leaving out those the app's configuration lists (lowerCaseKeys, lower-cased). The
 * parameter names and the platform's name are in the hidden string table.
 */
public class DeviceInfoCollector {
    public static String PLATFORM;
    public static String PLATFORM_NAME;
    public static String DEVICE_MODEL;
    public static String OS_NAME;
    public static String OS_VERSION;
    public static String LOCALE;
    public static String TIME_ZONE;
    public static String SCREEN_RESOLUTION;
    public static String DEVICE_NAME;
    public static String MANUFACTURER;
    public static String BRAND;
    public static String SDK_VERSION;

    public Context context;
    public LicenseConfig config;
    public String sessionId;
    public String version;
    public List<String> lowerCaseKeys;

    public DeviceInfoCollector(Context context, LicenseConfig config, String sessionId, String version) {
        this.context = context;
        this.config = config;
        this.sessionId = sessionId;
        this.version = version;
    }

    public void collectDeviceInfo(List<ConfigWrapper> out) {
        add(out, PLATFORM, PLATFORM_NAME);
        add(out, DEVICE_MODEL, Build.MODEL);
        add(out, OS_NAME, Build.VERSION.CODENAME);
        add(out, OS_VERSION, Build.VERSION.RELEASE);
        add(out, LOCALE, Locale.getDefault().toLanguageTag());
        add(out, TIME_ZONE, TimeZone.getDefault().getID());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        add(out, SCREEN_RESOLUTION, metrics.heightPixels + "x" + metrics.widthPixels);
        add(out, DEVICE_NAME, Build.DEVICE);
        add(out, MANUFACTURER, Build.MANUFACTURER);
        add(out, BRAND, Build.BRAND);
        add(out, SDK_VERSION, version);
    }

    public void add(List<ConfigWrapper> out, String name, String value) {
        if (lowerCaseKeys != null && lowerCaseKeys.contains(name.toLowerCase()))
            return;
        out.add(new ConfigWrapper(new Config(name, value, 1, 0)));
    }
}
