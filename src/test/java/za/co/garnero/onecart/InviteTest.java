package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.FacebookActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.InviteActivity;

/** The invite screen shows the customer's referral code and the server's invite text, and shares the referral link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class InviteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Taps the share button; returns the intent the app starts once the link has come. */
    private static Intent share(InviteActivity screen, int id) {
        PickAddressTest.forgetStarted();
        screen.findViewById(id).performClick();
        return Driver.nextStarted(screen);
    }

    @Test
    public void inviteSharesTheReferralLink() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        c.ownRefCode = "AYANDA" + c.customerID;
        InviteActivity screen = WalletTest.follow(WalletTest.profile().findViewById(R.id.llInvitesFamilyNFriends), InviteActivity.class);
        assertTrue("the code came", Driver.runUntil(() -> c.ownRefCode.equals(WalletTest.text(screen, R.id.txtCode))));
        assertTrue("the invite text came", Driver.runUntil(() -> WalletTest.text(screen, R.id.txtMessage_Invite).contains("referral code")));
        String link = "https://links.shop.example/refer?type=refer&ref_code=" + c.ownRefCode;

        Intent whatsApp = share(screen, R.id.imgWhatApp_Invite);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        String text = whatsApp.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("sign up with my referral code") && text.endsWith(link));

        Intent tweet = share(screen, R.id.imgTwiiter_Invite);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString(), tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text=Get"));
        assertTrue(tweet.getData().getQueryParameter("text").contains("sign up with my referral code"));
        assertEquals(link, tweet.getData().getQueryParameter("url"));

        Intent facebook = share(screen, R.id.llFacebookShare);
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        Bundle feed = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals(link, feed.getString("link"));
        assertTrue(feed.getString("quote").contains("sign up with my referral code"));

        Intent mail = share(screen, R.id.imgEmail_Invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Link -> " + link));
        assertTrue("the screen closed", screen.isFinishing());
    }

    @Test
    public void noReferralCodeIsToldAndNothingIsShared() throws Exception {
        WalletTest.signedIn(0);   // a customer whose account has no referral code
        InviteActivity screen = WalletTest.follow(WalletTest.profile().findViewById(R.id.llInvitesFamilyNFriends), InviteActivity.class);
        PickAddressTest.forgetStarted();
        screen.findViewById(R.id.imgWhatApp_Invite).performClick();
        assertTrue(WalletTest.toast("Sign up to get your own referral code."));
        assertNull("nothing was shared", CartSteps.started(screen));
    }
}
