package com.jaldaren.stopwatch;

import android.view.View;

class FourFpsStopwatchActivity$3 implements View.OnClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$3(FourFpsStopwatchActivity activity) {
		this$0 = activity;
    }

	/**
	 * Forwards every click to the activity's menu2(), whichever view was tapped.
	 */
	public void onClick(View v) {
		this$0.menu2();
	}
}
