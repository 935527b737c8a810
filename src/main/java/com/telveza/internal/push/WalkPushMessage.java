/*
 * Carries a pushed app offer: target package, download way and order fields for statistics
 * requests.
 */
package com.telveza.internal.push;

import com.telveza.internal.request.StatManager;

public class WalkPushMessage {
	public String packageName;
	public int downloadway;
	public String orderId;
	public String campid;
	public String adprotol;
	public String price;

	/**
	 * packageName and downloadway are not copied; unset fields stay null, and the tests show null
	 * values left out of queries.
	 */
	public StatManager.BenifitParams getBenifitInfo() {
		StatManager.BenifitParams benifitParams = new StatManager.BenifitParams();
		benifitParams.orderId = orderId;
		benifitParams.campid = campid;
		benifitParams.adprotol = adprotol;
		benifitParams.price = price;
		return benifitParams;
	}
}
