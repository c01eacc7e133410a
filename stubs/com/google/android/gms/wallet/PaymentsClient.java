// Stand-in for Google Pay's PaymentsClient: Google Pay can't be had, so the device is never ready to pay.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PaymentsClient {

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return new Task<>(false, null);
    }

    public Task<Object> loadPaymentData(PaymentDataRequest request) {
        // The request is ignored.
        return new Task<>(null, new ApiException(17, "API_NOT_CONNECTED: Google Pay is not available"));
    }
}
