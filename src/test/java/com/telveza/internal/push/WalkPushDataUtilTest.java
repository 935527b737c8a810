/*
 * Checks WalkPushDataUtil's pull delay, which depends on a last-pull stamp kept in
 * SharedDataHelper under key_push_msg_last_pull.
 */
package com.telveza.internal.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telveza.internal.SharedDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalkPushDataUtilTest {

	@Before
	public void setUp() {
		// WalkPushDataUtil reads and writes its stamp through the store, so it must be set up
		// first.
		SharedDataHelper.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pullWaitsOneIntervalAfterFirstCall() {
		assertEquals(20 * 60 * 1000, WalkPushDataUtil.getIntervalTime());
		assertEquals(10 * 1000, WalkPushDataUtil.getPullTriggleTime());
		// The first call stamped the current time, so this one waits the rest of one interval; the
		// lower bound of 19 minutes leaves room for slow test runs.
		long delay = WalkPushDataUtil.getPullTriggleTime();
		assertTrue(delay > 19 * 60 * 1000 && delay <= 20 * 60 * 1000);
	}

	@Test
	public void pullRestampsAfterClockWentBack() {
		long now = System.currentTimeMillis();
		// A stamp one hour ahead looks like the clock went back; the delay is then 10 s and the
		// stamp is reset to the present, between now and the check.
		SharedDataHelper.getInstance().setLong("key_push_msg_last_pull",
				now + 60 * 60 * 1000);
		assertEquals(10 * 1000, WalkPushDataUtil.getPullTriggleTime());
		long stamp = WalkPushDataUtil.getLastPullTime();
		assertTrue(stamp >= now && stamp <= System.currentTimeMillis());
	}
}
