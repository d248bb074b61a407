package za.co.garnero.onecart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as Robolectric hosts it: Robolectric grants none of the manifest's permissions, while a
 * phone grants the normal ones (INTERNET, network state) at install, so they are granted here
 * before the app's own start-up (Segment's builder refuses to start without INTERNET). A phone's VM
 * also names itself Dalvik, which is how Retrofit knows to answer its callbacks on the main thread,
 * as the app's screens expect.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        System.setProperty("java.vm.name", "Dalvik");
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
