package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.StorePageFragment;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;

/** A product tile opens the product's page with similar items; a product out of stock cannot be added. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ProductPageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void productPageShowsSimilarItemsAndRefusesOutOfStock() throws Exception {
        DashboardActivity home = StorePages.home();
        StorePageFragment page = StorePages.open(home, "Fresh Market Rosebank");
        RecyclerView fruit = StorePages.row(page.requireView().findViewById(R.id.rvStoreCategory), R.id.txtCategoryName, "Fruit and Veg")
                .findViewById(R.id.rvCategory);
        StorePages.row(fruit, R.id.txtContent_Product, "Avocados 4 Pack").findViewById(R.id.constraintProductView).performClick();
        ProductPageActivity product = Driver.open(Driver.nextStarted(home));

        TextView name = product.findViewById(R.id.txtProdcuctName_ProductPage);
        assertTrue("the product came", Driver.runUntil(() -> name.getText().toString().equals("Avocados 4 Pack")));
        assertEquals(View.VISIBLE, product.findViewById(R.id.txtOutOfStock).getVisibility());
        assertFalse(product.findViewById(R.id.btnAddToCart_ProductPage).isEnabled());

        RecyclerView similar = product.findViewById(R.id.rvSimilarItem_ProductPage);
        assertTrue("similar items came", Driver.runUntil(() -> similar.getAdapter() != null
                && StorePages.rows(similar, R.id.txtContent_Product).equals(Arrays.asList("Bananas 1kg", "Red Apples 1.5kg"))));
    }
}
