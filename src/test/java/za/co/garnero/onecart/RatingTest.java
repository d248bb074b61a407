package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.ReviewRatingActivity;

/** A completed order's shopper and driver are rated and tipped; a high overall rating asks for a store rating first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class RatingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static Db.Order order;

    /** The rating screen of a completed order of the test's own, as its row's star opens it. */
    private static ReviewRatingActivity ratingScreen() throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        DashboardActivity dashboard = OrderPages.signedIn(c);
        order = OrderPages.order(c[0], 4);
        RecyclerView list = OrderPages.page(OrderPages.ordersTab(dashboard), 0, R.id.rvPreviousOrder, 1);
        PickAddressTest.forgetStarted();
        OrderPages.row(list, 0).findViewById(R.id.imgRating).performClick();
        Intent open = PickAddressTest.started(dashboard, ReviewRatingActivity.class);
        ReviewRatingActivity screen = Driver.open(open);
        assertTrue("seen", Driver.runUntil(() -> order.suborders.get(0).seenOrderReview == 1));
        return screen;
    }

    private static void rate(ReviewRatingActivity screen, int shopper, int driver, int overall) {
        ((RatingBar) screen.findViewById(R.id.ratingBarShopper)).setRating(shopper);
        ((RatingBar) screen.findViewById(R.id.ratingBarDriver)).setRating(driver);
        ((RatingBar) screen.findViewById(R.id.ratingBarOverAll)).setRating(overall);
    }

    @Test
    public void ratingAndTipAreSentAfterTheStoreRatingPrompt() throws Exception {
        ReviewRatingActivity screen = ratingScreen();
        rate(screen, 5, 4, 5);
        screen.findViewById(R.id.txtTipThirty).performClick();
        screen.findViewById(R.id.btnSubmitRating).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", org.robolectric.Shadows.shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("rated", Driver.runUntil(screen::isFinishing));
        Db.SubOrder s = order.suborders.get(0);
        assertEquals(5.0, s.shopperRating, 0);
        assertEquals(4.0, s.driverRating, 0);
        assertEquals(30.0, order.tip, 0);
        assertEquals("Thank you for rating order #" + order.orderID + ". Your R30 tip has been added to it.", AddressTest.lastToast());
    }

    /** Picking R15 and then R60 sends R60: the later preset replaces the earlier one. */
    @Test
    public void theLastTipPickedIsTheOneSent() throws Exception {
        ReviewRatingActivity screen = ratingScreen();
        rate(screen, 5, 4, 5);
        screen.findViewById(R.id.txtTipFifteen).performClick();
        screen.findViewById(R.id.txtTipSixty).performClick();
        screen.findViewById(R.id.btnSubmitRating).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("rated", Driver.runUntil(screen::isFinishing));
        assertEquals(60.0, order.tip, 0);
        assertEquals("Thank you for rating order #" + order.orderID + ". Your R60 tip has been added to it.", AddressTest.lastToast());
    }

    @Test
    public void missingRatingsAndSmallTipsAreRefused() throws Exception {
        ReviewRatingActivity screen = ratingScreen();
        rate(screen, 0, 3, 3);
        screen.findViewById(R.id.btnSubmitRating).performClick();
        assertEquals("Please rate for shopper", AddressTest.lastToast());
        rate(screen, 3, 0, 3);
        screen.findViewById(R.id.btnSubmitRating).performClick();
        assertEquals("Please rate for driver", AddressTest.lastToast());
        rate(screen, 3, 3, 0);
        screen.findViewById(R.id.btnSubmitRating).performClick();
        assertEquals("Please rate for overall experience", AddressTest.lastToast());

        rate(screen, 3, 3, 3);
        screen.findViewById(R.id.txtEnterYourAmount).performClick();
        ((EditText) screen.findViewById(R.id.edtEnterTipAmount)).setText("4");
        screen.findViewById(R.id.btnSubmitRating).performClick();
        assertEquals("Enter a minimum tip of R5", AddressTest.lastToast());
        assertTrue("nothing was sent", Driver.server().db().reviews.stream().noneMatch(r -> r.orderID == order.orderID));
    }
}
