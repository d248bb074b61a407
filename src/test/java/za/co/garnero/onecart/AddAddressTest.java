package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import java.util.Collections;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.ui.AddLocationActivity;
import za.co.garnero.onecart.ui.DashboardActivity;

/** A new delivery address found through the places search, typed as Home, is saved on the server and used. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AddAddressTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** A guest's address screen with the place picked from the suggestions and the form filled in from it. */
    static AddLocationActivity pickedPlace() throws Exception {
        AddressTest.addressScreen();
        AddLocationActivity screen = PickAddressTest.addressScreen();
        Address found = new Address(Locale.getDefault());
        found.setAddressLine(0, "8 Jellicoe Avenue, Rosebank, Johannesburg, 2196, South Africa");
        found.setSubLocality("Rosebank");
        found.setAdminArea("Gauteng");
        found.setPostalCode("2196");
        found.setLatitude(-26.1465);
        found.setLongitude(28.0398);
        DeviceGeocoder.answer = Collections.singletonList(found);
        AutoCompleteTextView field = screen.findViewById(R.id.edtDeliveryAddress_loc);
        field.setText("Jell");
        assertTrue("suggestions came", Driver.runUntil(() -> field.getAdapter().getCount() == 1
                && ((AutocompletePrediction) field.getAdapter().getItem(0)).getFullText(null).toString().startsWith("8 Jellicoe")));
        field.showDropDown();
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        RecyclerView types = screen.findViewById(R.id.rvAddressesType_loc);
        assertTrue("the form and the address types came", Driver.runUntil(() -> screen.findViewById(R.id.llDetailsAddress_loc).getVisibility() == View.VISIBLE
                && types.getAdapter().getItemCount() == 4));
        return screen;
    }

    static void chooseType(AddLocationActivity screen, String name) {
        RecyclerView types = screen.findViewById(R.id.rvAddressesType_loc);
        for (int i = 0; i < types.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = types.getAdapter().createViewHolder(types, 0);
            types.getAdapter().bindViewHolder(holder, i);
            TextView chip = holder.itemView.findViewById(R.id.txtAddressType);
            if (chip.getText().toString().equals(name)) chip.performClick();
        }
    }

    @Test
    public void newAddressIsSavedAndUsed() throws Exception {
        AddLocationActivity screen = pickedPlace();
        assertEquals("2196", ((EditText) screen.findViewById(R.id.edtPostalcode_loc)).getText().toString());
        chooseType(screen, "Home");   // the type the form starts with
        screen.findViewById(R.id.llSaveAddress_loc).performClick();
        Intent next = Driver.nextStarted(screen);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", PrefUtils.getMallId(screen));
        int customerID = Driver.server().db().session(PrefUtils.getSESSION(screen)).customerID;
        assertEquals("8 Jellicoe Avenue", Driver.server().db().defaultAddress(customerID).streetNumber);
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        AddLocationActivity screen = pickedPlace();
        View save = screen.findViewById(R.id.llSaveAddress_loc);
        chooseType(screen, "Office");
        save.performClick();
        assertEquals("Enter Apartment, Complex, Office or Building Name", AddressTest.lastToast());
        chooseType(screen, "Home");
        int[] fields = {R.id.edtPostalcode_loc, R.id.edtProvince_loc, R.id.edtSuburb_loc, R.id.edtAddress_loc, R.id.edtName_loc};
        int[] messages = {R.string.please_enter_postal_code, R.string.please_enter_province, R.string.please_enter_suburb,
                R.string.please_enter_address, R.string.please_enter_name};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(" ");
            save.performClick();
            assertEquals(screen.getString(messages[i]), AddressTest.lastToast());
        }
        int customerID = Driver.server().db().session(PrefUtils.getSESSION(screen)).customerID;
        assertEquals(0, Driver.server().db().addresses(customerID).size());
    }
}
