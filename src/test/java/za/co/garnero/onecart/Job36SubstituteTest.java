package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.custom.AddToCartDialog;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;

/** Job 36: in the add-to-cart dialog the shopper says what to do if the item is out of stock; a substitute is picked from similar products. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class Job36SubstituteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The dialog of a product just added from its page (a guest's first top seller). */
    static Dialog addedDialog() throws Exception {
        DashboardActivity home = Job35AddToCartTest.guestAtHome();
        ProductPageActivity page = Job37WishlistTest.firstTopSeller(home);
        View add = page.findViewById(R.id.btnAddToCart_ProductPage);
        assertTrue(Driver.runUntil(() -> add.getVisibility() == View.VISIBLE));
        add.performClick();
        assertTrue(Driver.runUntil(() -> Job35AddToCartTest.shown(AddToCartDialog.class) != null));
        return Job35AddToCartTest.shown(AddToCartDialog.class);
    }

    /** Picks an out-of-stock option, and returns the label shown once the cart's line holds it. */
    static String option(Dialog dialog, int choice) {
        dialog.findViewById(R.id.txtOutOfStock).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cvOutOfStockOption).getVisibility());
        dialog.findViewById(choice).performClick();
        String label = ((TextView) dialog.findViewById(R.id.txtStockOption)).getText().toString();
        int id = ((AddToCartDialog) dialog).getProductID();
        assertTrue("the choice reached the cart", Driver.runUntil(() -> Job35AddToCartTest.line(dialog.getContext(), id) != null
                && label.equals(Job35AddToCartTest.line(dialog.getContext(), id).substitutionOption)));
        return label;
    }

    @Test
    public void eachOutOfStockChoiceAndAChosenSubstitute() throws Exception {
        Dialog dialog = addedDialog();
        android.content.Context app = dialog.getContext();
        int id = ((AddToCartDialog) dialog).getProductID();
        assertEquals(app.getString(R.string.let_the_shopper_choose), option(dialog, R.id.txtShopperChoose));
        assertEquals(app.getString(R.string.i_don_t_want_a_substitute), option(dialog, R.id.txtDontSubstitute));
        assertEquals(app.getString(R.string.choose_substitute_for_me), option(dialog, R.id.txtSubstituteForMe));
        assertTrue("the quantity stays", Driver.runUntil(() -> Job35AddToCartTest.cartHolds(app, id, 1)
                && ((TextView) dialog.findViewById(R.id.txtQtyDialog)).getText().toString().equals("1")));

        dialog.findViewById(R.id.txtOutOfStock).performClick();
        dialog.findViewById(R.id.txtSubstituteNow).performClick();
        assertEquals(app.getString(R.string.i_ll_choose_a_substitute_now), ((TextView) dialog.findViewById(R.id.txtStockOption)).getText().toString());
        RecyclerView similar = dialog.findViewById(R.id.rvSubstitute);
        assertTrue("similar products came", Driver.runUntil(() -> similar.getAdapter().getItemCount() > 0));
        View first = Job35AddToCartTest.row(similar, 0);
        String name = ((TextView) first.findViewById(R.id.txtContent_Substitute)).getText().toString();
        first.findViewById(R.id.btnAddToCart_Substitute).performClick();
        int chosen = Job35AddToCartTest.productID(name);
        assertEquals(chosen, PrefUtils.getSubstituteId(app));
        assertTrue("the substitute reached the cart", Driver.runUntil(() -> Job35AddToCartTest.cartHolds(app, id, 1)
                && Integer.valueOf(chosen).equals(Job35AddToCartTest.line(app, id).substituteProductID)));
        assertEquals(app.getString(R.string.i_ll_choose_a_substitute_now), Job35AddToCartTest.line(app, id).substitutionOption);

        EditText search = dialog.findViewById(R.id.edtSubstitute);
        search.setText("b");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.char_validation), Job3AddressTest.lastToast());
    }
}
