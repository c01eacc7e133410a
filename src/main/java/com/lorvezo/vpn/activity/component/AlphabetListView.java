/*
 * Places a list beside a vertical A to Z strip. Tapping a letter asks the registered
 * AlphabetPositionListener where that letter starts in the list and scrolls there.
 */
package com.lorvezo.vpn.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AlphabetListView extends LinearLayout {

    /**
     * Gives the list position for a letter. A negative value leaves the list where it is.
     */
    public interface AlphabetPositionListener {
        int getPosition(String alphabet);
    }

    public ListView listView;
    public LinearLayout alphabetLayout;
    public AlphabetPositionListener positionListener;

    public AlphabetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        // Zero width with weight 1 lets the list take all the width the letter strip leaves over.
        addView(listView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        alphabetLayout = new LinearLayout(context);
        alphabetLayout.setOrientation(VERTICAL);
        addView(alphabetLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        for (char c = 'A'; c <= 'Z'; c++) {
            TextView tv = new TextView(context);
            tv.setText(String.valueOf(c));
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(v -> {
                // Until setAdapter supplies a listener, a tap yields -1 and does nothing.
                int position = positionListener == null ? -1
                        : positionListener.getPosition(((TextView) v).getText().toString());
                if (position >= 0) listView.setSelection(position);
            });
            // Zero height with weight 1 spreads the 26 letters evenly over the strip's full
            // height.
            alphabetLayout.addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
        }
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Taps read positionListener at click time, so a listener set here applies to all 26 letters
     * at once.
     */
    public void setAdapter(ListAdapter adapter, AlphabetPositionListener listener) {
        positionListener = listener;
        listView.setAdapter(adapter);
    }
}
