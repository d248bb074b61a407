package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.ui.BaseActivity;
import za.co.garnero.onecart.ui.SignUpActivity;
import za.co.garnero.onecart.ui.profile.AccountWebViewActivity;
import za.co.garnero.onecart.ui.profile.ProfileActivity;

/** The terms of purchase, privacy policy and terms and conditions open in the app's web page screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AccountWebViewTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Opens the page screen the activity started and returns the address its web view was asked to load. */
    private static String pageOpenedBy(BaseActivity from) throws Exception {
        AccountWebViewActivity page = Driver.open(Driver.nextStarted(from));
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void legalPagesLoadTheirAddresses() throws Exception {
        SignUpActivity signUp = SignUpTest.signUpScreen();
        TextView terms = signUp.findViewById(R.id.txtTermsAndConditions);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(terms);
        assertEquals("https://www.store.example/terms-of-purchase", pageOpenedBy(signUp));
        links[1].onClick(terms);
        assertEquals("https://www.store.example/privacy-policy", pageOpenedBy(signUp));

        ProfileActivity profile = Driver.open(new android.content.Intent(signUp, ProfileActivity.class));
        profile.findViewById(R.id.cvTermsAndConditions).performClick();
        assertEquals("https://www.store.example/terms-and-conditions", pageOpenedBy(profile));
    }
}
