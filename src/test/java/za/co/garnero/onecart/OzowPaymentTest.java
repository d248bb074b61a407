package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;
import za.co.garnero.onecart.ui.OzowWebViewActivity;

/** Instant EFT opens the payment page in the app's web view; unpaid it comes back incomplete and can be tried again, paid it is confirmed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class OzowPaymentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The Ozow screen the app opens from the customer's checkout for an order paid by instant EFT. */
    private static OzowWebViewActivity ozow(CheckOutActivity screen, Db.Customer c) throws Exception {
        screen.findViewById(R.id.llEFTwithOzow_ContactDetails).performClick();
        Intent next = Checkouts.pay(screen);
        assertEquals(OzowWebViewActivity.class.getName(), Checkouts.className(next));
        assertEquals("ipay", Checkouts.lastOrder(c).paymentType);
        return Driver.open(next);
    }

    /** Loads the page the web view shows, as the browser would, and returns the link whose URL holds the word. */
    private static String link(WebView web, String word) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("(?:href|url)=\"?([^\">]*" + word + "[^\">]*)").matcher(page);
        assertTrue("the page links to " + word, m.find());
        return m.group(1);
    }

    @Test
    public void unpaidPaymentComesBackIncomplete() throws Exception {
        Db.Customer c = Checkouts.customer(0);
        CheckOutActivity checkout = Checkouts.open(c);
        OzowWebViewActivity screen = ozow(checkout, c);
        WebView web = screen.findViewById(R.id.OzowWebView);
        web.getWebViewClient().onPageStarted(web, link(web, "/cancelpage"), null);
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.payment_incomplete), AddressTest.lastToast());
        assertEquals(0, Checkouts.lastOrder(c).isPaid);
        ozow(checkout, c); // paying again opens the payment page again
    }

    @Test
    public void paidPaymentReachesConfirmation() throws Exception {
        Db.Customer c = Checkouts.customer(0);
        OzowWebViewActivity screen = ozow(Checkouts.open(c), c);
        Db.Order order = Checkouts.lastOrder(c);
        assertTrue(Driver.server().markPaid(order.orderID));
        WebView web = screen.findViewById(R.id.OzowWebView);
        web.getWebViewClient().onPageStarted(web, link(web, "/thanks"), null);
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Driver.nextStarted(screen)));
        assertEquals(1, order.isPaid);
    }
}
