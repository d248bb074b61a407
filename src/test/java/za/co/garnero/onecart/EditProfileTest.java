package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.profile.EditProfileActivity;

/** A customer edits name, phone and photo from the profile hub; the server keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class EditProfileTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /** The edit screen as the profile opens it, once the fields came from the server. */
    private static EditProfileActivity editScreen(Db.Customer c) throws Exception {
        c.phone = "0821234567";
        EditProfileActivity edit = WalletTest.follow(WalletTest.profile().findViewById(R.id.txtEdit_PrdoctPage), EditProfileActivity.class);
        assertTrue("the profile came", Driver.runUntil(() -> "0821234567".equals(WalletTest.text(edit, R.id.edtMobileNumber))));
        return edit;
    }

    private static void save(EditProfileActivity edit, String fname, String sname, String phone) {
        ((EditText) edit.findViewById(R.id.edtProfileFirstName)).setText(fname);
        ((EditText) edit.findViewById(R.id.edtProfileLastName)).setText(sname);
        ((EditText) edit.findViewById(R.id.edtMobileNumber)).setText(phone);
        edit.findViewById(R.id.llSavechanges).performClick();
    }

    @Test
    public void namePhoneAndPhotoAreSaved() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        EditProfileActivity edit = editScreen(c);
        assertEquals("Ayanda", WalletTest.text(edit, R.id.edtProfileFirstName));
        assertEquals(c.email, WalletTest.text(edit, R.id.txtProfileEmail));

        // The photo: picked from the gallery, the picked image handed back as Android does.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.rlImagePicker).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        save(edit, "Zanele", "Khumalo", "+27831112222");
        assertTrue("the screen closed", Driver.runUntil(edit::isFinishing));
        assertEquals("Your profile has been updated.", AddressTest.lastToast());
        assertEquals("Zanele", c.fname);
        assertEquals("Khumalo", c.sname);
        assertEquals("+27831112222", c.phone);
        assertTrue(c.imageURL, c.imageURL.contains("customer/image/profile-" + c.customerID));
        assertNotNull(Driver.server().db().uploads.get(c.imageURL.substring(c.imageURL.lastIndexOf('/') + 1)));
        assertEquals("Zanele", PrefUtils.getCustomerData(edit).getFname());
        assertEquals(c.imageURL, PrefUtils.getCustomerData(edit).getImageURL());
    }

    @Test
    public void badInputIsRefused() throws Exception {
        Db.Customer c = WalletTest.signedIn(0);
        EditProfileActivity edit = editScreen(c);
        save(edit, " ", "Khumalo", "0831112222");
        assertEquals(edit.getString(R.string.please_enter_FirstName), AddressTest.lastToast());
        save(edit, "Zanele", "", "0831112222");
        assertEquals(edit.getString(R.string.please_enter_LastName), AddressTest.lastToast());
        save(edit, "Zanele", "Khumalo", "831112222");
        assertEquals(edit.getString(R.string.please_enter_phone_number), AddressTest.lastToast());
        save(edit, "Zanele", "Khumalo", "08311");
        assertEquals(edit.getString(R.string.please_enter_phone_number), AddressTest.lastToast());
        assertEquals("Ayanda", c.fname);
        assertEquals("0821234567", c.phone);
    }
}
