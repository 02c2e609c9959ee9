/*
 * Draws count dots in a row, centred in the view, with the one at currentPosition dark grey and
 * the rest light grey. Both setters invalidate, so a change shows on the next draw.
 */
package com.jaldaren.stopwatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Draws one dot a page and marks the current one. */
public class ViewPagerIndicator extends View {
	private int count;
	private int currentPosition;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}

	public void setCurrentPosition(int position) {
		currentPosition = position;
		invalidate();
	}

	int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With height 40 and width 200, the radius is 10 and the spacing 40; three dots start at
		// 60, giving centres at 60, 100 and 140.
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPosition ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(x + step * i, getHeight() / 2f, radius, paint);
		}
	}
}
