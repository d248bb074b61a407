// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect): a checkout's settings, and the intent that
// opens the stand-in's checkout screen (com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity).
package com.oppwa.mobile.connect.checkout.meta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.Connect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CheckoutSettings implements Parcelable {
    private final String checkoutId;
    private final Set<String> paymentBrands;
    private final Connect.ProviderMode providerMode;
    private String shopperResultUrl;
    private CheckoutStorePaymentDetailsMode storePaymentDetailsMode = CheckoutStorePaymentDetailsMode.NEVER;
    private boolean totalAmountRequired;

    public CheckoutSettings(String checkoutId, Set<String> paymentBrands, Connect.ProviderMode providerMode) {
        this.checkoutId = checkoutId;
        this.paymentBrands = paymentBrands == null ? new LinkedHashSet<>() : new LinkedHashSet<>(paymentBrands);
        this.providerMode = providerMode;
    }

    public CheckoutSettings setShopperResultUrl(String shopperResultUrl) {
        this.shopperResultUrl = shopperResultUrl;
        return this;
    }

    public CheckoutSettings setStorePaymentDetailsMode(CheckoutStorePaymentDetailsMode mode) {
        this.storePaymentDetailsMode = mode;
        return this;
    }

    public CheckoutSettings setTotalAmountRequired(boolean totalAmountRequired) {
        this.totalAmountRequired = totalAmountRequired;
        return this;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    public Set<String> getPaymentBrands() {
        return Collections.unmodifiableSet(paymentBrands);
    }

    public Connect.ProviderMode getProviderMode() {
        return providerMode;
    }

    public String getShopperResultUrl() {
        return shopperResultUrl;
    }

    public CheckoutStorePaymentDetailsMode getStorePaymentDetailsMode() {
        return storePaymentDetailsMode;
    }

    public boolean isTotalAmountRequired() {
        return totalAmountRequired;
    }

    /**
     * The intent for startActivityForResult: it opens CheckoutActivity, which sends the before-submit broadcast
     * to the receiver (when one is given) and finishes with CheckoutActivity.RESULT_OK, RESULT_CANCELED or
     * RESULT_ERROR.
     */
    public Intent createCheckoutActivityIntent(Context context, ComponentName receiverComponentName) {
        Intent intent = new Intent(context, CheckoutActivity.class);
        intent.putExtra(CheckoutActivity.CHECKOUT_SETTINGS, this);
        if (receiverComponentName != null) intent.putExtra(CheckoutActivity.CHECKOUT_RECEIVER, receiverComponentName);
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkoutId);
        dest.writeStringList(new ArrayList<>(paymentBrands));
        dest.writeString(providerMode == null ? null : providerMode.name());
        dest.writeString(shopperResultUrl);
        dest.writeString(storePaymentDetailsMode == null ? null : storePaymentDetailsMode.name());
        dest.writeInt(totalAmountRequired ? 1 : 0);
    }

    public static final Creator<CheckoutSettings> CREATOR = new Creator<CheckoutSettings>() {
        @Override
        public CheckoutSettings createFromParcel(Parcel in) {
            String id = in.readString();
            List<String> brands = new ArrayList<>();
            in.readStringList(brands);
            String mode = in.readString();
            CheckoutSettings settings = new CheckoutSettings(id, new LinkedHashSet<>(brands),
                    mode == null ? null : Connect.ProviderMode.valueOf(mode));
            settings.shopperResultUrl = in.readString();
            String store = in.readString();
            settings.storePaymentDetailsMode = store == null ? null : CheckoutStorePaymentDetailsMode.valueOf(store);
            settings.totalAmountRequired = in.readInt() != 0;
            return settings;
        }

        @Override
        public CheckoutSettings[] newArray(int size) {
            return new CheckoutSettings[size];
        }
    };
}
