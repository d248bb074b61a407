package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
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
import za.co.garnero.onecart.ui.DashboardActivity;

/** A store's category list narrows its products to a category, then to one of its sub-categories. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CategoryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static List<String> found(StorePageFragment page) {
        return new java.util.ArrayList<>(new TreeSet<>(StorePages.rows(page.requireView().findViewById(R.id.rvSearch), R.id.txtContent_Product)));
    }

    @Test
    public void categoryThenSubCategoryNarrowTheProducts() throws Exception {
        StorePageFragment page = StorePages.open(StorePages.home(), "Fresh Market Rosebank");
        page.requireView().findViewById(R.id.txtCategory).performClick();
        RecyclerView categories = StorePages.dialog().findViewById(R.id.rvCategoryList);
        assertEquals(Arrays.asList("Fruit and Veg (5)", "Dairy (2)", "Drinks (2)"), StorePages.rows(categories, R.id.txtCategoryName));
        StorePages.tap(categories, R.id.txtCategoryName, "Dairy (2)");
        assertTrue("the category's products came", Driver.runUntil(() -> StorePages.shows(page, R.id.rvSearch)
                && found(page).equals(Arrays.asList("Cheddar Cheese 400g", "Full Cream Milk 2L"))));
        assertEquals("Dairy > In All Categories", StorePages.text(page, R.id.txtAlgoliaCategoryName));
        assertEquals("Categories (2)", StorePages.text(page, R.id.txtCategory));

        page.requireView().findViewById(R.id.txtCategory).performClick();
        RecyclerView subCategories = StorePages.dialog().findViewById(R.id.rvCategoryList);
        assertEquals(Arrays.asList("Dairy > Milk", "Dairy > Cheese"), StorePages.rows(subCategories, R.id.txtCategoryName));
        StorePages.tap(subCategories, R.id.txtCategoryName, "Dairy > Cheese");
        assertTrue("the sub-category's products came", Driver.runUntil(() -> StorePages.shows(page, R.id.rvSearch)
                && found(page).equals(Collections.singletonList("Cheddar Cheese 400g"))));

        // Clearing the box ends the category browse: the blank search that follows leaves the rows shown.
        ((SearchView) page.requireView().findViewById(R.id.storeSearchView)).setQuery("", false);
        long settled = System.currentTimeMillis() + 2000;
        Driver.runUntil(() -> System.currentTimeMillis() > settled);
        assertTrue(StorePages.shows(page, R.id.rvStoreCategory));
        assertFalse(StorePages.shows(page, R.id.rvSearch));
    }

    /** A category row's "See all" opens that category's page, with its own sub-categories as rows. */
    @Test
    public void categoryRowOpensTheCategorysPage() throws Exception {
        DashboardActivity home = StorePages.home();
        StorePageFragment store = StorePages.open(home, "Fresh Market Rosebank");
        StorePages.row(store.requireView().findViewById(R.id.rvStoreCategory), R.id.txtCategoryName, "Fruit and Veg")
                .findViewById(R.id.txtSeeAllStoreCategory).performClick();
        assertTrue("the category's page came", Driver.runUntil(() -> StorePages.shown(home) != store));
        StorePageFragment page = StorePages.shown(home);
        assertEquals("Categories (2)", StorePages.text(page, R.id.txtCategory));
        assertTrue(StorePages.rows(page.requireView().findViewById(R.id.rvStoreCategory), R.id.txtCategoryName)
                .containsAll(Arrays.asList("Fruit", "Vegetables")));
        assertEquals(Arrays.asList("Baby Spinach 200g", "Carrots 1kg"), StorePages.products(page, "Vegetables"));
    }
}
