package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.AddLocationActivity;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/**
 * Sign-in with Google and with Facebook. The real libraries start their sign-in screens; their
 * result comes back as the host hands it, through onActivityResult with the library's own result data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SocialSignInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** A new customer with no address: the dashboard opens, with address entry on top of it. */
    private static void assertNewCustomerRouted(SignInActivity screen) {
        assertEquals(routeWithoutAddress(), startedTogether(screen));
        assertTrue(PrefUtils.isRealUser(screen));
    }

    /** The sign-in library's screen, started for a result (taken off the list of started screens too). */
    private static ShadowActivity.IntentForResult libraryScreen(Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        return started;
    }

    /** The screens an activity started in one go (the app's routing starts two at once). */
    static Set<String> startedTogether(Activity screen) {
        Set<String> started = new HashSet<>();
        Intent next = Driver.nextStarted(screen);
        for (; next != null; next = shadowOf(screen).getNextStartedActivity()) started.add(next.getComponent().getClassName());
        return started;
    }

    static Set<String> routeWithoutAddress() {
        return new HashSet<>(Arrays.asList(DashboardActivity.class.getName(), AddLocationActivity.class.getName()));
    }

    @Test
    public void googleSignInMakesTheCustomer() throws Exception {
        SignInActivity screen = SignInTest.signInScreen();
        screen.findViewById(R.id.llSignUpGoogle_Login).performClick();
        ShadowActivity.IntentForResult picker = libraryScreen(screen);
        assertEquals(7, picker.requestCode);

        String email = "lerato" + System.nanoTime() + "@example.com";
        String claims = "{\"email\":\"" + email + "\",\"given_name\":\"Lerato\",\"family_name\":\"Mokoena\",\"exp\":"
                + (System.currentTimeMillis() / 1000 + 3600) + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1071\",\"tokenId\":\"" + idToken + "\",\"email\":\""
                + email + "\",\"displayName\":\"Lerato Mokoena\",\"givenName\":\"Lerato\",\"familyName\":\"Mokoena\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"1071\","
                + "\"grantedScopes\":[\"email\",\"openid\",\"profile\"]}");
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertNewCustomerRouted(screen);
        Db.Customer made = Driver.server().db().customerByEmail(email);
        assertNotNull("the server made the customer", made);
        assertEquals("Lerato", made.fname);
        assertEquals(made.customerID, Driver.server().db().session(PrefUtils.getSESSION(screen)).customerID);
    }

    @Test
    public void facebookSignInMakesTheCustomer() throws Exception {
        SignInActivity screen = SignInTest.signInScreen();
        screen.findViewById(R.id.llSignUpFacebook_Login).performClick();
        ShadowActivity.IntentForResult login = libraryScreen(screen);
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        // The library's own result: its request, as it started the login screen, answered with a token.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb" + System.nanoTime(), FacebookSdk.getApplicationId(), "10157",
                Collections.singleton("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000), new Date(), null);
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method tokenResult = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, data);

        assertNewCustomerRouted(screen);
        Db db = Driver.server().db();
        Db.Customer made = db.customer(db.session(PrefUtils.getSESSION(screen)).customerID);
        assertTrue("the server made a customer", made.isReal);
        assertEquals("", made.email);
    }

    @Test
    public void cancelledGoogleSignInIsRefused() throws Exception {
        SignInActivity screen = SignInTest.signInScreen();
        screen.findViewById(R.id.llSignUpGoogle_Login).performClick();
        shadowOf(screen).receiveResult(libraryScreen(screen).intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(Driver.runUntil(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null
                && screen.getString(R.string.unable_to_login_google).equals(AddressTest.lastToast())));
        assertTrue("still a guest", !PrefUtils.isRealUser(screen));
    }
}
