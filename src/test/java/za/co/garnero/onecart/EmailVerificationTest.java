package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.EmailVerificationActivity;

/** The e-mail is verified with the one-time code the server sends, and the account is made and signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class EmailVerificationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The code the server sent to the e-mail address, as the customer would read it in the mail. */
    private static String mailedCode(String email) throws Exception {
        for (Db.Otp otp : Driver.server().db().otps) if (otp.email.equals(email) && otp.purpose.equals("signup")) return otp.code;
        return null;
    }

    private static EmailVerificationActivity emailStep() throws Exception {
        return Driver.open(SignUpTest.firstStep(SignUpTest.signUpScreen()));
    }

    @Test
    public void codeFromTheMailCreatesTheAccount() throws Exception {
        EmailVerificationActivity screen = emailStep();
        String email = "ayanda" + System.nanoTime() + "@example.com";
        ((EditText) screen.findViewById(R.id.edtSignUpEmail)).setText(email);
        screen.findViewById(R.id.btnGenerateOTP).performClick();
        assertTrue("the code was sent", Driver.runUntil(() -> {
            try {
                return mailedCode(email) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        ((EditText) screen.findViewById(R.id.edtOTP)).setText(mailedCode(email));
        screen.findViewById(R.id.btnSignUp).performClick();

        assertEquals(SocialSignInTest.routeWithoutAddress(), SocialSignInTest.startedTogether(screen));
        Db.Customer made = Driver.server().db().customerByEmail(email);
        assertNotNull("the account was made", made);
        assertEquals("Ayanda", made.fname);
        assertEquals("0821234567", made.phone);
        assertEquals("pass1234", made.password);
        assertEquals(made.customerID, Driver.server().db().session(PrefUtils.getSESSION(screen)).customerID);
    }

    @Test
    public void buttonsWaitForValidInputAndWrongCodeIsRefused() throws Exception {
        EmailVerificationActivity screen = emailStep();
        EditText email = screen.findViewById(R.id.edtSignUpEmail);
        EditText code = screen.findViewById(R.id.edtOTP);
        email.setText("ayanda@example");
        code.setText("123456");
        assertFalse(screen.findViewById(R.id.btnGenerateOTP).isEnabled());
        assertFalse(screen.findViewById(R.id.btnSignUp).isEnabled());
        email.setText("ayanda.wrong" + System.nanoTime() + "@example.com");
        code.setText("");
        assertTrue(screen.findViewById(R.id.btnGenerateOTP).isEnabled());
        assertFalse(screen.findViewById(R.id.btnSignUp).isEnabled());

        code.setText("000000x");
        screen.findViewById(R.id.btnSignUp).performClick();
        assertTrue("the server refused the code", Driver.runUntil(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null
                && "The one-time PIN is wrong or has expired.".equals(AddressTest.lastToast())));
        assertFalse(PrefUtils.isRealUser(screen));
    }
}
