// Stand-in for Google Pay's TransactionInfo.
package com.google.android.gms.wallet;

public class TransactionInfo {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Drops price, currency and status; Google Pay keeps them.
         */
        public Builder setTotalPrice(String price) {
            return this;
        }

        public Builder setCurrencyCode(String currency) {
            return this;
        }

        public Builder setTotalPriceStatus(int status) {
            return this;
        }

        public TransactionInfo build() {
            return new TransactionInfo();
        }
    }
}
