package za.co.garnero.onecart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import za.co.garnero.onecart.fragments.CurrentOrderFragment;
import za.co.garnero.onecart.fragments.OrdersFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** "call support" on the current order page asks for the call permission and dials support; refused, it says so. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CallSupportTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static DashboardActivity dashboard;

    /** Taps "call support" and answers the permission request with the result; returns the call started, if any. */
    private static Intent callSupport(int answer) throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        dashboard = OrderPages.signedIn(c);
        OrderPages.order(c[0], 0);
        OrdersFragment orders = OrderPages.ordersTab(dashboard);
        OrderPages.page(orders, 1, R.id.ordersRecyclerView, 1);
        View button = orders.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CurrentOrderFragment).findFirst().get().requireView().findViewById(R.id.txtCallSupport);
        PickAddressTest.forgetStarted();
        button.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(dashboard).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(dashboard).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(next.getAction())) return next;
        }
        return null;
    }

    @Test
    public void callSupportDials() throws Exception {
        Intent call = callSupport(PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0105550100", call.getDataString());
    }

    @Test
    public void refusedPermissionIsReported() throws Exception {
        assertNull(callSupport(PackageManager.PERMISSION_DENIED));
        assertEquals("Call permission is required", AddressTest.lastToast());
    }
}
