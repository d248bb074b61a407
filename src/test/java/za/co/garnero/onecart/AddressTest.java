package za.co.garnero.onecart;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Collections;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.ui.AddressActivity;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SplashActivity;

/** A guest types an address, picks a suggestion and starts shopping at the nearest mall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AddressTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The postal code the device's geocoder gives for the picked place. */
    private static String postalCode = "2196";

    /** The device's geocoder, as the phone would answer for the picked place (12 Oak Avenue, Rosebank). */
    private static void deviceGeocodes() {
        Address found = new Address(Locale.getDefault());
        found.setAddressLine(0, "12 Oak Avenue, Rosebank, Johannesburg, 2196, South Africa");
        found.setSubLocality("Rosebank");
        found.setLocality("Johannesburg");
        found.setAdminArea("Gauteng");
        found.setPostalCode(postalCode);
        found.setCountryName("South Africa");
        found.setLatitude(-26.142);
        found.setLongitude(28.041);
        DeviceGeocoder.answer = Collections.singletonList(found);
    }

    static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** A guest session from the splash screen, then the address screen as onboarding leaves it (location allowed). */
    static AddressActivity addressScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(Driver.nextStarted(splash));
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Driver.open(new Intent(splash, AddressActivity.class));
    }

    /** Types the start of the address in the field and taps the first suggestion, which the device geocodes. */
    static void pickFirstSuggestion(AutoCompleteTextView field) {
        deviceGeocodes();
        field.setText("O");             // typing: the first letter sets the suggestions up
        field.append("ak");
        assertTrue("suggestions came", Driver.runUntil(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0));
        field.showDropDown();           // the user taps the first suggestion
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    }

    /** Types the start of the address, taps the first suggestion and starts shopping; returns the screen started next. */
    static Intent startShopping(AddressActivity screen) {
        pickFirstSuggestion(screen.findViewById(R.id.edtAddress));
        assertTrue("the picked place was geocoded", Driver.runUntil(() -> !screen.getAddress().isEmpty()));
        screen.findViewById(R.id.startShoppingLayout).performClick();
        return Driver.nextStarted(screen);
    }

    @Test
    public void pickedSuggestionOpensDashboardOnNearestMall() throws Exception {
        AddressActivity screen = addressScreen();
        screen.findViewById(R.id.startShoppingLayout).performClick();
        assertEquals(screen.getString(R.string.enter_your_address), lastToast());

        Intent next = startShopping(screen);
        assertNotNull("a screen was started", next);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", PrefUtils.getMallId(screen));
        assertTrue("the address was saved on the server", Driver.server().db().addresses.stream()
                .anyMatch(a -> a.address1.startsWith("12 Oak Avenue") && a.isDefault == 1));
    }

    @Test
    public void placeWithoutPostalCodeStillStartsShopping() throws Exception {
        postalCode = null;
        try {
            Intent next = startShopping(addressScreen());
            assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            postalCode = "2196";
        }
        assertTrue("saved with no postal code", Driver.server().db().addresses.stream()
                .anyMatch(a -> a.address1.startsWith("12 Oak Avenue") && a.postcode.isEmpty()));
    }
}
