package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.StorePageFragment;

/** From a store's page, the store list of the mall switches the page to another store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class StoreSwitchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void storeListSwitchesToAnotherStoreOfTheMall() throws Exception {
        StorePageFragment page = StorePages.open(StorePages.home(), "Fresh Market Rosebank");
        page.requireView().findViewById(R.id.llStorePagePickPay).performClick();
        RecyclerView stores = StorePages.dialog().findViewById(R.id.rvStoreList);
        assertEquals(Arrays.asList("Fresh Market Rosebank", "Daily Pharmacy Rosebank", "Corner Bakery Rosebank"),
                StorePages.rows(stores, R.id.txtStorePageList));

        StorePages.tap(stores, R.id.txtStorePageList, "Daily Pharmacy Rosebank");
        RecyclerView rows = page.requireView().findViewById(R.id.rvStoreCategory);
        assertTrue("the other store's page came", Driver.runUntil(() ->
                StorePages.text(page, R.id.txtStorePagePickPay).equals("Daily Pharmacy Rosebank")
                        && StorePages.rows(rows, R.id.txtCategoryName).contains("Health")));
        assertEquals("Categories (2)", StorePages.text(page, R.id.txtCategory));
        assertEquals(Arrays.asList("Paracetamol 500mg 24s", "Vitamin C 1000mg 30s"), StorePages.products(page, "Health"));
    }
}
