package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.AddLocationActivity;
import za.co.garnero.onecart.ui.AddressActivity;
import za.co.garnero.onecart.ui.DashboardActivity;

/** Switching to an address another mall serves, the customer agrees to discard the cart; it is cleared on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DiscardCartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Picks the other mall's address and returns the dialog that asks to discard the cart. */
    private static Dialog discardDialog(AddLocationActivity screen) {
        PickAddressTest.row(screen, "21 Rivonia Road").itemView.performClick();
        assertTrue("the discard dialog shows", Driver.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.txtChangeAdd) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void otherMallClearsTheCart() throws Exception {
        AddressActivity address = AddressTest.addressScreen();
        DashboardActivity home = Driver.open(AddressTest.startShopping(address));
        Db db = Driver.server().db();
        int customerID = db.session(PrefUtils.getSESSION(home)).customerID;
        Db.CartItem bananas = new Db.CartItem();   // the cart the customer filled at mall 1
        bananas.storeID = 11;
        bananas.productID = 1001;
        bananas.quantity = 2;
        db.cart(customerID).items.add(bananas);
        home = Driver.open(new Intent(home, DashboardActivity.class));
        DashboardActivity shown = home;
        assertTrue("the cart count came", Driver.runUntil(() -> PrefUtils.getCartItem(shown) > 0));
        PickAddressTest.savedAddress(customerID, "21 Rivonia Road", "Johannesburg", -26.1102, 28.0553);

        AddLocationActivity screen = PickAddressTest.addressList(2);
        discardDialog(screen).findViewById(R.id.txtCancel).performClick();   // kept: nothing changes
        assertEquals(1, db.cart(customerID).items.size());
        assertEquals("1", PrefUtils.getMallId(screen));
        PickAddressTest.forgetStarted();
        discardDialog(screen).findViewById(R.id.txtChangeAdd).performClick();
        PickAddressTest.started(screen, DashboardActivity.class);
        assertEquals("2", PrefUtils.getMallId(screen));
        assertEquals(0, db.cart(customerID).items.size());
        // the phone gives the address screen behind no fix in time: it falls back to the coordinates stored last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(PrefUtils.getLatLong(screen), address.getLatitude() + "," + address.getLongitude());
    }
}
