/*
 * Button whose label follows a numeric status. 1 shows the connecting text, 2 shows the stop text,
 * and any other value restores the label inflated from XML.
 */
package com.lorvezo.vpn.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorvezo.apricot.R;

public class OneKeyButton extends Button {

    public int status = 4;
    public CharSequence idleText;

    public OneKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        idleText = getText();
    }

    public void setStatus(int status) {
        this.status = status;
        // The field changes at once, but the label change is posted to the view's queue, so
        // setStatus may be called from any thread.
        post(() -> {
            switch (status) {
                case 1:
                    setText(R.string.connecting);
                    break;
                case 2:
                    setText(R.string.stop);
                    break;
                default:
                    setText(idleText);
                    break;
            }
        });
    }
}
