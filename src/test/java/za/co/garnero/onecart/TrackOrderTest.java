package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.trackOrder.TrackOrderActivity;

/** An order out for delivery is tracked: the driver, the arrival time and the driver's phone (call, WhatsApp) come from the tracking service; without a delivery task the app says so. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class TrackOrderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void trackingShowsTheDriverAndArrival() throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        DashboardActivity dashboard = OrderPages.signedIn(c);
        Db.Order order = OrderPages.order(c[0], 3);
        Db.SubOrder s = order.suborders.get(0);
        RecyclerView list = OrderPages.page(OrderPages.ordersTab(dashboard), 1, R.id.ordersRecyclerView, 1);
        View track = OrderPages.row(list, 0).findViewById(R.id.txtTrackOrder);
        assertEquals(View.VISIBLE, track.getVisibility());
        PickAddressTest.forgetStarted();
        track.performClick();
        Intent open = PickAddressTest.started(dashboard, TrackOrderActivity.class);
        assertEquals(s.deliveryTaskID, open.getStringExtra("deliveryTaskID"));

        TrackOrderActivity screen = Driver.open(open);
        TextView driver = screen.findViewById(R.id.txtDriverName);
        TextView eta = screen.findViewById(R.id.txtEta);
        assertTrue("the driver came", Driver.runUntil(() -> s.driverName.equals(driver.getText().toString())));
        assertTrue("the route came", Driver.runUntil(() -> eta.getText().toString().matches("Arriving in \\d+ minutes")));
        PickAddressTest.forgetStarted();
        screen.findViewById(R.id.txtWhatsApp).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=+27" + s.driverPhone, Driver.nextStarted(screen).getDataString());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.txtCallDriver).performClick();
        Intent call = Driver.nextStarted(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + s.driverPhone, call.getDataString());
        screen.finish();
    }

    @Test
    public void missingDeliveryTaskLeadsBackToTheOrders() throws Exception {
        PickAddressTest.forgetStarted();
        TrackOrderActivity screen = Driver.open(new Intent(RuntimeEnvironment.getApplication(), TrackOrderActivity.class));
        assertTrue(screen.isFinishing());
        assertTrue("the app's message", ShadowToast.shownToastCount() > 0 && org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString().equals(screen.getString(R.string.something_went_wrong))));
        assertEquals("TrackOrder", PickAddressTest.started(screen, DashboardActivity.class).getStringExtra("isFrom"));
    }
}
