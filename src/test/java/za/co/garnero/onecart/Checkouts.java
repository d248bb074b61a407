package za.co.garnero.onecart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/** Steps of the checkout tests: a signed-in customer of the test's own with items in the cart, at checkout. */
final class Checkouts {
    private Checkouts() {}

    private static int count;

    /** A new customer with a default address near mall 1, the given wallet balance and two bananas in the cart. */
    static Db.Customer customer(double wallet) throws Exception {
        Db db = Driver.server().db();
        Db.Customer c;
        synchronized (db) {
            c = SignInTest.newCustomer("checkout" + (++count) + "-" + System.nanoTime() + "@example.com", "secret123");
            c.phone = "0821234567";
            c.walletBalance = wallet;
            Db.Address a = new Db.Address();
            a.addressID = db.nextId();
            a.customerID = c.customerID;
            a.addressTypeID = 1;
            a.isDefault = 1;
            a.lat = -26.142;
            a.lng = 28.041;
            a.streetNumber = "12";
            a.address1 = "12 Oak Avenue";
            a.suburb = "Rosebank";
            a.city = "Johannesburg";
            a.state = "Gauteng";
            a.country = "South Africa";
            a.postcode = "2196";
            db.addresses.add(a);
            Db.CartItem item = new Db.CartItem();
            item.storeID = 11;
            item.productID = 1001;
            item.quantity = 2;
            db.cart(c.customerID).items.add(item);
        }
        return c;
    }

    /** Signs the customer in and opens checkout as the cart does, once the first delivery slot has come. */
    static CheckOutActivity open(Db.Customer c) throws Exception {
        SignInActivity signIn = SignInTest.signInScreen();
        SignInTest.typeAndSignIn(signIn, c.email, "secret123");
        assertNotNull("signed in", Driver.nextStarted(signIn));
        Intent intent = new Intent(signIn, CheckOutActivity.class);
        intent.putExtra("cartTotal", 45.98);
        intent.putExtra("shoppingListName", "");
        intent.putExtra("LEAVE_AT_MY_DOOR_DELIVERY", "");
        intent.putExtra("coupon", "");
        intent.putExtra("discount", 0.0);
        intent.putExtra("deliveryFeeTotal", 25.0);
        intent.putExtra("serviceFeeTotal", 4.6);
        CheckOutActivity screen = Driver.open(intent);
        RecyclerView times = screen.findViewById(R.id.rvDeliveryTimeCheckOut);
        assertTrue("the delivery slots came", Driver.runUntil(() -> times.getAdapter() != null && times.getAdapter().getItemCount() > 0));
        return screen;
    }

    /** Taps Proceed with every section closed (as complete contact details leave them), and returns the screen the payment starts. */
    static Intent pay(CheckOutActivity screen) {
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        return Driver.nextStarted(screen);
    }

    /** The customer's latest order on the server. */
    static Db.Order lastOrder(Db.Customer c) throws Exception {
        Db.Order last = null;
        for (Db.Order o : Driver.server().db().orders) if (o.customerID == c.customerID) last = o;
        assertNotNull("an order was made", last);
        return last;
    }

    static String className(Intent intent) {
        assertNotNull("a screen was started", intent);
        return intent.getComponent().getClassName();
    }
}
