/*
 * Fetches the user's billing state through GetBilling, copies it into Settings.Variable when the
 * result code is 0, and passes any non-null response to AppBillingNotifier, including refused
 * ones. asyncQuery runs the default query on the shared thread pool.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.event.AppBillingNotifier;
import com.lorvezo.vpn.rmi.GetBilling;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;

public class BillingService {

	public static void asyncQuery() {
		Settings.Variable.threadPool.submit(() -> {
			BillingService.get();
		});
	}

	public static BooleanResult<GetBillingResp> get() {
		return BillingService.get(false, null, null);
	}

	/**
	 * The returned flag comes straight from doSubmit and does not reflect the response's result
	 * code; the response may be null, in which case nothing is stored or notified.
	 */
	public static BooleanResult<GetBillingResp> get(boolean isExpired, String currencyCode, String isoCode) {
		GetBilling rmi = new GetBilling();
		boolean success = rmi.doSubmit(isExpired, currencyCode, isoCode);

		GetBillingResp response = rmi.getResult();
		if (response != null) {
			// has successful response
			if (response.result == 0) {
				Settings.Variable.residual = response;
				Settings.Variable.billingType = response.billingType;
				Settings.Variable.residueTraffic = response.traffic;
				Settings.Variable.residueDuration = response.duration;
			}
			// notify observer
			AppBillingNotifier.getInstance().notify(response);
		}

		return new BooleanResult<GetBillingResp>(success, response);
	}

}
