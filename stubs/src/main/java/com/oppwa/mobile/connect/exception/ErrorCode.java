// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect): the kinds of payment error the stand-in reports.
package com.oppwa.mobile.connect.exception;

public enum ErrorCode {
    /** The checkout was opened without its settings. */
    ERROR_CODE_CHECKOUT_SETTINGS_MISSING,
    /** The app's before-submit receiver aborted the transaction. */
    ERROR_CODE_TRANSACTION_ABORTED,
    /** The card payment was not made. */
    ERROR_CODE_PAYMENT_FAILED
}
