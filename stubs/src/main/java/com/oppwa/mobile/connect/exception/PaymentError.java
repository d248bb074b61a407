// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect): the error a checkout ends with, returned in
// the result extra CheckoutActivity.CHECKOUT_RESULT_ERROR.
package com.oppwa.mobile.connect.exception;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentError implements Parcelable {
    private final ErrorCode errorCode;
    private final String errorMessage;
    private final String errorInfo;

    public PaymentError(ErrorCode errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public PaymentError(ErrorCode errorCode, String errorMessage, String errorInfo) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorInfo = errorInfo;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** More detail, or null. */
    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String toString() {
        return errorMessage + " (" + errorCode + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorCode == null ? null : errorCode.name());
        dest.writeString(errorMessage);
        dest.writeString(errorInfo);
    }

    public static final Creator<PaymentError> CREATOR = new Creator<PaymentError>() {
        @Override
        public PaymentError createFromParcel(Parcel in) {
            String code = in.readString();
            return new PaymentError(code == null ? null : ErrorCode.valueOf(code), in.readString(), in.readString());
        }

        @Override
        public PaymentError[] newArray(int size) {
            return new PaymentError[size];
        }
    };
}
