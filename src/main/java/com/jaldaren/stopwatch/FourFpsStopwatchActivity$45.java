package com.jaldaren.stopwatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class FourFpsStopwatchActivity$45 implements android.content.DialogInterface.OnClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$45(FourFpsStopwatchActivity activity) {
		this$0 = activity;
	}

	/**
	 * Increments rateinged and syokai and saves them with commit() under "23" and "ratekazu"
	 * before the store opens.
	 */
	public void onClick(DialogInterface dialogInterface, int whichButton) {
		this$0.rateinged++;
		this$0.syokai++;
		this$0.editor = this$0.pref.edit();
		this$0.editor.putInt("23", this$0.syokai);
		this$0.editor.putInt("ratekazu", this$0.rateinged);
		this$0.editor.commit();

		Uri uri;

		// The Play Store is used only when storeh is 0. Otherwise the Amazon listing opens.
		if (this$0.storeh==0)
			uri = Uri
					.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch");
		else
			uri = Uri
					.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch");

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		this$0.startActivity(intent);
	}
}
