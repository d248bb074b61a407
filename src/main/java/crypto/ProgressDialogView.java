/*
 * A spinner ProgressDialog that can enforce a minimum display time. It can show a logo looked up
 * by name among the app's resources, and it tints the spinner from settings, the theme or the
 * launching intent. show records when the dialog appeared, and dismiss waits out the rest of the
 * minimum. While dismissable is false, both show and dismiss do nothing.
 */
package crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alrovan.ipworks3ds.sdk.R;

public class ProgressDialogView extends ProgressDialog {

    //time which progress dialog should keep being shown to user, in milliseconds.
    public int minDisplayMillis = 0;
    /**
     * Set by show; dismiss measures elapsed time from it and then resets it to 0.
     */
    public long startTimeMillis;

    public Activity activity;
    /**
     * Guards show, so a second call while the dialog is showing keeps the original start time.
     */
    public boolean showing = false;
    public boolean dimBackground = true;
    public boolean useLogo = false;
    public boolean transparentBackground = false;
    public boolean dismissable = true;
    public String logoName = null;

    public ProgressDialogView(Activity activity) {
        super(activity);
        this.activity = activity;
        // The user cannot cancel the dialog; it closes only through dismiss.
        setCancelable(false);
        this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.setIndeterminate(true);
    }

    @Override
    public void dismiss() {
        // A non-dismissable dialog stays up and keeps showing set.
        if (!dismissable) return;
        showing = false;
        //sleep until min time reached
        try {
            if (minDisplayMillis > 0) {
                // Blocks the calling thread in 200 ms steps. Example: with a 2000 ms minimum,
                // shown at 0 and dismissed at 500 ms, the loop sleeps eight times and returns at
                // about 2100 ms.
                while (System.currentTimeMillis() - startTimeMillis < minDisplayMillis) {
                    Thread.sleep(200);
                }
            }
        } catch (InterruptedException e) {
        } finally {
            // Runs even after an interrupt cuts the wait short, so the dialog still closes and the
            // start time is cleared.
            startTimeMillis = 0L;
            super.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);
        // dimBackground defaults to true, so the dim flag is cleared only when a caller turns it
        // off.
        if (!dimBackground) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (useLogo) {
            setContentView(R.layout.nsoftware_prograss_bar_areq);
            final ConstraintLayout whiteBox = getWindow().findViewById(R.id.white_box);
            // When transparentBackground is false, the white box's background is set to
            // transparent; when it is true, the layout's own background stays.
            if (!transparentBackground) {
                whiteBox.setBackgroundColor(Color.TRANSPARENT);
            }

            int resourceId = 0;
            // The lowercased logoName is appended to a fixed prefix. getIdentifier returns 0 when
            // no resource matches, and the logo view is then removed below.
            if (logoName != null) {
                String logoResText = ChallengeUtil.decodeTitle(392, 14, 97) + logoName.toLowerCase();
                Context context = ThreeDsSdk.INSTANCE.context;
                resourceId = context.getResources().getIdentifier(
                        logoResText,
                        ChallengeUtil.decodeTitle(406, 8, 38),
                        context.getPackageName());
            }

            ImageView dsIcon = getWindow().findViewById(R.id.ds_logo);
            if (resourceId > 0) {
                dsIcon.setImageResource(resourceId);
            } else {
                whiteBox.removeView(dsIcon);
            }

        } else {
            setContentView(R.layout.nsoftware_prograss_bar_creq);
        }

        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (progressBar != null) {
            // A color parsed from settings.appSha256Hash wins. Only when parseColor returns null
            // does the theme's colorPrimary apply, and an extra on the activity's intent overrides
            // even that.
            Integer color = ChallengeUtil.parseColor(ThreeDsSdk.INSTANCE.settings.appSha256Hash);

            if (color == null) {
                int default_color = 0; //If color specified in Application theme use that as default
                TypedValue typedValue = new TypedValue();
                TypedArray attributes = activity.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimary });
                default_color = attributes.getColor(0, 0);
                attributes.recycle();

                //check if a color is specified in the calling intent (overrides default_color)
                Intent intent = activity.getIntent();
                if (intent != null) {
                    color = intent.getIntExtra(ChallengeUtil.decodeTitle(418, 12, 114), default_color);
                } else {
                    color = default_color;
                }
            }

            // Lollipop and later use a tint list, while older versions set a color filter on the
            // indeterminate drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
            } else {
                progressBar.setIndeterminate(true);
                progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void show() {
        if (dismissable && !showing) {
            showing = true;
            startTimeMillis = System.currentTimeMillis();
            super.show();
        }

    }
    public void setMinDisplaySeconds(int minDisplaySeconds) {
        // The minimum is set only when settings.debugEnabled is true; otherwise it stays 0 and
        // dismiss never waits. The value is in seconds, so 2 becomes 2000 ms.
        if (ThreeDsSdk.INSTANCE.settings.debugEnabled) {
            this.minDisplayMillis = minDisplaySeconds * 1000;
        }
    }


}
