package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static za.co.garnero.onecart.WalletTest.text;
import static za.co.garnero.onecart.WalletTest.toast;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.profile.oneCartWallet.MyOneCartWalletActivity;

/** A customer pays the wallet balance out to the saved bank account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class RefundTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** A bank account of the customer, as saved before on the wallet screen. */
    private static void savedAccount(Db.Customer c) throws Exception {
        Db db = Driver.server().db();
        Db.BankAccount a = new Db.BankAccount();
        a.customerID = c.customerID;
        a.bankID = db.banks.get(0).bankID;
        a.bankName = db.banks.get(0).bankName;
        a.branchCode = db.banks.get(0).branchCode;
        a.accHolderName = "Ayanda Nkosi";
        a.accNumber = "62000012345";
        db.bankAccounts.add(a);
    }

    @Test
    public void balanceIsPaidOutToTheBank() throws Exception {
        Db.Customer c = WalletTest.signedIn(200);
        savedAccount(c);
        MyOneCartWalletActivity wallet = WalletTest.wallet("R200.00");
        wallet.findViewById(R.id.llRefundToBank).performClick();
        assertTrue(Driver.runUntil(() -> "R0.00".equals(text(wallet, R.id.txtBalance))));
        assertTrue(AddressTest.lastToast().startsWith("R200.00 will be paid into your"));
        assertEquals(0.0, c.walletBalance, 0.001);
        Db.WalletTransaction last = null;
        for (Db.WalletTransaction t : Driver.server().db().transactions) if (t.customerID == c.customerID) last = t;
        assertEquals("Debit", last.details);
        assertEquals(200.0, last.amount, 0.001);
    }

    @Test
    public void payoutNeedsBankDetailsAndABalance() throws Exception {
        Db.Customer c = WalletTest.signedIn(50);
        MyOneCartWalletActivity wallet = WalletTest.wallet("R50.00");
        wallet.findViewById(R.id.llRefundToBank).performClick();
        assertTrue(toast("Please add your bank details first."));
        assertEquals(50.0, c.walletBalance, 0.001);

        savedAccount(c);
        c.walletBalance = 0;
        wallet.findViewById(R.id.llRefundToBank).performClick();
        assertTrue(toast("There is nothing in your wallet to pay out."));
    }
}
