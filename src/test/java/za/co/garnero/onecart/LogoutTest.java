package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.helper.SharedPrefManager;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.profile.ProfileActivity;

/** A customer logs out from the profile hub after confirming; session, cart and address are cleared and sign-in opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LogoutTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Taps log out and answers the confirm dialog. */
    private static void logOut(ProfileActivity profile, int answer) {
        profile.findViewById(R.id.btnLogout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(answer).performClick();
    }

    @Test
    public void confirmedLogoutClearsTheSessionAndShowsSignIn() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.putInCart(c, 1001, 2);
        DashboardActivity home = CartSteps.signIn(c);
        CartSteps.cart(home);
        assertTrue("the cart came", PrefUtils.getCartItem(home) > 0);
        ProfileActivity profile = WalletTest.follow(home.findViewById(R.id.imgAdmin), ProfileActivity.class);

        logOut(profile, DialogInterface.BUTTON_NEGATIVE);
        assertTrue("still signed in", PrefUtils.isSessionValid(profile) && !profile.isFinishing());

        logOut(profile, DialogInterface.BUTTON_POSITIVE);
        WalletTest.opened(SignInActivity.class);
        assertTrue(profile.isFinishing());
        assertTrue(!PrefUtils.isSessionValid(profile));
        assertEquals("", PrefUtils.getSESSION(profile));
        assertEquals("", PrefUtils.getADDRESS(profile));
        assertNull(SharedPrefManager.Companion.getCartData(profile));
        assertEquals(0, PrefUtils.getCartItem(profile));
    }
}
