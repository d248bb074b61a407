/*
 * Runs a challenge screen for the current SDK session: it builds native views from the session's
 * fields and the shared UI customization, sends the user's answer, a resend request or a cancel on
 * background threads, and reports the outcome to the status receiver from
 * ThreeDsSdk.instance.getErrorHandler(). buildChallengeView fills the layout and starts the
 * timeout timer. The timer and onResume both call renderChallenge, which cancels the challenge
 * once the session reports no time left. Submit and cancel show a progress dialog, do network work
 * off the UI thread, confirm the response with checkChallengeResult, then post to dismissHandler
 * and finish the activity. The fields progressDialog, toastOnPause and timeoutTimer are shared
 * across these steps, and the static imageCache is shared across activity instances.
 */
package crypto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.LabelType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 3DS2 challenge activity.
 */
public class ChallengeActivity extends AppCompatActivity {
    /**
     * Built during field initialization on the main thread, so its messages are handled there;
     * worker threads post to it so the dialog is always dismissed on the UI thread.
     */
    public final Handler dismissHandler = new DismissHandler(this);
    /**
     * Null when no dialog is up; replaced by each showProgressDialog call and cleared by
     * DismissHandler. While it is showing, renderChallenge skips its timeout check so an in-flight
     * request is not cancelled.
     */
    public ProgressDialogView progressDialog;
    /**
     * Starts true and is set to false by submit and cancel, so only an unplanned exit from the
     * screen shows the background toast.
     */
    public boolean toastOnPause = true;
    /**
     * Created at most once per activity by scheduleTimeout; cancelled in onDestroy and by
     * renderChallenge after it queues a cancel.
     */
    public Timer timeoutTimer = null;
    /**
     * Static so that downloaded images outlive one activity instance; every BitmapLoadTask started
     * here gets this same map.
     */
    public static final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity in memory. Any message, whatever its contents, closes and clears the progress
     * dialog.
     */
    public static class DismissHandler extends Handler {
        public WeakReference<ChallengeActivity> activityRef;

