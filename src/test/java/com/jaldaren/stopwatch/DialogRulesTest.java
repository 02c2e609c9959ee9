/*
 * Checks, under Robolectric, the rules enforced by the two speech dialogs: how
 * AccountRegistDialog5's time fields and counters wrap at their ends, how its readNumberText
 * parses a field, and which layout pattern AccountRegistDialog6 shows for a given set of installed
 * engines and default engine. Each test starts from TestState.reset and a freshly launched
 * activity. The engine tests do two things. They register fake engine services with the shadow
 * package manager. They replace SpeechService.tts with an engine whose default comes from the
 * mutable defaultEngine field, so a test can change that default while a dialog is open.
 * engineChanges counts the calls of the dialog's callback.
 */
package com.jaldaren.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ranges and choices inside the speech and engine dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {
	private FourFpsStopwatchActivity activity;
	/**
	 * Read on every getDefaultEngine call of the replaced engine, so assigning it after a dialog
	 * opens changes what that dialog sees on its next query.
	 */
	private String defaultEngine;
	/**
	 * Incremented by the callback given to AccountRegistDialog6; the tests read it to see whether
	 * the dialog reported a changed engine.
	 */
	private int engineChanges;

	@Before
	public void setUp() {
		TestState.reset();
		activity = TestState.launch().get();
	}

	/**
	 * Casts the found view to TextView, so the id must name a TextView or a subclass such as
	 * EditText.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	@Test
	public void speechDialogWrapsAroundItsRanges() {
		// The callback does nothing, because this test reads only field texts and the static
		// counters.
		AccountRegistDialog5 dialog = new AccountRegistDialog5(activity, () -> { });
		dialog.show();
		// Each minus at the bottom wraps to the top of its range, and each plus at the top wraps
		// back to 0. The paired asserts show hours spanning 0 to 99, and minutes and seconds 0 to
		// 59.
		click(dialog, R.id.hm5);
		assertEquals("99", text(dialog, R.id.CustomEdit1s));
		click(dialog, R.id.hp5);
		assertEquals("0", text(dialog, R.id.CustomEdit1s));
		click(dialog, R.id.mm5);
		assertEquals("59", text(dialog, R.id.CustomEdit2s));
		click(dialog, R.id.mp5);
		assertEquals("0", text(dialog, R.id.CustomEdit2s));
		click(dialog, R.id.sm5);
		assertEquals("59", text(dialog, R.id.CustomEdit3s));
		click(dialog, R.id.sp5);
		assertEquals("0", text(dialog, R.id.CustomEdit3s));

		// Stepping cdCount down wraps it to 100, and stepping up from 100 wraps it to 1. The
		// mirror field lists the first three numbers of the count, then an ellipsis: 100 gives
		// "100.99.98…", but 1 gives only "1…".
		click(dialog, R.id.cdsshita);
		assertEquals(100, AccountRegistDialog5.cdCount);
		assertEquals("100.99.98…", text(dialog, R.id.mirror));
		click(dialog, R.id.cdsue);
		assertEquals(1, AccountRegistDialog5.cdCount);
		assertEquals("1…", text(dialog, R.id.mirror));

		// Stepping kaisuuCount down wraps it to 301, which the kaisuu text shows as ∞; stepping up
		// from 301 wraps back to 1.
		click(dialog, R.id.kaishita);
		assertEquals(301, AccountRegistDialog5.kaisuuCount);
		assertTrue(text(dialog, R.id.kaisuu).contains("∞"));
		click(dialog, R.id.kaiue);
		assertEquals(1, AccountRegistDialog5.kaisuuCount);
		assertTrue(text(dialog, R.id.kaisuu).contains(" 1 "));

		// tspcCount wraps between 100 and 0 in both directions.
		click(dialog, R.id.tcdshita);
		assertEquals(100, AccountRegistDialog5.tspcCount);
		click(dialog, R.id.tcdue);
		assertEquals(0, AccountRegistDialog5.tspcCount);
	}

	@Test
	public void readNumberTextStripsLeadingZeros() {
		// Leading zeros are dropped but a lone zero stays, an empty field reads as "0", and
		// trailing zeros as in "10" are kept.
		EditText edit = new EditText(activity);
		edit.setText("007");
		assertEquals("7", AccountRegistDialog5.readNumberText(edit));
		edit.setText("000");
		assertEquals("0", AccountRegistDialog5.readNumberText(edit));
		edit.setText("");
		assertEquals("0", AccountRegistDialog5.readNumberText(edit));
		edit.setText("10");
		assertEquals("10", AccountRegistDialog5.readNumberText(edit));
	}

	/**
	 * Each call registers one more service under the TTS_SERVICE action, so a package manager
	 * query for that intent returns every engine installed so far. The label is the name the
	 * dialog later shows in brackets.
	 */
	private void installEngine(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = packageName;
		info.serviceInfo.name = packageName + ".Service";
		info.serviceInfo.nonLocalizedLabel = label;
		info.serviceInfo.applicationInfo = new ApplicationInfo();
		info.serviceInfo.applicationInfo.packageName = packageName;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), info);
	}

	/**
	 * Replaces the engine and opens a new dialog on each call. Engines installed earlier in the
	 * same test stay registered, so a second call sees all of them.
	 */
	private Dialog engineDialog(String defaultEngine) {
		this.defaultEngine = defaultEngine;
		FourFpsStopwatchActivity.Enginesyokika = 2;
		// The shadowed engine reports no engines of its own: these are the ones installed above.
		SpeechService.tts = new TextToSpeech(activity, status -> { }) {
			@Override
			public String getDefaultEngine() {
				// Returns the field rather than a captured value, so a later assignment in the
				// test reaches the already open dialog.
				return DialogRulesTest.this.defaultEngine;
			}

			@Override
			public List<EngineInfo> getEngines() {
				return new ArrayList<EngineInfo>();
			}
		};
		Dialog dialog = new AccountRegistDialog6(activity, () -> engineChanges++);
		dialog.show();
		return dialog;
	}

	@Test
	public void engineDialogPicksItsPattern() {
		// With com.google.android.tts both installed and default, the dialog shows pattern2
		// together with d6visible.
		installEngine("com.google.android.tts", "Google");
		Dialog installed = engineDialog("com.google.android.tts");
		assertEquals(View.VISIBLE, installed.findViewById(R.id.pattern2).getVisibility());
		assertEquals(View.VISIBLE, installed.findViewById(R.id.d6visible).getVisibility());

		// With a second engine installed and made the default, pattern3 replaces pattern2, and
		// osusume3 names the first engine's label in brackets.
		installEngine("org.other.tts", "Other");
		Dialog change = engineDialog("org.other.tts");
		assertEquals(View.VISIBLE, change.findViewById(R.id.pattern3).getVisibility());
		assertEquals(View.GONE, change.findViewById(R.id.pattern2).getVisibility());
		assertTrue(text(change, R.id.osusume3).contains("[Google]"));
	}

	@Test
	public void engineYesReportsOnlyADefaultChangedSinceOpening() {
		installEngine("com.google.android.tts", "Google");
		installEngine("org.other.tts", "Other");
		// Pressing henkousita while the default is the same as when the dialog opened reports
		// nothing.
		click(engineDialog("org.other.tts"), R.id.henkousita);
		assertEquals(0, engineChanges);

		Dialog change = engineDialog("org.other.tts");
		// Changing the default between opening and pressing makes the callback run exactly once.
		defaultEngine = "org.third.tts";
		click(change, R.id.henkousita);
		assertEquals(1, engineChanges);
	}

	@Test
	public void engineDialogWithoutTheEngineOffersToInstallIt() {
		// With only another engine installed, pattern4 appears, and its link text carries the
		// GoogleTTS string resource. Pressing henkousita2 reports no change.
		installEngine("org.other.tts", "Other");
		Dialog dialog = engineDialog("org.other.tts");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pattern4).getVisibility());
		assertTrue(text(dialog, R.id.EngineLink).contains(activity.getString(R.string.GoogleTTS)));
		click(dialog, R.id.henkousita2);
		assertEquals(0, engineChanges);
	}
}
