package com.jaldaren.stopwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
	@Test
	public void smoke() {
		FourFpsStopwatchActivity a = Robolectric.buildActivity(FourFpsStopwatchActivity.class).setup().get();
		TextView time = a.findViewById(R.id.time);
		System.out.println("TIME " + time.getText());
		a.findViewById(R.id.startstop).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		System.out.println("TIME " + time.getText());
	}
}
