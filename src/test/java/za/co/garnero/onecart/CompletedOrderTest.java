package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CompletedOrderDetailsActivity;
import za.co.garnero.onecart.ui.DashboardActivity;

/** A completed order's details: shopper and driver, found, substituted and out-of-stock items. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CompletedOrderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void completedOrderShowsWhatWasFound() throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        DashboardActivity dashboard = OrderPages.signedIn(c);
        Db.Order order = OrderPages.order(c[0], 4);
        RecyclerView list = OrderPages.page(OrderPages.ordersTab(dashboard), 0, R.id.rvPreviousOrder, 1);
        PickAddressTest.forgetStarted();
        OrderPages.row(list, 0).findViewById(R.id.txtViewOrder).performClick();
        Intent open = PickAddressTest.started(dashboard, CompletedOrderDetailsActivity.class);

        CompletedOrderDetailsActivity details = Driver.open(open);
        RecyclerView stores = details.findViewById(R.id.rvOrderType);
        assertTrue("the order came", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() == 1));
        Db.SubOrder s = order.suborders.get(0);
        assertEquals(s.shopperName, ((TextView) details.findViewById(R.id.txtShopperName)).getText().toString());
        assertEquals(s.driverName, ((TextView) details.findViewById(R.id.txtDriverName)).getText().toString());
        View store = OrderPages.row(stores, 0);
        assertEquals("Found items (1)", text(store, R.id.txtFoundItemsCount));
        assertEquals("Substituted items (1)", text(store, R.id.txtSubItemsCount));
        assertEquals("Sold out items (1)", text(store, R.id.txtOutOfStockItemsCount));
    }
}
