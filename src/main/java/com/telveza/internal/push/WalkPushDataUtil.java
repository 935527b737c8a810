/*
 * Keeps the push pull schedule in shared preferences: a configurable interval, defaulting to 20
 * minutes, and the time of the last pull. getPullTriggleTime compares them to work out how long to
 * wait before the next pull. It resets the last-pull time when the wait is already over or the
 * clock has gone backwards.
 */
package com.telveza.internal.push;

import com.telveza.internal.SharedDataHelper;
import com.telveza.internal.WalkBadcase;

public class WalkPushDataUtil {
	static String TAG = WalkPushDataUtil.class.getSimpleName();
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms; returned by getIntervalTime until setPushIntervalTime stores
	 * a value.
	 */
	static int defaultInterval = 20 * 60 * 1000;

	public static void setPushIntervalTime(int interval) {
		SharedDataHelper.getInstance().setInt(
				"key_push_message_interval", interval);
	}

	/**
	 * get interval time
	 */
	public static int getIntervalTime() {
		return SharedDataHelper.getInstance().getInt(
				"key_push_message_interval", defaultInterval);

	}

	public static long getLastPullTime() {
		return SharedDataHelper.getInstance().getLong(
				"key_push_msg_last_pull", 0);
	}

	/**
	 * Synchronized on the class like getPullTriggleTime, so a read-and-reset there cannot
	 * interleave with this write.
	 */
	public synchronized static void setLastPullTime() {
		SharedDataHelper.getInstance().setLong(
				"key_push_msg_last_pull",
				System.currentTimeMillis());
	}

	/**
	 * get the delay until the next pull
	 * 
	 * @return delay in milliseconds
	 */
	public synchronized static long getPullTriggleTime() {
		WalkBadcase.print();
		// Fallback delay of 10 seconds, returned whenever the last-pull time is reset to now
		// below.
		long triggleTime = 10 * 1000;
		long lastPull = getLastPullTime();
		long nowT = System.currentTimeMillis();
		long between = nowT - lastPull;
		if (between < 0) {
			setLastPullTime(); // system clock went backwards
		} else {
			long repeat = getIntervalTime();
			// If between equals repeat, the else branch runs and the delay is 0.
			if (between > repeat) {
				setLastPullTime();
			} else {
				// Example: interval 1,200,000 and 200,000 ms since the last pull gives 1,000,000
				// ms; the stored time stays unchanged.
				triggleTime = (repeat - between);
			}
		}
		return triggleTime;
	}
}
