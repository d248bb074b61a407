package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CartEmptyViewActivity;
import za.co.garnero.onecart.ui.DashboardActivity;

/** The Cart tab shows the lines by store with the totals, filters by store; an empty cart shows the empty screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void cartShowsStoresAndTotalsAndFiltersByStore() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.putInCart(c, 1001, 2);
        CartSteps.putInCart(c, 2001, 1);
        DashboardActivity home = CartSteps.signIn(c);
        CartFragment cart = CartSteps.cart(home);
        RecyclerView stores = cart.requireView().findViewById(R.id.rvCart);
        assertEquals(Arrays.asList("Fresh Market - Rosebank", "Daily Pharmacy - Rosebank"), StorePages.rows(stores, R.id.txtStoreName_Cart));
        assertEquals("R 75.97", StorePages.text(cart, R.id.txtSubtotal_Cart));
        assertEquals("R 6.10", StorePages.text(cart, R.id.txtServiceFee_Cart));
        double total = CartSteps.amount(cart, R.id.txtSubtotal_Cart) + CartSteps.amount(cart, R.id.txtDeliveryFee_Cart)
                + CartSteps.amount(cart, R.id.txtServiceFee_Cart);
        assertEquals(total, CartSteps.amount(cart, R.id.txtCartTotal_Cart), 0.005);
        assertTrue(Driver.runUntil(() -> StorePages.text(cart, R.id.txtNextTimeSlot).startsWith("Next time slot: ")));

        RecyclerView chips = CartSteps.filled(cart.requireView().findViewById(R.id.rvStore_Cart));
        assertEquals(Arrays.asList("All", "Fresh Market - Rosebank", "Daily Pharmacy - Rosebank"), StorePages.rows(chips, R.id.txtStoreName_Cart));
        StorePages.tap(chips, R.id.txtStoreName_Cart, "Daily Pharmacy - Rosebank");
        assertEquals(Arrays.asList("Daily Pharmacy - Rosebank"), StorePages.rows(stores, R.id.txtStoreName_Cart));
        StorePages.tap(chips, R.id.txtStoreName_Cart, "All");
        assertTrue(Driver.runUntil(() -> StorePages.rows(stores, R.id.txtStoreName_Cart).size() == 2));
    }

    @Test
    public void emptyCartShowsTheEmptyScreen() throws Exception {
        DashboardActivity home = CartSteps.signIn(CartSteps.newCustomer());
        CartSteps.tab(home, R.id.llCartTab, CartFragment.class);
        Intent next = Driver.nextStarted(home);
        assertEquals(CartEmptyViewActivity.class.getName(), next.getComponent().getClassName());
        CartEmptyViewActivity empty = Driver.open(next);
        empty.findViewById(R.id.btnEmptyCart).performClick();
        assertEquals(DashboardActivity.class.getName(), Driver.nextStarted(empty).getComponent().getClassName());
    }
}
