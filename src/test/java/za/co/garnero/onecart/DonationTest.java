package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static za.co.garnero.onecart.WalletTest.text;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;

/** The donation amounts come from the content store; the one picked is added to the total and the order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DonationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The active charity in the content store. */
    private static JsonObject charity() throws Exception {
        for (JsonElement d : Driver.server().db().content.getAsJsonArray("documents")) {
            JsonObject o = d.getAsJsonObject();
            if (o.has("_type") && o.get("_type").getAsString().equals("charity") && o.get("isActive").getAsBoolean()) return o;
        }
        throw new AssertionError("no active charity");
    }

    @Test
    public void pickedDonationIsPaidWithTheOrder() throws Exception {
        JsonObject charity = charity();
        JsonObject second = charity.getAsJsonArray("amounts").get(1).getAsJsonObject();
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        RecyclerView amounts = screen.findViewById(R.id.charityAmountRecyclerView);
        assertTrue("the amounts came", Driver.runUntil(() -> amounts.getAdapter() != null));
        assertEquals(charity.getAsJsonArray("amounts").size(), amounts.getAdapter().getItemCount());
        screen.findViewById(R.id.donateCollapseBtn).performClick();
        assertTrue(amounts.isShown());
        WalletTest.row(amounts, 1).performClick();
        double amount = second.get("amount").getAsDouble();
        assertEquals("R" + second.get("amount").getAsString(), text(screen, R.id.txtCharitySelection));
        assertEquals(String.format(Locale.US, "R%.2f", 45.98 + amount), text(screen, R.id.txtCartTotal_Checkout));

        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        Db.Order order = Checkouts.lastOrder(c);
        assertEquals(amount, order.charityAmount, 0.001);
        assertEquals(charity.get("id").getAsInt(), order.charityID);
    }

    /** A charity without a theme colour still shows its amounts, and one can be picked. */
    @Test
    public void charityWithoutThemeColourCanBePicked() throws Exception {
        JsonObject charity = charity();
        JsonElement colour = charity.get("themeColor");
        charity.addProperty("themeColor", "");
        try {
            CheckOutActivity screen = Checkouts.open(Checkouts.customer(500));
            RecyclerView amounts = screen.findViewById(R.id.charityAmountRecyclerView);
            assertTrue("the amounts came", Driver.runUntil(() -> amounts.getAdapter() != null));
            screen.findViewById(R.id.donateCollapseBtn).performClick();
            assertTrue(amounts.isShown());
            WalletTest.row(amounts, 0).performClick();
            JsonObject first = charity.getAsJsonArray("amounts").get(0).getAsJsonObject();
            assertEquals("R" + first.get("amount").getAsString(), text(screen, R.id.txtCharitySelection));
        } finally {
            charity.add("themeColor", colour);
        }
    }

    @Test
    public void nothingToPayForIsRefused() throws Exception {
        CheckOutActivity full = Checkouts.open(Checkouts.customer(500));
        Intent intent = new Intent(full.getIntent()).putExtra("cartTotal", 0.0);
        CheckOutActivity screen = Driver.open(intent);
        screen.findViewById(R.id.donateCollapseBtn).performClick();
        assertEquals("You have nothing in your cart to donate", AddressTest.lastToast());
        assertFalse(screen.findViewById(R.id.donateCardView).isShown());
    }
}
