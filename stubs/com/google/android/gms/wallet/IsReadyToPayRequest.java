// Stand-in for Google Pay's IsReadyToPayRequest.
package com.google.android.gms.wallet;

import java.util.Collection;

public class IsReadyToPayRequest {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Ignores the methods; Google Pay keeps them.
         */
        public Builder addAllowedPaymentMethods(Collection<Integer> methods) {
            return this;
        }

        public IsReadyToPayRequest build() {
            return new IsReadyToPayRequest();
        }
    }
}
