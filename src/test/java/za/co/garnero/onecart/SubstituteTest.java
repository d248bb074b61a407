package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.custom.AddSubstituteFromCartDialog;
import za.co.garnero.onecart.custom.AddToCartDialog;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.helper.SharedPrefManager;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProductPageActivity;

/** In the add-to-cart dialog the shopper says what to do if the item is out of stock; a substitute is picked from similar products. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SubstituteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The dialog of a product just added from its page (a guest's first top seller). */
    static Dialog addedDialog(DashboardActivity home) throws Exception {
        ProductPageActivity page = WishlistTest.firstTopSeller(home);
        View add = page.findViewById(R.id.btnAddToCart_ProductPage);
        assertTrue(Driver.runUntil(() -> add.getVisibility() == View.VISIBLE));
        add.performClick();
        assertTrue(Driver.runUntil(() -> AddToCartTest.shown(AddToCartDialog.class) != null));
        return AddToCartTest.shown(AddToCartDialog.class);
    }

    /** Picks an out-of-stock option, and returns the label shown once the cart's line holds it. */
    static String option(Dialog dialog, int choice) {
        dialog.findViewById(R.id.txtOutOfStock).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cvOutOfStockOption).getVisibility());
        dialog.findViewById(choice).performClick();
        String label = ((TextView) dialog.findViewById(R.id.txtStockOption)).getText().toString();
        int id = ((AddToCartDialog) dialog).getProductID();
        assertTrue("the choice reached the cart", Driver.runUntil(() -> AddToCartTest.line(dialog.getContext(), id) != null
                && label.equals(AddToCartTest.line(dialog.getContext(), id).substitutionOption)));
        return label;
    }

    @Test
    public void eachOutOfStockChoiceAndAChosenSubstitute() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        Dialog dialog = addedDialog(home);
        android.content.Context app = dialog.getContext();
        int id = ((AddToCartDialog) dialog).getProductID();
        assertEquals(app.getString(R.string.let_the_shopper_choose), option(dialog, R.id.txtShopperChoose));
        assertEquals(app.getString(R.string.i_don_t_want_a_substitute), option(dialog, R.id.txtDontSubstitute));
        assertEquals(app.getString(R.string.choose_substitute_for_me), option(dialog, R.id.txtSubstituteForMe));
        assertTrue("the quantity stays", Driver.runUntil(() -> AddToCartTest.cartHolds(app, id, 1)
                && ((TextView) dialog.findViewById(R.id.txtQtyDialog)).getText().toString().equals("1")));

        dialog.findViewById(R.id.txtOutOfStock).performClick();
        dialog.findViewById(R.id.txtSubstituteNow).performClick();
        assertEquals(app.getString(R.string.i_ll_choose_a_substitute_now), ((TextView) dialog.findViewById(R.id.txtStockOption)).getText().toString());
        RecyclerView similar = dialog.findViewById(R.id.rvSubstitute);
        assertTrue("similar products came", Driver.runUntil(() -> similar.getAdapter().getItemCount() > 0));
        View first = AddToCartTest.row(similar, 0);
        String name = ((TextView) first.findViewById(R.id.txtContent_Substitute)).getText().toString();
        first.findViewById(R.id.btnAddToCart_Substitute).performClick();
        int chosen = AddToCartTest.productID(name);
        assertEquals(chosen, PrefUtils.getSubstituteId(app));
        assertTrue("the substitute reached the cart", Driver.runUntil(() -> AddToCartTest.cartHolds(app, id, 1)
                && Integer.valueOf(chosen).equals(AddToCartTest.line(app, id).substituteProductID)));
        assertEquals(app.getString(R.string.i_ll_choose_a_substitute_now), AddToCartTest.line(app, id).substitutionOption);

        EditText search = dialog.findViewById(R.id.edtSubstitute);
        search.setText("b");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.char_validation), AddressTest.lastToast());

        AddToCartTest.row(similar, 0).findViewById(R.id.txtDecrement_Substitute).performClick();
        assertTrue("the substitute was taken away", Driver.runUntil(() -> AddToCartTest.line(app, id).substituteProductID == null));
        RecyclerView lines = AddToCartTest.row(CartSteps.cart(home).requireView().findViewById(R.id.rvCart), 0).findViewById(R.id.rvCartSubList);
        AddToCartTest.row(lines, 0).findViewById(R.id.txtIncrement_SubCart).performClick();
        assertTrue("the cart line's + works", Driver.runUntil(() -> AddToCartTest.cartHolds(app, id, 2)));
        assertNotEquals(app.getString(R.string.i_ll_choose_a_substitute_now), AddToCartTest.line(app, id).substitutionOption);
    }

    /** While a substitute is still to be picked, each + of the dialog raises the quantity by one. */
    @Test
    public void plusCountsWhileChoosingASubstitute() throws Exception {
        Dialog dialog = addedDialog(AddToCartTest.guestAtHome());
        android.content.Context app = dialog.getContext();
        int id = ((AddToCartDialog) dialog).getProductID();
        assertTrue(Driver.runUntil(() -> AddToCartTest.cartHolds(app, id, 1)));
        dialog.findViewById(R.id.txtOutOfStock).performClick();
        dialog.findViewById(R.id.txtSubstituteNow).performClick();
        RecyclerView similar = dialog.findViewById(R.id.rvSubstitute);
        assertTrue("similar products came", Driver.runUntil(() -> similar.getAdapter().getItemCount() > 0));

        dialog.findViewById(R.id.txtIncrement_Dialog).performClick();
        assertTrue(Driver.runUntil(() -> AddToCartTest.cartHolds(app, id, 2)));
        dialog.findViewById(R.id.txtIncrement_Dialog).performClick();
        assertTrue("the second + makes 3", Driver.runUntil(() -> AddToCartTest.cartHolds(app, id, 3)
                && AddToCartTest.shows(dialog.getWindow().getDecorView(), R.id.txtQtyDialog, "3")));
    }

    /** The substitute dialog of a cart line of Fresh Market, opened from the cart. */
    static Dialog lineDialog(CartFragment cart, String product) {
        CartLineTest.line(cart, "Fresh Market - Rosebank", product).findViewById(R.id.txtSubstitute_SubCart).performClick();
        return AddToCartTest.shown(AddSubstituteFromCartDialog.class);
    }

    @Test
    public void cartLineChoicesKeepTheQuantityAndReachTheOrder() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        c.phone = "0821234567";
        c.walletBalance = 500;
        CartSteps.putInCart(c, 1001, 3);
        CartSteps.putInCart(c, 1002, 2);
        CartSteps.putInCart(c, 1008, 1);
        DashboardActivity home = CartSteps.signIn(c);
        CartFragment cart = CartSteps.cart(home);
        String none = home.getString(R.string.i_don_t_want_a_substitute), now = home.getString(R.string.i_ll_choose_a_substitute_now);

        lineDialog(cart, "Bananas 1kg").findViewById(R.id.llSubstituteOption4).performClick();
        Dialog apples = lineDialog(cart, "Red Apples 1.5kg");
        apples.findViewById(R.id.llSubstituteOption2).performClick();
        StorePages.row(CartSteps.filled(apples.findViewById(R.id.rvSubstitute_Cart)), R.id.txtContent_Substitute, "Bananas 1kg")
                .findViewById(R.id.btnAddToCart_Substitute).performClick();
        assertTrue("each line keeps its quantity and takes its choice", Driver.runUntil(() -> {
            Db.CartItem bananas = AddToCartTest.line(home, 1001), line = AddToCartTest.line(home, 1002);
            return bananas.quantity == 3 && none.equals(bananas.substitutionOption)
                    && line.quantity == 2 && now.equals(line.substitutionOption) && Integer.valueOf(1001).equals(line.substituteProductID);
        }));
        assertTrue("the app's cart has both choices", Driver.runUntil(() -> SharedPrefManager.Companion.getCartData(home).getVendors().get(0)
                .getProducts().stream().filter(p -> p.getSubstitutionOption() != null).count() == 2));
        assertTrue("the stored option is selected", ((RadioButton) lineDialog(cart, "Bananas 1kg").findViewById(R.id.rbtnSubstituteOption4)).isChecked());
        apples = lineDialog(cart, "Red Apples 1.5kg");
        assertTrue(((RadioButton) apples.findViewById(R.id.rbtnSubstituteOption2)).isChecked());
        CartSteps.filled(apples.findViewById(R.id.rvSubstitute_Cart));

        cart.requireView().findViewById(R.id.rlCheckout).performClick();
        CheckOutActivity screen = Driver.open(Driver.nextStarted(home));
        RecyclerView times = screen.findViewById(R.id.rvDeliveryTimeCheckOut);
        assertTrue("the delivery slots came", Driver.runUntil(() -> times.getAdapter() != null && times.getAdapter().getItemCount() > 0));
        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        Checkouts.pay(screen);
        java.util.Map<Integer, String> options = new java.util.TreeMap<>();
        for (Db.OrderLine l : Checkouts.lastOrder(c).suborders.get(0).lines) options.put(l.productID, l.substitutionOption + " " + l.substituteProductID);
        assertEquals("{1001=" + none + " null, 1002=" + now + " 1001, 1008=" + home.getString(R.string.recommend_subs_to_me) + " null}", options.toString());
    }
}
