/*
 * Callback interface handed the billing response each time billing changes.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.GetBillingResp;

import java.util.EventListener;

public interface AppBillingListener extends EventListener {
    void onBillingChanged(GetBillingResp resp);
}
