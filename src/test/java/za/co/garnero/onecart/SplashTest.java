package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import za.co.garnero.onecart.server.BackendServer;
import za.co.garnero.onecart.ui.SplashActivity;
import za.co.garnero.onecart.ui.onboarding.OnBoardingActivity;

/** A first start makes a guest session on the server and opens onboarding. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Driver.server();
    }

    @Test
    public void firstStartMakesGuestAndOpensOnboarding() {
        int customers = server.db().customers.size();
        int sessions = server.db().sessions.size();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Driver.nextStarted(splash);

        assertTrue("a new guest customer", server.db().customers.size() > customers);
        assertTrue("a guest session", server.db().sessions.size() > sessions);
        assertTrue("the new customer is a guest", !server.db().customers.get(server.db().customers.size() - 1).isReal);
        assertNotNull("a screen was started", next);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
