package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.profile.ProfileActivity;

/** The profile hub opened from the home page shows the customer's name and wallet balance; a guest is offered sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ProfileTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void profileShowsNameAndWalletBalance() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        c.fname = "Naledi";
        c.sname = "Mokoena";
        c.walletBalance = 42.5;
        DashboardActivity home = CartSteps.signIn(c);
        ProfileActivity profile = WalletTest.follow(home.findViewById(R.id.imgAdmin), ProfileActivity.class);
        assertEquals("Naledi Mokoena", WalletTest.text(profile, R.id.txtUserName));
        assertEquals("Edit", WalletTest.text(profile, R.id.txtEdit_PrdoctPage));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnLogout).getVisibility());
        Driver.runUntil(() -> "R42.50".equals(WalletTest.text(profile, R.id.txtWalletBal)));
        assertEquals("R42.50", WalletTest.text(profile, R.id.txtWalletBal));
    }

    @Test
    public void guestIsOfferedSignIn() throws Exception {
        DashboardActivity home = StorePages.home();
        ProfileActivity profile = WalletTest.follow(home.findViewById(R.id.imgAdmin), ProfileActivity.class);
        assertEquals("Guest", WalletTest.text(profile, R.id.txtUserName));
        assertEquals("SIGN IN", WalletTest.text(profile, R.id.txtEdit_PrdoctPage));
        assertEquals(View.GONE, profile.findViewById(R.id.llMyAddresses).getVisibility());
        WalletTest.follow(profile.findViewById(R.id.txtEdit_PrdoctPage), SignInActivity.class);
    }
}
