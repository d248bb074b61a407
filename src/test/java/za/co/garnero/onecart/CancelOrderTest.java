package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.DashboardActivity;

/** A placed order is cancelled with a reason from the server; with no reason chosen the dialog refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CancelOrderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void orderIsCancelledWithTheChosenReason() throws Exception {
        Db.Customer[] c = new Db.Customer[1];
        DashboardActivity dashboard = OrderPages.signedIn(c);
        Db.Order order = OrderPages.order(c[0], 0);
        RecyclerView list = OrderPages.page(OrderPages.ordersTab(dashboard), 1, R.id.ordersRecyclerView, 1);
        OrderPages.row(list, 0).findViewById(R.id.txtCancelOrder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView reasons = dialog.findViewById(R.id.reasonsRV);
        assertTrue("the reasons came", Driver.runUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getItemCount() == 4));

        dialog.findViewById(R.id.txtContinueWithCancel).performClick();
        assertEquals("Please select a reason for canceling your order.", AddressTest.lastToast());
        assertTrue(dialog.isShowing());

        ((RadioButton) OrderPages.row(reasons, 1).findViewById(R.id.rbReason)).performClick();
        dialog.findViewById(R.id.txtContinueWithCancel).performClick();
        assertTrue("cancelled", Driver.runUntil(() -> order.suborders.get(0).statusID == 11));
        assertEquals("The delivery time no longer suits me", order.cancelReason);
        assertTrue("the list was read again", Driver.runUntil(() -> list.getVisibility() != android.view.View.VISIBLE || list.getAdapter().getItemCount() == 0));
    }
}
