// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect): whether the checkout keeps the shopper's card.
package com.oppwa.mobile.connect.checkout.meta;

public enum CheckoutStorePaymentDetailsMode {
    NEVER,
    PROMPT,
    ALWAYS
}
