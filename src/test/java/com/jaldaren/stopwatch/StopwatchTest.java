/*
 * Drives the stopwatch activity under Robolectric by clicking its buttons and moving the main
 * looper's clock with TestState.advance, then checking the time text, the lap list and the stored
 * preferences. Each test begins with TestState.reset, because the app keeps static fields that
 * would otherwise carry over from an earlier test. The tests cover start, stop and reset, laps
 * across a configuration change and a delete dialog, resuming from stored state in a new activity,
 * and ignored taps while UIsafe is set.
 */
package com.jaldaren.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
	@Before
	public void setUp() {
		// This must run before launch: UIsafe, which buttonsIgnoreTapsWhileUiSafe sets to true,
		// would otherwise block clicks in later tests.
		TestState.reset();
	}

	private static String time(FourFpsStopwatchActivity activity) {
		return ((TextView) activity.findViewById(R.id.time)).getText().toString();
	}

	@Test
	public void startRunsStopKeepsResetClears() {
		FourFpsStopwatchActivity activity = TestState.launch().get();
		assertEquals("0seconds", time(activity));
		activity.findViewById(R.id.startstop).performClick();
		assertEquals(1, activity.data.getRunningFlag());
		// The clock only moves when the main looper is idled, so 2500 ms lets the scheduled
		// refreshes run and show "2.50seconds".
		TestState.advance(2500);
		assertEquals("2.50seconds", time(activity));
		activity.findViewById(R.id.startstop).performClick();
		// The clock is stopped now, so 5000 more ms must leave both the text and the recorded 2500
		// ms unchanged.
		TestState.advance(5000);
		assertEquals("2.50seconds", time(activity));
		assertEquals(2500, activity.data.getRecordTime());
		activity.findViewById(R.id.reset).performClick();
		assertEquals("0seconds", time(activity));
		assertEquals(0, activity.data.getRecordTime());
	}

	@Test
	public void lapIsListedTappedDeletedAndKeptWhenTurned() {
		ActivityController<FourFpsStopwatchActivity> controller = TestState.launch();
		FourFpsStopwatchActivity activity = controller.get();
		activity.findViewById(R.id.startstop).performClick();
		// A lap after 61000 ms and another after 1500 more gives a second lap of 1.5 s at a 62.5 s
		// total. The regex leaves the hundredths digit open.
		TestState.advance(61000);
		activity.findViewById(R.id.lap).performClick();
		TestState.advance(1500);
		activity.findViewById(R.id.lap).performClick();
		ListView laps = activity.findViewById(R.id.laps);
		assertEquals(2, laps.getAdapter().getCount());
		FourFpsStopwatchActivity.raptimelist second = activity.lapList.get(1);
		assertEquals(1.5, second.lap / 1000.0, 0.05);
		assertEquals(62.5, second.total / 1000.0, 0.05);
		assertTrue(laps.getAdapter().getItem(1).toString().matches("2\\.  1\\.5\\dseconds   1minutes2\\.5\\dseconds"));

		// Width and height are swapped and the orientation is set to landscape to turn the device.
		// assertSame requires the same instance afterwards, so the change must be handled without
		// recreating the activity, and the laps must survive it.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(turned);
		assertSame(activity, controller.get());
		assertEquals(1, activity.pref.getInt("23", 0));

		// Tapping the first lap opens a dialog that starts with that lap's text, and its positive
		// button deletes the lap.
		shadowOf(laps).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().matches("1\\.  1minutes1(\\.0\\d)?seconds .*"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// advance(0) runs tasks that are already posted, so the list update from the dialog is
		// applied before the count.
		TestState.advance(0);
		assertEquals(1, laps.getAdapter().getCount());
		// The remaining lap keeps number 2 and the next lap gets 3, so numbers are not reused
		// after a deletion.
		assertEquals(2, activity.lapList.get(0).number);
		activity.findViewById(R.id.lap).performClick();
		assertEquals(3, activity.lapList.get(1).number);

		activity.findViewById(R.id.reset).performClick();
		assertEquals(0, laps.getAdapter().getCount());
	}

	@Test
	public void newActivityGoesOnFromStoredState() {
		ActivityController<FourFpsStopwatchActivity> first = TestState.launch();
		first.get().findViewById(R.id.startstop).performClick();
		TestState.advance(3000);
		// Tearing down the first activity must store its state, with 76 under "verkey". The 2000
		// ms that pass before the relaunch still count, so the new activity shows 5 s and keeps
		// running.
		first.pause().stop().destroy();
		assertEquals(76, first.get().pref.getInt("verkey", 0));
		TestState.advance(2000);

		FourFpsStopwatchActivity second = TestState.launch().get();
		assertTrue(time(second).matches("5(\\.0\\d)?seconds"));
		TestState.advance(1000);
		assertTrue(time(second).matches("6(\\.0\\d)?seconds"));
	}

	@Test
	public void buttonsIgnoreTapsWhileUiSafe() {
		FourFpsStopwatchActivity activity = TestState.launch().get();
		// UIsafe is static and setUp sets it back to false. While it is true, start and lap clicks
		// must do nothing.
		FourFpsStopwatchActivity.UIsafe = true;
		activity.findViewById(R.id.startstop).performClick();
		activity.findViewById(R.id.lap).performClick();
		assertEquals(0, activity.data.getRunningFlag());
		assertEquals(0, activity.lapList.size());
	}
}
