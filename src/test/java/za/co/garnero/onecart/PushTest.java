package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import za.co.garnero.onecart.custom.coupon.CouponDialog;
import za.co.garnero.onecart.fcm.MyFirebaseMessagingService;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.NotificationPopupActivity;
import za.co.garnero.onecart.ui.ReviewRatingActivity;

/** A push becomes a notification (app in the background) or the popup (app in front); tapping it leads on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class PushTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** A push as Firebase delivers it: a notification part and the data pairs. */
    private static RemoteMessage push(String title, String body, String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", title).addData("gcm.n.body", body);
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        return message.build();
    }

    /** Another app on top (background) or none of the phone's tasks showing another app (foreground). */
    private static void inBackground(boolean background) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(background ? Collections.singletonList(other) : Collections.emptyList());
    }

    /** Delivers the push to the service and returns the intent the posted notification opens when tapped. */
    private static Intent tapOfNotification(RemoteMessage message) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
        posted.removeAll(before);   // the list is in no order of posting
        assertEquals("a notification was posted", 1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("id_product", notification.getChannelId());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The splash screen a tap on the notification opens. */
    private static Activity splash(Intent tap) throws Exception {
        PickAddressTest.forgetStarted();
        return Driver.open(tap);
    }

    @Test
    public void pushesLeadToRatingCouponAndOrders() throws Exception {
        // A new process on a phone: the local broadcast manager (a JVM-wide singleton here) starts with this app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AddressTest.startShopping(AddressTest.addressScreen());   // a guest with an address at mall 1
        inBackground(true);
        Intent tap = tapOfNotification(push("A gift", "Open the app", "type", "coupon", "Title", "10% off", "Message", "Your next order is 10% off."));
        Driver.open(PickAddressTest.started(splash(tap), DashboardActivity.class));
        assertTrue("the home page shows the coupon", Driver.runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CouponDialog)));
        Dialog coupon = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CouponDialog).findFirst().get();
        assertEquals("10% off", ((TextView) coupon.findViewById(R.id.txtCouponTitle)).getText().toString());

        tap = tapOfNotification(push("Rate your order", "How did we do?", "needsToTip", "true", "orderID", "900"));
        Intent rating = PickAddressTest.started(splash(tap), ReviewRatingActivity.class);
        assertEquals("900", rating.getStringExtra("orderid"));

        inBackground(false);
        Activity screen = PickAddressTest.addressScreen();   // a screen that listens for pushes
        PickAddressTest.forgetStarted();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(push("Order update", "Your shopper is at the store.", "type", "orderStatus"));
        NotificationPopupActivity popup = Driver.open(PickAddressTest.started(screen, NotificationPopupActivity.class));
        assertEquals("Your shopper is at the store.", ((TextView) popup.findViewById(R.id.txtPushBody)).getText().toString());
        popup.findViewById(R.id.txtBtnOk).performClick();
        assertEquals("order1", PickAddressTest.started(popup, DashboardActivity.class).getStringExtra("isFrom"));
        assertTrue(PrefUtils.getRefreshOrdersView(popup));
        assertTrue(popup.isFinishing());
    }
}
