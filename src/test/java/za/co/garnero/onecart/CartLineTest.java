package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** In the cart a customer raises a line's quantity, adds a note to it, and the minus on a single item removes the line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CartLineTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The cart line of the product in the store's row. */
    static View line(CartFragment cart, String store, String product) {
        RecyclerView lines = StorePages.row(cart.requireView().findViewById(R.id.rvCart), R.id.txtStoreName_Cart, store)
                .findViewById(R.id.rvCartSubList);
        return StorePages.row(lines, R.id.txtProductName_SubCart, product);
    }

    static boolean inCart(Db.Customer c, int productID, int quantity) {
        try {
            return CartSteps.inCart(c, productID) == quantity;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void quantityChangesAndLineIsRemoved() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.putInCart(c, 1001, 2);
        CartSteps.putInCart(c, 2001, 1);
        DashboardActivity home = CartSteps.signIn(c);
        CartFragment cart = CartSteps.cart(home);

        line(cart, "Fresh Market - Rosebank", "Bananas 1kg").findViewById(R.id.txtIncrement_SubCart).performClick();
        assertTrue("three on the server", Driver.runUntil(() -> inCart(c, 1001, 3)));
        assertTrue("the line and subtotal show it", Driver.runUntil(() -> "3".equals(((android.widget.TextView)
                line(cart, "Fresh Market - Rosebank", "Bananas 1kg").findViewById(R.id.txtQty_SubCart)).getText().toString())
                && StorePages.text(cart, R.id.txtSubtotal_Cart).equals("R 98.96")));

        // A note saved on the line reaches the server with it and shows on the redrawn line.
        line(cart, "Fresh Market - Rosebank", "Bananas 1kg").findViewById(R.id.txtAddNote_SubCart).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        CartSteps.type(note, R.id.edtInstruction, "Ripe ones, please");
        note.findViewById(R.id.btnSave_instruction).performClick();
        Db.Cart onServer = Driver.server().db().cart(c.customerID);
        assertTrue("the note on the server", Driver.runUntil(() -> "Ripe ones, please".equals(onServer.items.get(0).productNote)));
        assertTrue("and on the line", Driver.runUntil(() -> "Ripe ones, please".equals(((android.widget.TextView)
                line(cart, "Fresh Market - Rosebank", "Bananas 1kg").findViewById(R.id.txtNote_SubCart)).getText().toString())));

        line(cart, "Daily Pharmacy - Rosebank", "Paracetamol 500mg 24s").findViewById(R.id.txtDecrement_SubCart).performClick();
        assertTrue("removed on the server", Driver.runUntil(() -> inCart(c, 2001, 0)));
        RecyclerView stores = cart.requireView().findViewById(R.id.rvCart);
        assertTrue(Driver.runUntil(() -> StorePages.rows(stores, R.id.txtStoreName_Cart).equals(Arrays.asList("Fresh Market - Rosebank"))));
        assertEquals(3, CartSteps.inCart(c, 1001));
    }
}
