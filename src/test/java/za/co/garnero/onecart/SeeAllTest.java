package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.SeeAllFragment;
import za.co.garnero.onecart.fragments.StorePageFragment;
import za.co.garnero.onecart.ui.DashboardActivity;

/** The home page's "See all" links list all of the mall's deals, top sellers and stores; a store opens its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SeeAllTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static SeeAllFragment seeAll(DashboardActivity home, int link) {
        RecyclerView stores = home.findViewById(R.id.rvAllStores);
        assertTrue("home page loaded", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() > 0));
        home.findViewById(link).performClick();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        assertTrue(shown instanceof SeeAllFragment);
        return (SeeAllFragment) shown;
    }

    @Test
    public void seeAllListsDealsTopSellersAndStores() throws Exception {
        DashboardActivity home = StorePages.home();
        SeeAllFragment deals = seeAll(home, R.id.txtSeeAllTodaySpecial);
        assertEquals("Deals", StorePages.text(deals, R.id.txtSeeAllType));
        assertEquals(new TreeSet<>(Arrays.asList("Red Apples 1.5kg", "Baby Spinach 200g", "Cheddar Cheese 400g", "Vitamin C 1000mg 30s", "Seed Loaf")),
                new TreeSet<>(StorePages.rows(deals.requireView().findViewById(R.id.rvSeeAll), R.id.txtContent)));

        home.onBackPressed();
        SeeAllFragment topSellers = seeAll(home, R.id.txtSeeAllTopSellersProducts);
        assertEquals("Top Sellers", StorePages.text(topSellers, R.id.txtSeeAllType));
        assertEquals(new TreeSet<>(Arrays.asList("Bananas 1kg", "Full Cream Milk 2L", "Paracetamol 500mg 24s", "White Bread 700g")),
                new TreeSet<>(StorePages.rows(topSellers.requireView().findViewById(R.id.rvSeeAll), R.id.txtContent)));

        home.onBackPressed();
        SeeAllFragment stores = seeAll(home, R.id.txtSeeAllStores);
        assertEquals("All stores", StorePages.text(stores, R.id.txtSeeAllType));
        RecyclerView tiles = stores.requireView().findViewById(R.id.rvSeeAll);
        assertEquals(Arrays.asList("Fresh Market groceries", "Daily Pharmacy health", "Corner Bakery bread"), StorePages.rows(tiles, R.id.txtStoreName_StoreDetail));
        StorePages.tap(tiles, R.id.txtStoreName_StoreDetail, "Daily Pharmacy health");
        StorePageFragment page = StorePages.shown(home);
        assertEquals("Daily Pharmacy Rosebank", StorePages.text(page, R.id.txtStorePagePickPay));
    }
}
