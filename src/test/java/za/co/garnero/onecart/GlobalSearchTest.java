package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.algolia.search.model.ObjectID;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.StorePageFragment;
import za.co.garnero.onecart.fragments.globalSearch.GlobalSearchFragment;
import za.co.garnero.onecart.model.globalSearch.SuggestionItem;
import za.co.garnero.onecart.ui.DashboardActivity;

/** The home search suggests products, lists the mall's matches grouped by store, and goes to a store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class GlobalSearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void searchSuggestsGroupsByStoreAndGoesToAStore() throws Exception {
        DashboardActivity home = StorePages.home();
        home.findViewById(R.id.searchCardView).performClick();
        View screen = search(home).requireView();
        SearchView box = screen.findViewById(R.id.searchView);
        RecyclerView suggestions = screen.findViewById(R.id.rvSuggestions);
        box.setQuery("cream", false);
        assertTrue("suggestions came", Driver.runUntil(() -> suggestions.getAdapter() != null
                && StorePages.rows(suggestions, R.id.suggestionName).containsAll(Arrays.asList("full cream milk 2l", "hand cream 100ml"))));
        search(home).getAdapterSuggestions().setHits(Collections.singletonList(
                new SuggestionItem.Suggestion("hand cream 100ml", new ObjectID("hand cream 100ml"), null)));   // hits through the hits view
        assertEquals(Collections.singletonList("hand cream 100ml"), StorePages.rows(suggestions, R.id.suggestionName));

        RecyclerView stores = screen.findViewById(R.id.rvGlobalSearchResults);
        StorePages.tap(suggestions, R.id.suggestionName, "hand cream 100ml");
        assertTrue("the suggestion's matches", Driver.runUntil(() -> StorePages.shows(search(home), R.id.llResults)
                && StorePages.rows(stores, R.id.txtVendorName).equals(Collections.singletonList("Daily Pharmacy"))));
        RecyclerView products = StorePages.row(stores, R.id.txtVendorName, "Daily Pharmacy").findViewById(R.id.rvResultsItems);
        assertEquals(Collections.singletonList("Hand Cream 100ml"), StorePages.rows(products, R.id.txtContent_Product));

        box.setQuery("cream", true);
        List<String> both = Arrays.asList("Daily Pharmacy", "Fresh Market");
        assertTrue("matches grouped by store", Driver.runUntil(() ->
                new TreeSet<>(StorePages.rows(stores, R.id.txtVendorName)).equals(new TreeSet<>(both))));

        StorePages.row(stores, R.id.txtVendorName, "Daily Pharmacy").findViewById(R.id.txtGoToStore).performClick();
        StorePageFragment page = StorePages.shown(home);
        assertEquals("Daily Pharmacy Rosebank", StorePages.text(page, R.id.txtStorePagePickPay));
        RecyclerView found = page.requireView().findViewById(R.id.rvSearch);
        assertTrue("the store searched for it", Driver.runUntil(() -> StorePages.shows(page, R.id.rvSearch)
                && StorePages.rows(found, R.id.txtContent_Product).equals(Collections.singletonList("Hand Cream 100ml"))));
    }

    private static GlobalSearchFragment search(DashboardActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f instanceof GlobalSearchFragment) return (GlobalSearchFragment) f;
        return null;
    }
}
