/*
 * Opens NotificationPopupActivity for a push broadcast, passing on its title and body and, when
 * present, its type and data extras; a broadcast that lacks a title or a body is ignored.
 */
package za.co.garnero.onecart.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import za.co.garnero.onecart.ui.NotificationPopupActivity

class PushBroadCastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // Check for title and body and start notification activity

        if (intent?.extras?.getString("title") != null) {
            if (intent.extras?.getString("body") != null) {
                val title = intent.extras?.getString("title")
                val body = intent.extras?.getString("body")
                // A missing type becomes an empty string, so the blank check below leaves it out.
                val notificationType = intent.extras?.getString("type") ?: ""
                val notificationData = intent.extras?.getString("data")

                val popupIntent = Intent(context, NotificationPopupActivity::class.java)
                popupIntent.putExtra("title", title)
                popupIntent.putExtra("body", body)
                if (notificationType.isNotBlank()) {
                    popupIntent.putExtra("type", notificationType)
                }
                // Blank data is dropped as well.
                if (!notificationData.isNullOrBlank()) {
                    popupIntent.putExtra("data", notificationData)
                }

                // Needed because a receiver's context is not an activity.
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A null context starts nothing.
                context?.startActivity(popupIntent)

            }
        }

    }

}
