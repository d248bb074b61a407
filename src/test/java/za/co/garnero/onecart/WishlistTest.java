package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.custom.ShoppingListDialog;
import za.co.garnero.onecart.fragments.StorePageFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.SplashActivity;

/** The heart on the product page or a store search result saves the product to a shopping list the customer picks, and removes it again; a guest is sent to sign in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class WishlistTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** A customer of the test's own (with thandi's default address) signed in, at home. */
    static DashboardActivity signedIn(String email) throws Exception {
        Db db = Driver.server().db();
        Db.Customer c = db.newGuest();
        c.isReal = true;
        c.email = email;
        c.password = "secret123";
        c.fname = "Sipho";
        Db.Address own = db.defaultAddress(db.customerByEmail("thandi@example.com").customerID);
        Db.Address a = new Db.Address();
        a.addressID = db.nextId();
        a.customerID = c.customerID;
        a.isDefault = 1;
        a.addressTypeID = own.addressTypeID;
        a.lat = own.lat;
        a.lng = own.lng;
        a.address1 = own.address1;
        a.suburb = own.suburb;
        a.city = own.city;
        db.addresses.add(a);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(Driver.nextStarted(splash));
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SignInActivity screen = Driver.open(new Intent(splash, SignInActivity.class));
        ((EditText) screen.findViewById(R.id.edtSignInEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.edtSignInPassword)).setText("secret123");
        screen.findViewById(R.id.btnSignIn).performClick();
        DashboardActivity home = Driver.open(Driver.nextStarted(screen));
        RecyclerView stores = home.findViewById(R.id.rvAllStores);
        assertTrue("the mall's stores came", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() > 0));
        return home;
    }

    /** The product page of the first top seller on the home page. */
    static ProductPageActivity firstTopSeller(DashboardActivity home) throws Exception {
        RecyclerView top = home.findViewById(R.id.rvTopsellers2);
        assertTrue("top sellers came", Driver.runUntil(() -> top.getAdapter() != null && top.getAdapter().getItemCount() > 0));
        AddToCartTest.row(top, 0).findViewById(R.id.llProductPage_TodaySpecial).performClick();
        return Driver.open(Driver.nextStarted(home));
    }

    static int heart(ProductPageActivity page) {
        return shadowOf(((ImageView) page.findViewById(R.id.imgLike_ProductPage)).getDrawable()).getCreatedFromResId();
    }

    static boolean listHolds(Db.ShoppingList list, int productID) {
        return list.items.stream().anyMatch(item -> item.productID == productID);
    }

    @Test
    public void heartSavesToAChosenListAndRemoves() throws Exception {
        DashboardActivity home = signedIn("ayanda@example.com");
        Db db = Driver.server().db();
        Db.ShoppingList list = new Db.ShoppingList();
        list.ID = db.nextId();
        list.customerID = db.customerByEmail("ayanda@example.com").customerID;
        list.categoryName = "Weekly";
        db.shoppingLists.add(list);
        ProductPageActivity page = firstTopSeller(home);
        assertTrue(Driver.runUntil(() -> heart(page) == R.drawable.ic_heart_not_selected));

        int id = page.getProductId();
        page.findViewById(R.id.imgLike_ProductPage).performClick();
        Dialog lists = AddToCartTest.shown(ShoppingListDialog.class);
        RecyclerView rows = lists.findViewById(R.id.rvSLDialog);
        assertTrue("the lists came", Driver.runUntil(() -> rows.getAdapter().getItemCount() == 1));
        AddToCartTest.row(rows, 0).performClick();
        assertTrue(Driver.runUntil(() -> listHolds(list, id) && heart(page) == R.drawable.ic_heart_selected));
        assertTrue(!lists.isShowing());

        page.findViewById(R.id.imgLike_ProductPage).performClick();
        assertTrue(Driver.runUntil(() -> !listHolds(list, id) && heart(page) == R.drawable.ic_heart_not_selected));
    }

    /** One tap on a store search result's heart opens the lists, and the picked list gets the product. */
    @Test
    public void searchResultHeartSavesOnTheFirstTap() throws Exception {
        DashboardActivity home = signedIn("sipho@example.com");
        Db.ShoppingList list = CartSteps.newList(Driver.server().db().customerByEmail("sipho@example.com"), "Fruit");
        StorePageFragment store = StorePages.open(home, "Fresh Market Rosebank");
        RecyclerView results = store.requireView().findViewById(R.id.rvSearch);
        ((SearchView) store.requireView().findViewById(R.id.storeSearchView)).setQuery("red", false);
        assertTrue("the matches came", Driver.runUntil(() -> StorePages.shows(store, R.id.rvSearch)
                && StorePages.rows(results, R.id.txtContent_Product).contains("Red Apples 1.5kg")));

        StorePages.row(results, R.id.txtContent_Product, "Red Apples 1.5kg").findViewById(R.id.wishlistProductToggle).performClick();
        assertTrue("the lists opened", Driver.runUntil(() -> AddToCartTest.shown(ShoppingListDialog.class) != null));
        RecyclerView rows = AddToCartTest.shown(ShoppingListDialog.class).findViewById(R.id.rvSLDialog);
        assertTrue("the lists came", Driver.runUntil(() -> rows.getAdapter().getItemCount() == 1));
        AddToCartTest.row(rows, 0).performClick();
        int id = AddToCartTest.productID("Red Apples 1.5kg");
        assertTrue("the list holds the product", Driver.runUntil(() -> listHolds(list, id)));
    }

    @Test
    public void guestIsSentToSignIn() throws Exception {
        ProductPageActivity page = firstTopSeller(AddToCartTest.guestAtHome());
        page.findViewById(R.id.imgLike_ProductPage).performClick();
        Intent next = Driver.nextStarted(page);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
    }
}
