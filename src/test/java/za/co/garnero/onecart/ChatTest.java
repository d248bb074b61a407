package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.garnero.onecart.WalletTest.text;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import za.co.garnero.onecart.fragments.ImagePreviewFragment;
import za.co.garnero.onecart.server.Db;
import za.co.garnero.onecart.ui.chat.ChatActivity;

/** The customer sends the shopper a message, and a photo, in the order's chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ChatTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    private static Db.ChatMessage lastMessage() throws Exception {
        for (Db.ChatChannel c : Driver.server().db().channels) {
            if (c.id.equals("order-900-1")) return c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
        }
        return null;
    }

    /** The newest row of the chat's message list, once it holds the message. */
    private static View shown(ChatActivity chat, Db.ChatMessage message) {
        RecyclerView list = chat.findViewById(R.id.rv_chats);
        assertTrue("the message is shown", Driver.runUntil(() -> list.getAdapter().getItemCount() > 0
                && text(WalletTest.row(list, list.getAdapter().getItemCount() - 1), R.id.txtMessage).equals(message.text)));
        return WalletTest.row(list, list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void messageIsSent() throws Exception {
        ChatActivity chat = ChannelsTest.chatScreen();
        String text = "Ripe bananas please " + System.nanoTime();
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        assertTrue(Driver.runUntil(() -> {
            try {
                return lastMessage() != null && text.equals(lastMessage().text);
            } catch (Exception e) {
                return false;
            }
        }));
        shown(chat, lastMessage());
        assertEquals("", text(chat, R.id.messageInput));
    }

    @Test
    public void blankMessageIsRefused() throws Exception {
        ChatActivity chat = ChannelsTest.chatScreen();
        Db.ChatMessage before = lastMessage();
        ((EditText) chat.findViewById(R.id.messageInput)).setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        assertTrue(WalletTest.toast("Please type something!"));
        assertEquals(before, lastMessage());
    }

    @Test
    public void photoIsSent() throws Exception {
        ChatActivity chat = ChannelsTest.chatScreen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        chat.findViewById(R.id.attachButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull("the camera was started", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        ImagePreviewFragment[] preview = new ImagePreviewFragment[1];
        assertTrue("the preview is shown", Driver.runUntil(() -> {
            for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
                if (f instanceof ImagePreviewFragment && f.getView() != null) preview[0] = (ImagePreviewFragment) f;
            }
            return preview[0] != null;
        }));
        String caption = "The bananas I mean " + System.nanoTime();
        ((EditText) preview[0].requireView().findViewById(R.id.messageInput)).setText(caption);
        preview[0].requireView().findViewById(R.id.sendButton).performClick();
        assertTrue(Driver.runUntil(() -> {
            try {
                return lastMessage() != null && caption.equals(lastMessage().text) && lastMessage().imageUrl != null;
            } catch (Exception e) {
                return false;
            }
        }));
        String name = lastMessage().imageUrl.substring(lastMessage().imageUrl.lastIndexOf('/') + 1);
        assertTrue("the image was kept", Driver.server().db().uploads.get(name).length > 0);
        assertEquals(View.VISIBLE, shown(chat, lastMessage()).findViewById(R.id.imgMessageAttachment).getVisibility());
    }
}
