/*
 * Card payment screen that reads the chosen package and pay channel from the intent and labels the
 * submit button with the package's currency symbol and price.
 */
package com.lorvezo.vpn.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.utils.CurrencyUtil;

import java.text.DecimalFormat;

public class StripePayment extends BaseActivity implements View.OnClickListener {

    public PackageItem packageItem;
    public Resources res;
    public Button payButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stripe_payment);
        getBaseContext();

        res = getResources();

        EditText etExpiry = findViewById(R.id.et_fragment_add_credit_card_expiry);
        EditText etCvc = findViewById(R.id.et_fragment_add_credit_card_cvc);
        payButton = findViewById(R.id.btn_stripe_submit);


        // getSerializableExtra returns null when the extra is absent, and packageItem is
        // dereferenced below, so a missing "packageItem" throws NullPointerException.
        packageItem = (PackageItem) getIntent().getSerializableExtra("packageItem");
        PayChannel payChannel = (PayChannel) getIntent().getSerializableExtra("channelItem");

        // "####.##" keeps at most two decimals and no trailing zeros: 9.90 prints as 9.9 and 10.00
        // as 10.
        DecimalFormat df = new DecimalFormat("####.##");

        String symbol = CurrencyUtil.toSymbol(packageItem.getCurrency());

        String price = df.format(packageItem.getPrice());


        // Label is pay_submit, a space, then the symbol and price with no gap; symbol S and price
        // 4.5 give "... S4.5".
        payButton.setText(res.getString(R.string.pay_submit)+" "+symbol+price);

        payButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }
}
