package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.custom.addressDialog.AddAddressDialog;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.SplashActivity;

/** A shared link opens the app on the screen its type names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LinkTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The splash screen of the last link followed. */
    private static SplashActivity app;

    /**
     * Opens the app from a link: the splash screen gets the link as its data, and Branch hands the link's parameters to
     * the listener the screen registers.
     */
    private static SplashActivity link(String... params) throws Exception {
        PickAddressTest.forgetStarted();
        app = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.shop.example/a1b2c3"))).setup().get();
        JSONObject link = new JSONObject().put("+clicked_branch_link", true);
        for (int i = 0; i < params.length; i += 2) link.put(params[i], params[i + 1]);
        app.getBranchReferralInitListener().onInitFinished(link, null);
        return app;
    }

    /** Follows the link; returns the screen of the class the app goes on to. */
    private static Intent follow(Class<?> screen, String... params) throws Exception {
        return PickAddressTest.started(link(params), screen);
    }

    @Test
    public void eachLinkTypeReachesItsScreen() throws Exception {
        AddressTest.startShopping(AddressTest.addressScreen());   // a guest with an address at mall 1

        assertEquals("storePage", follow(DashboardActivity.class, "type", "viewStore", "vendorID", "1").getStringExtra("isFrom"));
        assertEquals(11, PrefUtils.getHomeStore(app).getStoreID());

        Intent product = follow(ProductPageActivity.class, "type", "viewProduct", "productID", "1001", "vendorID", "1");
        assertEquals(1001, product.getIntExtra("productId", 0));
        assertEquals(11, product.getIntExtra("storeID", 0));

        assertEquals("storePage", follow(DashboardActivity.class, "type", "viewCategory", "vendorID", "1", "categoryID", "111").getStringExtra("isFrom"));
        assertEquals(111, PrefUtils.getHomeStore(app).getRootCategoryID());

        assertEquals("storePage", follow(DashboardActivity.class, "type", "viewStore", "vendorID", "1").getStringExtra("isFrom"));   // mall home cached
        assertEquals(100, PrefUtils.getHomeStore(app).getRootCategoryID());   // the store itself, not the last link's category

        assertEquals("storePage", follow(DashboardActivity.class, "type", "searchStore", "vendorID", "1", "searchText", "milk").getStringExtra("isFrom"));
        assertEquals("milk", PrefUtils.getSearchText(app));

        assertEquals("categorisedDeals", follow(DashboardActivity.class, "type", "viewDeals", "vendorID", "1").getStringExtra("isFrom"));

        assertEquals("dashboard", follow(DashboardActivity.class, "type", "refer", "ref_code", "THANDI10").getStringExtra("isFrom"));
        assertEquals("THANDI10", PrefUtils.getReferralCode(app));

        follow(SignInActivity.class, "type", "Wallet");   // a guest signs in first
    }

    @Test
    public void linkWithoutAnAddressAsksForOne() throws Exception {
        AddressTest.addressScreen();   // a guest with no address yet
        link("type", "viewProduct", "productID", "1001", "vendorID", "1");
        assertTrue("the address is asked for", Driver.runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AddAddressDialog)));
        AddAddressDialog ask = (AddAddressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AddAddressDialog).findFirst().get();
        ask.findViewById(R.id.txtStartShopping).performClick();
        assertEquals(app.getString(R.string.enter_your_address), AddressTest.lastToast());
        ((TextView) ask.findViewById(R.id.edtAddress)).setText("12 Oak Avenue");   // typed, no suggestion picked
        ask.findViewById(R.id.txtStartShopping).performClick();
        assertEquals("insert a valid address", AddressTest.lastToast());

        AddressTest.pickFirstSuggestion(ask.findViewById(R.id.edtAddress));
        assertTrue("the picked place was geocoded", Driver.runUntil(() -> !ask.getAddress().isEmpty()));
        ask.findViewById(R.id.txtStartShopping).performClick();   // the mall's stores load, and the link goes on
        assertEquals(11, PickAddressTest.started(app, ProductPageActivity.class).getIntExtra("storeID", 0));
    }
}
