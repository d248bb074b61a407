package com.alrovan.ipworks3ds.sdk.core;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The challenge screens' toolbar (sdkToolbarView in activity_nsoftwaresdk_listener): a title and
 * a cancel button. Only one challenge screen shows at a time, so the cancel button of the toolbar
 * made last is the one getCancelButton returns.
 */
public class SDKToolbarLayout extends LinearLayout
{
    public static WeakReference<Button> lastCancelButton = new WeakReference<>(null);

    public final TextView titleView;
    public final Button cancelButton;

    public SDKToolbarLayout(Context context)
    {
        this(context, null);
    }

    public SDKToolbarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cancelButton = new Button(context);
        addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lastCancelButton = new WeakReference<>(cancelButton);
    }

    public static Button getCancelButton()
    {
        return lastCancelButton.get();
    }

    /**
     * The height comes as the theme's actionBarSize attribute data, a complex dimension.
     */
    public void setActionBarHeight(int actionBarSize)
    {
        setMinimumHeight(TypedValue.complexToDimensionPixelSize(actionBarSize, getResources().getDisplayMetrics()));
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void setTitleFontSize(int fontSize)
    {
        titleView.setTextSize(fontSize);
    }

    public void setTitleTextColor(Integer color)
    {
        titleView.setTextColor(color);
    }

    public void setTitleTypeface(Typeface typeface)
    {
        titleView.setTypeface(typeface);
    }

    public void setCancelButtonText(String text)
    {
        cancelButton.setText(text);
    }

    public void setCancelButtonTextColor(Integer color)
    {
        cancelButton.setTextColor(color);
    }

    public void setCancelButtonTextTypeface(Typeface typeface)
    {
        cancelButton.setTypeface(typeface);
    }

    public void setCancelButtonPadding(int left, int top, int right, int bottom)
    {
        cancelButton.setPadding(left, top, right, bottom);
    }
}
