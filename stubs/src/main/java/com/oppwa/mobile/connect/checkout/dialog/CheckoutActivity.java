// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect): its card checkout screen. Card payment is
// billing and can't be had here, so the screen answers unpaid: the shopper picks a brand ("Pay with <brand>"),
// the before-submit broadcast goes to the app's receiver (CheckoutSettings.createCheckoutActivityIntent's
// receiver), and on its reply the screen finishes with RESULT_ERROR and a PaymentError (ERROR_CODE_PAYMENT_FAILED,
// or ERROR_CODE_TRANSACTION_ABORTED when the receiver aborted); "Cancel" or back finishes with RESULT_CANCELED.
// Only a test's own call makes it answer paid (RESULT_OK): setting payNextCheckout, which the app never sets.
// The app's manifest must list this activity (launchMode singleTop, so the receiver's reply reaches it).
package com.oppwa.mobile.connect.checkout.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings;
import com.oppwa.mobile.connect.exception.ErrorCode;
import com.oppwa.mobile.connect.exception.PaymentError;
import com.oppwa.mobile.connect.provider.Connect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CheckoutActivity extends Activity {
    public static final String ACTION_ON_BEFORE_SUBMIT = "com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT";
    public static final String EXTRA_PAYMENT_BRAND = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRAND";
    public static final String EXTRA_CHECKOUT_ID = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID";
    public static final String EXTRA_SENDER_COMPONENT_NAME = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_SENDER_COMPONENT_NAME";
    public static final String EXTRA_TRANSACTION_ABORTED = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED";
    public static final String CHECKOUT_SETTINGS = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_SETTINGS";
    public static final String CHECKOUT_RECEIVER = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RECEIVER";
    public static final String CHECKOUT_RESULT_ERROR = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR";

    /** The checkout's result codes. */
    public static final int RESULT_OK = 100;
    public static final int RESULT_CANCELED = 101;
    public static final int RESULT_ERROR = 102;

    /**
     * For tests only (the app and its start never set it): when true, the next submitted checkout finishes with
     * RESULT_OK (its checkout id and brand in EXTRA_CHECKOUT_ID and EXTRA_PAYMENT_BRAND) and the switch resets.
     * It settles nothing on the server: a test that wants the order paid also marks it paid there.
     */
    public static volatile boolean payNextCheckout;

    /** The screen waiting for the receiver's reply, for a reply that arrives as a new instance. */
    private static WeakReference<CheckoutActivity> waiting = new WeakReference<>(null);

    private CheckoutSettings settings;
    private ComponentName receiver;
    private String pendingBrand;
    private TextView status;
    private final List<Button> buttons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (ACTION_ON_BEFORE_SUBMIT.equals(intent.getAction())) {
            // The receiver's reply started a new instance: hand it to the screen that waits for it.
            CheckoutActivity target = waiting.get();
            if (target != null && target != this) target.onReply(intent);
            finish();
            return;
        }
        settings = intent.getParcelableExtra(CHECKOUT_SETTINGS);
        receiver = intent.getParcelableExtra(CHECKOUT_RECEIVER);
        if (settings == null) {
            finishWithError(new PaymentError(ErrorCode.ERROR_CODE_CHECKOUT_SETTINGS_MISSING,
                    "The checkout was opened without its settings."));
            return;
        }
        setResult(RESULT_CANCELED);
        setContentView(layout());
    }

    private View layout() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(settings.getProviderMode() == Connect.ProviderMode.TEST ? "Card payment (test)" : "Card payment");
        title.setTextSize(20);
        column.addView(title);
        TextView id = new TextView(this);
        id.setText("Checkout " + settings.getCheckoutId());
        column.addView(id);
        for (String brand : settings.getPaymentBrands()) {
            Button pay = new Button(this);
            pay.setText("Pay with " + brand);
            pay.setTag(brand);
            pay.setOnClickListener(v -> submit(brand));
            buttons.add(pay);
            column.addView(pay);
        }
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> cancel());
        buttons.add(cancel);
        column.addView(cancel);
        status = new TextView(this);
        column.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        return scroll;
    }

    /** The shopper pays with a brand: the app's receiver is asked first, when there is one. */
    private void submit(String brand) {
        if (pendingBrand != null || isFinishing()) return;
        pendingBrand = brand;
        for (Button b : buttons) b.setEnabled(false);
        status.setText("Processing…");
        if (receiver == null) {
            complete();
            return;
        }
        waiting = new WeakReference<>(this);
        Intent ask = new Intent(ACTION_ON_BEFORE_SUBMIT);
        ask.setComponent(receiver);
        ask.putExtra(EXTRA_PAYMENT_BRAND, brand);
        ask.putExtra(EXTRA_CHECKOUT_ID, settings.getCheckoutId());
        ask.putExtra(EXTRA_SENDER_COMPONENT_NAME, getComponentName());
        sendBroadcast(ask);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_ON_BEFORE_SUBMIT.equals(intent.getAction())) onReply(intent);
    }

    /** The receiver's answer: go on, or abort. */
    private void onReply(Intent reply) {
        if (pendingBrand == null || isFinishing() || settings == null) return;
        String id = reply.getStringExtra(EXTRA_CHECKOUT_ID);
        if (id != null && !id.equals(settings.getCheckoutId())) return;
        if (waiting.get() == this) waiting = new WeakReference<>(null);
        if (reply.getBooleanExtra(EXTRA_TRANSACTION_ABORTED, false)) {
            finishWithError(new PaymentError(ErrorCode.ERROR_CODE_TRANSACTION_ABORTED,
                    "The transaction was aborted.", "checkout " + settings.getCheckoutId()));
        } else {
            complete();
        }
    }

    /** The payment itself: unpaid, unless a test asked for the next one to be paid. */
    private void complete() {
        boolean paid;
        synchronized (CheckoutActivity.class) {
            paid = payNextCheckout;
            payNextCheckout = false;
        }
        if (paid) {
            Intent result = new Intent();
            result.putExtra(EXTRA_CHECKOUT_ID, settings.getCheckoutId());
            result.putExtra(EXTRA_PAYMENT_BRAND, pendingBrand);
            setResult(RESULT_OK, result);
            finish();
        } else {
            finishWithError(new PaymentError(ErrorCode.ERROR_CODE_PAYMENT_FAILED,
                    "Card payments can't be processed here: the payment was not made.",
                    "checkout " + settings.getCheckoutId() + ", " + pendingBrand));
        }
    }

    private void finishWithError(PaymentError error) {
        Intent result = new Intent();
        result.putExtra(CHECKOUT_RESULT_ERROR, error);
        setResult(RESULT_ERROR, result);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }
}
