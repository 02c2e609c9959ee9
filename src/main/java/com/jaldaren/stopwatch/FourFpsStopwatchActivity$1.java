package com.jaldaren.stopwatch;

import android.view.View;
import android.widget.AdapterView;

class FourFpsStopwatchActivity$1 implements AdapterView.OnItemClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$1(FourFpsStopwatchActivity activity) {
		this$0 = activity;
	}

	/**
	 * pos indexes mBooks directly. gi and itemid2 are set before showDialog() is called.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long guu) {
		this$0.gi = (FourFpsStopwatchActivity.raptimelist) this$0.mBooks
				.get(pos);
		this$0.itemid2 = pos;
		this$0.showDialog();
	}
}