        public DismissHandler(ChallengeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef != null) {
                final ChallengeActivity handlerActivity = activityRef.get();
                if (handlerActivity.progressDialog != null) {
                    // Dismisses only a dialog that is still showing. Exceptions from dismiss are
                    // swallowed, so a window already torn down does not crash the main thread.
                    if (handlerActivity.progressDialog.isShowing())
                    {
                    	try {
                            handlerActivity.progressDialog.dismiss();
                        }
                        catch (Exception se){}
					}
                    // Cleared even when it was not showing, so renderChallenge sees no dialog and
                    // its timeout checks take effect again.
                    handlerActivity.progressDialog = null;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled as a full cancel request to the server, not a plain finish, so the
        // status receiver is told the outcome.
        cancelChallenge(this);
    }

    @Override
    public void onDestroy() {
        // Stops the periodic task so it no longer calls renderChallenge on a destroyed activity.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (toastOnPause) {
            // Skipped when the activity is left on purpose.
            Context context = ThreeDsSdk.instance.context;
            if (context != null)
            {
                String status = context.getResources().getString(R.string.app_moved_to_background);
                // An empty string resource turns this toast off without a code change.
                if (status.length() > 0) {
                    Toast toast = Toast.makeText(this, status, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the timeout check on every resume means a challenge whose time ran out while the
        // app was in the background is cancelled as soon as it returns.
        SdkClient session = ThreeDsSdk.instance.getSession();
        renderChallenge(this, session);
    }

    /**
     * Builds the challenge view of the current session into the given activity and starts the
     * timeout timer. Errors are reported as runtime errors to the status receiver.
     *
     * @param activity The current ChallengeActivity.
     * @param context  The context used to create views and load resources.
     * @param listener The click listener of the submit button.
     */
    public void buildChallengeView(
            final AppCompatActivity activity,
            final Context context,
            final View.OnClickListener listener) {
        try {
            final SdkClient sdkClient = ThreeDsSdk.instance.getSession();

            // HTML challenges get no native view here, so no layout is set and no timeout timer
            // starts from this method.
            FieldType uiType = ChallengeTransaction.resolveUiType();
            if (uiType == FieldType.HTML)
                return;

            // Creates the default customization once and stores it on the SDK instance, so later
            // builds reuse the same object.
            if (ThreeDsSdk.instance.uiCustomization == null)
                ThreeDsSdk.instance.uiCustomization = new UiCustomization();

            final UiCustomization uiCustomization = ThreeDsSdk.instance.uiCustomization;
            final LabelCustomization labelCustomization = uiCustomization.getLabelCustomization();

            // FLAG_SECURE stops screenshots and keeps the window contents off non-secure displays
            // and the recent-apps preview.
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

            // Must run before any findViewById below. Each build inflates a fresh layout, so the
            // margin changes made later do not pile up across rebuilds.
            activity.setContentView(R.layout.activity_nsoftwaresdk_listener);

            ChallengeUtil.applyToolbarStyle(activity.getWindow(), activity.getIntent());
            setCancelListener(activity);

            String mainBackgroundColor = uiCustomization.getBackground();
            if (mainBackgroundColor != null) {
                // parseColor yields null for a value it cannot parse; the layout's own background
                // is then kept.
                Integer intColor = ChallengeUtil.parseColor(mainBackgroundColor);
                if (intColor != null)
                    activity.findViewById(R.id.checkoutView).setBackgroundColor(intColor);
            }

            // The value is used as an image URL; an empty value skips the download and leaves the
            // image view as the layout defines it.
            String psImageUrl = sdkClient.getPublicAddress();
            ImageView psImageView = (ImageView)activity.findViewById(R.id.psImage);
            if (psImageUrl.length() > 0) {
                BitmapLoadTask task = new BitmapLoadTask(psImageView, imageCache);
                task.execute(psImageUrl);
            }

            String issuerImageUrl = sdkClient.getRemoteHost();
            ImageView issuerImageView = (ImageView)activity.findViewById(R.id.issuerImage);
            if (issuerImageUrl.length() > 0) {
                BitmapLoadTask task = new BitmapLoadTask(issuerImageView, imageCache);
                task.execute(issuerImageUrl);
            }

            LinearLayout challengeLayout = ((LinearLayout)activity.findViewById(R.id.challengeLayout));
            TextView infoText = challengeLayout.findViewById(R.id.infoHeader);
			// The text shown here, like the texts read below, falls back to an empty string when
			// the session has no client.
			String str = sdkClient.client == null ? "" : sdkClient.client.session.title.getText();
            infoText.setText(str);
            ChallengeUtil.applyTextStyle(
                    infoText,
                    ChallengeUtil.getLabelTextColor(labelCustomization, LabelType.INFO_HEADER),
                    labelCustomization.getBackgroundColor(LabelType.INFO_HEADER),
                    ChallengeUtil.labelFontName(labelCustomization, LabelType.INFO_HEADER),
                    ChallengeUtil.getLabelFontSize(labelCustomization, LabelType.INFO_HEADER),
                    labelCustomization.getHeadingTextAlignment(),
                    labelCustomization.getPadding(LabelType.INFO_HEADER));

            LinearLayout infoTextLayout = ((LinearLayout)activity.findViewById(R.id.infoTextLayout));
            infoText = infoTextLayout.findViewById(R.id.infoText);
            str = sdkClient.client == null ? "" : sdkClient.client.session.info.getText();
            infoText.setText(replaceNewlines(str));
            ChallengeUtil.applyLabelStyle(labelCustomization, infoText, LabelType.INFO_TEXT);


			str = sdkClient.client == null ? "" : sdkClient.client.session.warningFlag.getText();
            // The warning image stays only when the flag is exactly "Y"; an empty or any other
            // value removes it.
            if (!str.equals("Y")) {
                ImageView warningImage = (ImageView)activity.findViewById(R.id.warningImage);
                infoTextLayout.removeView(warningImage);
            }

            TextView infoLabelText = challengeLayout.findViewById(R.id.infoLabel);
            str = sdkClient.client == null ? "" : sdkClient.client.session.infoLabel.getText();
            // An empty label removes the view rather than leaving a blank line. A non-empty label
            // gets the same newline replacement that replaceNewlines performs.
            if ((null == str) || str.length() == 0) {
                challengeLayout.removeView(infoLabelText);
            }
            else {
                str = str.replace("\\n", newlineReplacement);
                infoLabelText.setText(str);
                ChallengeUtil.applyLabelStyle(labelCustomization, infoLabelText, LabelType.INFO_LABEL);
            }

            LinearLayout challengeDataLayout = ((LinearLayout)activity.findViewById(R.id.challengeDataLayout));

            if (uiType == FieldType.TEXT) {
                // A text challenge gets one single-line field. It has no listener of its own, and
                // the submit listener passed in is what acts on it.
                EditText editBox = new EditText(context);
                editBox.setText("");
                editBox.setMaxLines(1);
                editBox.setSingleLine();
                // Adds space before the hint starts
                editBox.setPadding(20, editBox.getPaddingTop(), editBox.getPaddingRight(), editBox.getPaddingBottom());
                editBox.setBackground(ContextCompat.getDrawable(context, R.drawable.edittext_background));
                editBox.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ChallengeUtil.applyTextBoxStyle(uiCustomization.getTextBoxCustomization(), editBox);
                challengeDataLayout.addView(editBox);
            }
            else if (uiType == FieldType.SINGLE_SELECT) {
                // The activity must implement this interface, or the cast throws and the outer
                // catch reports a runtime error. setInput passes it the client's input stream
                // (null without a client), and getOptions then returns the choices.
                ClientSingleSelectorChallengeListener listener2 = (ClientSingleSelectorChallengeListener)activity;
                listener2.setInput(sdkClient.client == null ? null : sdkClient.client.getInputStream());
                String[] options = listener2.getOptions();

                // Missing options abort the build; the outer catch turns this into a runtime error
                // event.
                if (options == null)
                    throw new RuntimeException(ChallengeUtil.decode(0, 55, 16));

                RadioGroup radioGroup = new RadioGroup(context);
                radioGroup.setLayoutParams(wrapParams);
                String selectionListBackgroundColor = labelCustomization.getBackgroundColor(LabelType.SELECTION_LIST);
                Integer intSelectionListBackgroundColor = ChallengeUtil.parseColor(selectionListBackgroundColor);
                if (intSelectionListBackgroundColor != null)
                    challengeDataLayout.setBackgroundColor(intSelectionListBackgroundColor);

                for (int i = 0; i < options.length; i++) {
                    String option = options[i];
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setLayoutParams(wrapParams);
                    radioButton.setText(option);
                    // IDs are radioIdBase plus the option index, so the third option gets 5002.
                    // The checked ID minus radioIdBase gives back the option's index.
                    radioButton.setId(radioIdBase + i);
                    ChallengeUtil.applyLabelStyle(labelCustomization, radioButton, LabelType.SELECTION_LIST);
                    radioGroup.addView(radioButton);
                }

                challengeDataLayout.addView(radioGroup);
            }
            else if (uiType == FieldType.MULTI_SELECT) {
                // Same contract as the single-select case, but the check boxes are added straight
                // to the data layout without IDs, so their child order matches the options array.
                ClientMultiSelectChallengeListener listener2 = (ClientMultiSelectChallengeListener) activity;
                listener2.setInput(sdkClient.client == null ? null : sdkClient.client.getInputStream());
                String[] options = listener2.getOptions();

                if (options == null)
                    throw new RuntimeException(ChallengeUtil.decode(55, 55, 34));

                CheckBox[] checkBoxes = new CheckBox[options.length];
                for (int i = 0; i < options.length; i++) {
                    checkBoxes[i] = new CheckBox(context);
                    checkBoxes[i].setLayoutParams(wrapParams);
                    checkBoxes[i].setText(options[i]);
                    ChallengeUtil.applyLabelStyle(labelCustomization, checkBoxes[i], LabelType.SELECTION_LIST);
                    challengeDataLayout.addView(checkBoxes[i]);
                }

                String selectionListBackgroundColor = labelCustomization.getBackgroundColor(LabelType.SELECTION_LIST);
                Integer intSelectionListBackgroundColor = ChallengeUtil.parseColor(selectionListBackgroundColor);
                if (intSelectionListBackgroundColor != null)
                    challengeDataLayout.setBackgroundColor(intSelectionListBackgroundColor);
            }
            else if ((uiType == FieldType.OOB)
                    && ((ClientOutOfBandChallengeListener)activity).isWaitingForOob()
                    && sdkClient.getLocalHost().length() > 0) {
                // Updates the OOB text only while waiting for OOB
                infoText.setText(replaceNewlines(sdkClient.getLocalHost()));
                // The warning image may already have been removed by the flag check above, so it
                // is looked up before it is removed.
                View image = infoTextLayout.findViewById(R.id.warningImage);
                if (image != null) {
                    infoTextLayout.removeView((ImageView)activity.findViewById(R.id.warningImage));
                }
            }

            // Submit
            Button submitButton = (Button) challengeLayout.findViewById(R.id.submit);
            // OOB screens label and style this button from the continue settings; every other type
            // uses the submit settings.
            if (uiType == FieldType.OOB) {
				str = sdkClient.client == null ? "" : sdkClient.client.session.continueButton.getText();
                submitButton.setText(str);
                ChallengeUtil.applyButtonStyle(uiCustomization.getButtonCustomization(UiCustomization.ButtonType.CONTINUE), submitButton);
            }
            else {
				str = sdkClient.client == null ? "" : sdkClient.client.session.submitButton.getText();
                submitButton.setText(str);
                ChallengeUtil.applyButtonStyle(uiCustomization.getButtonCustomization(UiCustomization.ButtonType.SUBMIT), submitButton);
            }
            submitButton.setOnClickListener(listener);

            // Resend
            Button resendButton = (Button) challengeLayout.findViewById(R.id.resend);
			str = sdkClient.client == null ? "" : sdkClient.client.session.resendButton.getText();
            // In landscape the two buttons get 20 extra pixels of space each: resend on its left
            // margin and submit on its right. The margin objects are changed in place.
            if (uiType == FieldType.TEXT && str.length() > 0) {
                resendButton.setText(str);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                boolean landscape = size.x > size.y;
                if (landscape) {
                    ViewGroup.MarginLayoutParams resendLayoutParams = (ViewGroup.MarginLayoutParams) resendButton
                            .getLayoutParams();
                    resendLayoutParams.leftMargin += 20;
                    ViewGroup.MarginLayoutParams submitLayoutParams = (ViewGroup.MarginLayoutParams) submitButton
                            .getLayoutParams();
                    submitLayoutParams.rightMargin += 20;
                }
            }
            else {
                // The resend button is only shown for text challenges with a resend label.
                LinearLayout submitButtonLayout = (LinearLayout) activity.findViewById(R.id.content_submit_buttons);
                submitButtonLayout.removeView(resendButton);
            }
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A resend sends no answer and asks for another challenge message through
                    // submitChallengeAnswer.
                    submitWithoutAnswer(activity);
                }
            });
            ChallengeUtil.applyButtonStyle(uiCustomization.getButtonCustomization(UiCustomization.ButtonType.RESEND), resendButton);

            // Whitelist
            CheckBox whiteList = challengeLayout.findViewById(R.id.addWhitelist);
            // The check box appears only when the session supplies its label text. Toggling it
            // sets the client's secure flag, and any WrappedError from that is only printed.
            if (sdkClient.getLocation().length() > 0) {
                whiteList.setText(sdkClient.getLocation());
                whiteList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            SslClient client = sdkClient.client;
                            if (client != null)
                                client.setSecure(isChecked);
                        } catch (WrappedError e) {
                            e.printStackTrace();
                        }
                    }
                });
                ChallengeUtil.applyLabelStyle(labelCustomization, whiteList, LabelType.WHITELIST);
            } else {
                challengeLayout.removeView(whiteList);
            }

