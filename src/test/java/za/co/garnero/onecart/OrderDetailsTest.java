package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.OrderDetailsActivity;

/** A current order's "view order" opens its items and total. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class OrderDetailsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void currentOrderShowsItsItemsAndTotal() throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        DashboardActivity dashboard = OrderPages.signedIn(c);
        Db.Order order = OrderPages.order(c[0], 0);
        RecyclerView list = OrderPages.page(OrderPages.ordersTab(dashboard), 1, R.id.ordersRecyclerView, 1);
        PickAddressTest.forgetStarted();
        OrderPages.row(list, 0).findViewById(R.id.txtViewOrder).performClick();
        Intent open = PickAddressTest.started(dashboard, OrderDetailsActivity.class);
        assertEquals(order.orderID + "-1", open.getStringExtra("orderID"));

        OrderDetailsActivity details = Driver.open(open);
        TextView total = details.findViewById(R.id.txtTotalPrice);
        assertTrue("the order came", Driver.runUntil(() -> total.getText().toString().startsWith("R")));
        assertEquals("Order: #" + order.orderID, ((TextView) details.findViewById(R.id.txtToolbar)).getText().toString());
        assertEquals("R184.46", total.getText().toString());
        RecyclerView stores = details.findViewById(R.id.rvOrderType);
        assertEquals(1, stores.getAdapter().getItemCount());
    }
}
