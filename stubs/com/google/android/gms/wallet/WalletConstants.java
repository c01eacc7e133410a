// Stand-in for Google Pay's WalletConstants (the values of the real library).
package com.google.android.gms.wallet;

/**
 * Named integer codes for the Google Pay environment, payment methods, card networks and price
 * status.
 */
public class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int PAYMENT_METHOD_CARD = 1;
    public static final int PAYMENT_METHOD_TOKENIZED_CARD = 2;
    public static final int PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY = 1;
    public static final int CARD_NETWORK_AMEX = 1;
    public static final int CARD_NETWORK_DISCOVER = 2;
    public static final int CARD_NETWORK_MASTERCARD = 4;
    public static final int CARD_NETWORK_VISA = 5;
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;
}
