package za.co.garnero.onecart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.segment.analytics.Analytics;
import java.util.List;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric hosts it: Robolectric grants none of the manifest's permissions, while a
 * phone grants the normal ones (INTERNET, network state) at install, so they are granted here
 * before the app's own start-up (Segment's builder refuses to start without INTERNET). A phone's VM
 * also names itself Dalvik, which is how Retrofit knows to answer its callbacks on the main thread,
 * as the app's screens expect. A phone also makes one Application a process, while Robolectric makes
 * one a test in the same JVM: Segment's process-wide client of the last test (whose dispatcher
 * thread may have died at that test's tear-down) is let go, so this start makes its own. Robolectric
 * ends each test's application with onTerminate: the test's last requests are answered and handled
 * there, so that none reaches the next test.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        System.setProperty("java.vm.name", "Dalvik");
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Analytics last = ReflectionHelpers.getStaticField(Analytics.class, "singleton");
        ReflectionHelpers.setStaticField(Analytics.class, "singleton", null);
        if (last != null) last.shutdown();
        ReflectionHelpers.<List<?>>getStaticField(Analytics.class, "INSTANCES").clear();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        Driver.settleAtEnd();
        super.onTerminate();
    }
}
