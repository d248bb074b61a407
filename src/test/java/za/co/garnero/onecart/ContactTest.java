package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;

/** The contact details come prefilled from the account; what the shopper confirms is saved with the order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ContactTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static EditText field(CheckOutActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void prefilledDetailsAreConfirmedWithTheOrder() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        assertEquals("Sipho", field(screen, R.id.edtName_ContactDetails).getText().toString());
        assertEquals("Dlamini", field(screen, R.id.edtsurname_ContactDetails).getText().toString());
        assertEquals("0821234567", field(screen, R.id.edtMobile_ContactDetails).getText().toString());
        screen.findViewById(R.id.txtContact_Details_Edit).performClick();
        field(screen, R.id.edtsurname_ContactDetails).setText("Dlamini-Nkosi");
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        assertEquals("Dlamini-Nkosi", c.sname);
    }

    @Test
    public void emptyNamesAndBadMobileAreRefused() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        screen.findViewById(R.id.txtContact_Details_Edit).performClick();
        field(screen, R.id.edtName_ContactDetails).setText("");
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(screen.getString(R.string.please_enter_FirstName), AddressTest.lastToast());
        field(screen, R.id.edtName_ContactDetails).setText("Sipho");
        field(screen, R.id.edtsurname_ContactDetails).setText("");
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(screen.getString(R.string.please_enter_LastName), AddressTest.lastToast());
        field(screen, R.id.edtsurname_ContactDetails).setText("Dlamini");
        field(screen, R.id.edtMobile_ContactDetails).setText("082123");
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(screen.getString(R.string.please_enter_phone_number), AddressTest.lastToast());
        Db db = Driver.server().db();
        Driver.runUntil(() -> db.orders.stream().anyMatch(o -> o.customerID == c.customerID));
        assertTrue("no order was made", db.orders.stream().noneMatch(o -> o.customerID == c.customerID));
    }
}
