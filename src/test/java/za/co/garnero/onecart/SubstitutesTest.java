package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;

/** The substitution choice goes to the cart before the order is made; the refund choice goes with the order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SubstitutesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void chosenSubstitutionAndRefundGoWithTheOrder() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        TextView summary = screen.findViewById(R.id.txtSubstituteOptionDescription);
        assertEquals(screen.getString(R.string.recommend_subs_to_me), summary.getText().toString());
        screen.findViewById(R.id.txtEditSubstitutionOptions).performClick();
        screen.findViewById(R.id.llSubstitute3).performClick();
        screen.findViewById(R.id.llRefundWallet).performClick();
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertTrue(summary.isShown());
        assertEquals(screen.getString(R.string.no_subs), summary.getText().toString());

        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        Db.Order order = Checkouts.lastOrder(c);
        assertEquals(screen.getString(R.string.no_subs), order.substituteOption);
        assertTrue(order.refundToWallet);
    }
}
