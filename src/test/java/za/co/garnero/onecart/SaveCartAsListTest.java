package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.DashboardActivity;

/**
 * A customer names the cart as a shopping list; the cart keeps the name and hands it to checkout, which saves
 * the list once the order is placed (placing the order is the checkout's job). An empty name is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SaveCartAsListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void namedCartGoesToCheckoutWithItsListName() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.putInCart(c, 1001, 1);
        DashboardActivity home = CartSteps.signIn(c);
        CartFragment cart = CartSteps.cart(home);
        RadioButton save = cart.requireView().findViewById(R.id.rbtnShoppingList);

        CartSteps.type(cart, R.id.edtShoppingList, " ");
        save.performClick();
        assertEquals("Please enter shopping list name", AddressTest.lastToast());
        assertFalse(save.isChecked());

        CartSteps.type(cart, R.id.edtShoppingList, "Monthly");
        save.performClick();
        assertTrue(save.isChecked());
        cart.requireView().findViewById(R.id.rlCheckout).performClick();
        Intent next = Driver.nextStarted(home);
        assertEquals(CheckOutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Monthly", next.getStringExtra("shoppingListName"));
    }
}
