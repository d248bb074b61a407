package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;

/** The profile's Help opens the help desk's screen, with the customer as the help desk's identity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class HelpTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void helpOpensTheHelpCenter() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        WalletTest.follow(WalletTest.profile().findViewById(R.id.llHelp), HelpCenterActivity.class);
        AnonymousIdentity identity = (AnonymousIdentity) Zendesk.INSTANCE.getIdentity();
        assertEquals(c.email, identity.getEmail());
        assertEquals("Ayanda Nkosi", identity.getName());
    }
}
