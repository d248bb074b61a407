package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.garnero.onecart.WalletTest.text;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import io.getstream.chat.android.client.models.Device;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import za.co.garnero.onecart.helper.ChatHandler;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.SignInActivity;
import za.co.garnero.onecart.ui.chat.ChannelActivity;
import za.co.garnero.onecart.ui.chat.ChatActivity;

/** The seeded customer sees the chat with the shopper of her order, from the dashboard's chat entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ChannelsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    /**
     * The seeded order's chat row on the chat list, which the dashboard's chat entry opens; the dashboard is shown by the
     * "Chat" route (where the list goes back to), which opens no list itself.
     */
    static View orderChat() throws Exception {
        WalletTest.signIn("thandi@example.com", "secret123");
        Intent route = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("isFrom", "Chat");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        DashboardActivity dashboard = Driver.open(route);
        assertNull("the route opens no chat list", shadowOf(dashboard).getNextStartedActivity());
        ChannelActivity channels = WalletTest.follow(dashboard.findViewById(R.id.llChatTab), ChannelActivity.class);
        RecyclerView list = channels.findViewById(R.id.rvChannels);
        assertTrue("the chats came", Driver.runUntil(() -> list.getAdapter().getItemCount() > 0));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = WalletTest.row(list, i);
            if (text(row, R.id.txtChannelName).equals("Order 900-1")) return row;
        }
        throw new AssertionError("no chat of order 900-1");
    }

    /** The chat screen of the seeded order's chat, as its row opens it, once the chat is set up. */
    static ChatActivity chatScreen() throws Exception {
        ChatActivity chat = WalletTest.follow(orderChat(), ChatActivity.class);
        assertTrue("the chat is ready", Driver.runUntil(() -> chat.getChannelClient() != null && chat.getChatAdapter() != null));
        return chat;
    }

    @Test
    public void ordersChatIsListed() throws Exception {
        View row = orderChat();
        assertTrue(text(row, R.id.txtLastMessage) != null);
        ChannelActivity channels = (ChannelActivity) row.getContext();
        channels.findViewById(R.id.imgExitChannels).performClick();
        assertEquals("back shows the dashboard on its chat entry", "Chat", Driver.nextStarted(channels).getStringExtra("isFrom"));
    }

    @Test
    public void thePhoneStaysRegisteredForChatPushes() throws Exception {
        String token = "fcm-" + System.nanoTime();
        PrefUtils.setChatFCMToken(RuntimeEnvironment.getApplication(), token);
        orderChat();
        // The app is started again on the same phone, and connects to the chat once more.
        ChatHandler.getInstance(RuntimeEnvironment.getApplication()).getChatClient().disconnect();
        ReflectionHelpers.setStaticField(ChatHandler.class, "chatHandler", null);
        orderChat();
        List<Device> devices = ChatHandler.getInstance(RuntimeEnvironment.getApplication()).getChatClient().getDevices().execute().data();
        assertEquals(Collections.singletonList(token), devices.stream().map(Device::getId).collect(Collectors.toList()));
    }

    @Test
    public void aGuestIsSentToSignIn() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        home.findViewById(R.id.llChatTab).performClick();
        assertEquals(SignInActivity.class.getName(), Driver.nextStarted(home).getComponent().getClassName());
    }
}
