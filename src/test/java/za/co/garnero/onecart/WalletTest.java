package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.SplashActivity;
import za.co.garnero.onecart.ui.profile.ProfileActivity;
import za.co.garnero.onecart.ui.profile.oneCartWallet.MyOneCartWalletActivity;
import za.co.garnero.onecart.ui.profile.oneCartWallet.TransactionsHistoryActivity;

/** A customer sees the wallet balance, then the wallet's transactions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class WalletTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** A customer of the test's own with the wallet balance given, signed in on the sign-in screen. */
    static Db.Customer signedIn(double balance) throws Exception {
        Db.Customer c = Driver.server().db().newGuest();
        c.isReal = true;
        c.email = "wallet" + System.nanoTime() + "@example.com";
        c.password = "secret123";
        c.fname = "Ayanda";
        c.sname = "Nkosi";
        c.walletBalance = balance;
        signIn(c.email, c.password);
        return c;
    }

    /** Signs in on the sign-in screen, after a start from the splash screen. */
    static void signIn(String email, String password) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(Driver.nextStarted(splash));
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SignInActivity signIn = Driver.open(new Intent(splash, SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.edtSignInEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.edtSignInPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        assertNotNull("signed in", Driver.nextStarted(signIn));
    }

    /** Clicks the view and opens the screen of the class it starts (started screens sit in one JVM-wide queue). */
    static <T extends Activity> T follow(View view, Class<T> screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        view.performClick();
        return opened(screen);
    }

    /** Opens the screen of the class that the app starts next (the started screens forgotten before). */
    static <T extends Activity> T opened(Class<T> screen) throws Exception {
        Intent[] found = new Intent[1];
        Driver.runUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        assertNotNull(screen.getSimpleName() + " was started", found[0]);
        return Driver.open(found[0]);
    }

    /** The profile screen of the signed-in customer. */
    static ProfileActivity profile() throws Exception {
        return Driver.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
    }

    /** The wallet screen as the profile opens it, once its balance has come. */
    static MyOneCartWalletActivity wallet(String balance) throws Exception {
        MyOneCartWalletActivity wallet = follow(profile().findViewById(R.id.llOneCartWallet), MyOneCartWalletActivity.class);
        assertTrue("the balance came", Driver.runUntil(() -> balance.equals(text(wallet, R.id.txtBalance))));
        return wallet;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row at the position, laid out as on screen. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the toast with the text. */
    static boolean toast(String text) {
        return Driver.runUntil(() -> ShadowToast.getLatestToast() != null && text.equals(AddressTest.lastToast()));
    }

    @Test
    public void balanceAndTransactionsAreShown() throws Exception {
        Db.Customer c = signedIn(80);
        Db.WalletTransaction t = new Db.WalletTransaction();
        t.customerID = c.customerID;
        t.amount = 45.5;
        t.orderID = "901";
        t.date = "2026-12-01 10:00:00";
        t.description = "Refund for order #901";
        t.details = "Credit";
        Driver.server().db().transactions.add(t);

        MyOneCartWalletActivity wallet = wallet("R80.00");
        TransactionsHistoryActivity history = follow(wallet.findViewById(R.id.txtViewTransactions), TransactionsHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.rvTransactions);
        assertTrue(Driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        View row = row(list, 0);
        assertEquals("Order #901", text(row, R.id.txtTransOrderNumber));
        assertEquals("R45.50", text(row, R.id.txtTransAmount));
        assertEquals("Refund for order #901", text(row, R.id.txtTransDescription));
    }

    @Test
    public void noTransactionsShowTheEmptyView() throws Exception {
        signedIn(0);
        TransactionsHistoryActivity history = follow(wallet("R0.00").findViewById(R.id.txtViewTransactions), TransactionsHistoryActivity.class);
        View empty = history.findViewById(R.id.transactionsEmptyView);
        assertTrue(Driver.runUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(history.getString(R.string.empty_transactions), text(history, R.id.txtNoResults));
    }
}
