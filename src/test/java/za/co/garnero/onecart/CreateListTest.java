package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.ShoppingListFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** A customer names a new shopping list on the Lists tab; it is saved and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CreateListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static Dialog save(ShoppingListFragment tab, String name) {
        tab.requireView().findViewById(R.id.imgAddShoppingList).performClick();
        Dialog dialog = StorePages.dialog();
        CartSteps.type(dialog, R.id.edtWishListDialog, name);
        dialog.findViewById(R.id.btnSave).performClick();
        return dialog;
    }

    @Test
    public void namedListIsCreatedAndShown() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        DashboardActivity home = CartSteps.signIn(c);
        ShoppingListFragment tab = CartSteps.tab(home, R.id.llShoppingListsTab, ShoppingListFragment.class);
        Dialog dialog = save(tab, "Braai");
        RecyclerView rows = CartSteps.filled(tab.requireView().findViewById(R.id.rvSL));
        assertTrue("the new list is shown", Driver.runUntil(() -> StorePages.rows(rows, R.id.txtSLTopTitle).contains("Braai")));
        assertNotNull(CartSteps.list(c, "Braai"));
        assertEquals("Shopping list \"Braai\" created.", AddressTest.lastToast());
        assertTrue("the dialog closed", !dialog.isShowing());
    }

    @Test
    public void emptyAndTakenNamesAreRefused() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.newList(c, "Weekly");
        DashboardActivity home = CartSteps.signIn(c);
        ShoppingListFragment tab = CartSteps.tab(home, R.id.llShoppingListsTab, ShoppingListFragment.class);
        CartSteps.filled(tab.requireView().findViewById(R.id.rvSL));
        save(tab, "  ");
        assertEquals(home.getString(R.string.please_enter_wishlist_name), AddressTest.lastToast());
        assertNull(CartSteps.list(c, ""));
        save(tab, "weekly");
        assertTrue(Driver.runUntil(() -> "You already have a shopping list named \"Weekly\".".equals(AddressTest.lastToast())));
        assertNull(CartSteps.list(c, "weekly"));
    }
}
