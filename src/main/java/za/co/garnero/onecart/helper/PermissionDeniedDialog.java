/*
 * Shows a custom permission-denied alert built from the permission_denied_dialogue layout and
 * hands its two button taps to a caller-supplied DialogClickListener. The public constructor keeps
 * the layout's own texts. The protected one lets a subclass or same-package caller override the
 * title and message. Each showDialog call inflates a fresh layout and builds a new
 * AlertDialog.Builder.
 */
package za.co.garnero.onecart.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallevan.interfaces.DialogClickListener;

import za.co.garnero.onecart.R;

public class PermissionDeniedDialog {
    Activity activity;
    /**
     * Created on the first showDialog call and kept; later calls reuse this instance rather than
     * creating another.
     */
    Dialog dialog;
    /**
     * Replaced on each showDialog call. The click handlers read this field at tap time, so they
     * always use the most recently passed listener.
     */
    DialogClickListener dialogClickListner;
    AlertDialog.Builder alertDialog;
    /** Texts shown instead of the layout's own; null keeps the layout's. */
    String titleText;
    String messageText;

    public PermissionDeniedDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The same dialog with its own title and message, for other location problems.
     */
    protected PermissionDeniedDialog(Activity activity, String titleText, String messageText) {
        this.activity = activity;
        this.titleText = titleText;
        this.messageText = messageText;
    }

    public void showDialog(DialogClickListener listener){
        try {
            dialogClickListner = listener;
            alertDialog = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.permission_denied_dialogue, null);
            alertDialog.setView(dialogLayout);

            if (dialog == null) {
                dialog = alertDialog.create();
            }
            LinearLayout positive_button = dialogLayout.findViewById(R.id.positive_button);
            LinearLayout cancel_button = dialogLayout.findViewById(R.id.negative_button);
            TextView title = dialogLayout.findViewById(R.id.title);
            TextView msg = dialogLayout.findViewById(R.id.message);
            TextView cancelTxt = dialogLayout.findViewById(R.id.negative_txt);
            TextView positiveTxt = dialogLayout.findViewById(R.id.positive_txt);
            if (titleText != null) {
                title.setText(titleText);
            }
            if (messageText != null) {
                msg.setText(messageText);
            }

            positive_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both activity and dialog are passed so the listener can act on the screen
                    // and dismiss the dialog itself; nothing here closes it.
                    dialogClickListner.positiveListener(activity, dialog);
                }
            });

            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogClickListner.negativeListener(activity, dialog);
                }
            });

            // Any exception from inflation, view lookup or show() is swallowed, so a failed call
            // shows nothing and reports nothing.
            dialog.show();
        }catch (Exception e){

        }
    }
}
