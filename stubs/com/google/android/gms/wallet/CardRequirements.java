// Stand-in for Google Pay's CardRequirements.
package com.google.android.gms.wallet;

import java.util.Collection;

public class CardRequirements {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Ignores the networks; Google Pay keeps them.
         */
        public Builder addAllowedCardNetworks(Collection<Integer> networks) {
            return this;
        }

        public CardRequirements build() {
            return new CardRequirements();
        }
    }
}
