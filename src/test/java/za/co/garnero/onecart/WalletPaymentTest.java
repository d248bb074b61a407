package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;
import za.co.garnero.onecart.ui.OzowWebViewActivity;

/** The wallet pays the whole order, or part of it with the rest moving on to Ozow or the card; the part is taken once the order is paid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class WalletPaymentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void walletPaysTheWholeOrder() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        assertTrue(Driver.runUntil(() -> screen.findViewById(R.id.llOneCartWallet_ContactDetails).isShown()));
        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        Intent next = Checkouts.pay(screen);
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(next));
        Db.Order order = Checkouts.lastOrder(c);
        assertEquals(1, order.isPaid);
        assertEquals(500 - order.netAmount, c.walletBalance, 0.001);
    }

    @Test
    public void shortWalletPaysPartAndOzowTheRest() throws Exception {
        Db.Customer c = Checkouts.customer(10);
        CheckOutActivity screen = Checkouts.open(c);
        assertTrue(Driver.runUntil(() -> screen.findViewById(R.id.txtPayWalletOzow).isShown()));
        screen.findViewById(R.id.txtPayWalletOzow).performClick();
        Intent next = Checkouts.pay(screen);
        assertEquals(OzowWebViewActivity.class.getName(), Checkouts.className(next));
        Db.Order order = Checkouts.lastOrder(c);
        assertEquals("the wallet part waits for the payment", 10, c.walletBalance, 0.001);
        assertEquals(0, order.isPaid);
    }

    @Test
    public void failedCardPartTakesNoWalletAndTheRetryTakesItOnce() throws Exception {
        Db.Customer c = Checkouts.customer(10);
        CheckOutActivity screen = Checkouts.open(c);
        assertTrue(Driver.runUntil(() -> screen.findViewById(R.id.txtPayWalletPeach).isShown()));
        screen.findViewById(R.id.txtPayWalletPeach).performClick();
        Intent card = Checkouts.pay(screen);
        Db.Order unpaid = Checkouts.lastOrder(c);
        shadowOf(screen).receiveResult(card, CheckoutActivity.RESULT_ERROR, null);
        card = Checkouts.pay(screen);
        Db.Order order = Checkouts.lastOrder(c);
        assertEquals("the never-paid order keeps none of the wallet", 10, c.walletBalance, 0.001);
        assertTrue(Driver.server().markPaid(order.orderID));
        shadowOf(screen).receiveResult(card, CheckoutActivity.RESULT_OK, new Intent());
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Driver.nextStarted(screen)));
        assertEquals(0, unpaid.isPaid);
        assertEquals(1, order.isPaid);
        assertEquals("the wallet part is taken once", 0, c.walletBalance, 0.001);
        assertEquals(order.netAmount, order.paidTotal, 0.001);
    }
}
