package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.ShoppingListFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ProfileShoppingListActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.profile.ProfileActivity;

/** A customer sees the shopping lists on the Lists tab and in the profile; a guest is asked to sign in; no lists shows the empty state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ListsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void listsShowOnTheTabAndInTheProfile() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.newList(c, "Weekly", 1001, 2001);
        CartSteps.newList(c, "Party", 3003);
        DashboardActivity home = CartSteps.signIn(c);
        ShoppingListFragment tab = CartSteps.tab(home, R.id.llShoppingListsTab, ShoppingListFragment.class);
        RecyclerView rows = CartSteps.filled(tab.requireView().findViewById(R.id.rvSL));
        assertEquals(Arrays.asList("Weekly", "Party"), StorePages.rows(rows, R.id.txtSLTopTitle));
        assertEquals(Arrays.asList("2 Item(s)", "1 Item(s)"), StorePages.rows(rows, R.id.txtSLItem));

        tab.requireView().findViewById(R.id.imgAdmin).performClick();
        ProfileActivity profile = Driver.open(Driver.nextStarted(home));
        profile.findViewById(R.id.llCreateAShoppingList).performClick();
        ProfileShoppingListActivity lists = Driver.open(Driver.nextStarted(profile));
        assertEquals(Arrays.asList("Weekly", "Party"), StorePages.rows(CartSteps.filled(lists.findViewById(R.id.rvSL)), R.id.txtSLTopTitle));
    }

    @Test
    public void guestIsAskedToSignInAndNoListsShowsTheEmptyState() throws Exception {
        DashboardActivity guest = StorePages.home();
        ShoppingListFragment tab = CartSteps.tab(guest, R.id.llShoppingListsTab, ShoppingListFragment.class);
        assertTrue(StorePages.shows(tab, R.id.emptyview_shoppingList_login));
        assertEquals("Sign In", StorePages.text(tab, R.id.btnEmptyview));
        tab.requireView().findViewById(R.id.btnEmptyview).performClick();
        Intent next = Driver.nextStarted(guest);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());

        DashboardActivity home = CartSteps.signIn(CartSteps.newCustomer());
        ShoppingListFragment none = CartSteps.tab(home, R.id.llShoppingListsTab, ShoppingListFragment.class);
        assertTrue("the empty state", Driver.runUntil(() -> StorePages.shows(none, R.id.emptyview_shoppinglist)));
        assertEquals("No Shopping List Found", StorePages.text(none, R.id.txtNoResults));
    }
}
