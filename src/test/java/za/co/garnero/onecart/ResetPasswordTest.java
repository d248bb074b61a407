package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.ForgotPasswordActivity;
import za.co.garnero.onecart.ui.ResetPasswordActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/** A reset code is asked for by e-mail, and the password is reset with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ResetPasswordTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static ForgotPasswordActivity forgotScreen() throws Exception {
        SignInActivity signIn = SignInTest.signInScreen();
        signIn.findViewById(R.id.txtForgotPassword).performClick();
        return Driver.open(Driver.nextStarted(signIn));
    }

    private static void ask(ForgotPasswordActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.edtResetEmail)).setText(email);
        screen.findViewById(R.id.btnResetPassword).performClick();
    }

    private static void reset(ResetPasswordActivity screen, String email, String code, String pass, String confirm) {
        ((EditText) screen.findViewById(R.id.edtResetEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.edtVerificationCode)).setText(code);
        ((EditText) screen.findViewById(R.id.edtNewPassword)).setText(pass);
        ((EditText) screen.findViewById(R.id.edtConfirmNewPassword)).setText(confirm);
        screen.findViewById(R.id.btnResetPassword).performClick();
    }

    private static boolean toastBecomes(String text) {
        return Driver.runUntil(() -> ShadowToast.getLatestToast() != null && text.equals(AddressTest.lastToast()));
    }

    @Test
    public void mailedCodeResetsThePassword() throws Exception {
        String email = "nomsa" + System.nanoTime() + "@example.com";
        Db.Customer nomsa = SignInTest.newCustomer(email, "old-pass");
        ForgotPasswordActivity forgot = forgotScreen();
        ask(forgot, email);
        Intent next = Driver.nextStarted(forgot);
        assertNotNull("the reset screen was started", next);
        ResetPasswordActivity screen = Driver.open(next);
        String typed = ((EditText) screen.findViewById(R.id.edtResetEmail)).getText().toString();
        assertEquals(email, typed);
        String code = null;
        for (Db.Otp otp : Driver.server().db().otps) if (otp.email.equals(email) && otp.purpose.equals("reset")) code = otp.code;
        assertNotNull("a code was mailed", code);

        reset(screen, typed, code, "new-pass", "new-pass");
        Intent signIn = Driver.nextStarted(screen);
        assertNotNull("sign-in was started", signIn);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("new-pass", nomsa.password);
    }

    @Test
    public void badInputIsRefused() throws Exception {
        ForgotPasswordActivity forgot = forgotScreen();
        ask(forgot, "");
        assertEquals(forgot.getString(R.string.please_enter_email), AddressTest.lastToast());
        ask(forgot, "nobody@example");
        assertEquals(forgot.getString(R.string.please_enter_valid_email), AddressTest.lastToast());
        // An unknown address: the server answers 404 with its message, read from the error body.
        ask(forgot, "nobody" + System.nanoTime() + "@example.com");
        assertTrue(toastBecomes("There is no account with this e-mail address."));
        assertNull(shadowOf(forgot).getNextStartedActivity());

        forgot.findViewById(R.id.txtResetPassword).performClick();
        ResetPasswordActivity screen = Driver.open(Driver.nextStarted(forgot));
        reset(screen, "", "123456", "new-pass", "new-pass");
        assertEquals(screen.getString(R.string.please_enter_email), AddressTest.lastToast());
        reset(screen, "thandi@example.com", "", "new-pass", "new-pass");
        assertEquals(screen.getString(R.string.please_enter_verification_code), AddressTest.lastToast());
        reset(screen, "thandi@example.com", "123456", "", "new-pass");
        assertEquals(screen.getString(R.string.please_enter_pass), AddressTest.lastToast());
        reset(screen, "thandi@example.com", "123456", "new-pass", "");
        assertEquals(screen.getString(R.string.please_enter_cnf_pass), AddressTest.lastToast());
        reset(screen, "thandi@example.com", "123456", "new-pass", "other-pass");
        assertEquals(screen.getString(R.string.confirm_password_mismatch), AddressTest.lastToast());
        reset(screen, "thandi@example.com", "0000000", "new-pass", "new-pass");
        assertTrue(toastBecomes(screen.getString(R.string.something_went_wrong)));
        reset(screen, "nobody" + System.nanoTime() + "@example.com", "123456", "new-pass", "new-pass");
        assertTrue(toastBecomes("There is no account with this e-mail address."));
        assertEquals("secret123", Driver.server().db().customerByEmail("thandi@example.com").password);
    }
}
