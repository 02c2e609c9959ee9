package com.jaldaren.stopwatch;

import android.view.View;

class FourFpsStopwatchActivity$8 implements View.OnClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$8(FourFpsStopwatchActivity activity) {
		this$0 = activity;
    }

	/**
	 * Forwards every click to the activity's menu7(), whichever view was tapped.
	 */
	public void onClick(View v) {
		this$0.menu7();
	}
}
