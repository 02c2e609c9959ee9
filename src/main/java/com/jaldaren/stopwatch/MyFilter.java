package com.jaldaren.stopwatch;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/** Keeps a field's text a number in its range: mode 1 is 0 to 99 (hours), 0 is 0 to 59. */
public class MyFilter implements InputFilter {
	Context context;
	int max;

	public MyFilter(Context context, int mode) {
		this.context = context;
		max = mode == 1 ? 99 : 59;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (result.isEmpty()) {
			return null;
		}
		if (!result.matches("[0-9]{1,3}") || Integer.parseInt(result) > max) {
			return "";
		}
		return null;
	}
}
