package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.custom.AddToCartDialog;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;

/** A product goes into the cart from a home tile and from the product page's dialog; + and - change the server's quantity, 0 removes the line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AddToCartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The row at a position of a list, laid out as the screen would. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 4000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A guest at home, once the mall's stores came. */
    static DashboardActivity guestAtHome() throws Exception {
        DashboardActivity home = Driver.open(AddressTest.startShopping(AddressTest.addressScreen()));
        RecyclerView stores = home.findViewById(R.id.rvAllStores);
        assertTrue("the mall's stores came", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() > 0));
        return home;
    }

    static int productID(String name) throws Exception {
        return Driver.server().db().products.stream().filter(p -> p.name.equals(name)).findFirst().get().productID;
    }

    /** The newest dialog of the class that is showing. */
    static <T extends Dialog> T shown(Class<T> cls) {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (cls.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return cls.cast(dialogs.get(i));
        }
        return null;
    }

    /** The product's line in the cart of the app's session (null when it has none). */
    static Db.CartItem line(android.content.Context app, int productID) {
        try {
            Db db = Driver.server().db();
            for (Db.CartItem item : db.cart(db.session(PrefUtils.getSESSION(app)).customerID).items) {
                if (item.productID == productID) return item;
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The quantity of a product in the cart of the app's session (0 when it has no line). */
    static int inCart(android.content.Context app, int productID) {
        Db.CartItem item = line(app, productID);
        return item == null ? 0 : item.quantity;
    }

    static boolean shows(View view, int id, String text) {
        return ((TextView) view.findViewById(id)).getText().toString().equals(text);
    }

    static boolean cartHolds(android.content.Context app, int productID, int quantity) {
        return inCart(app, productID) == quantity;
    }

    @Test
    public void tileAndProductPageChangeTheCart() throws Exception {
        DashboardActivity home = guestAtHome();
        RecyclerView top = home.findViewById(R.id.rvTopsellers2);
        assertTrue("top sellers came", Driver.runUntil(() -> top.getAdapter() != null && top.getAdapter().getItemCount() > 0));
        TextView badge = home.findViewById(R.id.cart_count);
        TextView fee = home.findViewById(R.id.txtTotalDeliveryFee);
        String noFee = home.getString(R.string.total_delivery_fee, "0.00");
        int id = productID(((TextView) row(top, 0).findViewById(R.id.txtContent)).getText().toString());

        row(top, 0).findViewById(R.id.btnAddToCart_TodaySpecial).performClick();
        assertTrue(Driver.runUntil(() -> cartHolds(home, id, 1) && badge.getText().toString().equals("1")));
        assertTrue("the delivery fee follows", Driver.runUntil(() -> !fee.getText().toString().equals(noFee)));
        row(top, 0).findViewById(R.id.txtIncrement_TodaySpecial).performClick();
        assertTrue(Driver.runUntil(() -> cartHolds(home, id, 2)));
        assertTrue(Driver.runUntil(() -> shows(row(top, 0), R.id.txtQtyTodaySpecial, "2")));
        row(top, 0).findViewById(R.id.txtDecrement_TodaySpecial).performClick();
        assertTrue(Driver.runUntil(() -> cartHolds(home, id, 1) && shows(row(top, 0), R.id.txtQtyTodaySpecial, "1")));
        row(top, 0).findViewById(R.id.txtDecrement_TodaySpecial).performClick();
        assertTrue(Driver.runUntil(() -> cartHolds(home, id, 0) && badge.getText().toString().equals("0")
                && fee.getText().toString().equals(noFee)));

        row(top, 0).findViewById(R.id.llProductPage_TodaySpecial).performClick();
        Intent next = Driver.nextStarted(home);
        assertNotNull(next);
        ProductPageActivity page = Driver.open(next);
        View add = page.findViewById(R.id.btnAddToCart_ProductPage);
        assertTrue("the product came", Driver.runUntil(() -> add.getVisibility() == View.VISIBLE));
        add.performClick();
        assertTrue(Driver.runUntil(() -> cartHolds(page, id, 1) && shown(AddToCartDialog.class) != null));
        Dialog dialog = shown(AddToCartDialog.class);
        dialog.findViewById(R.id.txtIncrement_Dialog).performClick();
        assertTrue(Driver.runUntil(() -> cartHolds(page, id, 2) && shows(dialog.getWindow().getDecorView(), R.id.txtQtyDialog, "2")));
        dialog.findViewById(R.id.txtDecrement_Dialog).performClick();
        assertTrue(Driver.runUntil(() -> cartHolds(page, id, 1) && shows(dialog.getWindow().getDecorView(), R.id.txtQtyDialog, "1")));
        dialog.findViewById(R.id.txtDecrement_Dialog).performClick();
        assertTrue("down to 0 removes the line", Driver.runUntil(() -> cartHolds(page, id, 0) && !dialog.isShowing()));
        assertEquals(View.VISIBLE, add.getVisibility());
    }
}
