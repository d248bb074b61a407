package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.ShoppingListFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** A customer puts a whole shopping list into the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ListToCartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void listGoesIntoTheCart() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.newList(c, "Weekly", 1001, 2001);
        DashboardActivity home = CartSteps.signIn(c);
        ShoppingListFragment tab = CartSteps.tab(home, R.id.llShoppingListsTab, ShoppingListFragment.class);
        RecyclerView rows = CartSteps.filled(tab.requireView().findViewById(R.id.rvSL));
        StorePages.row(rows, R.id.txtSLTopTitle, "Weekly").findViewById(R.id.btnSLAddToCart).performClick();
        assertTrue("the list's products are in the cart", Driver.runUntil(() -> {
            try {
                return CartSteps.inCart(c, 1001) == 1 && CartSteps.inCart(c, 2001) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertTrue(Driver.runUntil(() -> "2 item(s) from \"Weekly\" added to your cart.".equals(AddressTest.lastToast())));
    }
}
