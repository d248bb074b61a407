/*
 * Callback pair for a dialog's positive and negative choices; each receives the activity and the
 * dialog.
 */
package com.rallevan.interfaces;

import android.app.Activity;
import android.app.Dialog;

public interface DialogClickListener {
	public void positiveListener(Activity activity, Dialog dialog);
	public void negativeListener(Activity activity, Dialog dialog);
}
