/*
 * Base for tab pages. Subclasses react to segment changes and to being shown or hidden, and parent
 * holds the host activity.
 */
package com.lorvezo.vpn.activity.component;

import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

public abstract class TabFragment extends Fragment {

    public FragmentActivity parent;

    public abstract void onSegmented(RadioGroup rg, int checkedId);

    public abstract void onViewShowed();

    public abstract void onViewVeiled();
}
