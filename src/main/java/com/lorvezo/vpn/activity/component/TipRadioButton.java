/*
 * RadioButton subclass that only forwards the XML-inflation constructor, adding no behaviour of
 * its own.
 */
package com.lorvezo.vpn.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TipRadioButton extends RadioButton {

    public TipRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
