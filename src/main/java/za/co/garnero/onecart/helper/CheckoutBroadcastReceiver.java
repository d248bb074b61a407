/*
 * Answers the payment checkout dialog's "before submit" callback by approving the transaction
 * straight away. Other actions are ignored. For the expected one it reads the checkout id and the
 * sender's component, then starts that component again with the same action, the checkout id and
 * an aborted flag of false.
 */
package za.co.garnero.onecart.helper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CheckoutBroadcastReceiver extends BroadcastReceiver {

    public CheckoutBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("[CHECKOUT_BCAST_REC]", "Reached the broadcast receiver for checkout");
        if ("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT".equals(intent.getAction())) {

            String brand = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRAND");
            String checkoutId = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID");
            ComponentName sender = intent.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_SENDER_COMPONENT_NAME");

            Intent replyIntent = new Intent("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT");
            replyIntent.setComponent(sender);
            replyIntent.setPackage(sender.getPackageName());
            // Starting an activity from a receiver's Context needs FLAG_ACTIVITY_NEW_TASK, because
            // there is no calling activity task to join.
            replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            replyIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID", checkoutId);
            replyIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED", false);
            context.startActivity(replyIntent);
        }
    }
}
