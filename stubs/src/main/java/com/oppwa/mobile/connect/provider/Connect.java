// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect): the provider's modes.
package com.oppwa.mobile.connect.provider;

public final class Connect {
    private Connect() {
    }

    /** Which payment gateway a checkout is meant for: the test or the live one. */
    public enum ProviderMode {
        TEST,
        LIVE
    }
}
