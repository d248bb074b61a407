package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import za.co.garnero.onecart.fragments.CurrentOrderFragment;
import za.co.garnero.onecart.fragments.OrdersFragment;
import za.co.garnero.onecart.fragments.PreviousOrderFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/** The Orders tab shows the customer's completed orders on its first page and the current ones on its second. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class OrdersTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void ordersTabShowsCompletedAndCurrentOrders() throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        DashboardActivity dashboard = OrderPages.signedIn(c);
        Db.Order done = OrderPages.order(c[0], 4);
        Db.Order current = OrderPages.order(c[0], 1);
        OrdersFragment orders = OrderPages.ordersTab(dashboard);

        RecyclerView completed = OrderPages.page(orders, 0, R.id.rvPreviousOrder, 1);
        assertEquals("Order #" + done.orderID, ((TextView) OrderPages.row(completed, 0).findViewById(R.id.txtDeliveredOrderId_Order)).getText().toString());

        RecyclerView inProgress = OrderPages.page(orders, 1, R.id.ordersRecyclerView, 1);
        View row = OrderPages.row(inProgress, 0);
        assertEquals("Order# " + current.orderID + "-1 - " + Driver.server().db().mall(1).name,
                ((TextView) row.findViewById(R.id.txtOrderNumber)).getText().toString());
        assertEquals("Shopping in progress", ((TextView) row.findViewById(R.id.txtOrderStatus)).getText().toString());

        // Pages as the system rebuilds them after a restore: through the no-argument constructor, among the tab's own fragments.
        PreviousOrderFragment previousPage = new PreviousOrderFragment();
        CurrentOrderFragment currentPage = new CurrentOrderFragment();
        orders.getChildFragmentManager().beginTransaction().add(previousPage, "restored0").add(currentPage, "restored1").commitNow();
        RecyclerView previousList = previousPage.requireView().findViewById(R.id.rvPreviousOrder);
        RecyclerView currentList = currentPage.requireView().findViewById(R.id.ordersRecyclerView);
        assertTrue("the rebuilt pages show the orders", Driver.runUntil(() -> previousList.getAdapter().getItemCount() == 1
                && currentList.getAdapter().getItemCount() == 1));
    }

    @Test
    public void guestIsAskedToSignIn() throws Exception {
        Intent home = AddressTest.startShopping(AddressTest.addressScreen());
        DashboardActivity dashboard = Driver.open(home);
        OrdersFragment orders = OrderPages.ordersTab(dashboard);
        TextView signIn = orders.requireView().findViewById(R.id.btnEmptyview);
        assertEquals(View.VISIBLE, orders.requireView().findViewById(R.id.emptyview_order).getVisibility());
        assertEquals("Sign In", signIn.getText().toString());
        PickAddressTest.forgetStarted();
        signIn.performClick();
        assertNotNull(PickAddressTest.started(dashboard, SignInActivity.class));
    }
}
