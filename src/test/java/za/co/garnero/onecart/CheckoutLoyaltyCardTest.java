package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.garnero.onecart.WalletTest.text;

import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.profile.AddLoyaltyCardActivity;

/** At checkout the shopper adds a loyalty card's number, saved for the account, and is back at checkout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CheckoutLoyaltyCardTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void cardNumberAddedAtCheckoutIsSaved() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        Db.LoyaltyCardType type = Driver.server().db().loyaltyCardTypes.get(0);
        CheckOutActivity screen = Checkouts.open(c);
        screen.findViewById(R.id.txtLoyaltyCards_Edit).performClick();
        RecyclerView cards = screen.findViewById(R.id.rvLoyalityCardCheckout);
        assertTrue(cards.isShown());
        assertTrue("the cards came", Driver.runUntil(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0));
        View row = WalletTest.row(cards, 0);
        assertEquals("Add", text(row, R.id.txtAddLoyaltyCard));

        row.findViewById(R.id.txtAddLoyaltyCard).performClick();
        AddLoyaltyCardActivity add = Driver.open(Driver.nextStarted(screen));
        ((EditText) add.findViewById(R.id.edtLoyaltyCardNumber)).setText("4000123456");
        add.findViewById(R.id.txtSaveLoyalty).performClick();
        assertTrue("back at checkout", Driver.runUntil(add::isFinishing));
        assertNull(shadowOf(add).getNextStartedActivity());
        boolean saved = Driver.server().db().customerCards.stream()
                .anyMatch(card -> card.customerID == c.customerID && card.loyaltyCardTypeID == type.loyaltyCardTypeID && "4000123456".equals(card.cardNumber));
        assertTrue("the number was saved", saved);

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        assertTrue(Driver.runUntil(() -> "Edit".equals(text(WalletTest.row(cards, 0), R.id.txtAddLoyaltyCard))));
        assertEquals(type.nickname + ":4000123456", text(WalletTest.row(cards, 0), R.id.txtCardNumber));
    }
}
