/*
 * Firebase messaging service whose token-refresh callback only defers to its base class.
 */
package za.co.garnero.onecart.fcm

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingIDService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

}
