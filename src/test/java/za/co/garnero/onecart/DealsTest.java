package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.deals.CategorisedDealsFragment;
import za.co.garnero.onecart.fragments.deals.DealsFragment;
import za.co.garnero.onecart.fragments.deals.DealsSearchFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** This week's specials per retailer (Deals tab), one retailer's specials by category, and a search in them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DealsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The list of the newest fragment of the class on the activity, once it has rows. */
    static RecyclerView list(DashboardActivity home, Class<? extends Fragment> cls) {
        RecyclerView[] found = new RecyclerView[1];
        assertTrue(cls.getSimpleName() + " shows rows", Driver.runUntil(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) found[0] = f.getView().findViewById(R.id.rvDeals);
            }
            return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getItemCount() > 0;
        }));
        return found[0];
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The Deals tab of a guest at home. */
    static RecyclerView dealsTab(DashboardActivity home) {
        home.findViewById(R.id.llSpecialsTab).performClick();
        return list(home, DealsFragment.class);
    }

    @Test
    public void dealsTabListsEachRetailersSpecials() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        RecyclerView vendors = dealsTab(home);
        assertEquals(3, vendors.getAdapter().getItemCount());
        View first = AddToCartTest.row(vendors, 0);
        assertEquals("Fresh Market Rosebank", text(first, R.id.txtVendor));
        RecyclerView products = first.findViewById(R.id.rvDealProducts);
        assertEquals(3, products.getAdapter().getItemCount());
        View tile = AddToCartTest.row(products, 0);
        String name = text(tile, R.id.txtContent_Product);
        int productID = AddToCartTest.productID(name);
        tile.findViewById(R.id.btnAddToCart_Product).performClick();
        assertTrue("the special went into the cart", Driver.runUntil(() -> AddToCartTest.cartHolds(home, productID, 1)));
    }

    /** Taking a special's last unit out of the cart leaves it in stock when its tile is drawn again (on coming back to the app). */
    @Test
    public void removingTheLastUnitLeavesTheSpecialInStock() throws Exception {
        ActivityController<DashboardActivity> app = Robolectric.buildActivity(DashboardActivity.class,
                AddressTest.startShopping(AddressTest.addressScreen())).setup();
        DashboardActivity home = app.get();
        AddToCartTest.row(dealsTab(home), 0).findViewById(R.id.txtSeeAll).performClick();
        RecyclerView products = AddToCartTest.row(list(home, CategorisedDealsFragment.class), 0).findViewById(R.id.rvDealProducts);
        View tile = AddToCartTest.row(products, 0);
        int productID = AddToCartTest.productID(text(tile, R.id.txtContent_Product));
        tile.findViewById(R.id.btnAddToCart_Product).performClick();
        assertTrue(Driver.runUntil(() -> AddToCartTest.cartHolds(home, productID, 1)));
        tile.findViewById(R.id.decrementProductButton).performClick();
        assertTrue("the special left the cart", Driver.runUntil(() -> AddToCartTest.line(home, productID) == null));

        app.pause().resume();
        Driver.settle();
        View again = AddToCartTest.row(products, 0);
        assertTrue("the add button works", again.findViewById(R.id.btnAddToCart_Product).isEnabled());
        assertEquals(View.GONE, again.findViewById(R.id.txtOutOfStock).getVisibility());
    }

    @Test
    public void noSpecialsOnOfferShowsNoDeals() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        List<Db.Product> deals = Driver.server().db().products.stream().filter(p -> p.isDeal != 0).collect(Collectors.toList());
        deals.forEach(p -> p.isDeal = 0);
        try {
            home.findViewById(R.id.llSpecialsTab).performClick();
            assertTrue("No deals available", Driver.runUntil(() -> home.findViewById(R.id.txtNoDeals) != null
                    && home.findViewById(R.id.txtNoDeals).getVisibility() == View.VISIBLE));
        } finally {
            deals.forEach(p -> p.isDeal = 1);
        }
    }

    @Test
    public void oneRetailersSpecialsByCategory() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        AddToCartTest.row(dealsTab(home), 0).findViewById(R.id.txtSeeAll).performClick();
        RecyclerView categories = list(home, CategorisedDealsFragment.class);
        View first = AddToCartTest.row(categories, 0);
        assertEquals("Fruit and Veg", text(first, R.id.txtCategory));
        assertTrue(((RecyclerView) first.findViewById(R.id.rvDealProducts)).getAdapter().getItemCount() > 0);

        first.findViewById(R.id.txtSeeAll).performClick();
        assertTrue("the category's own page", Driver.runUntil(() -> home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategorisedDealsFragment).count() == 2));
        RecyclerView nested = list(home, CategorisedDealsFragment.class);
        assertEquals("Fruit", text(AddToCartTest.row(nested, 0), R.id.txtCategory));
    }

    @Test
    public void searchARetailersSpecialsAndIgnoreAnEmptyQuery() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        AddToCartTest.row(dealsTab(home), 0).findViewById(R.id.txtSeeAll).performClick();
        list(home, CategorisedDealsFragment.class);
        CategorisedDealsFragment page = (CategorisedDealsFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategorisedDealsFragment).findFirst().get();
        EditText search = page.getView().findViewById(R.id.edtSearch);
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Driver.runUntil(() -> true);
        assertTrue("an empty query is ignored", home.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DealsSearchFragment));
        search.setText("cheddar");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = list(home, DealsSearchFragment.class);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Cheddar Cheese 400g", text(AddToCartTest.row(results, 0), R.id.txtContent_Product));
    }
}
