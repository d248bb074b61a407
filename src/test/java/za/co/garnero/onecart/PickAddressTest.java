package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.BottomAlertFragment;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.AddLocationActivity;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/** A customer picks one of the saved addresses; the dashboard opens on its mall, after the mall's closed-store message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class PickAddressTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Signs the seeded customer in on the sign-in screen (default address at mall 1); returns the dashboard it opens. */
    static Intent signIn() {
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edtSignInEmail)).setText("thandi@example.com");
        ((EditText) screen.findViewById(R.id.edtSignInPassword)).setText("secret123");
        screen.findViewById(R.id.btnSignIn).performClick();
        return started(screen, DashboardActivity.class);
    }

    /** Forgets the screens started so far, so that {@link #started} sees only those started next. */
    static void forgetStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the activity has started a screen of the class, and returns its intent; fails on time-out. */
    static Intent started(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        Driver.runUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        assertNotNull(screen.getSimpleName() + " was started", found[0]);
        return found[0];
    }

    /** The address screen as Home's delivery address opens it. */
    static AddLocationActivity addressScreen() throws Exception {
        return Driver.open(new Intent(RuntimeEnvironment.getApplication(), AddLocationActivity.class).putExtra("isFrom", "home"));
    }

    /** The address screen with the saved addresses loaded. */
    static AddLocationActivity addressList(int rows) throws Exception {
        AddLocationActivity screen = addressScreen();
        RecyclerView list = screen.findViewById(R.id.rvlocation_loc);
        assertTrue("the saved addresses came", Driver.runUntil(() -> list.getAdapter().getItemCount() == rows));
        return screen;
    }

    /** The row showing the address, laid out as on screen. */
    static RecyclerView.ViewHolder row(AddLocationActivity screen, String address1) {
        RecyclerView list = screen.findViewById(R.id.rvlocation_loc);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (((TextView) holder.itemView.findViewById(R.id.txtMyAddress)).getText().toString().equals(address1)) return holder;
        }
        throw new AssertionError("no row for " + address1);
    }

    /** A saved address of the customer, put on the server as the customer would have saved it before. */
    static Db.Address savedAddress(int customerID, String address1, String city, double lat, double lng) throws Exception {
        Db.Address a = new Db.Address();
        a.addressID = Driver.server().db().nextId();
        a.customerID = customerID;
        a.addressTypeID = 1;
        a.address1 = address1;
        a.city = city;
        a.lat = lat;
        a.lng = lng;
        Driver.server().db().addresses.add(a);
        return a;
    }

    @Test
    public void pickedAddressOpensItsMallAfterTheClosedMessage() throws Exception {
        signIn();
        Db.Address capeTown = savedAddress(1, "3 Dock Road", "Cape Town", -33.905, 18.419);
        try {
            AddLocationActivity screen = addressList(2);
            assertEquals(View.INVISIBLE, row(screen, "12 Oak Avenue").itemView.findViewById(R.id.imgDelete).getVisibility());
            ((RecyclerView) screen.findViewById(R.id.rvlocation_loc)).getAdapter().notifyDataSetChanged();   // drawn again, as on scrolling back
            assertEquals("the default row keeps its look", View.INVISIBLE, row(screen, "12 Oak Avenue").itemView.findViewById(R.id.imgDelete).getVisibility());
            forgetStarted();
            row(screen, "3 Dock Road").itemView.performClick();
            assertTrue("the closed-store message shows", Driver.runUntil(() -> screen.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof BottomAlertFragment && f.getView() != null)));
            Fragment sheet = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BottomAlertFragment).findFirst().get();
            assertEquals("Waterfront Centre is closed", ((TextView) sheet.getView().findViewById(R.id.txtAlertMessage)).getText().toString());
            assertNull("the dashboard waits until the message is read", shadowOf(screen).getNextStartedActivity());
            sheet.getView().findViewById(R.id.txtGotIt).performClick();
            started(screen, DashboardActivity.class);
            assertEquals("3", PrefUtils.getMallId(screen));
            assertEquals(1, Driver.server().db().defaultAddress(1).isDefault);
            assertEquals(capeTown.addressID, Driver.server().db().defaultAddress(1).addressID);

            row(screen, "12 Oak Avenue").itemView.performClick();   // back home: no message for mall 1
            started(screen, DashboardActivity.class);
            assertEquals("1", PrefUtils.getMallId(screen));
            assertEquals(1, Driver.server().db().defaultAddress(1).addressID);
        } finally {
            Driver.server().db().addresses.remove(capeTown);
            Driver.server().db().makeDefault(Driver.server().db().addresses.stream().filter(a -> a.addressID == 1).findFirst().get());
        }
    }

    @Test
    public void startShoppingWithoutAnAddressIsRefused() throws Exception {
        AddressTest.addressScreen();   // a guest with no address yet
        AddLocationActivity screen = addressScreen();
        screen.findViewById(R.id.rlshopping_loc).performClick();
        assertEquals("Please Select Address", AddressTest.lastToast());
    }
}
