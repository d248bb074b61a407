package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.garnero.onecart.WalletTest.text;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.BarcodeScanningActivity;
import za.co.garnero.onecart.ui.profile.AddLoyaltyCardActivity;
import za.co.garnero.onecart.ui.profile.MyLoyaltyCardActivity;

/** A customer adds or edits a loyalty card's number, typed or scanned from its barcode, and saves it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LoyaltyCardTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The first card's row on the loyalty card list, once the cards have come. */
    private static View firstCard(MyLoyaltyCardActivity cards) throws Exception {
        RecyclerView list = cards.findViewById(R.id.rvMyLoyaltyCard);
        int types = Driver.server().db().loyaltyCardTypes.size();
        assertTrue("the cards came", Driver.runUntil(() -> list.getAdapter().getItemCount() == types));
        return WalletTest.row(list, 0);
    }

    private static String cardNumber(Db.Customer c, int typeID) throws Exception {
        for (Db.CustomerCard card : Driver.server().db().customerCards) {
            if (card.customerID == c.customerID && card.loyaltyCardTypeID == typeID) return card.cardNumber;
        }
        return null;
    }

    @Test
    public void cardNumberIsAddedThenEdited() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        Db.LoyaltyCardType type = Driver.server().db().loyaltyCardTypes.get(0);
        MyLoyaltyCardActivity cards = WalletTest.follow(WalletTest.profile().findViewById(R.id.llMyLoyaltyCards), MyLoyaltyCardActivity.class);
        View row = firstCard(cards);
        assertEquals("Add", text(row, R.id.txtAddLoyaltyCard));
        AddLoyaltyCardActivity add = WalletTest.follow(row.findViewById(R.id.txtAddLoyaltyCard), AddLoyaltyCardActivity.class);
        ((EditText) add.findViewById(R.id.edtLoyaltyCardNumber)).setText("4000123456");
        cards = WalletTest.follow(add.findViewById(R.id.txtSaveLoyalty), MyLoyaltyCardActivity.class);
        assertEquals("4000123456", cardNumber(c, type.loyaltyCardTypeID));

        row = firstCard(cards);
        assertEquals("Edit", text(row, R.id.txtAddLoyaltyCard));
        assertEquals(type.nickname + ":4000123456", text(row, R.id.txtCardNumber));
        AddLoyaltyCardActivity edit = WalletTest.follow(row.findViewById(R.id.txtAddLoyaltyCard), AddLoyaltyCardActivity.class);
        assertEquals("4000123456", text(edit, R.id.edtLoyaltyCardNumber));
        ((EditText) edit.findViewById(R.id.edtLoyaltyCardNumber)).setText("4000999999");
        WalletTest.follow(edit.findViewById(R.id.txtSaveLoyalty), MyLoyaltyCardActivity.class);
        assertEquals("4000999999", cardNumber(c, type.loyaltyCardTypeID));
    }

    @Test
    public void scannedBarcodeIsSaved() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        MyLoyaltyCardActivity cards = WalletTest.follow(WalletTest.profile().findViewById(R.id.llMyLoyaltyCards), MyLoyaltyCardActivity.class);
        AddLoyaltyCardActivity add = WalletTest.follow(firstCard(cards).findViewById(R.id.txtAddLoyaltyCard), AddLoyaltyCardActivity.class);
        // The permission library's provider, which the system creates as the app starts.
        Robolectric.setupContentProvider(TedPermissionProvider.class, "za.co.garnero.onecart.tedpermissionprovider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        add.findViewById(R.id.imgBarCode).performClick();
        // The permission library checks in a screen of its own, which answers at once when allowed.
        Intent check = Driver.nextStarted(add);
        if (check != null && check.getComponent().getClassName().startsWith("com.gun0912.tedpermission")) Driver.open(check);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        add.findViewById(R.id.imgBarCode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        assertNotNull("the scanner was started", scan);
        assertEquals(BarcodeScanningActivity.class.getName(), scan.intent.getComponent().getClassName());

        BarcodeScanningActivity scanner = Driver.open(scan.intent);
        scanner.handleResult(new Result("6001234567890", null, null, BarcodeFormat.EAN_13));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the scanner answered", Driver.runUntil(() -> shadowOf(scanner).getResultCode() == Activity.RESULT_OK));
        assertTrue(scanner.isFinishing());
        shadowOf(add).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("6001234567890", text(add, R.id.edtLoyaltyCardNumber));
        WalletTest.follow(add.findViewById(R.id.txtSaveLoyalty), MyLoyaltyCardActivity.class);
        assertEquals("6001234567890", cardNumber(c, Driver.server().db().loyaltyCardTypes.get(0).loyaltyCardTypeID));
    }
}
