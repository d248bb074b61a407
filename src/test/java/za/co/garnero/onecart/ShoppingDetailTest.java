package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.ShoppingListFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ShoppingDetailActivity;

/** A customer opens a shopping list, puts its items into the cart one by one and takes one off the list; an empty list does not open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ShoppingDetailTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static boolean inCart(Db.Customer c, int productID, int quantity) {
        try {
            return CartSteps.inCart(c, productID) == quantity;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listItemsAreShoppedFromTheList() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.newList(c, "Empty");
        CartSteps.newList(c, "Weekly", 1001, 2001);
        DashboardActivity home = CartSteps.signIn(c);
        ShoppingListFragment tab = CartSteps.tab(home, R.id.llShoppingListsTab, ShoppingListFragment.class);
        RecyclerView rows = CartSteps.filled(tab.requireView().findViewById(R.id.rvSL));

        StorePages.tap(rows, R.id.txtSLTopTitle, "Empty");
        assertEquals("Shopping list has no items. Please add item in Shopping list.", AddressTest.lastToast());
        assertNull(CartSteps.started(home));

        StorePages.tap(rows, R.id.txtSLTopTitle, "Weekly");
        Intent next = Driver.nextStarted(home);
        assertEquals(ShoppingDetailActivity.class.getName(), next.getComponent().getClassName());
        ShoppingDetailActivity list = Driver.open(next);
        RecyclerView items = CartSteps.filled(list.findViewById(R.id.rvShoppingListDetail));
        assertEquals(java.util.Arrays.asList("Bananas 1kg", "Paracetamol 500mg 24s"), StorePages.rows(items, R.id.txtProductName_ShoppingDetail));

        StorePages.row(items, R.id.txtProductName_ShoppingDetail, "Bananas 1kg").findViewById(R.id.txtAddToCart_ShoppingDetail).performClick();
        assertTrue("one in the cart", Driver.runUntil(() -> inCart(c, 1001, 1)));
        StorePages.row(items, R.id.txtProductName_ShoppingDetail, "Bananas 1kg").findViewById(R.id.txtIncrement_ShoppingDetail).performClick();
        assertTrue("two in the cart", Driver.runUntil(() -> inCart(c, 1001, 2)));
        View row = StorePages.row(items, R.id.txtProductName_ShoppingDetail, "Bananas 1kg");
        assertEquals("2", ((android.widget.TextView) row.findViewById(R.id.txtQty_ShoppingDetail)).getText().toString());

        StorePages.row(items, R.id.txtProductName_ShoppingDetail, "Paracetamol 500mg 24s").findViewById(R.id.imgRemove_ShoppingDetail).performClick();
        RecyclerView left = list.findViewById(R.id.rvShoppingListDetail);
        assertTrue("the opened list comes back without it", Driver.runUntil(() ->
                StorePages.rows(left, R.id.txtProductName_ShoppingDetail).equals(java.util.Arrays.asList("Bananas 1kg"))));
    }
}
