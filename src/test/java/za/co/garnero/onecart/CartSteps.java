package za.co.garnero.onecart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/** Steps of the list and cart tests: a signed-in customer of the test's own, the dashboard's tabs, lists and cart lines made on the server. */
final class CartSteps {
    private CartSteps() {}

    /** A customer of the test's own, living at the seeded customer's address near mall 1. */
    static Db.Customer newCustomer() throws Exception {
        Db db = Driver.server().db();
        Db.Customer c = SignInTest.newCustomer("lindiwe" + System.nanoTime() + "@example.com", "pass1234");
        Db.Address seeded = db.defaultAddress(db.customerByEmail("thandi@example.com").customerID);
        Db.Address a = new Db.Address();
        a.addressID = db.nextId();
        a.customerID = c.customerID;
        a.addressTypeID = seeded.addressTypeID;
        a.isDefault = 1;
        a.lat = seeded.lat;
        a.lng = seeded.lng;
        a.streetNumber = seeded.streetNumber;
        a.address1 = seeded.address1;
        a.suburb = seeded.suburb;
        a.city = seeded.city;
        a.state = seeded.state;
        a.country = seeded.country;
        a.postcode = seeded.postcode;
        db.addresses.add(a);
        return c;
    }

    /** The customer signs in and gets the dashboard, once its home page has the mall's stores. */
    static DashboardActivity signIn(Db.Customer c) throws Exception {
        SignInActivity screen = SignInTest.signInScreen();
        SignInTest.typeAndSignIn(screen, c.email, c.password);
        Intent next = Driver.nextStarted(screen);
        assertNotNull("signed in", next);
        DashboardActivity home = Driver.open(next);
        RecyclerView stores = home.findViewById(R.id.rvAllStores);
        assertTrue("the mall's stores came", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() > 0));
        return home;
    }

    /** The customer behind the screen's session (a guest's too). */
    static Db.Customer sessionCustomer(Activity screen) throws Exception {
        Db db = Driver.server().db();
        return db.customer(db.session(PrefUtils.getSESSION(screen)).customerID);
    }

    /** Taps a tab of the dashboard and returns its fragment once shown. */
    static <T extends Fragment> T tab(DashboardActivity home, int tabId, Class<T> kind) {
        home.findViewById(tabId).performClick();
        Object[] shown = new Object[1];
        assertTrue("the tab opened", Driver.runUntil(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (kind.isInstance(f) && f.getView() != null) shown[0] = f;
            }
            return shown[0] != null;
        }));
        return kind.cast(shown[0]);
    }

    /** The store of mall 1 that sells the product. */
    static int storeOf(int productID) throws Exception {
        Db db = Driver.server().db();
        int vendorID = db.product(productID).vendorID;
        for (Db.Shop shop : db.shops(1)) if (shop.vendorID == vendorID) return shop.storeID;
        throw new AssertionError("no store sells " + productID);
    }

    /** Puts a line into the customer's cart on the server. */
    static void putInCart(Db.Customer c, int productID, int quantity) throws Exception {
        Db.CartItem line = new Db.CartItem();
        line.productID = productID;
        line.storeID = storeOf(productID);
        line.quantity = quantity;
        Driver.server().db().cart(c.customerID).items.add(line);
    }

    /** The quantity of the product in the customer's cart on the server (0 for none). */
    static int inCart(Db.Customer c, int productID) throws Exception {
        int quantity = 0;
        for (Db.CartItem line : Driver.server().db().cart(c.customerID).items) if (line.productID == productID) quantity += line.quantity;
        return quantity;
    }

    /** Makes a shopping list of the customer's on the server, with the products in their mall-1 stores. */
    static Db.ShoppingList newList(Db.Customer c, String name, int... productIDs) throws Exception {
        Db db = Driver.server().db();
        Db.ShoppingList list = new Db.ShoppingList();
        list.ID = db.nextId();
        list.customerID = c.customerID;
        list.categoryName = name;
        for (int productID : productIDs) {
            Db.ListItem item = new Db.ListItem();
            item.productID = productID;
            item.storeID = storeOf(productID);
            item.mallID = 1;
            list.items.add(item);
        }
        db.shoppingLists.add(list);
        return list;
    }

    /** The customer's list of that name on the server, or null. */
    static Db.ShoppingList list(Db.Customer c, String name) throws Exception {
        for (Db.ShoppingList list : Driver.server().db().shoppingLists) {
            if (list.customerID == c.customerID && list.categoryName.equals(name)) return list;
        }
        return null;
    }

    /** Waits until the list has rows. */
    static RecyclerView filled(RecyclerView list) {
        assertTrue("the rows came", Driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        return list;
    }

    /** The Cart tab, once its store rows came. */
    static CartFragment cart(DashboardActivity home) {
        CartFragment cart = tab(home, R.id.llCartTab, CartFragment.class);
        filled(cart.requireView().findViewById(R.id.rvCart));
        return cart;
    }

    /** An amount the cart shows ("R 12.50"). */
    static double amount(Fragment page, int id) {
        return Double.parseDouble(StorePages.text(page, id).replace("R", "").trim());
    }

    static void type(Object owner, int id, String text) {
        TextView field = owner instanceof Activity ? ((Activity) owner).findViewById(id)
                : owner instanceof Fragment ? ((Fragment) owner).requireView().findViewById(id)
                : ((android.app.Dialog) owner).findViewById(id);
        field.setText(text);
    }

    /** The screen the activity started last, if any (does not wait). */
    static Intent started(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
