/*
 * Builds statistics events and sends them as HTTP GET requests through a Volley queue. A lazily
 * created singleton reads the device's Android ID and a product id once. Most send methods start a
 * parameter list with fillFixParams, may add event fields through fillExtraParams and
 * BenifitParams, and hand it to sendLog. sendLog appends the list as a query string to the data
 * server host plus an endpoint path. Responses are only logged, and nothing is reported back to
 * callers.
 */
package com.telveza.internal.request;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.telveza.internal.SharedDataHelper;
import com.telveza.internal.WalkBadcase;
import com.telveza.internal.config.ApiConfig;
import com.telveza.internal.push.WalkPushMessage;
import com.telveza.util.LogUtil;
import com.telveza.util.ManifestUtil;
import com.telveza.util.NetworkUtil;
import com.telveza.util.PropertiesUtil;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class StatManager {

	/**
	 * Built on the first getInstance call and reused afterwards.
	 */
	public static StatManager mStatManager;
	public RequestQueue mRequestQueue;
	public static final String sid110009 = "110009";
	public static final String sid200001 = "200001";
	public static final String sid200002 = "200002";
	public static final String sid200006 = "200006";
	public static final String sid200003 = "200003";
	public static final String sid200004 = "200004";
	public static final String sid900001 = "900001";

	public static final String sid110008 = "110008";
	public static final String sid200011 = "200011";

	public static final String sid100002 = "100002";
	public static final String sid100003 = "100003";
	public static final String sid100004 = "100004";
	public static final String sid100005 = "100005";
	public static final String sid100006 = "100006";
	public static final String sid100001 = "100001";

	public static final String sid200005 = "200005";
	public static final String sid110010 = "110010";

	public static final String sid900002 = "900002";
	public static final String sid210008 = "210008";
	/**
	 * Fallback product id; initProductionId replaces it with the configured or stored value.
	 */
	private static String sProductionId = "100001";
	/**
	 * Device Android ID, or the literal "null" when none is available; sent as the b2 field by
	 * fillFixParams.
	 */
	public String b2 = "";

	public static final String URL_NOTIFY = "/data.gif";

	/**
	 * Optional fields for an event; fillParams adds only the non-empty ones, so fields left unset
	 * never reach the query.
	 */
	public static class BenifitParams {
		public String orderId;
		public String campid;
		public String adprotol;
		public String price;

		public void fillParams(List<BasicNameValuePair> params) {
			if (!TextUtils.isEmpty(orderId)) {
				params.add(new BasicNameValuePair("orderId", orderId));
			}
			if (!TextUtils.isEmpty(campid)) {
				params.add(new BasicNameValuePair("campid", campid));
			}
			if (!TextUtils.isEmpty(adprotol)) {
				params.add(new BasicNameValuePair("adprotol", adprotol));
			}
			if (!TextUtils.isEmpty(price)) {
				params.add(new BasicNameValuePair("price", price));
			}

		}

	}

	/**
	 * The productId property wins but is stored only if nothing is stored yet; without it the
	 * stored id is used, or the default is stored. Example: property "555" with stored "123" gives
	 * "555" and leaves "123" in storage.
	 */
	private void initProductionId(Context context) {
		String pid = PropertiesUtil.get(context, "productId");
		String spPid = SharedDataHelper.getInstance().getString(
				"productionid", "");
		if (!TextUtils.isEmpty(pid)) {
			sProductionId = pid;
			if (TextUtils.isEmpty(spPid)) {
				SharedDataHelper.getInstance().setString(
						"productionid", pid);
			}
		} else {
			if (TextUtils.isEmpty(spPid)) {
				SharedDataHelper.getInstance().setString(
						"productionid", sProductionId);
			} else {
				sProductionId = spPid;
			}
		}

	}

	/**
	 * Restores the default if the field has been emptied; fillFixParams reads the field directly
	 * instead of calling this.
	 */
	public String getProductionId() {
		if (TextUtils.isEmpty(sProductionId)) {
			sProductionId = "100001";
		}
		return sProductionId;
	}

	private StatManager(Context context) {
		WalkBadcase.print();
		mRequestQueue = Volley.newRequestQueue(context);
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			id = "null";
		}
		b2 = id;
		initProductionId(context);

	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore the argument.
	 */
	public static StatManager getInstance(Context context) {
		if (null == mStatManager) {
			mStatManager = new StatManager(context);
		}
		return mStatManager;
	}

	public void sendLog(List<BasicNameValuePair> params) {
		sendLog(params, URL_NOTIFY);

		WalkBadcase.print();

	}

	public void sendLog(List<BasicNameValuePair> params, String theHostEnd) {
		WalkBadcase.print();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(ApiConfig.getHOST_DATE_SERVER()).append(theHostEnd);
		if (null != params && !params.isEmpty()) {
			// The choice between '?' and '&' looks only at the host string, not at theHostEnd.
			if (!ApiConfig.getHOST_DATE_SERVER().contains("?")) {
				strBuilder.append("?");
			} else {
				strBuilder.append("&");
			}
			// Pairs with null, empty or "null" values are skipped, so those fields are absent
			// rather than sent empty. Names are appended as given, values URL-encoded.
			for (BasicNameValuePair pair : params) {
				if (pair.getValue() != null
						&& !TextUtils.isEmpty(pair.getValue())
						&& !TextUtils.equals("null", pair.getValue())) {
					strBuilder.append(pair.getName());
					strBuilder.append("=");
					strBuilder.append(Uri.encode(pair.getValue()));
					strBuilder.append("&");
				}
			}

			// Drops the trailing '&' after the last kept pair, or the separator if none is kept.
			strBuilder.setLength(strBuilder.length() - 1);
		}
		LogUtil.d("walklog", "log:" + strBuilder);

		StringRequest sr = new StringRequest(strBuilder.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.i("walkfree", "sendlog success");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("walkfree", "sendlog failed");
					}
				});

		// Queued asynchronously; the listeners above only log the outcome.
		mRequestQueue.add(sr);
	}

	/**
	 * Fields every event built here carries: sid, device id, package name, a fixed sdkversion of
	 * 4520, the OS API level, net "1" on Wi-Fi or "0" otherwise, and the product id.
	 */
	public void fillFixParams(Context context,
			List<BasicNameValuePair> params, String sid) {
		params.add(new BasicNameValuePair("sid", sid));
		params.add(new BasicNameValuePair("b2", b2));
		params.add(new BasicNameValuePair("p3", ManifestUtil
				.getPackageName(context)));
		params.add(new BasicNameValuePair("sdkversion", String
				.valueOf(4520)));
		params.add(new BasicNameValuePair("osversion", String
				.valueOf(Build.VERSION.SDK_INT)));
		params.add(new BasicNameValuePair("net", NetworkUtil
				.isWifiConnected(context) ? "1" : "0"));
		params.add(new BasicNameValuePair("pid", sProductionId));

	}

	/**
	 * Empty target, use or adtype values are not added; sendLog would drop them anyway.
	 */
	public void fillExtraParams(Context context,
			List<BasicNameValuePair> params, String target, String use,
			String adtype, BenifitParams benifitParams) {
		if (!TextUtils.isEmpty(target)) {
			params.add(new BasicNameValuePair("target", target));
		}
		if (!TextUtils.isEmpty(use)) {
			params.add(new BasicNameValuePair("use", use));
		}
		if (!TextUtils.isEmpty(adtype)) {
			params.add(new BasicNameValuePair("adtype", adtype));
		}
		if (null != benifitParams) {
			benifitParams.fillParams(params);
		}
	}

	public void sendInstalledMessage(Context context, WalkPushMessage message,
			String sid) {
		LogUtil.i("walkfree", "sendInstalledMessage ");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		fillFixParams(context, params, sid);
		// use is empty so it is omitted, and adtype carries the message's download way.
		fillExtraParams(context, params, message.packageName, "",
				String.valueOf(message.downloadway), null);

		sendLog(params);
	}

	public void sendRequestStat(Context context, String sid, boolean isFirst) {
		LogUtil.i("walkfree", "sendRequestStat ");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		fillFixParams(context, params, sid);
		// new=1 marks a first request; otherwise the field is left out entirely.
		if (isFirst) {
			params.add(new BasicNameValuePair("new", "1"));
		}

		sendLog(params);
	}

	public void sendSid(Context context, String sid) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		fillFixParams(context, params, sid);
		sendLog(params);

	}

	public void sendRequestStat(Context context, String sid, boolean isFirst,
			BasicNameValuePair... ps) {
		LogUtil.i("walkfree", "sendRequestStat ");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		fillFixParams(context, params, sid);
		if (isFirst) {
			params.add(new BasicNameValuePair("new", "1"));
		}
		// Extra pairs follow the fixed ones with no check on names, so a repeated name appears
		// twice in the query.
		if (null != ps && ps.length != 0) {
			for (BasicNameValuePair p : ps) {
				params.add(p);
			}
		}

		sendLog(params);
	}

	public void sendApkCompleteInstall(Context context, String packageName) {
		LogUtil.i("walkfree", "sendApkCompleteInstall ");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The sid is always sid100005 here, unlike sendInstallPop and sendApkCompleteActivie,
		// which take it from the caller.
		fillFixParams(context, params, sid100005);
		fillExtraParams(context, params, packageName, "", "", null);

		sendLog(params);
	}

	public void sendInstallPop(Context context, String packageName, String sid) {
		LogUtil.i("walkfree", "sendInstallPop ");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		fillFixParams(context, params, sid);
		fillExtraParams(context, params, packageName, "", "", null);
		sendLog(params);
	}

	public void sendApkCompleteActivie(Context context, String packageName,
			String sid) {
		LogUtil.i("walkfree", "sendApkCompleteActivie");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		fillFixParams(context, params, sid);
		fillExtraParams(context, params, packageName, "", "", null);
		sendLog(params);
	}

	public void sendClickNotify(Context context, WalkPushMessage message,
			int subCode) {
		LogUtil.i("walkfree", "sendClickNotify ");
		// With a null context or message nothing is sent.
		if (null != context && null != message) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			fillFixParams(context, params, sid100003);
			fillExtraParams(context, params, message.packageName, "",
					String.valueOf(message.downloadway),
					message.getBenifitInfo());
			// subcode is added after the extra fields, so it comes last in the query.
			params.add(new BasicNameValuePair("subcode", subCode + ""));
			sendLog(params);
		}
	}

	public void sendShowUpNotify(Context context, WalkPushMessage message,
			int subCode) {
		LogUtil.i("walkfree", "sendShowUpNotify ");
		if (null != context && null != message) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			fillFixParams(context, params, sid100002);
			fillExtraParams(context, params, message.packageName, "",
					String.valueOf(message.downloadway),
					message.getBenifitInfo());
			params.add(new BasicNameValuePair("subcode", subCode + ""));
			sendLog(params);
		}
	}

	public void sendSdkUpdateComplete(Context context) {
		LogUtil.i("walkfree", "sendSdkUpdateComplete ");
		if (null != context) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Sends only the fixed fields, with sid900002.
			fillFixParams(context, params, sid900002);
			sendLog(params);
		}

	}

	public void sendAdsUrl(Context context, String adsUrl) {
		LogUtil.i("walkfree", "sendAdsUrl ");
		if (null != context && !TextUtils.isEmpty(adsUrl)) {
			if (!adsUrl.contains("http://") && !adsUrl.contains("https://")) {
				adsUrl = "http://" + adsUrl;
			}
			StringRequest sr = new StringRequest(adsUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LogUtil.i("walkfree", "sendlog success");
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});

			mRequestQueue.add(sr);

		}
	}

	public void sendDialogEvent(Context context, String sid, String pkgName,
			String use, BenifitParams benifitParams, int subCode) {
		if (null != context) {
			// Replacing an empty name with "null" still leaves target absent, because sendLog
			// skips pairs whose value is "null".
			if (TextUtils.isEmpty(pkgName)) {
				pkgName = "null";
			}
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			fillFixParams(context, params, sid);
			fillExtraParams(context, params, pkgName, use,
					String.valueOf(25),
					benifitParams);
			params.add(new BasicNameValuePair("subcode", String
					.valueOf(subCode)));
			sendLog(params, URL_NOTIFY);
		}
	}
}
