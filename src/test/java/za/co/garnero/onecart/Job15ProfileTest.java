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

/** Job 15: the profile hub opened from the home page shows the customer's name and wallet balance; a guest is offered sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class Job15ProfileTest {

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
        ProfileActivity profile = Job75WalletTest.follow(home.findViewById(R.id.imgAdmin), ProfileActivity.class);
        assertEquals("Naledi Mokoena", Job75WalletTest.text(profile, R.id.txtUserName));
        assertEquals("Edit", Job75WalletTest.text(profile, R.id.txtEdit_PrdoctPage));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnLogout).getVisibility());
        Driver.runUntil(() -> "R42.50".equals(Job75WalletTest.text(profile, R.id.txtWalletBal)));
        assertEquals("R42.50", Job75WalletTest.text(profile, R.id.txtWalletBal));
    }

    @Test
    public void guestIsOfferedSignIn() throws Exception {
        DashboardActivity home = StorePages.home();
        ProfileActivity profile = Job75WalletTest.follow(home.findViewById(R.id.imgAdmin), ProfileActivity.class);
        assertEquals("Guest", Job75WalletTest.text(profile, R.id.txtUserName));
        assertEquals("SIGN IN", Job75WalletTest.text(profile, R.id.txtEdit_PrdoctPage));
        assertEquals(View.GONE, profile.findViewById(R.id.llMyAddresses).getVisibility());
        Job75WalletTest.follow(profile.findViewById(R.id.txtEdit_PrdoctPage), SignInActivity.class);
    }
}
