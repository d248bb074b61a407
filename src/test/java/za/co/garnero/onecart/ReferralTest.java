package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.AddressActivity;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.EmailVerificationActivity;
import za.co.garnero.onecart.ui.SplashActivity;

/** A friend's referral link is sent with the sign-up and applied as the cart's coupon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ReferralTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The code the server mailed for the sign-up. */
    private static String mailedCode(Db db, String email) {
        synchronized (db) {
            for (Db.Otp otp : db.otps) if (otp.email.equals(email) && otp.purpose.equals("signup")) return otp.code;
        }
        return null;
    }

    @Test
    public void friendsCodeIsSentWithSignUpAndAppliedInTheCart() throws Exception {
        Db db = Driver.server().db();
        AddressActivity address = AddressTest.addressScreen();
        AddressTest.startShopping(address);   // a guest with an address at mall 1
        CartSteps.putInCart(CartSteps.sessionCustomer(address), 1001, 2);

        // Thandi's link (seeded ownRefCode THANDI10), as Branch hands it to the splash screen
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://links.shop.example/refer?type=refer&ref_code=THANDI10"))).setup().get();
        splash.getBranchReferralInitListener().onInitFinished(new JSONObject()
                .put("+clicked_branch_link", true).put("type", "refer").put("ref_code", "THANDI10"), null);
        PickAddressTest.started(splash, DashboardActivity.class);

        EmailVerificationActivity signUp = Driver.open(SignUpTest.firstStep(SignUpTest.signUpScreen()));
        String email = "referred" + System.nanoTime() + "@example.com";
        ((EditText) signUp.findViewById(R.id.edtSignUpEmail)).setText(email);
        signUp.findViewById(R.id.btnGenerateOTP).performClick();
        assertTrue("the code was sent", Driver.runUntil(() -> mailedCode(db, email) != null));
        ((EditText) signUp.findViewById(R.id.edtOTP)).setText(mailedCode(db, email));
        PickAddressTest.forgetStarted();
        signUp.findViewById(R.id.btnSignUp).performClick();
        DashboardActivity home = Driver.open(PickAddressTest.started(signUp, DashboardActivity.class));
        Db.Customer made;
        synchronized (db) {
            made = db.customerByEmail(email);
        }
        assertEquals("THANDI10", made.usedRefCode);

        CartFragment cart = CartSteps.cart(home);
        assertTrue("the code was applied", Driver.runUntil(() -> {
            synchronized (db) {
                return "THANDI10".equals(db.cart(made.customerID).couponCode)
                        && "THANDI10".equals(StorePages.text(cart, R.id.edtCoupan_Cart)) && StorePages.shows(cart, R.id.llDiscountView);
            }
        }));
    }
}
