// Stand-in for Google Pay's PaymentDataRequest.
package com.google.android.gms.wallet;

import java.util.Collection;

public class PaymentDataRequest {

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Setters drop their arguments and build gives an empty request, unlike Google Pay.
     */
    public static final class Builder {
        public Builder setTransactionInfo(TransactionInfo info) {
            return this;
        }

        public Builder setCardRequirements(CardRequirements requirements) {
            return this;
        }

        public Builder addAllowedPaymentMethods(Collection<Integer> methods) {
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return this;
        }

        public PaymentDataRequest build() {
            return new PaymentDataRequest();
        }
    }
}
