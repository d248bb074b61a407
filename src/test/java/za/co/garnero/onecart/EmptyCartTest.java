package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CartEmptyViewActivity;
import za.co.garnero.onecart.ui.DashboardActivity;

/** A customer empties the cart after confirming; the server's cart is cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class EmptyCartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static void answer(CartFragment cart, int button) {
        cart.requireView().findViewById(R.id.txtCartItem).performClick();
        AlertDialog confirm = (AlertDialog) StorePages.dialog();
        assertEquals("Are you sure you want to remove all items from your cart?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(button).performClick();
    }

    @Test
    public void confirmedCartIsEmptied() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.putInCart(c, 1001, 2);
        CartSteps.putInCart(c, 2001, 1);
        DashboardActivity home = CartSteps.signIn(c);
        CartFragment cart = CartSteps.cart(home);
        answer(cart, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, Driver.server().db().cart(c.customerID).items.size());

        answer(cart, DialogInterface.BUTTON_POSITIVE);
        Db db = Driver.server().db();
        assertTrue("cleared on the server", Driver.runUntil(() -> db.cart(c.customerID).items.isEmpty()));
        assertEquals(CartEmptyViewActivity.class.getName(), Driver.nextStarted(home).getComponent().getClassName());
    }
}
