package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.StorePageFragment;
import za.co.garnero.onecart.fragments.deals.DealsFragment;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;

/** Each home banner leads where it says: a store searched for its text, a product, or the deals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class BannerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** Taps the banner's image and returns the screen it starts. */
    private static Intent tapBanner(DashboardActivity home, int banner) {
        ViewPager pager = home.findViewById(R.id.pager);
        View slide = (View) pager.getAdapter().instantiateItem(pager, banner);
        slide.findViewById(R.id.promotion_image).performClick();
        return Driver.nextStarted(home);
    }

    @Test
    public void bannersOpenTheStoreTheProductAndTheDeals() throws Exception {
        DashboardActivity home = StorePages.home();
        ViewPager pager = home.findViewById(R.id.pager);
        assertTrue("banners came", Driver.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));

        DashboardActivity store = Driver.open(tapBanner(home, 0));
        StorePageFragment page = StorePages.shown(store);
        assertEquals("Fresh Market Rosebank", StorePages.text(page, R.id.txtStorePagePickPay));
        RecyclerView results = page.requireView().findViewById(R.id.rvSearch);
        assertTrue("searched for the banner's text", Driver.runUntil(() -> StorePages.shows(page, R.id.rvSearch)
                && StorePages.rows(results, R.id.txtContent_Product).equals(Arrays.asList("Red Apples 1.5kg"))));

        ProductPageActivity product = Driver.open(tapBanner(home, 1));
        assertTrue("the product came", Driver.runUntil(() ->
                ((android.widget.TextView) product.findViewById(R.id.txtProdcuctName_ProductPage)).getText().toString().equals("Vitamin C 1000mg 30s")));

        DashboardActivity deals = Driver.open(tapBanner(home, 2));
        Fragment shown = deals.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        assertTrue("the deals tab", shown instanceof DealsFragment);
    }
}
