package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.CompoundButton;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.ui.EmailVerificationActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.SignUpActivity;

/** Registration starts with names, phone, password and the age check, then asks for the e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SignUpTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The sign-up screen as the sign-in screen's "register" link opens it. */
    static SignUpActivity signUpScreen() throws Exception {
        SignInActivity signIn = SignInTest.signInScreen();
        signIn.findViewById(R.id.txtRegiNewAcc).performClick();
        return Driver.open(Driver.nextStarted(signIn));
    }

    static void fill(SignUpActivity screen, String first, String last, String phone, String pass, String confirm, boolean adult) {
        ((EditText) screen.findViewById(R.id.edtSignUpFirstName)).setText(first);
        ((EditText) screen.findViewById(R.id.edtSignUpLastName)).setText(last);
        ((EditText) screen.findViewById(R.id.edtSignUpPhone)).setText(phone);
        ((EditText) screen.findViewById(R.id.edtSignUpPassword)).setText(pass);
        ((EditText) screen.findViewById(R.id.edtSignUpConfirmPassword)).setText(confirm);
        ((CompoundButton) screen.findViewById(R.id.radio18YearsPlus)).setChecked(adult);
        screen.findViewById(R.id.btnNextStep).performClick();
    }

    /** Fills the first step rightly; returns the e-mail step it opens. */
    static Intent firstStep(SignUpActivity screen) {
        fill(screen, "Ayanda", "Khumalo", "0821234567", "pass1234", "pass1234", true);
        return Driver.nextStarted(screen);
    }

    @Test
    public void firstStepOpensEmailVerification() throws Exception {
        Intent next = firstStep(signUpScreen());
        assertNotNull("a screen was started", next);
        assertEquals(EmailVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ayanda", next.getStringExtra("FNAME_KEY"));
        assertEquals("Khumalo", next.getStringExtra("LNAME_KEY"));
        assertEquals("0821234567", next.getStringExtra("PHONE_KEY"));
        assertEquals("pass1234", next.getStringExtra("PASSWORD_KEY"));
    }

    @Test
    public void badInputIsRefused() throws Exception {
        SignUpActivity screen = signUpScreen();
        fill(screen, " ", "Khumalo", "0821234567", "pass1234", "pass1234", true);
        assertEquals(screen.getString(R.string.please_enter_FirstName), AddressTest.lastToast());
        fill(screen, "Ayanda", "", "0821234567", "pass1234", "pass1234", true);
        assertEquals(screen.getString(R.string.please_enter_LastName), AddressTest.lastToast());
        fill(screen, "Ayanda", "Khumalo", "082123", "pass1234", "pass1234", true);
        assertEquals(screen.getString(R.string.please_enter_phone_number), AddressTest.lastToast());
        fill(screen, "Ayanda", "Khumalo", "+27821234567", "", "pass1234", true);
        assertEquals(screen.getString(R.string.please_enter_pass), AddressTest.lastToast());
        fill(screen, "Ayanda", "Khumalo", "+27821234567", "pass1234", "", true);
        assertEquals(screen.getString(R.string.please_enter_cnf_pass), AddressTest.lastToast());
        fill(screen, "Ayanda", "Khumalo", "+27821234567", "pass1234", "pass9999", true);
        assertEquals(screen.getString(R.string.confirm_password_mismatch), AddressTest.lastToast());
        fill(screen, "Ayanda", "Khumalo", "+27821234567", "pass1234", "pass1234", false);
        assertEquals(screen.getString(R.string.please_acknowledge_age), AddressTest.lastToast());
        assertNull("nothing was started", org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity());
    }
}
