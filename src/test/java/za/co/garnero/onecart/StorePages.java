package za.co.garnero.onecart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.fragments.StorePageFragment;
import za.co.garnero.onecart.ui.DashboardActivity;

/** Steps of the browsing tests: the guest's home page, a store's page, and reading and tapping list rows. */
final class StorePages {
    private StorePages() {}

    /** A guest's dashboard at mall 1, once its stores have come. */
    static DashboardActivity home() throws Exception {
        DashboardActivity home = Driver.open(AddressTest.startShopping(AddressTest.addressScreen()));
        RecyclerView stores = home.findViewById(R.id.rvAllStores);
        assertTrue("the mall's stores came", Driver.runUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() > 0));
        return home;
    }

    /** Taps the home page's tile of the named store and returns its page once the category rows came. */
    static StorePageFragment open(DashboardActivity home, String store) {
        tap(home.findViewById(R.id.rvAllStores), R.id.txtStoreName_AllStores, store);
        return shown(home);
    }

    /** The store page on top, once its category rows came. */
    static StorePageFragment shown(FragmentActivity activity) {
        StorePageFragment[] page = new StorePageFragment[1];
        assertTrue("a store page with its rows", Driver.runUntil(() -> {
            page[0] = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof StorePageFragment && f.getView() != null) page[0] = (StorePageFragment) f;
            }
            if (page[0] == null) return false;
            RecyclerView rows = page[0].requireView().findViewById(R.id.rvStoreCategory);
            return rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
        }));
        return page[0];
    }

    static String text(Fragment page, int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    static boolean shows(Fragment page, int id) {
        return page.requireView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lays the list out on a large screen, as scrolling through it would, so every row is bound. */
    static void layOut(RecyclerView list) {
        int size = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 20000, 20000);
    }

    /** The text of the given view in each shown row (rows whose view is hidden are left out). */
    static List<String> rows(RecyclerView list, int textId) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row == null) continue;
            View text = row.itemView.findViewById(textId);
            if (text != null && text.isShown()) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    /** The row whose given view reads the text. */
    static View row(RecyclerView list, int textId, String text) {
        layOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView view = row == null ? null : row.itemView.findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return row.itemView;
        }
        throw new AssertionError("no row " + text + " in " + rows(list, textId));
    }

    /** Taps the row whose given view reads the text. */
    static void tap(RecyclerView list, int textId, String text) {
        row(list, textId, text).performClick();
    }

    /** The product names of a category row of the store page. */
    static List<String> products(StorePageFragment page, String category) {
        RecyclerView inner = row(page.requireView().findViewById(R.id.rvStoreCategory), R.id.txtCategoryName, category)
                .findViewById(R.id.rvCategory);
        return rows(inner, R.id.txtContent_Product);
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog opened", dialog);
        return dialog;
    }
}
