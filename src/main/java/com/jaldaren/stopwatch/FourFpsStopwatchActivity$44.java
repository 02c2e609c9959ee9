package com.jaldaren.stopwatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class FourFpsStopwatchActivity$44 implements android.content.DialogInterface.OnClickListener {
	final FourFpsStopwatchActivity this$0;

	FourFpsStopwatchActivity$44(FourFpsStopwatchActivity activity) {
		this$0 = activity;
    }

	/**
	 * Same as the other rating handlers. Both counters are incremented and committed synchronously
	 * before the store page launches.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		this$0.rateinged++;
		this$0.syokai++;
		this$0.editor = this$0.pref.edit();
		this$0.editor.putInt("23", this$0.syokai);
		this$0.editor.putInt("ratekazu", this$0.rateinged);
		this$0.editor.commit();

		Uri uri;
		// storeh 0 selects the Play Store listing, and any other value selects the Amazon one.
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
