package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.StorePageFragment;

/** A store's page shows its name, its specials, favourites and top sellers, its categories with products and its in-store banners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class StorePageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void storeTileOpensItsPage() throws Exception {
        StorePageFragment page = StorePages.open(StorePages.home(), "Fresh Market Rosebank");
        assertEquals("Fresh Market Rosebank", StorePages.text(page, R.id.txtStorePagePickPay));
        assertEquals("Categories (3)", StorePages.text(page, R.id.txtCategory));
        RecyclerView rows = page.requireView().findViewById(R.id.rvStoreCategory);
        assertEquals(Arrays.asList("Deals", "Your Favourites", "Top Sellers", "Fruit and Veg", "Dairy", "Drinks"),
                StorePages.rows(rows, R.id.txtCategoryName));
        assertEquals(Arrays.asList("Full Cream Milk 2L", "Cheddar Cheese 400g"), StorePages.products(page, "Dairy"));

        ViewPager banners = page.requireView().findViewById(R.id.pager);
        assertTrue("the store's own banner came", Driver.runUntil(() -> banners.getAdapter() != null));
        assertEquals(1, banners.getAdapter().getCount());
    }
}
