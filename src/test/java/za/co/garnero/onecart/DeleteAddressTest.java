package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.AddLocationActivity;

/** A saved address is deleted after the confirm dialog, from the list and from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DeleteAddressTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void confirmedDeleteRemovesTheAddress() throws Exception {
        AddressTest.startShopping(AddressTest.addressScreen());
        AddLocationActivity first = PickAddressTest.addressScreen();
        int customerID = Driver.server().db().session(PrefUtils.getSESSION(first)).customerID;
        Db.Address other = PickAddressTest.savedAddress(customerID, "8 Jellicoe Avenue", "Johannesburg", -26.1465, 28.0398);
        AddLocationActivity screen = PickAddressTest.addressList(2);

        PickAddressTest.row(screen, "8 Jellicoe Avenue").itemView.findViewById(R.id.imgDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnYes_Remove_cutomer_address).performClick();
        RecyclerView list = screen.findViewById(R.id.rvlocation_loc);
        assertTrue("the row went", Driver.runUntil(() -> !confirm.isShowing() && list.getAdapter().getItemCount() == 1));
        assertEquals(1, Driver.server().db().addresses(customerID).size());
        assertTrue(Driver.server().db().addresses(customerID).stream().noneMatch(a -> a.addressID == other.addressID));
    }
}
