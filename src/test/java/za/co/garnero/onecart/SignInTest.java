package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.SplashActivity;

/** A customer signs in with e-mail and password and lands on the dashboard at the default address's mall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SignInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The sign-in screen, opened by a guest whose session the splash screen set up. */
    static SignInActivity signInScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(Driver.nextStarted(splash));
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Driver.open(new Intent(splash, SignInActivity.class));
    }

    /** Types the e-mail and password and taps sign-in. */
    static void typeAndSignIn(SignInActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.edtSignInEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.edtSignInPassword)).setText(password);
        screen.findViewById(R.id.btnSignIn).performClick();
    }

    /** A customer of the test's own, with no address yet. */
    static Db.Customer newCustomer(String email, String password) throws Exception {
        Db db = Driver.server().db();
        Db.Customer c = db.newGuest();
        c.isReal = true;
        c.email = email;
        c.password = password;
        c.fname = "Sipho";
        c.sname = "Dlamini";
        return c;
    }

    @Test
    public void signInOpensDashboardAtDefaultAddress() throws Exception {
        SignInActivity screen = signInScreen();
        typeAndSignIn(screen, "thandi@example.com", "secret123");
        Intent next = Driver.nextStarted(screen);
        assertNotNull("a screen was started", next);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        Db db = Driver.server().db();
        Db.Customer thandi = db.customerByEmail("thandi@example.com");
        assertEquals(thandi.customerID, db.session(PrefUtils.getSESSION(screen)).customerID);
        assertTrue(PrefUtils.isRealUser(screen));
        assertEquals(db.defaultAddress(thandi.customerID).address1, PrefUtils.getADDRESS(screen));
        assertEquals("1", PrefUtils.getMallId(screen));
    }

    @Test
    public void badInputAndWrongPasswordAreRefused() throws Exception {
        SignInActivity screen = signInScreen();
        typeAndSignIn(screen, " ", "secret123");
        assertEquals(screen.getString(R.string.please_enter_email), AddressTest.lastToast());
        typeAndSignIn(screen, "thandi@example", "secret123");
        assertEquals(screen.getString(R.string.please_enter_valid_email), AddressTest.lastToast());
        typeAndSignIn(screen, "thandi@example.com", " ");
        assertEquals(screen.getString(R.string.please_enter_pass), AddressTest.lastToast());

        typeAndSignIn(screen, "thandi@example.com", "wrong-one");
        View wrong = screen.findViewById(R.id.txtusenameWrong);
        assertTrue("the fields turned red", Driver.runUntil(() -> wrong.getVisibility() == View.VISIBLE));
        assertEquals("The e-mail address or password is incorrect.", AddressTest.lastToast());
        assertTrue("still a guest", !PrefUtils.isRealUser(screen));
    }
}
