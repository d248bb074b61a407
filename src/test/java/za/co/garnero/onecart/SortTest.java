package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.StorePageFragment;

/** The sort list orders a store's products by price or name, either way, on its page and in its search results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SortTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static void sort(StorePageFragment page, int option) {
        page.requireView().findViewById(R.id.txtRelavance).performClick();
        StorePages.dialog().findViewById(option).performClick();
    }

    @Test
    public void sortOrdersTheStoresRows() throws Exception {
        StorePageFragment page = StorePages.open(StorePages.home(), "Fresh Market Rosebank");
        sort(page, R.id.llPriceL2H_sort);
        List<String> cheapFirst = Arrays.asList("Carrots 1kg", "Bananas 1kg", "Baby Spinach 200g", "Red Apples 1.5kg", "Avocados 4 Pack");
        assertTrue("reloaded cheapest first", Driver.runUntil(() -> StorePages.products(page, "Fruit and Veg").equals(cheapFirst)));
        assertEquals("Price(L-H)", StorePages.text(page, R.id.txtRelavance));

        sort(page, R.id.llNameZ2A_sort);
        List<String> zToA = Arrays.asList("Red Apples 1.5kg", "Carrots 1kg", "Bananas 1kg", "Baby Spinach 200g", "Avocados 4 Pack");
        assertTrue("reloaded Z to A", Driver.runUntil(() -> StorePages.products(page, "Fruit and Veg").equals(zToA)));
    }

    /** Search results are sorted on the phone, by the price the store sells at, discounted or not. */
    @Test
    public void sortOrdersSearchResultsBySellingPrice() throws Exception {
        StorePageFragment page = StorePages.open(StorePages.home(), "Fresh Market Rosebank");
        page.requireView().findViewById(R.id.txtCategory).performClick();
        StorePages.tap(StorePages.dialog().findViewById(R.id.rvCategoryList), R.id.txtCategoryName, "Fruit and Veg (5)");
        RecyclerView results = page.requireView().findViewById(R.id.rvSearch);
        assertTrue("the category's products came", Driver.runUntil(() -> StorePages.shows(page, R.id.rvSearch)
                && StorePages.rows(results, R.id.txtContent_Product).size() == 5));

        sort(page, R.id.llPriceL2H_sort);
        assertEquals(Arrays.asList("Carrots 1kg", "Bananas 1kg", "Baby Spinach 200g", "Red Apples 1.5kg", "Avocados 4 Pack"),
                StorePages.rows(results, R.id.txtContent_Product));
        sort(page, R.id.llNameA2Z_sort);
        assertEquals(Arrays.asList("Avocados 4 Pack", "Baby Spinach 200g", "Bananas 1kg", "Carrots 1kg", "Red Apples 1.5kg"),
                StorePages.rows(results, R.id.txtContent_Product));
    }
}
