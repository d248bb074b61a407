package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import za.co.garnero.onecart.ui.AddressActivity;
import za.co.garnero.onecart.ui.SplashActivity;
import za.co.garnero.onecart.ui.onboarding.OnBoardingActivity;

/** From the first start, through onboarding (Next, Skip) to the address screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Answers the location permission dialog the activity asked for, as a user tapping Allow. */
    private static void allowLocation(Activity activity) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the location permission was asked for", asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Driver.runUntil(() -> true);
    }

    @Test
    public void nextThenSkipReachesAddressScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent toOnboarding = Driver.nextStarted(splash);
        assertNotNull(toOnboarding);
        OnBoardingActivity onboarding = Driver.open(toOnboarding);

        androidx.viewpager.widget.ViewPager pager = onboarding.findViewById(R.id.viewPager);
        onboarding.findViewById(R.id.btnNext).performClick();   // page one asks for location first
        allowLocation(onboarding);                               // ... and moves on once allowed
        assertEquals(1, pager.getCurrentItem());
        onboarding.findViewById(R.id.btnNext).performClick();
        Driver.runUntil(() -> true);
        assertEquals(2, pager.getCurrentItem());

        onboarding.findViewById(R.id.btnSkip).performClick();   // the first skip asks for location once more
        onboarding.findViewById(R.id.btnSkip).performClick();
        Intent next = Driver.nextStarted(onboarding);
        assertNotNull("a screen was started", next);
        assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
    }
}
