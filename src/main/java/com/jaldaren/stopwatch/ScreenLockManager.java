package com.jaldaren.stopwatch;

import android.content.Context;
import android.os.PowerManager;

/** Holds the wake lock that AlarmReceiver takes when the alarm fires. */
public class ScreenLockManager {
	Context context;
	static PowerManager.WakeLock wakeLock;

	public ScreenLockManager(Context context) {
		this.context = context;
	}
}
