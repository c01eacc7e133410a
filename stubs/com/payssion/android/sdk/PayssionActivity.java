// Stand-in for the pay screen of Payssion's Android SDK (a jar no registry serves): shows the trade it is
// given and answers unpaid, 772 (failed) on paying, 771 (cancelled) when the user backs out.
package com.payssion.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PayssionActivity extends Activity {
    public static final int RESULT_OK = 770, RESULT_CANCELED = 771, RESULT_ERROR = 772;

    public Button pay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        Intent in = getIntent();
        TextView trade = new TextView(this);
        trade.setText("Order " + in.getStringExtra("orderId") + ": " + in.getDoubleExtra("amount", 0) + " "
                + in.getStringExtra("currency") + ", payer " + in.getStringExtra("payerEmail"));
        pay = new Button(this);
        pay.setText("Pay");
        // no payment can be made here: the payment fails
        pay.setOnClickListener(v -> {
            setResult(RESULT_ERROR);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(trade);
        layout.addView(pay);
        setContentView(layout);
    }
}
