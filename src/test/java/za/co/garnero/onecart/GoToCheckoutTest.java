package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CartEmptyViewActivity;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;

/** A customer goes from the cart to checkout with its totals; a guest is sent to sign in; an empty cart does not go. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class GoToCheckoutTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void cartGoesToCheckoutWithItsTotals() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartSteps.putInCart(c, 1001, 2);
        DashboardActivity home = CartSteps.signIn(c);
        CartFragment cart = CartSteps.cart(home);
        cart.requireView().findViewById(R.id.rlCheckout).performClick();
        Intent next = Driver.nextStarted(home);
        assertEquals(CheckOutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CartSteps.amount(cart, R.id.txtCartTotal_Cart), next.getDoubleExtra("cartTotal", 0), 0.005);
        assertEquals(CartSteps.amount(cart, R.id.txtDeliveryFee_Cart), next.getDoubleExtra("deliveryFeeTotal", 0), 0.005);
        assertEquals(CartSteps.amount(cart, R.id.txtServiceFee_Cart), next.getDoubleExtra("serviceFeeTotal", 0), 0.005);
    }

    @Test
    public void guestSignsInFirstAndEmptyCartDoesNotGo() throws Exception {
        DashboardActivity guest = StorePages.home();
        Db.Customer guestCustomer = CartSteps.sessionCustomer(guest);
        CartSteps.putInCart(guestCustomer, 1001, 1);
        CartFragment cart = CartSteps.cart(guest);
        cart.requireView().findViewById(R.id.rlCheckout).performClick();
        Intent next = Driver.nextStarted(guest);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("checkout", next.getStringExtra("isFrom"));

        Driver.server().db().cart(guestCustomer.customerID).items.clear(); // sign-in would bring the guest's cart along
        DashboardActivity home = CartSteps.signIn(CartSteps.newCustomer());
        CartFragment empty = CartSteps.tab(home, R.id.llCartTab, CartFragment.class);
        assertEquals(CartEmptyViewActivity.class.getName(), Driver.nextStarted(home).getComponent().getClassName());
        empty.requireView().findViewById(R.id.rlCheckout).performClick();
        assertNull(CartSteps.started(home));
    }
}
