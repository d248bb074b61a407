package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;

/** The delivery address and its type come from the account; a type other than Home needs a building name. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DeliveryAddressTest {

    private static final String BUILDING_MISSING = "Enter Apartment, Complex, Office or Building Name";

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Opens checkout once the server's address types are listed. */
    private static CheckOutActivity openWithTypes(Db.Customer c) throws Exception {
        CheckOutActivity screen = Checkouts.open(c);
        RecyclerView types = screen.findViewById(R.id.rvAddressesType_checkout);
        int count = Driver.server().db().addressTypes.size();
        assertTrue("the address types came", Driver.runUntil(() -> types.getAdapter().getItemCount() == count));
        return screen;
    }

    private static void pickType(CheckOutActivity screen, String name) {
        RecyclerView types = screen.findViewById(R.id.rvAddressesType_checkout);
        StorePages.layOut(types);
        for (int i = 0; i < types.getAdapter().getItemCount(); i++) {
            TextView row = types.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtAddressType);
            if (row.getText().toString().equals(name)) row.performClick();
        }
    }

    @Test
    public void apartmentNeedsItsBuildingNameBeforeTheOrder() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = openWithTypes(c);
        screen.findViewById(R.id.txtDelivery_Address_Edit).performClick();
        assertEquals("12 Oak Avenue", ((EditText) screen.findViewById(R.id.edtAddress)).getText().toString());
        assertEquals("Home has no building row", View.GONE, screen.findViewById(R.id.llBuldingName).getVisibility());

        pickType(screen, "Apartment");
        assertTrue(screen.findViewById(R.id.llBuldingName).isShown());
        assertEquals("Apartment Details *", ((TextView) screen.findViewById(R.id.txtBuldingType)).getText().toString());
        screen.findViewById(R.id.txtDelivery_Address_Edit).performClick();
        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(BUILDING_MISSING, AddressTest.lastToast());

        ((EditText) screen.findViewById(R.id.edtBuildingType)).setText("Oak Court");
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        Db.Address home = Driver.server().db().addresses.stream().filter(a -> a.customerID == c.customerID).findFirst().get();
        assertEquals(home.addressID, Checkouts.lastOrder(c).addressID);
    }

    @Test
    public void missingBuildingNameAndEmptySuburbAreRefused() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        Db.Address office = Driver.server().db().addresses.stream().filter(a -> a.customerID == c.customerID).findFirst().get();
        office.addressTypeID = 2;
        CheckOutActivity screen = openWithTypes(c);
        assertEquals("Office Details *", ((TextView) screen.findViewById(R.id.txtBuldingType)).getText().toString());
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(BUILDING_MISSING, AddressTest.lastToast());

        screen.findViewById(R.id.txtDelivery_Address_Edit).performClick();
        ((EditText) screen.findViewById(R.id.edtBuildingType)).setText("Oak Offices");
        ((EditText) screen.findViewById(R.id.edtSuburb)).setText(" ");
        screen.findViewById(R.id.txtDelivery_Address_Edit).performClick();
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(screen.getString(R.string.please_enter_suburb), AddressTest.lastToast());
        Db db = Driver.server().db();
        Driver.runUntil(() -> db.orders.stream().anyMatch(o -> o.customerID == c.customerID));
        assertTrue("no order was made", db.orders.stream().noneMatch(o -> o.customerID == c.customerID));
    }
}
