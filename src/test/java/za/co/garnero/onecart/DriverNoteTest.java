package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.CheckOutActivity;
import za.co.garnero.onecart.ui.OrderConfirmationActivity;

/** The delivery instructions go with the order; "leave at my door" needs a note for the driver, and both go with it too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DriverNoteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void deliveryInstructionsGoWithTheOrder() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        screen.findViewById(R.id.txtDelivery_Address_Edit).performClick();
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        EditText instructions = screen.findViewById(R.id.edtDeliveryinstructions);
        assertTrue("the instructions field is shown", instructions.isShown());
        instructions.setText("Ring twice, the dog is friendly");
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.addressCardView).getVisibility());

        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        assertEquals("Ring twice, the dog is friendly", Checkouts.lastOrder(c).deliveryInstruction);
    }

    @Test
    public void leaveAtMyDoorWithoutANoteIsRefused() throws Exception {
        Db.Customer c = Checkouts.customer(500);
        CheckOutActivity screen = Checkouts.open(c);
        View card = screen.findViewById(R.id.driverNoteCard);
        screen.findViewById(R.id.txtDriverNotes_Edit).performClick();
        assertTrue("the driver note card opens", card.isShown());
        screen.findViewById(R.id.rbLeaveAtMyDoor).performClick();
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals("Please add Drivers Note", AddressTest.lastToast());
        assertTrue("the card stays open", card.isShown());

        ((EditText) screen.findViewById(R.id.edtDriverNote)).setText("Behind the blue gate");
        screen.findViewById(R.id.txtProceed_CheckOut).performClick();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("Leave at my door\n\nBehind the blue gate", ((TextView) screen.findViewById(R.id.txtDescDriverNotes)).getText().toString());

        screen.findViewById(R.id.llOneCartWallet_ContactDetails).performClick();
        assertEquals(OrderConfirmationActivity.class.getName(), Checkouts.className(Checkouts.pay(screen)));
        assertEquals("Leave at my door\n\nBehind the blue gate", Checkouts.lastOrder(c).deliveryInstruction);
    }
}
