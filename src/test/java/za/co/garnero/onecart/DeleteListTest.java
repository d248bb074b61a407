package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.ShoppingListFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** A customer deletes a shopping list after confirming. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DeleteListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void confirmedListIsDeleted() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.newList(c, "Weekly", 1001);
        CartSteps.newList(c, "Party", 3001);
        DashboardActivity home = CartSteps.signIn(c);
        ShoppingListFragment tab = CartSteps.tab(home, R.id.llShoppingListsTab, ShoppingListFragment.class);
        RecyclerView rows = CartSteps.filled(tab.requireView().findViewById(R.id.rvSL));

        StorePages.row(rows, R.id.txtSLTopTitle, "Party").findViewById(R.id.imgDeleteShoppingList).performClick();
        StorePages.dialog().findViewById(R.id.btnNoShoppingList).performClick();
        assertNotNull("kept on no", CartSteps.list(c, "Party"));

        StorePages.row(rows, R.id.txtSLTopTitle, "Party").findViewById(R.id.imgDeleteShoppingList).performClick();
        Dialog confirm = StorePages.dialog();
        confirm.findViewById(R.id.btnYesShoppingList).performClick();
        assertTrue("deleted on the server", Driver.runUntil(() -> {
            try {
                return CartSteps.list(c, "Party") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        RecyclerView shown = tab.requireView().findViewById(R.id.rvSL);
        assertTrue(Driver.runUntil(() -> StorePages.rows(shown, R.id.txtSLTopTitle).equals(Arrays.asList("Weekly"))));
        assertNotNull(CartSteps.list(c, "Weekly"));
    }
}
