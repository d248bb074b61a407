package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.ui.DashboardActivity;

/** The home page shows the mall's stores, banners and next delivery slot; switching mall reloads them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class HomeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static String storeName(RecyclerView stores, int row) {
        RecyclerView.ViewHolder holder = stores.getAdapter().createViewHolder(stores, 0);
        stores.getAdapter().bindViewHolder(holder, row);
        return ((TextView) holder.itemView.findViewById(R.id.txtStoreName_AllStores)).getText().toString();
    }

    @Test
    public void homeShowsTheMallAndSwitchesMall() throws Exception {
        DashboardActivity home = Driver.open(AddressTest.startShopping(AddressTest.addressScreen()));
        RecyclerView stores = home.findViewById(R.id.rvAllStores);
        RecyclerView malls = home.findViewById(R.id.rvMallNames);
        assertTrue("the mall's stores came", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() > 0));
        assertEquals(3, stores.getAdapter().getItemCount());
        assertEquals("Fresh Market Rosebank", storeName(stores, 0));
        ViewPager banners = home.findViewById(R.id.pager);
        TextView slot = home.findViewById(R.id.txtNextTimeSlot);
        assertTrue("banners and slot came", Driver.runUntil(() -> banners.getAdapter() != null && banners.getAdapter().getCount() > 0
                && slot.getText().toString().startsWith("Next time slot: ")));

        assertTrue("a second mall is in reach", malls.getAdapter().getItemCount() > 1);
        malls.measure(0, 0);
        malls.layout(0, 0, 2000, 200);
        malls.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtMallName).performClick();
        assertEquals(2, stores.getAdapter().getItemCount());
        assertEquals("Fresh Market Sandton", storeName(stores, 0));
    }
}
