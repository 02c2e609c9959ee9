package com.jaldaren.stopwatch;

import android.view.View;

class FourFpsStopwatchActivity$5 implements View.OnClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$5(FourFpsStopwatchActivity activity) {
		this$0 = activity;
    }

	/**
	 * Forwards every click to the activity's menu10(), whichever view was tapped.
	 */
	public void onClick(View v) {
		this$0.menu10();
	}
}
