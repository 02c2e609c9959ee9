package com.jaldaren.stopwatch;

import android.view.View;

class FourFpsStopwatchActivity$6 implements View.OnClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$6(FourFpsStopwatchActivity activity) {
		this$0 = activity;
    }

	/**
	 * Forwards every click to the activity's menu4(), whichever view was tapped.
	 */
	public void onClick(View v) {
		this$0.menu4();
	}
}
