/*
 * Fragment host base whose subclasses must supply single or two-part header titles.
 */
package com.lorvezo.vpn.activity.component;

public abstract class FragmentActivity extends androidx.fragment.app.FragmentActivity {

    public abstract void setHeadTitle(int resid);

    public abstract void setMultipleTitle(String title1, String title2);
}