            // Information Zone
            LinearLayout whyInfoContainer = ((LinearLayout) activity.findViewById(R.id.whyInfoLayout));
            final TextView whyInfoLabel = whyInfoContainer.findViewById(R.id.whyInfoLabel);
            final TextView whyInfoText = whyInfoContainer.findViewById(R.id.whyInfoText);
            // setIconDrawable reads this value: 1 puts the icon on the left, 0 on the right, and
            // any other value shows no icon.
            int iconPositionIndex = uiCustomization.getInformationZoneIconPosition();
            final Drawable collapseIcon = context.getResources().getDrawable(R.drawable.ipworks3ds_collapse_section_indicator);
            final Drawable expandIcon = context.getResources().getDrawable(R.drawable.ipworks3ds_expand_section_indicator);
            // These 30-pixel defaults are used when a drawable is not a bitmap, for example a
            // vector. setCompoundDrawables draws by the bounds set below, so the bounds are needed
            // either way.
            int collapseIconWidth = 30;
            int collapseIconHeight = 30;
            int expandIconWidth = 30;
            int expandIconHeight = 30;
            if (collapseIcon instanceof BitmapDrawable) {
                BitmapDrawable iconBitmap = (BitmapDrawable) collapseIcon;
                collapseIconWidth = iconBitmap.getBitmap().getWidth();
                collapseIconHeight = iconBitmap.getBitmap().getHeight();
            }
            if (expandIcon instanceof BitmapDrawable) {
                BitmapDrawable iconBitmap = (BitmapDrawable) expandIcon;
                expandIconWidth = iconBitmap.getBitmap().getWidth();
                expandIconHeight = iconBitmap.getBitmap().getHeight();
            }
            collapseIcon.setBounds(0, 0, collapseIconWidth, collapseIconHeight);
            expandIcon.setBounds(0, 0, expandIconWidth, expandIconHeight);
            // The why-info pair is dropped when the session has no label text. Otherwise the text
            // starts hidden next to collapseIcon.
            if (!(sdkClient.getUserName().length() > 0)) {
                whyInfoContainer.removeView(whyInfoLabel);
                whyInfoContainer.removeView(whyInfoText);
            }
            else {
                setIconDrawable(whyInfoLabel, collapseIcon, iconPositionIndex);
                whyInfoLabel.setText(sdkClient.getUserName());
                whyInfoLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click toggles between VISIBLE with expandIcon and GONE with
                        // collapseIcon; a view that is INVISIBLE is left unchanged.
                        if (whyInfoText.getVisibility() == View.VISIBLE) {
                            setIconDrawable(whyInfoLabel, collapseIcon, iconPositionIndex);
                            whyInfoText.setVisibility(View.GONE);
                        } else if (whyInfoText.getVisibility() == View.GONE) {
                            setIconDrawable(whyInfoLabel, expandIcon, iconPositionIndex);
                            whyInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                });
				str = sdkClient.client == null ? "" : sdkClient.client.session.whyInfo.getText();
                whyInfoText.setText(replaceNewlines(str));
                whyInfoText.setVisibility(View.GONE);
            }

            // Expandable information
            TextView expandableInfoKeyView = whyInfoContainer.findViewById(R.id.expandableInfoLabel);
            final TextView expandableInfoValueView = whyInfoContainer.findViewById(R.id.expandableInfoText);
            // Works the same way as the why-info pair, using the session's expandable-info label
            // and text.
            String initialExpandableInfo = sdkClient.getLocalAddress();
            if (!(initialExpandableInfo.length() > 0)) {
                whyInfoContainer.removeView(expandableInfoKeyView);
                whyInfoContainer.removeView(expandableInfoValueView);
            }
            else {
                setIconDrawable(expandableInfoKeyView, collapseIcon, iconPositionIndex);
                expandableInfoKeyView.setText(sdkClient.getLocalAddress());
                expandableInfoKeyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (expandableInfoValueView.getVisibility() == View.VISIBLE) {
                            setIconDrawable(expandableInfoKeyView, collapseIcon, iconPositionIndex);
                            expandableInfoValueView.setVisibility(View.GONE);
                        } else if (expandableInfoValueView.getVisibility() == View.GONE) {
                            setIconDrawable(expandableInfoKeyView, expandIcon, iconPositionIndex);
                            expandableInfoValueView.setVisibility(View.VISIBLE);
                        }
                    }
                });
				str = sdkClient.client == null ? "" : sdkClient.client.session.expandableInfo.getText();
                expandableInfoValueView.setText(replaceNewlines(str));
                expandableInfoValueView.setVisibility(View.GONE);

                // Vertical center align to look consistent
                whyInfoLabel.setGravity(Gravity.CENTER_VERTICAL);
                expandableInfoKeyView.setGravity(Gravity.CENTER_VERTICAL);

                // Add space between icon and text to look consistent
                whyInfoLabel.setCompoundDrawablePadding(20);
                expandableInfoKeyView.setCompoundDrawablePadding(20);
            }

            ChallengeUtil.applyLabelStyle(labelCustomization, whyInfoLabel, LabelType.WHY_INFO);
            ChallengeUtil.applyLabelStyle(labelCustomization, whyInfoText, LabelType.WHY_INFO_TEXT);
            ChallengeUtil.applyLabelStyle(labelCustomization, expandableInfoKeyView, LabelType.EXPANDABLE_INFO);
            ChallengeUtil.applyLabelStyle(labelCustomization, expandableInfoValueView, LabelType.EXPANDABLE_INFO_TEXT);

            // Keeps the keyboard hidden when the screen opens, even when a text field is present.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // The timer starts last, so any exception earlier in the build means no timeout check
            // is scheduled from here.
            scheduleTimeout(activity, sdkClient);
        }
		catch (Exception e) {
            // Any failure while building is sent to the status receiver as a runtime error with
            // the stack trace text.
            ThreeDsSdk.instance.getErrorHandler().runtimeError(new ErrorEvent(ChallengeUtil.decode(110, 4, 37), ChallengeUtil.getStackTraceText(e)));
        }
    }

    /**
     * Disables buttons within the challenge activity.
     *
     * @param activity The ChallengeActivity
     */
    public void disableButtons(AppCompatActivity activity)
    {
        // Returns early when the current content has no challenge layout.
        LinearLayout challengeLayout = ((LinearLayout)activity.findViewById(R.id.challengeLayout));
        if (challengeLayout == null)
            return;

        Button submitButton = (Button)challengeLayout.findViewById(R.id.submit);
        if (submitButton != null) {
            submitButton.setEnabled(false);
            submitButton.setClickable(false);
        }

        // The resend button exists only on text screens, because the build removes it for every
        // other type.
        FieldType uiType = ChallengeTransaction.resolveUiType();
        if (FieldType.TEXT == uiType) {
            Button resendButton = (Button) challengeLayout.findViewById(R.id.resend);
            if (resendButton != null) {
                resendButton.setEnabled(false);
                resendButton.setClickable(false);
            }
        }
    }

    /**
     * Submits the answer entered by the user.
     *
     * @param answer   The data entry for the response provided by the user
     * @param activity The ChallengeActivity.
     */
    public void submitAnswer(String answer, AppCompatActivity activity) {
        submitChallengeAnswer(answer, activity, false);
    }

    /**
     * Submits a request for another CReq, such as might be required for resending a challenge.
     *
     * @param activity The activity from which this request is being made.
     */
    public void submitWithoutAnswer(AppCompatActivity activity) {
        submitChallengeAnswer(null, activity, true);
    }

    /**
     * Either submits an answer or requests another CReq, then checks the result on a
     * background thread.
     *
     * @param answer    The answer being submitted.
     * @param activity  The activity.
     * @param reqCReq   true to request another CReq instead of submitting the answer.
     */
    public void submitChallengeAnswer(final String answer, final AppCompatActivity activity, final boolean reqCReq)
    {
        final SdkClient sdkClient = ThreeDsSdk.instance.getSession();

        // Turned off before the activity finishes or hands over to the next screen, so that exit
        // shows no background toast.
        toastOnPause = false;
        // Buttons are disabled and the dialog shown on the calling thread, which must be the UI
        // thread, before the worker starts. This blocks double submits, and the dialog also pauses
        // the timeout check.
        disableButtons(activity);
        showProgressDialog(activity);

        DebugGuard.checkEnvironment(4);
        DebugGuard.checkEnvironment(1);

        // Network calls run on this worker thread. Results reach the UI only through
        // dismissHandler and activity methods that are safe to call from another thread.
        Thread replyThread = new Thread() {
            @Override
            public void run() {
                try {
                    final FieldType uiType = ChallengeTransaction.resolveUiType();
                    boolean oob = (FieldType.OOB == uiType);

                    try {
                        // OOB takes priority over a resend. Otherwise a resend sends a query, and
                        // a normal answer is handed to the client.
                        if (oob) {
                            sdkClient.setSecure(true);
                        }
                        else if (reqCReq) {
                            sdkClient.query(ChallengeUtil.decode(114, 21, 63));
                        }
                        else {
                            SslClient client = sdkClient.client;
                            if (client != null)
                                client.setUserName(answer);
                        }
                    }
                    catch (WrappedError e) {
                        // On a send failure the error is reported and the dialog dismissed, but
                        // the activity stays open.
                        ThreeDsSdk.instance.reportError(e);
                        sendDismiss(ChallengeActivity.this);
                        return;
                    }

                    boolean confirmed;
                    try {
                        // checkChallengeResult has already dismissed the dialog and informed the
                        // status receiver on failure, so this only needs to close the screen.
                        confirmed = checkChallengeResult(dismissHandler);
                        if (!confirmed) {
                            activity.finish();
                        }
                    }
                    finally {
                        // These steps run even when the check throws. A resend sends a follow-up
                        // query whose errors are ignored, and the secure flag set for OOB is
                        // always reset.
                        if (reqCReq) {
                            try {
                                sdkClient.query(ChallengeUtil.decode(135, 20, 48));
                            }
                            catch (Exception e) {}
                        }

                        sdkClient.setSecure(false);
                    }

                    if (!confirmed)
                        return;

                    sendDismiss(ChallengeActivity.this);
                    SslClient client = sdkClient.client;
                    // A missing client or a session that needs a redirect ends the flow through
                    // notifyCompleted. Otherwise a new challenge activity is launched for the next
                    // round, marked with an extra when this round was OOB.
                    if ((client == null) ? true : client.session.requiresRedirect) {
                        String transactionId = sdkClient.getTransactionId();
                        String url = (sdkClient.client == null) ? "" : sdkClient.client.session.completionUrl.getText();
                        notifyCompleted(transactionId, url);
                    } else {
                        Intent activityIntent = ChallengeUtil.createChallengeIntent(activity);
                        if (oob) {
                            activityIntent.putExtra(ChallengeUtil.decode(155, 21, 126), true);
                        }
                        activity.startActivityForResult(activityIntent, 1);
                    }

                    // The current instance always finishes after the hand-off; the next round, if
                    // any, runs in the activity started above.
                    activity.finish();
                } catch (Exception e) {
                    ThreeDsSdk.instance.getErrorHandler().runtimeError(new ErrorEvent(ChallengeUtil.decode(176, 4, 74), ChallengeUtil.getStackTraceText(e)));
                }
            }
        };

        replyThread.start();
    }

    /**
     * Cancels the challenge.
     *
     * @param activity The ChallengeActivity.
     */
    public void cancelChallenge(final AppCompatActivity activity) {
        // As with submit, the dialog is shown on the calling thread and also pauses the timeout
        // check while the cancel is in progress.
        toastOnPause = false;
        showProgressDialog(activity);

        new Thread() {
            @Override
            public void run() {
                try {
                    final SdkClient sdkClient = ThreeDsSdk.instance.getSession();

                    try {
                        // If the cancel query fails, the error is reported and the method returns.
                        // The finally block still dismisses the dialog and finishes the activity.
                        sdkClient.query(ChallengeUtil.decode(180, 33, 94));
                    } catch (WrappedError e) {
                        ThreeDsSdk.instance.reportError(e);
                        return;
                    }

                    // A failed confirm has already been reported to the status receiver by
                    // checkChallengeResult, unless that receiver is null, so here it is only
                    // logged.
                    if (!checkChallengeResult(dismissHandler)) {
                        ThreeDsSdk.instance.logDebug(ChallengeUtil.decode(213, 50, 49));
                        return;
                    }

                    // cancelled() is sent only when the server confirmed the cancel.
                    ThreeDsSdk.instance.getErrorHandler().cancelled();
                }
                finally {
                    // Runs on every path, including the early returns above, so a cancel always
                    // closes the screen.
                    sendDismiss(ChallengeActivity.this);
                    activity.finish();
                }
            }
        }.start();
    }

    /*
     * Called by the timeout timer. When no time is left and no progress dialog is showing,
     * logs the timeout, cancels the challenge and stops the timer.
     */
    public final void renderChallenge(final AppCompatActivity activity, SdkClient sdkClient) {
        // Skips the check while a request's dialog is up; the check runs again on the next tick
        // once DismissHandler clears the dialog.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            return;
        }

        // Any positive remaining time means nothing to do. A value of zero or below triggers the
        // cancel.
        if (sdkClient.getTimeout() > 0) {
            return;
        }

        final String error = ChallengeUtil.decode(263, 54, 115);
        final SdkClient session = ThreeDsSdk.instance.session;
        if (session != null)
            session.log(1, error, ThreeDsSdk.ERROR_TAG);

        // cancelChallenge creates a dialog, so it is posted to the UI thread; the timer calls this
        // from its own thread. When onResume calls it, runOnUiThread runs the cancel right away.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelChallenge(activity);
            }
        });

        // Stops further periodic checks once the cancel is queued. The field is null when no
        // timer was scheduled, for example on an HTML screen or before the view was built.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
    }

    /**
     * One shared LayoutParams object is given to every radio group, radio button and check box
     * built above, so changing it would change all of them.
     */
    public static LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    public static int radioIdBase = 5000;

    /** Sets the click listener of the toolbar's Cancel button. */
    public void setCancelListener(final AppCompatActivity activity) {
        // The toolbar's cancel button is read through a static accessor; buildChallengeView calls
        // this only after setContentView and applyToolbarStyle.
        SDKToolbarLayout.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelChallenge(activity);
            }
        });
    }

    public final void showProgressDialog(AppCompatActivity activity)
    {
        // Each call replaces the field with a new dialog. Only the newest dialog can then be
        // dismissed through DismissHandler.
        progressDialog = new ProgressDialogView(activity);
        progressDialog.setMinDisplaySeconds(1);
        progressDialog.show();
    }

    public void scheduleTimeout(final AppCompatActivity activity,
                                   final SdkClient sdkClient) {
        // Schedules only once per activity. The first check waits the session's timeout in
        // seconds, then checks every 1000 ms; a timeout of 300 gives a first check at 300000 ms,
        // then one per second until renderChallenge cancels.
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    renderChallengeFor(ChallengeActivity.this, activity, sdkClient);
                }
            }, 1000L * sdkClient.getTimeout(), 1000);
        }
    }

    /**
     * Reports the completed challenge to the status receiver.
     *
     * @param transactionId The transactionId.
     * @param url           The completion URL.
     */
    public void notifyCompleted(String transactionId, String url) {
        // The status receiver gets the transaction ID and the completion URL read from the
        // session.
        ChallengeStatusReceiverDelegate errorHandler = ThreeDsSdk.instance.getErrorHandler();
        CompletionResult challengeResult = new CompletionResult(transactionId, url);
        errorHandler.completed(challengeResult);
    }

    /**
     * Replaces escaped "\n" sequences with newlineReplacement.
     */
    public static String replaceNewlines(String text)
    {
        // Replaces each two-character backslash-n sequence, so "A\nB" as typed becomes "A", then
        // newlineReplacement, then "B". newlineReplacement must be non-null, since String.replace
        // throws NullPointerException on a null replacement.
        return (text.replace("\\n", newlineReplacement));
    }

    /**
     * Read from a system property once, when the class is loaded, and shared by every call.
     */
    public static final String newlineReplacement = System.getProperty(ChallengeUtil.decode(378, 14, 82));

    /**
     * Confirms the challenge response. On failure, dismisses the progress dialog, reports the
     * error to the status receiver and returns false.
     */
    public static boolean checkChallengeResult(Handler dismisshandler){
        // A session without a client skips the confirm and counts as success.
        final SdkClient session = ThreeDsSdk.instance.getSession();

        try {
        	SslClient client = session.client;
        	if (null != client)
				client.confirm();
        }
        catch (WrappedError we) {
            ThreeDsSdk.instance.logInfo(ChallengeUtil.getStackTraceText(we));

            // The dialog is dismissed before the receiver is called, so the UI is released even if
            // the callback is slow.
            if (dismisshandler != null)
            	dismisshandler.sendEmptyMessage(0);

            final ChallengeStatusReceiverDelegate errorHandler = ThreeDsSdk.instance.getErrorHandler();

            if (errorHandler == null)
                return false;

            // Codes above 1000 are handled as protocol errors. All others are reported as a
            // runtime error that wraps the WrappedError.
            if (we.errorCode > 1000) {
                int timeout = 1;
                try {
                    // The remaining timeout defaults to 1 if the query fails. A reply that is not
                    // a number throws NumberFormatException, which is not caught here.
                    String textTimeout = session.query(ChallengeUtil.decode(317, 22, 16));
                    Integer intTimeout = Integer.parseInt(textTimeout);
                    timeout = intTimeout.intValue();
                }
                catch (WrappedError e) {
                }

                // Only code 1402 with no time left becomes timedout(). For example, 1402 with 0
                // seconds left reports a timeout, 1402 with 5 seconds left reports a protocol
                // error, and 1500 always reports a protocol error.
                if ((timeout > 0) || (we.errorCode != 1402)) {
                    String clientMessage = "";
                    String clientDetails = "";
                    String errorStackTrace = "";

                    try {
                        // Each detail defaults to empty, and a failure part way through leaves the
                        // later ones empty.
                        clientMessage = session.query(ChallengeUtil.decode(339, 9, 105));
                        clientDetails = session.query(ChallengeUtil.decode(348, 16, 46));
                        errorStackTrace = session.query(ChallengeUtil.decode(364, 11, 106));

                    }
                    catch (WrappedError e) {
                    }

                    // With no message from the session, the numeric code is used instead, and the
                    // exception's stack trace is appended to the details.
                    if (clientMessage.length() == 0) {
                        clientMessage = "" + we.errorCode; // Use the WrappedError errorcode instead
                        errorStackTrace = errorStackTrace + ChallengeUtil.getStackTraceText(we);
                    }

                    ErrorInfo error = new ErrorInfo(
                            session.getTransactionId(),
                            clientMessage,
                            clientDetails,
                            errorStackTrace);
                    ProtocolErrorInfo errorEvent = new ProtocolErrorInfo(
                            session.getTransactionId(),
                            error);

                    errorHandler.protocolError(errorEvent);
                }
                else {
                    errorHandler.timedout();
                }
            }
            else {
                errorHandler.runtimeError(new ErrorEvent(we));
            }

            return false;
        }

        return true;
    }

    /**
     * Static bridge used by the TimerTask to call the instance method on the activity that
     * scheduled it.
     */
    public static void renderChallengeFor(ChallengeActivity challengeActivity,
                                           final AppCompatActivity activity, final SdkClient sdkClient) {
        challengeActivity.renderChallenge(activity, sdkClient);
    }

    /**
     * Safe to call from any thread: it posts message 0, and DismissHandler treats that as a
     * request to close the dialog.
     */
    public static void sendDismiss(ChallengeActivity challengeActivity) {
        challengeActivity.dismissHandler.sendEmptyMessage(0);
    }

    /**
     * The icon must already have bounds, because setCompoundDrawables draws by them. Position 1
     * puts it on the left, 0 on the right, and any other value clears all four positions.
     */
    public final void setIconDrawable(TextView label, Drawable icon, int iconPositionIndex) {
        if (iconPositionIndex == 1) {
            label.setCompoundDrawables(icon, null, null, null);
        } else if (iconPositionIndex == 0) {
            label.setCompoundDrawables(null, null, icon, null);
        } else {
            label.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Static bridge to setIconDrawable for code that holds the activity rather than calling from
     * inside it.
     */
    public static void setIconDrawableFor(ChallengeActivity challengeActivity,
                                           final TextView view, final Drawable icon, final int iconPositionIndex) {
        challengeActivity.setIconDrawable(view, icon, iconPositionIndex);
    }
}
