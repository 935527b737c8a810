/*
 * Drives StatManager against a local HttpServer that records every request URI in a queue. setUp
 * points ApiConfig at that server, sets ANDROID_ID, inits the store and clears the singleton, so
 * each test's getInstance builds a fresh instance from this state. Tests compare recorded URIs
 * with a fixed parameter string plus each event's extras, and tearDown stops the Volley queue and
 * the server.
 */
package com.telveza.internal.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.telveza.internal.SharedDataHelper;
import com.telveza.internal.config.ApiConfig;
import com.telveza.internal.push.WalkPushMessage;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StatManagerTest {

	/**
	 * Filled on the server's thread and read on the test thread; a blocking queue lets nextRequest
	 * wait with a timeout.
	 */
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private HttpServer server;
	private String host;
	private Context context;
	private String fix;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; backlog 0 uses the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The collector answers 200 on its endpoint and 404 elsewhere.
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// Only the path is compared, so /data.gif?sid=1 gets 200 while /c?h=1/data.gif gets
			// 404 because its path is /c; length -1 sends no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath()
					.equals(StatManager.URL_NOTIFY) ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		// The bound port makes the base URL, which sendAdsUrlAddsSchemeAndSkipsEmpty also strips
		// of its scheme.
		host = "http://127.0.0.1:" + server.getAddress().getPort();
		ApiConfig.setHOST_DATE_SERVER(host);
		context = RuntimeEnvironment.getApplication();
		// Set before the first getInstance, which reads ANDROID_ID into b2.
		Settings.Secure.putString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2");
		SharedDataHelper.init(context);
		// Clearing the singleton makes getInstance build an instance that reads this test's
		// context and settings.
		StatManager.mStatManager = null;
		// Parameters every sid request carries, in order: b2 from ANDROID_ID, p3 the package name,
		// sdkversion, osversion the API level, net 0 when off Wi-Fi, and pid, the id
		// getProductionId returns.
		fix = "b2=a1b2&p3=" + context.getPackageName()
				+ "&sdkversion=4520&osversion=" + Build.VERSION.SDK_INT
				+ "&net=0&pid=100234";
	}

	@After
	public void tearDown() {
		// Every test calls stat(), so the instance exists here; stopping its queue ends the Volley
		// threads.
		StatManager.mStatManager.mRequestQueue.stop();
		server.stop(0);
	}

	private StatManager stat() {
		return StatManager.getInstance(context);
	}

	private String nextRequest() throws InterruptedException {
		// Waits up to 10 s for slow network threads; null means nothing arrived and fails the
		// test.
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request reached the collector", request);
		return request;
	}

	/** Requests arrive from Volley's four network threads in any order. */
	private List<String> nextRequests(int count) throws InterruptedException {
		// Kept in arrival order, so callers check with contains rather than by position.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(nextRequest());
		}
		return list;
	}

	private void assertNoRequest() throws InterruptedException {
		// Passes when no request arrives within 300 ms.
		assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
	}

	private void awaitLog(String msg) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s; each idle runs Volley's response callbacks on the
		// main looper so their walkfree logs appear.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("walkfree")) {
				if (item.msg.equals(msg)) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not logged: " + msg);
	}

	@Test
	public void getInstanceReadsAndroidIdAndProductId() throws Exception {
		// getInstance also writes the product id into the store under productionid when nothing is
		// stored there.
		assertEquals("a1b2", stat().b2);
		assertEquals("100234", stat().getProductionId());
		assertEquals("100234", SharedDataHelper.getInstance().getString(
				"productionid", ""));
	}

	@Test
	public void sendLogReportsSuccessAndFailure() throws Exception {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sid", "1"));
		// This goes to /data.gif, which the server answers with 200, so the success log follows;
		// /missing gets 404 and the failure log.
		stat().sendLog(params);
		assertEquals("/data.gif?sid=1", nextRequest());
		awaitLog("sendlog success");
		stat().sendLog(params, "/missing");
		assertEquals("/missing?sid=1", nextRequest());
		awaitLog("sendlog failed");
	}

	@Test
	public void sidEventsSendFixedParams() throws Exception {
		stat().sendSid(context, StatManager.sid110009);
		stat().sendRequestStat(context, StatManager.sid200001, true);
		stat().sendRequestStat(context, StatManager.sid200002, false,
				new BasicNameValuePair("k", "v"));
		stat().sendSdkUpdateComplete(context);
		// Four sends on Volley threads arrive in any order. sendRequestStat with true adds new=1,
		// and extra pairs follow the fixed parameters; sendSdkUpdateComplete uses sid 900002.
		List<String> got = nextRequests(4);
		assertTrue(got.contains("/data.gif?sid=110009&" + fix));
		assertTrue(got.contains("/data.gif?sid=200001&" + fix + "&new=1"));
		assertTrue(got.contains("/data.gif?sid=200002&" + fix + "&k=v"));
		assertTrue(got.contains("/data.gif?sid=900002&" + fix));
	}

	@Test
	public void installEventsSendPackage() throws Exception {
		WalkPushMessage message = new WalkPushMessage();
		message.packageName = "com.app";
		message.downloadway = 2;
		stat().sendInstalledMessage(context, message, StatManager.sid100004);
		stat().sendApkCompleteInstall(context, "com.app");
		stat().sendInstallPop(context, "com.app", StatManager.sid100006);
		stat().sendApkCompleteActivie(context, "com.app", StatManager.sid100001);
		List<String> got = nextRequests(4);
		// Only sendInstalledMessage adds adtype, taken from downloadway; the other three add
		// target alone, and sendApkCompleteInstall picks sid 100005 itself.
		assertTrue(got.contains("/data.gif?sid=100004&" + fix
				+ "&target=com.app&adtype=2"));
		assertTrue(got.contains("/data.gif?sid=100005&" + fix + "&target=com.app"));
		assertTrue(got.contains("/data.gif?sid=100006&" + fix + "&target=com.app"));
		assertTrue(got.contains("/data.gif?sid=100001&" + fix + "&target=com.app"));
	}

	@Test
	public void notifyEventsSendBenifitAndSubcode() throws Exception {
		WalkPushMessage message = new WalkPushMessage();
		message.packageName = "com.app";
		message.downloadway = 1;
		message.orderId = "o1";
		message.price = "3";
		stat().sendShowUpNotify(context, message, 7);
		stat().sendClickNotify(context, message, 8);
		List<String> got = nextRequests(2);
		// campid and adprotol are null in the message and so absent; subcode is the last argument.
		String extra = "&target=com.app&adtype=1&orderId=o1&price=3&subcode=";
		assertTrue(got.contains("/data.gif?sid=100002&" + fix + extra + "7"));
		assertTrue(got.contains("/data.gif?sid=100003&" + fix + extra + "8"));
		// A null message sends nothing, which assertNoRequest confirms.
		stat().sendShowUpNotify(context, null, 7);
		stat().sendClickNotify(context, null, 8);
		assertNoRequest();
	}

	@Test
	public void dialogEventSendsAdtype25() throws Exception {
		StatManager.BenifitParams benifit = new StatManager.BenifitParams();
		benifit.campid = "c9";
		benifit.adprotol = "a";
		stat().sendDialogEvent(context, StatManager.sid210008, "com.app", "open",
				benifit, 3);
		// The dialog event always adds adtype=25; orderId and price are null in the BenifitParams
		// and dropped.
		assertEquals("/data.gif?sid=210008&" + fix
				+ "&target=com.app&use=open&adtype=25&campid=c9&adprotol=a&subcode=3",
				nextRequest());
		// An empty package, an empty use and a null BenifitParams are all left out, leaving adtype
		// and subcode.
		stat().sendDialogEvent(context, StatManager.sid210008, "", "", null, 4);
		assertEquals("/data.gif?sid=210008&" + fix + "&adtype=25&subcode=4",
				nextRequest());
	}

	@Test
	public void sendAdsUrlAddsSchemeAndSkipsEmpty() throws Exception {
		// An empty URL sends nothing.
		stat().sendAdsUrl(context, "");
		assertNoRequest();
		stat().sendAdsUrl(context, host.substring("http://".length()) + "/ad?x=1");
		assertEquals("/ad?x=1", nextRequest());
		// A secure URL keeps its scheme. The stopped queue holds the request unsent.
		stat().mRequestQueue.stop();
		stat().sendAdsUrl(context, "https://127.0.0.1/ad");
		final List<String> urls = new ArrayList<String>();
		// A filter that returns false cancels nothing but visits every queued request, here to
		// read their URLs.
		stat().mRequestQueue.cancelAll(request -> {
			urls.add(request.getUrl());
			return false;
		});
		assertTrue(urls.contains("https://127.0.0.1/ad"));
	}

	@Test
	public void sendLogDropsEmptyValuesAndJoinsAfterHost() throws Exception {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("a", "1"));
		params.add(new BasicNameValuePair("b", null));
		params.add(new BasicNameValuePair("c", ""));
		params.add(new BasicNameValuePair("d", "null"));
		params.add(new BasicNameValuePair("e", "2"));
		stat().sendLog(params);
		// b (null), c (empty) and d (the string null) are dropped; a and e keep their order.
		assertEquals("/data.gif?a=1&e=2", nextRequest());
		// With no pair kept, the separator is dropped.
		stat().sendLog(params.subList(1, 4));
		assertEquals("/data.gif", nextRequest());
		// A host that already holds '?' takes '&' after the endpoint.
		ApiConfig.setHOST_DATE_SERVER(host + "/c?h=1");
		stat().sendLog(params);
		// The URL becomes host/c?h=1/data.gif&a=1&e=2; the server sees path /c and answers 404.
		assertEquals("/c?h=1/data.gif&a=1&e=2", nextRequest());
	}

	@Test
	public void netIsOneOnWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected Wi-Fi one, so the request carries net=1 instead of
		// net=0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		stat().sendSid(context, StatManager.sid110009);
		assertEquals("/data.gif?sid=110009&" + fix.replace("net=0", "net=1"),
				nextRequest());
	}

	@Test
	public void propertyWinsButStoredIdIsKept() throws Exception {
		// Stored before getInstance runs: the instance still reports 100234 and the store keeps
		// 555, so an existing stored id is not overwritten.
		SharedDataHelper.getInstance().setString("productionid", "555");
		assertEquals("100234", stat().getProductionId());
		assertEquals("555", SharedDataHelper.getInstance().getString(
				"productionid", ""));
	}
}
