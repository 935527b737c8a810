/*
 * Runs the SDK the way an app would: the store is set up, StatManager is created, then a sid
 * event, a notification show-up and a dialog event built from one push message are sent through
 * Volley. init must come before getInstance, which reads and writes the product id through
 * SharedDataHelper. The main looper is then pumped so Volley's callbacks can log, and the pull
 * delay is printed twice.
 */
package com.telveza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telveza.internal.SharedDataHelper;
import com.telveza.internal.push.WalkPushDataUtil;
import com.telveza.internal.push.WalkPushMessage;
import com.telveza.internal.request.StatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app does with the SDK, sent to the collector at ApiConfig's default URL (start
 * stubs/StatServer.java first). Run with: mvn -B test -Dtest=StatExample
 */
@RunWith(RobolectricTestRunner.class)
public class StatExample {

	@Test
	public void run() throws Exception {
		// Routes Robolectric's Log output to stdout so the SDK's success and failure logs show in
		// the console.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		SharedDataHelper.init(context);
		StatManager stat = StatManager.getInstance(context);
		stat.sendSid(context, StatManager.sid110009);

		WalkPushMessage message = new WalkPushMessage();
		message.packageName = "com.example.game";
		message.downloadway = 1;
		message.orderId = "order42";
		message.campid = "camp7";
		message.price = "0.5";
		stat.sendShowUpNotify(context, message, 0);
		// getBenifitInfo copies orderId, campid and price; adprotol stays null and is dropped from
		// the query.
		stat.sendDialogEvent(context, StatManager.sid210008,
				message.packageName, "open", message.getBenifitInfo(), 1);

		// Volley delivers its responses on the main looper.
		for (int i = 0; i < 20; i++) {
			// Twenty rounds of 100 ms give the network threads about two seconds; each idle runs
			// the callbacks queued so far.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("pull delay: " + WalkPushDataUtil.getPullTriggleTime());
		// On a fresh store the first call gives 10 s and the second nearly the full 20-minute
		// interval, as WalkPushDataUtilTest asserts.
		System.out.println("pull delay: " + WalkPushDataUtil.getPullTriggleTime());
	}
}
