package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;

/** The delivery dates and slots come from the server; the picked date and time are the order's slot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DeliverySlotTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static View row(RecyclerView list, int position) {
        StorePages.layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void pickedDateAndTimeAreBooked() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        screen.findViewById(R.id.txtEditDeliveryDateTime).performClick();
        RecyclerView dates = screen.findViewById(R.id.rvDeliveryDateCheckOut);
        RecyclerView times = screen.findViewById(R.id.rvDeliveryTimeCheckOut);
        assertTrue("more than one date", dates.getAdapter().getItemCount() > 1);
        String date = ((TextView) row(dates, 1).findViewById(R.id.txtDateCheckout)).getText().toString();
        RecyclerView.Adapter<?> firstDay = times.getAdapter();
        row(dates, 1).findViewById(R.id.txtDateCheckout).performClick();
        assertTrue("the day's slots came", Driver.runUntil(() -> times.getAdapter() != firstDay && times.getAdapter().getItemCount() > 0));
        int last = times.getAdapter().getItemCount() - 1;
        String from = ((TextView) row(times, last).findViewById(R.id.txtTimeFrom)).getText().toString();
        row(times, last).performClick();
        assertTrue(((TextView) screen.findViewById(R.id.txtDeliveryDateTimeDescription)).getText().toString().contains(from));

        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        Date slot = new Date(Checkouts.lastOrder(c).timeslot);
        assertTrue(date + " holds the booked day", date.contains(new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(slot)));
        assertEquals(from, new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(slot));
    }
}
