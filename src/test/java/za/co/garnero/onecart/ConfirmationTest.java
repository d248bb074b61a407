package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.InviteActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;
import za.co.garnero.onecart.ui.OrderDetailsActivity;

/** The confirmation of a paid order shows the invite message and leads on to shopping, the order, tracking or referring. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ConfirmationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static String tap(OrderConfirmationActivity screen, int id) {
        screen.findViewById(id).performClick();
        return Checkouts.className(Driver.nextStarted(screen));
    }

    @Test
    public void confirmationLeadsOn() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity checkout = Checkouts.open(c);
        assertTrue(Driver.runUntil(() -> checkout.findViewById(R.id.llOneCartWallet_ContactDetails).isShown()));
        checkout.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        Intent next = Checkouts.pay(checkout);
        OrderConfirmationActivity screen = Driver.open(next);
        assertEquals(Checkouts.lastOrder(c).orderID, next.getLongExtra("orderId", 0));
        TextView message = screen.findViewById(R.id.shareExperienceTxt);
        assertTrue("the invite message came", Driver.runUntil(() -> message.getText().length() > 0));

        assertEquals(InviteActivity.class.getName(), tap(screen, R.id.txtReferFriend));
        assertEquals(OrderDetailsActivity.class.getName(), tap(screen, R.id.txtViewOrder_Order));
        assertEquals(DashboardActivity.class.getName(), tap(screen, R.id.txtTrackOrder_Order));
        assertEquals(DashboardActivity.class.getName(), tap(screen, R.id.txtContinueShopping_Order));
    }
}
