package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.fragments.CartFragment;
import za.co.garnero.onecart.server.Db;

/** A customer applies a coupon in the cart and the server's discount is shown and taken off the total. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CouponTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static CartFragment cartWithBananas(Db.Customer c) throws Exception {
        CartSteps.putInCart(c, 1001, 2);
        return CartSteps.cart(CartSteps.signIn(c));
    }

    private static void apply(CartFragment cart, String code) {
        CartSteps.type(cart, R.id.edtCoupan_Cart, code);
        cart.requireView().findViewById(R.id.txtApply_Cart).performClick();
    }

    @Test
    public void couponDiscountIsShownAndTakenOff() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartFragment cart = cartWithBananas(c);
        apply(cart, "SAVE10");
        assertTrue("the discount row", Driver.runUntil(() -> StorePages.shows(cart, R.id.llDiscountView)
                && StorePages.text(cart, R.id.txtDiscount_Cart).equals("R 10.00")));
        assertEquals("SAVE10", Driver.server().db().cart(c.customerID).couponCode);
        assertTrue(Driver.runUntil(() -> Math.abs(CartSteps.amount(cart, R.id.txtSubtotal_Cart) + CartSteps.amount(cart, R.id.txtDeliveryFee_Cart)
                + CartSteps.amount(cart, R.id.txtServiceFee_Cart) - 10 - CartSteps.amount(cart, R.id.txtCartTotal_Cart)) < 0.005));
    }

    @Test
    public void emptyAndUnknownCodesAreRefused() throws Exception {
        Db.Customer c = CartSteps.newCustomer();
        CartFragment cart = cartWithBananas(c);
        apply(cart, " ");
        assertEquals("Enter Coupon Code", AddressTest.lastToast());
        apply(cart, "BOGUS");
        assertTrue(Driver.runUntil(() -> "The coupon code BOGUS is not valid.".equals(AddressTest.lastToast())));
        assertEquals("", Driver.server().db().cart(c.customerID).couponCode);
        assertTrue(!StorePages.shows(cart, R.id.llDiscountView));
    }
}
