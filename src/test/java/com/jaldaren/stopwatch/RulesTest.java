/*
 * Checks FourFpsStopwatch's time formatting in FormatTime and the range limits of MyFilter under
 * Robolectric, resetting TestState before each test. The expected unit words differ between the
 * reset state and a state with Enginesyokika set to 3.
 */
package com.jaldaren.stopwatch;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the stopwatch's display and its number fields rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestState.reset();
	}

	@Test
	public void formatWithPrecisionDigitsAndParts() {
		FormatTime format = new FormatTime(context);
		// t is 3,600,000 + 120,000 + 5,123 ms, that is 1 h 2 min 5.123 s. Precision 0 keeps three
		// decimals, and each step drops one. At 3 or above the fraction and its separator vanish,
		// so 7 gives the same text as 3.
		long t = 3600000 + 2 * 60000 + 5123;
		assertEquals("1hours2minutes5.123seconds", format.formatWithPrecision(t, 0, 0, ".", "-"));
		assertEquals("1hours2minutes5.12seconds", format.formatWithPrecision(t, 0, 1, ".", "-"));
		assertEquals("1hours2minutes5.1seconds", format.formatWithPrecision(t, 0, 2, ".", "-"));
		assertEquals("1hours2minutes5seconds", format.formatWithPrecision(t, 0, 3, ".", "-"));
		assertEquals("1hours2minutes5seconds", format.formatWithPrecision(t, 0, 7, ".", "-"));
		// A sign argument of -1 puts the last argument, here "-", in front of the result.
		assertEquals("-5.12seconds", format.formatWithPrecision(5123, -1, 1, ".", "-"));
		assertEquals("0seconds", format.formatWithPrecision(0, 0, 1, ".", "-"));
		// Under 10 ms the two digits are zero, yet the seconds part stays, as with samplescale 2 and 3.
		assertEquals("0seconds", format.formatWithPrecision(7, 0, 1, ".", "-"));
		assertEquals("-0seconds", format.formatWithPrecision(7, -1, 1, ".", "-"));
		// Whole hours and minutes drop the zero parts; hours with seconds keep "0minutes".
		assertEquals("1hours", format.formatWithPrecision(3600000, 0, 3, ".", "-"));
		assertEquals("2minutes", format.formatWithPrecision(120000, 0, 1, ".", "-"));
		assertEquals("1hours0minutes7seconds", format.formatWithPrecision(3607000, 0, 3, ".", "-"));
	}

	@Test
	public void formatDurationLeavesOutZeroParts() {
		// formatDuration takes whole seconds. For example, 3725 = 3600 + 120 + 5 gives
		// 1hours2minutes5seconds. Zero parts are left out, except that 0 still reads as 0seconds.
		FormatTime format = new FormatTime(context);
		assertEquals("0seconds", format.formatDuration(0));
		assertEquals("5seconds", format.formatDuration(5));
		assertEquals("2minutes", format.formatDuration(120));
		assertEquals("2minutes5seconds", format.formatDuration(125));
		assertEquals("1hours", format.formatDuration(3600));
		assertEquals("1hours5seconds", format.formatDuration(3605));
		assertEquals("1hours2minutes", format.formatDuration(3720));
		assertEquals("1hours2minutes5seconds", format.formatDuration(3725));
	}

	@Test
	public void formatUsesResourceUnitsOnceTheEngineSpeaksTheLanguage() {
		// Setting Enginesyokika to 3 switches the output to the spaced unit words from resources.
		FourFpsStopwatchActivity.Enginesyokika = 3;
		assertEquals("2 minutes 5 seconds", new FormatTime(context).formatDuration(125));
	}

	@Test
	public void myFilterKeepsFieldsInRange() {
		EditText hours = new EditText(context);
		// With argument 1 the field accepts two digits up to 99, and a third digit is refused.
		hours.setFilters(new InputFilter[] {new MyFilter(context, 1)});
		hours.setText("9");
		hours.append("9");
		assertEquals("99", hours.getText().toString());
		hours.append("0");
		assertEquals("99", hours.getText().toString());

		EditText minutes = new EditText(context);
		// With argument 0 the field accepts 0 to 59. Appending 0 to 6 would make 60, so the edit
		// is refused and 6 stays; a non-digit is refused as well.
		minutes.setFilters(new InputFilter[] {new MyFilter(context, 0)});
		minutes.setText("5");
		minutes.append("9");
		assertEquals("59", minutes.getText().toString());
		minutes.setText("6");
		minutes.append("0");
		assertEquals("6", minutes.getText().toString());
		minutes.append("x");
		assertEquals("6", minutes.getText().toString());
	}
}
