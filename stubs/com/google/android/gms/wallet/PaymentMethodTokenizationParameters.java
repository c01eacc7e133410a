// Stand-in for Google Pay's PaymentMethodTokenizationParameters.
package com.google.android.gms.wallet;

public class PaymentMethodTokenizationParameters {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Drops type and parameters; Google Pay keeps them.
         */
        public Builder setPaymentMethodTokenizationType(int type) {
            return this;
        }

        public Builder addParameter(String name, String value) {
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return new PaymentMethodTokenizationParameters();
        }
    }
}
