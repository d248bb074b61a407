package za.co.garnero.onecart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import za.co.garnero.onecart.fragments.OrdersFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/** Steps shared by the order jobs' tests: a signed-in customer of the test's own, orders put on the server, the Orders tab. */
final class OrderPages {

    private OrderPages() {}

    /** A customer of the test's own with a default address near mall 1, signed in; returns the dashboard sign-in opened. */
    static DashboardActivity signedIn(Db.Customer[] customer) throws Exception {
        Db db = Driver.server().db();
        Db.Customer c = SignInTest.newCustomer("orders" + System.nanoTime() + "@example.com", "secret77");
        Db.Address home = db.defaultAddress(db.customerByEmail("thandi@example.com").customerID);
        db.makeDefault(PickAddressTest.savedAddress(c.customerID, home.address1, home.city, home.lat, home.lng));
        SignInActivity screen = SignInTest.signInScreen();
        SignInTest.typeAndSignIn(screen, c.email, "secret77");
        Intent dashboard = PickAddressTest.started(screen, DashboardActivity.class);
        customer[0] = c;
        return Driver.open(dashboard);
    }

    /** A paid order of the customer at mall 1 (milk, avocados, apples substituted by bananas), moved on steps times. */
    static Db.Order order(Db.Customer c, int steps) throws Exception {
        Db db = Driver.server().db();
        Db.Order o = new Db.Order();
        Db.SubOrder s = new Db.SubOrder();
        synchronized (db) {
            o.orderID = db.nextId();
            o.customerID = c.customerID;
            o.bookingID = db.nextId();
            o.addressID = db.defaultAddress(c.customerID).addressID;
            o.timeslot = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
            o.dateCreated = "2026-12-01 09:00:00";
            o.subTotal = 144.96;
            o.deliveryFee = 25;
            o.serviceFee = 14.5;
            o.netAmount = 184.46;
            o.paidTotal = 184.46;
            o.paymentType = "wallet";
            o.isPaid = 1;
            o.refundToWallet = true;
            s.subOrderID = o.orderID + "-1";
            s.mallID = 1;
            s.statusID = 8;
            line(s, 11, 1006, "Full Cream Milk 2L", 32.49, 2, "found", null);
            line(s, 11, 1003, "Avocados 4 Pack", 44.99, 1, "outOfStock", null);
            line(s, 11, 1002, "Red Apples 1.5kg", 34.99, 1, "substituted", "Bananas 1kg");
            o.suborders.add(s);
            db.orders.add(o);
        }
        for (int i = 0; i < steps; i++) assertTrue(Driver.server().advance(s.subOrderID));
        return o;
    }

    private static void line(Db.SubOrder s, int storeID, int productID, String name, double price, int quantity, String state, String substitute) {
        Db.OrderLine l = new Db.OrderLine();
        l.storeID = storeID;
        l.productID = productID;
        l.name = name;
        l.price = price;
        l.regularPrice = price;
        l.quantity = quantity;
        l.foundQuantity = state.equals("outOfStock") ? 0 : quantity;
        l.state = state;
        l.substitutionName = substitute;
        s.lines.add(l);
    }

    /** The Orders tab as its tab button opens it, once the home page it replaces has loaded. */
    static OrdersFragment ordersTab(DashboardActivity dashboard) {
        RecyclerView stores = dashboard.findViewById(R.id.rvAllStores);
        assertTrue("the home page loaded", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() > 0));
        dashboard.findViewById(R.id.llOrdersTab).performClick();
        OrdersFragment[] tab = new OrdersFragment[1];
        Driver.runUntil(() -> {
            for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) if (f instanceof OrdersFragment) tab[0] = (OrdersFragment) f;
            return tab[0] != null && tab[0].isResumed();
        });
        assertNotNull("the Orders tab opened", tab[0]);
        return tab[0];
    }

    /** The tab's page (0 completed, 1 current) chosen on its tab strip, once its list shows the rows. */
    static RecyclerView page(OrdersFragment orders, int position, int list, int rows) {
        ((TabLayout) orders.requireView().findViewById(R.id.tabOrder)).getTabAt(position).select();
        RecyclerView[] found = new RecyclerView[1];
        Driver.runUntil(() -> {
            for (Fragment f : orders.getChildFragmentManager().getFragments()) {
                View v = f.getView();
                RecyclerView r = v == null ? null : v.findViewById(list);
                if (r != null && r.getAdapter() != null && r.getAdapter().getItemCount() == rows) found[0] = r;
            }
            return found[0] != null;
        });
        assertNotNull("the page shows " + rows + " rows", found[0]);
        return found[0];
    }

    /** The row at the position, laid out as on screen. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
