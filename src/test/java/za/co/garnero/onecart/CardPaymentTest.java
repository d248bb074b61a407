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

/** Paying by card creates the order and opens the card checkout; unpaid it is refused and can be tried again, paid it is confirmed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CardPaymentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void cancelledCardCheckoutLeavesTheOrderUnpaid() throws Exception {
        Db.Customer c = Checkouts.customer(0);
        CheckOutActivity screen = Checkouts.open(c);
        Intent card = Checkouts.pay(screen);
        assertEquals(CheckoutActivity.class.getName(), Checkouts.className(card));
        Db.Order order = Checkouts.lastOrder(c);
        assertEquals("peach", order.paymentType);

        shadowOf(screen).receiveResult(card, CheckoutActivity.RESULT_CANCELED, null);
        assertTrue(Driver.runUntil(() -> screen.getString(R.string.shopper_cancel).equals(AddressTest.lastToast())));
        assertEquals(0, order.isPaid);
        assertEquals("Proceed again opens the card checkout again", CheckoutActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
    }

    @Test
    public void paidCardPaymentIsConfirmed() throws Exception {
        Db.Customer c = Checkouts.customer(0);
        CheckOutActivity screen = Checkouts.open(c);
        Intent card = Checkouts.pay(screen);
        Db.Order order = Checkouts.lastOrder(c);
        assertTrue(Driver.server().markPaid(order.orderID));

        shadowOf(screen).receiveResult(card, CheckoutActivity.RESULT_OK, new Intent());
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Driver.nextStarted(screen)));
        assertEquals(1, order.isPaid);
        assertTrue("the cart is emptied once paid", Driver.server().db().cart(c.customerID).items.isEmpty());
    }
}
