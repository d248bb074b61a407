package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;
import za.co.garnero.onecart.ui.OzowWebViewActivity;

/** Job 64: the wallet pays the whole order, or part of it with the rest moving on to Ozow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class Job64WalletPaymentTest {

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
        assertEquals(0, c.walletBalance, 0.001);
        assertEquals(10, order.paidTotal, 0.001);
        assertEquals(0, order.isPaid);
    }
}
