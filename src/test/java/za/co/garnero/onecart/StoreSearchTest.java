package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.StorePageFragment;

/** Typing in a store's search box shows that store's matching products; clearing it brings the categories back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class StoreSearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void searchShowsTheStoresMatchesAndBlankResets() throws Exception {
        StorePageFragment page = StorePages.open(StorePages.home(), "Fresh Market Rosebank");
        SearchView box = page.requireView().findViewById(R.id.storeSearchView);
        RecyclerView results = page.requireView().findViewById(R.id.rvSearch);
        box.setQuery("red", false);
        assertTrue("the matches came", Driver.runUntil(() -> StorePages.shows(page, R.id.rvSearch)
                && StorePages.rows(results, R.id.txtContent_Product).size() == 2));
        assertTrue(StorePages.rows(results, R.id.txtContent_Product).containsAll(Arrays.asList("Red Apples 1.5kg", "Red Wine 750ml")));

        box.setQuery("vitamin", true);      // another store's product
        assertTrue("nothing found", Driver.runUntil(() -> StorePages.shows(page, R.id.emptyview_Storepage)));
        assertFalse(StorePages.shows(page, R.id.rvSearch));

        box.setQuery("", false);
        assertTrue("the categories are back", Driver.runUntil(() -> StorePages.shows(page, R.id.rvStoreCategory)));
        assertFalse(StorePages.shows(page, R.id.rvSearch));
        assertFalse(StorePages.shows(page, R.id.emptyview_Storepage));
        assertEquals("Categories (3)", StorePages.text(page, R.id.txtCategory));
    }
}
