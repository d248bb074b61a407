package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;
import za.co.garnero.onecart.ui.runningLowItems.RunningLowItemBottomFragment;
import za.co.garnero.onecart.ui.runningLowItems.RunningLowItemsActivity;

/** A product that has run out offers a replacement; the replacement chosen goes into the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class RunningLowTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The replacement screen of the avocados (none in stock), opened from the sheet on their product page. */
    static RunningLowItemsActivity replacements() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        ProductPageActivity.Companion.launchActivity(home, 1003, 1, 11);
        ProductPageActivity page = Driver.open(Driver.nextStarted(home));
        Fragment[] sheet = new Fragment[1];
        assertTrue("the sheet is shown", Driver.runUntil(() -> (sheet[0] = page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RunningLowItemBottomFragment).findFirst().orElse(null)) != null && sheet[0].getView() != null));
        sheet[0].getView().findViewById(R.id.approveReplacementBtn).performClick();
        return Driver.open(Driver.nextStarted(page));
    }

    @Test
    public void replacementGoesIntoTheCart() throws Exception {
        RunningLowItemsActivity screen = replacements();
        assertEquals("Avocados 4 Pack", ((TextView) screen.findViewById(R.id.replacement_product_description)).getText().toString());
        RecyclerView similar = screen.findViewById(R.id.rvReplacements);
        assertTrue("similar products came", Driver.runUntil(() -> similar.getAdapter() != null && similar.getAdapter().getItemCount() > 0));
        View tile = AddToCartTest.row(similar, 0);
        String name = ((TextView) tile.findViewById(R.id.txtContent_Product)).getText().toString();
        int chosen = AddToCartTest.productID(name);
        tile.findViewById(R.id.btnAddToCart_Product).performClick();
        assertTrue(Driver.runUntil(() -> AddToCartTest.cartHolds(screen, chosen, 1) && screen.isFinishing()));
        assertEquals("Substitute chosen", AddressTest.lastToast());
    }

    @Test
    public void searchedReplacementGoesIntoTheCartAndOneCharacterIsRefused() throws Exception {
        RunningLowItemsActivity screen = replacements();
        EditText search = screen.findViewById(R.id.edtSearchReplacements);
        search.setText("a");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(screen.getString(R.string.char_validation), AddressTest.lastToast());

        search.setText("carrots");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = screen.findViewById(R.id.rvSearchReplacements);
        assertTrue("the search found them", Driver.runUntil(() -> found.getAdapter().getItemCount() > 0));
        View tile = AddToCartTest.row(found, 0);
        assertEquals("Carrots 1kg", ((TextView) tile.findViewById(R.id.txtContent_Product)).getText().toString());
        tile.findViewById(R.id.btnAddToCart_Product).performClick();
        assertTrue(Driver.runUntil(() -> AddToCartTest.cartHolds(screen, 1004, 1) && screen.isFinishing()));
    }
}
