/*
 * Turns incoming Firebase Cloud Messaging pushes into either an in-app local broadcast or a system
 * notification. onMessageReceived acts only when the message carries a notification payload, then
 * picks a path by Android version. Both paths first check whether another app's task is on top. If
 * this app is in front, the title, body, data map as JSON and "type" value go out through
 * LocalBroadcastManager. Otherwise a notification is posted whose tap opens SplashActivity with
 * every data entry copied in as an extra.
 */
package za.co.garnero.onecart.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import za.co.garnero.onecart.R;
import za.co.garnero.onecart.helper.PrefUtils;
import za.co.garnero.onecart.ui.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingIDService";
    /**
     * One shared Gson instance, used both to log the payload and to serialize the data map for the
     * in-app broadcast.
     */
    private final static Gson gson = new Gson();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Null when the push is data-only; such messages are logged below but nothing is shown for
        // them.
        RemoteMessage.Notification push = remoteMessage.getNotification();
        Map data = remoteMessage.getData();
        Log.v("[FCM_PUSH_NOTIFICATION]", "Push object: " + gson.toJson(push));
        Log.v("[FCM_PUSH_NOTIFICATION]", "Push data: " + gson.toJson(data));
        // Any exception from either path is caught and logged here, so the service call returns
        // normally and no notification or broadcast is produced. This includes the
        // NullPointerException from requireNonNull on a missing title or body.
        try {
            if (push != null) {
                // Oreo (API 26) and later need a notification channel, and only the first path
                // creates one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sendSimpleNotificationOreoPush(remoteMessage);
                } else {
                    sendNotification(remoteMessage);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception1: " + e.getMessage());
        }
    }

    /**
     * On Lollipop (API 21) and later the white silhouette icon is used for the status bar; older
     * versions get the full launcher icon.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher_white : R.mipmap.ic_launcher;
    }

    private void sendSimpleNotificationOreoPush(RemoteMessage remoteMessage) {
        String title = "";
        String body = "";
        // In-app case: title and body must be non-null, otherwise requireNonNull throws and
        // onMessageReceived logs the failure without showing anything.
        if (!isApplicationBroughtToBackground(this)) {
            displayPushNotification(this,
                    Objects.requireNonNull(remoteMessage.getNotification().getTitle()),
                    Objects.requireNonNull(remoteMessage.getNotification().getBody()),
                    gson.toJson(remoteMessage.getData()),
                    remoteMessage.getData().get("type"));
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                title = Objects.requireNonNull(remoteMessage.getNotification()).getTitle();
                body = remoteMessage.getNotification().getBody();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The channel is created on every background push; Android keeps one channel per id,
            // so repeated calls reuse "id_product" rather than piling up channels.
            String NOTIFICATION_CHANNEL_ID = "id_product";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "OneCart", NotificationManager.IMPORTANCE_MAX);
            notificationChannel.setDescription(body);
            notificationChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(notificationChannel);

            // Tapping the notification starts SplashActivity, which receives every data key/value
            // of the push as a String extra.
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) notificationIntent.putExtra(entry.getKey(), entry.getValue());
            // nextInt(8999) yields 0..8998, so ids fall in 1000..9998; for example 4321 + 1000 =
            // 5321. Two pushes can draw the same id, and then the later one replaces the earlier
            // notification.
            int notificationId = new Random().nextInt(9999 - 1000) + 1000;
            // The notification id doubles as the request code, so each notification usually
            // gets its own PendingIntent carrying its own extras.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, notificationId,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // Posting under the random id keeps earlier notifications visible alongside this one;
            // setAutoCancel removes this one once it is tapped.
            mNotificationManager.notify(notificationId, new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon())
                    .setBadgeIconType(getNotificationIcon())
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentIntent(pendingNotificationIntent)
                    .setNumber(1)
                    .setContentText(body)
                    .setWhen(System.currentTimeMillis())
                    .build());
        }
    }

    /**
     * Pre-Oreo path with the same foreground/background split as the Oreo path. In the background
     * it builds a channel-less notification with the default notification sound, launcher icons
     * and an expanded big-text body.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        String title = "";
        String body = "";
        if (!isApplicationBroughtToBackground(this)) {
            displayPushNotification(this,
                    Objects.requireNonNull(remoteMessage.getNotification().getTitle()),
                    Objects.requireNonNull(remoteMessage.getNotification().getBody()),
                    gson.toJson(remoteMessage.getData()),
                    remoteMessage.getData().get("type"));
        } else {
            try {
                title = Objects.requireNonNull(remoteMessage.getNotification()).getTitle();
                body = remoteMessage.getNotification().getBody();
            } catch (Exception e) {
                e.printStackTrace();
            }

            {
                Intent resultIntent = new Intent(this, SplashActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) resultIntent.putExtra(entry.getKey(), entry.getValue());
                // Same 1000..9998 id range as the Oreo path, also used as the PendingIntent
                // request code so each notification keeps its own extras.
                int notificationId = new Random().nextInt(9999 - 1000) + 1000;
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Without a channel, the sound has to be set on each notification itself.
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.setSummaryText(body);

                new NotificationCompat.InboxStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.setSummaryText(body);

                Notification notification = mBuilder.setSmallIcon(R.mipmap.ic_launcher).setTicker(title).setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Looks only at the single most recent task. Returns true when its top activity belongs to
     * another package, and false when this app is on top or the list is empty. Callers invert it,
     * so an empty list sends the push down the in-app broadcast path.
     */
    private boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty() && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
    }

    private void storeRegIdInPref(String token) {
        PrefUtils.setFCMToken(this, token);
    }

    /**
     * Packs the push for delivery inside this process only. "type" is added only when the data map
     * has that key, so receivers must handle its absence.
     */
    private static void displayPushNotification(final Context context, String title, String body, String data, String type) {
        Intent intent = new Intent("");
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("data", data);
        if (type != null) {
            intent.putExtra("type", type);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
