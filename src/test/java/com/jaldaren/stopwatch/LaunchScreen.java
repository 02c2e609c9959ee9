/*
 * Starts the activity through a launcher intent and lays out its window at a fixed 480 by 800
 * pixels. It then draws the window to target/screen.png and prints the text of every visible
 * TextView in depth-first tree order. NATIVE graphics mode makes Robolectric render real pixels,
 * so the saved image is not blank.
 */
package com.jaldaren.stopwatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: not a test, it starts the app, saves target/screen.png and prints the texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {
	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jaldaren.stopwatch", FourFpsStopwatchActivity.class.getName());
		// setup drives the activity through create, start and resume, so its views exist before
		// they are measured.
		FourFpsStopwatchActivity activity = Robolectric.buildActivity(FourFpsStopwatchActivity.class, launcher).setup().get();
		View root = activity.getWindow().getDecorView();
		// Without an explicit measure and layout the decor view keeps zero size in the test, and
		// drawing it would fill nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; the stream throws if the
		// target directory does not exist.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
