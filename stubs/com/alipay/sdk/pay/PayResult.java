// Stand-in for the PayResult helper of Alipay's demo (com.alipay.sdk.pay): parses PayTask.pay's answer.
package com.alipay.sdk.pay;

public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus={")) {
                // Only resultStatus is kept here.
                resultStatus = param.substring("resultStatus={".length(), param.lastIndexOf("}"));
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
