/*
 * TextView that shows an amount prefixed by the symbol CurrencyUtil gives for the currency code.
 */
package com.lorvezo.vpn.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvezo.vpn.utils.CurrencyUtil;

public class MoneyImageView extends TextView {

    public MoneyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The amount is shown exactly as given, with no formatting or rounding.
     */
    public void setAmount(String amount, String currency) {
        setText(CurrencyUtil.toSymbol(currency) + amount);
    }
}
