package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** "reorder" on a completed order puts its items back into the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ReorderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void reorderFillsTheCart() throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        DashboardActivity dashboard = OrderPages.signedIn(c);
        Db.Order order = OrderPages.order(c[0], 4);
        RecyclerView list = OrderPages.page(OrderPages.ordersTab(dashboard), 0, R.id.rvPreviousOrder, 1);
        OrderPages.row(list, 0).findViewById(R.id.btnReorder_Order).performClick();
        Db.Cart cart = Driver.server().db().cart(c[0].customerID);
        assertTrue("the items went into the cart", Driver.runUntil(() -> cart.items.size() == 2));
        assertTrue("the app said so", Driver.runUntil(() -> ShadowToast.getLatestToast() != null
                && AddressTest.lastToast().startsWith("2 items of order #" + order.orderID + " added to your cart.")));
        assertEquals(2, cart.items.stream().filter(i -> i.productID == 1006).findFirst().get().quantity);
    }
}
