package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static za.co.garnero.onecart.WalletTest.text;

import android.widget.EditText;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;

/** A tip, fixed or of the shopper's own, is added to the total shown and to the order; under R5 is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class TipTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Pays with the wallet and returns the order, after checking that the total shown holds the order's tip. */
    private static Db.Order paid(Db.Customer c, CheckOutActivity screen) throws Exception {
        String shown = text(screen, R.id.txtCartTotal_Checkout);
        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        Db.Order order = Checkouts.lastOrder(c);
        assertEquals(String.format(Locale.US, "R%.2f", 45.98 + order.tip), shown); // the cart total Checkouts opens with
        return order;
    }

    /** Types the shopper's own tip and taps Save once. */
    private static void ownTip(CheckOutActivity screen, String amount) {
        screen.findViewById(R.id.tipCollapseBtn).performClick();
        screen.findViewById(R.id.txtEnterYourAmount).performClick();
        assertTrue("the own-amount field is shown", screen.findViewById(R.id.edtEnterTipAmount).isShown());
        ((EditText) screen.findViewById(R.id.edtEnterTipAmount)).setText(amount);
        screen.findViewById(R.id.txtEnterYourAmount).performClick();
    }

    @Test
    public void fixedTipIsInTheTotalAndTheOrder() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        screen.findViewById(R.id.tipCollapseBtn).performClick();
        screen.findViewById(R.id.txtTipThirty).performClick();
        assertEquals(10, paid(c, screen).tip, 0);
    }

    @Test
    public void ownTipIsSavedWithOneTap() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        ownTip(screen, "50");
        assertEquals(50, paid(c, screen).tip, 0);
    }

    @Test
    public void ownTipUnderR5IsRefused() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        ownTip(screen, "3");
        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals("Enter a minimum tip of R5", AddressTest.lastToast());
        Db db = Driver.server().db();
        Driver.runUntil(() -> db.orders.stream().anyMatch(o -> o.customerID == c.customerID));
        assertTrue("no order was made", db.orders.stream().noneMatch(o -> o.customerID == c.customerID));
    }
}
