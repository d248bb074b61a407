package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;

/** The cart's delivery and service fee dialogs show how the fees are made up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class FeesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void feeDialogsShowTheBreakdowns() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.putInCart(c, 1001, 1);
        CartSteps.putInCart(c, 2001, 1);
        CartFragment cart = CartSteps.cart(CartSteps.signIn(c));
        // a change in the cart brings the fees by mall
        CartLineTest.line(cart, "Fresh Market - Rosebank", "Bananas 1kg").findViewById(R.id.txtIncrement_SubCart).performClick();
        assertTrue(Driver.runUntil(() -> CartLineTest.inCart(c, 1001, 2) && StorePages.text(cart, R.id.txtSubtotal_Cart).equals("R 75.97")));

        cart.requireView().findViewById(R.id.txtDeliveryFee_Info).performClick();
        Dialog delivery = StorePages.dialog();
        assertTrue(text(delivery, R.id.txtDeliveryInfo).startsWith("Rosebank Junction: R25.00 covers the first 3 km, then R5.00 per km. Your delivery: R"));
        RecyclerView malls = delivery.findViewById(R.id.rvDelivery_fee);
        assertEquals(Arrays.asList("Rosebank Junction"), StorePages.rows(malls, R.id.txtDeliveryMallName));
        assertEquals(Arrays.asList(StorePages.text(cart, R.id.txtDeliveryFee_Cart)), StorePages.rows(malls, R.id.txtDeliveryMallFee));
        delivery.dismiss();

        cart.requireView().findViewById(R.id.txtServiceFeeMark).performClick();
        assertEquals("Fresh Market Rosebank: 10% of the store total, at most R30. Your service fee: R4.60.\n"
                + "Daily Pharmacy Rosebank: 5% of the store total, at most R30. Your service fee: R1.50.",
                text(StorePages.dialog(), R.id.txtInfo));
    }
}
