package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.ChangePasswordActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.profile.EditProfileActivity;

/** A signed-in customer changes the password from the edit-profile screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ChangePasswordTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static Db.Customer customer;

    /** The change-password screen of a signed-in customer of the test's own, as edit-profile opens it. */
    private static ChangePasswordActivity changeScreen() throws Exception {
        customer = SignInTest.newCustomer("bongani" + System.nanoTime() + "@example.com", "old-pass");
        SignInActivity signIn = SignInTest.signInScreen();
        SignInTest.typeAndSignIn(signIn, customer.email, "old-pass");
        assertNotNull("signed in", Driver.nextStarted(signIn));
        EditProfileActivity edit = Driver.open(new android.content.Intent(signIn, EditProfileActivity.class));
        edit.findViewById(R.id.txtChangePassword).performClick();
        return Driver.open(Driver.nextStarted(edit));
    }

    private static void change(ChangePasswordActivity screen, String old, String pass, String confirm) {
        ((EditText) screen.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.edtNewPassword)).setText(pass);
        ((EditText) screen.findViewById(R.id.edtCnfPassword)).setText(confirm);
        screen.findViewById(R.id.btnSaveChangePass).performClick();
    }

    @Test
    public void passwordIsChanged() throws Exception {
        ChangePasswordActivity screen = changeScreen();
        change(screen, "old-pass", "new-pass", "new-pass");
        assertTrue("the screen closed", Driver.runUntil(screen::isFinishing));
        assertEquals("Your password has been changed.", AddressTest.lastToast());
        assertEquals("new-pass", customer.password);
    }

    @Test
    public void badInputIsRefused() throws Exception {
        ChangePasswordActivity screen = changeScreen();
        change(screen, "", "new-pass", "new-pass");
        assertEquals(screen.getString(R.string.please_enter_old_pass), AddressTest.lastToast());
        change(screen, "old-pass", "", "new-pass");
        assertEquals(screen.getString(R.string.please_enter_new_pass), AddressTest.lastToast());
        change(screen, "old-pass", "new-pass", "");
        assertEquals(screen.getString(R.string.please_enter_cnf_pass), AddressTest.lastToast());
        change(screen, "old-pass", "new-pass", "other-pass");
        assertEquals(screen.getString(R.string.confirm_password_mismatch), AddressTest.lastToast());
        change(screen, "not-mine", "new-pass", "new-pass");
        assertTrue(Driver.runUntil(() -> ShadowToast.getLatestToast() != null
                && "Your old password is incorrect.".equals(AddressTest.lastToast())));
        assertEquals("old-pass", customer.password);
    }
}
