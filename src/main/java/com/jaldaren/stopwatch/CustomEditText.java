package com.jaldaren.stopwatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** An EditText that hands keys to its listener before the input method sees them. */
public class CustomEditText extends EditText {
	private OnKeyListener keyPreImeListener;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyPreImeListener(OnKeyListener listener) {
		keyPreImeListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyPreImeListener != null && keyPreImeListener.onKey(this, keyCode, event)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
