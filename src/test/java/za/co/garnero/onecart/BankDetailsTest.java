package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static za.co.garnero.onecart.WalletTest.text;
import static za.co.garnero.onecart.WalletTest.toast;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import za.co.garnero.onecart.custom.refundToBank.SelectBankDialog;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.profile.oneCartWallet.MyOneCartWalletActivity;

/** A customer saves bank details for refunds on the wallet screen, then edits them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class BankDetailsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    static Db.BankAccount account(Db.Customer c) throws Exception {
        for (Db.BankAccount a : Driver.server().db().bankAccounts) if (a.customerID == c.customerID) return a;
        return null;
    }

    /** The wallet's add-details form of a customer with no bank account yet. */
    private static MyOneCartWalletActivity form() throws Exception {
        MyOneCartWalletActivity wallet = WalletTest.wallet("R0.00");
        View prompt = wallet.findViewById(R.id.AddBankingDetailsLayout);
        assertTrue("no account: the prompt", Driver.runUntil(() -> prompt.getVisibility() == View.VISIBLE));
        wallet.findViewById(R.id.addBankingDetailsBtn).performClick();
        return wallet;
    }

    /** Picks the bank in the bank dialog, as the server lists them. */
    private static void pickBank(MyOneCartWalletActivity wallet, String bankName) {
        wallet.findViewById(R.id.txtSelectBank).performClick();
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof SelectBankDialog) dialog = shown;
        RecyclerView list = dialog.findViewById(R.id.rvBanksList);
        assertTrue("the banks came", Driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = WalletTest.row(list, i);
            if (text(row, R.id.txtBankName).equals(bankName)) {
                row.findViewById(R.id.txtBankName).performClick();
                return;
            }
        }
        throw new AssertionError("no bank " + bankName);
    }

    private static void type(MyOneCartWalletActivity wallet, String holder, String number) {
        ((EditText) wallet.findViewById(R.id.edtAccountHolderName)).setText(holder);
        ((EditText) wallet.findViewById(R.id.edtAccountNumber)).setText(number);
        wallet.findViewById(R.id.saveBankingDetailsLayout).performClick();
    }

    @Test
    public void bankDetailsAreSavedThenEdited() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        Db.Bank bank = Driver.server().db().banks.get(0);
        MyOneCartWalletActivity wallet = form();
        pickBank(wallet, bank.bankName);
        assertEquals(bank.branchCode, text(wallet, R.id.txtBranchCode));
        type(wallet, "Ayanda Nkosi", "1234567890");
        assertTrue(Driver.runUntil(() -> "******7890".equals(text(wallet, R.id.txtMaskedCardNumber))));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.savedCardLayout).getVisibility());
        assertEquals(bank.bankID, account(c).bankID);
        assertEquals("Ayanda Nkosi", account(c).accHolderName);

        MyOneCartWalletActivity again = WalletTest.wallet("R0.00");
        assertTrue("the saved account came", Driver.runUntil(() -> "******7890".equals(text(again, R.id.txtMaskedCardNumber))));
        again.findViewById(R.id.txtEditCardDetails).performClick();
        assertEquals("Ayanda Nkosi", text(again, R.id.edtAccountHolderName));
        assertEquals(bank.bankName, text(again, R.id.txtSelectBank));
        type(again, "Ayanda Nkosi", "5550001111");
        assertTrue(Driver.runUntil(() -> "******1111".equals(text(again, R.id.txtMaskedCardNumber))));
        assertEquals("5550001111", account(c).accNumber);
    }

    @Test
    public void incompleteDetailsAreRefused() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        MyOneCartWalletActivity wallet = form();
        type(wallet, "", "");
        assertTrue(toast("Insert all fields"));
        type(wallet, "", "1234567890");
        assertTrue(toast("Enter account holder name"));
        type(wallet, "Ayanda Nkosi", "1234567890");
        assertTrue(toast("Please select a bank"));
        pickBank(wallet, Driver.server().db().banks.get(0).bankName);
        type(wallet, "Ayanda Nkosi", "");
        assertTrue(toast("Enter account number"));
        assertNull(account(c));
    }
}
