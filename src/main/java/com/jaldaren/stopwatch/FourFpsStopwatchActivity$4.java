package com.jaldaren.stopwatch;

import android.view.View;

class FourFpsStopwatchActivity$4 implements View.OnClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$4(FourFpsStopwatchActivity activity) {
		this$0 = activity;
    }

	/**
	 * Forwards every click to the activity's menu3(), whichever view was tapped.
	 */
	public void onClick(View v) {
		this$0.menu3();
	}
}
