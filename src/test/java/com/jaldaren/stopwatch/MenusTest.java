/*
 * Drives the activity's menu buttons under Robolectric and checks what each opens, stores in
 * preferences or starts as an intent. The speech tests first hand a Robolectric-built
 * SpeechService to TestState.serve. They then fire the engine's init listener by hand, because
 * clicking menu10 or menu4 opens no dialog until that happens. Most steps are followed by
 * TestState.advance(0) so that work posted by a click runs before the next assert. Some tests set
 * static fields of FourFpsStopwatchActivity directly, such as kansetuh, and then click kansetu to
 * deliver that code.
 */
package com.jaldaren.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.io.ByteArrayInputStream;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Each menu button of the activity, and the codes that reach it through kansetu. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private FourFpsStopwatchActivity activity;

	@Before
	public void setUp() {
		TestState.reset();
		activity = TestState.launch().get();
	}

	/**
	 * Creating the service through Robolectric runs its onCreate before TestState.serve receives
	 * it.
	 */
	static void serveSpeech(Application app) {
		TestState.serve(Robolectric.buildService(SpeechService.class).create().get());
	}

	/** The engine reports that it has started, as it would to SpeechService. */
	static void engineStarts() {
		// Calls the listener that SpeechService.tts registered, passing SUCCESS, then runs
		// whatever that call posted.
		shadowOf(SpeechService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		TestState.advance(0);
	}

	/**
	 * The advance after the click lets handlers posted by the click run before the test looks at
	 * dialogs or preferences.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		TestState.advance(0);
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The newest dialog must be an AlertDialog, or the cast fails.
	 */
	private void clickPositive() {
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestState.advance(0);
	}

	@Test
	public void displaySettingsTakeAPickedPicture() {
		click(R.id.menu2);
		Dialog dialog = latest();
		assertTrue(dialog instanceof AccountRegistDialog4);
		((SeekBar) dialog.findViewById(R.id.seekq)).setProgress(40);
		assertEquals(0.4f, activity.backView.getAlpha(), 0.001);
		// A touch outside the dialog's bounds leaves it showing.
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.buckpic).performClick();
		assertEquals(40, activity.pref.getInt("touka", 0));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The resolver serves three arbitrary bytes for the picked URI; the test only asserts that
		// backView receives some drawable.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		assertNotNull(activity.backView.getDrawable());

		// A second launch shows a picture in backpic and the same 0.4 alpha, so both outlive a
		// restart.
		FourFpsStopwatchActivity restarted = TestState.launch().get();
		assertNotNull(((ImageView) restarted.findViewById(R.id.backpic)).getDrawable());
		assertEquals(0.4f, restarted.backView.getAlpha(), 0.001);
	}

	@Test
	public void speechSettingsAreSavedAndTheTestPhraseSpoken() {
		serveSpeech(app);
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		click(R.id.menu10);
		// No dialog yet: the click waits until the engine reports that it has started.
		assertNull(latest());
		engineStarts();
		// With the default locale available, the engine start leads to Enginesyokika 3 and
		// AccountRegistDialog5.
		assertEquals(3, FourFpsStopwatchActivity.Enginesyokika);
		Dialog dialog = latest();
		assertTrue(dialog instanceof AccountRegistDialog5);

		((EditText) dialog.findViewById(R.id.frz2)).setText("Go");
		// cdsoto speaks the current text of frz2 straight away.
		dialog.findViewById(R.id.cdsoto).performClick();
		TestState.advance(0);
		assertEquals("Go", shadowOf(SpeechService.tts).getLastSpokenText());

		((ToggleButton) dialog.findViewById(R.id.cdsonoff)).setChecked(true);
		((ToggleButton) dialog.findViewById(R.id.tspconoff)).setChecked(true);
		dialog.findViewById(R.id.cdsue).performClick();
		dialog.findViewById(R.id.cdsue).performClick();
		dialog.findViewById(R.id.mp5).performClick();
		dialog.findViewById(R.id.tcdue).performClick();
		dialog.findViewById(R.id.button_regist).performClick();
		assertEquals(0, activity.data.getShowCd());
		assertEquals(2, activity.data.getCdCount());
		assertEquals(0, activity.data.getIntervalSpeech());
		assertEquals(60000, activity.data.getIntervalMillis());
		assertEquals(1000, activity.pref.getInt("tspccdhkey", 0));
		assertEquals("Go", activity.pref.getString("frzbskey", ""));
		assertEquals(1, activity.pref.getInt("d5syokaikey", 0));

		// Ready now: the next tap, once the dialog's 500 ms of UIsafe are over, opens it at once.
		TestState.advance(600);
		click(R.id.menu10);
		// The second tap opens a new dialog instance rather than reshowing the old one.
		assertTrue(latest() instanceof AccountRegistDialog5 && latest() != dialog);
	}

	@Test
	public void engineDialogOpensOnCode6AndKeepsAStoredCheckBoxItHides() {
		// With d6key preset to 1, the engine start leaves Enginesyokika at 1 and opens
		// AccountRegistDialog6 showing pattern1. The toast names the default locale.
		activity.pref.edit().putInt("d6key", 1).commit();
		serveSpeech(app);
		click(R.id.menu10);
		engineStarts();
		assertEquals(1, FourFpsStopwatchActivity.Enginesyokika);
		Dialog dialog = latest();
		assertTrue(dialog instanceof AccountRegistDialog6);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pattern1).getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(Locale.getDefault().toString()));
		// Dismissing this dialog leaves the stored 1 under d6key.
		dialog.dismiss();
		TestState.advance(0);
		assertEquals(1, activity.pref.getInt("d6key", 0));

		// Code 7: the engine failed, so nothing waits for it any more.
		FourFpsStopwatchActivity.menu10Click = true;
		// Setting kansetuh before clicking kansetu delivers that code. Code 7 sets Enginesyokika
		// to 0 and clears menu10Click.
		FourFpsStopwatchActivity.kansetuh = 7;
		FourFpsStopwatchActivity.kansetu.performClick();
		assertEquals(0, FourFpsStopwatchActivity.Enginesyokika);
		assertTrue(!FourFpsStopwatchActivity.menu10Click);
	}

	@Test
	public void menu4BindsFirstAndOpensTheEngineDialogOnCode8() {
		serveSpeech(app);
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		click(R.id.menu4);
		// menu4 also shows nothing until the engine starts, and then AccountRegistDialog6 appears.
		assertNull(latest());
		engineStarts();
		assertTrue(latest() instanceof AccountRegistDialog6);
	}

	@Test
	public void menu4WithTheLanguageMissingOpensOneEngineDialogAndStoresItsCheckBox() {
		// With Rkey at 4 and only English available, the engine start leaves Enginesyokika at 2
		// and exactly one dialog has been shown.
		activity.pref.edit().putInt("Rkey", 4).commit();
		serveSpeech(app);
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		click(R.id.menu4);
		engineStarts();
		assertEquals(2, FourFpsStopwatchActivity.Enginesyokika);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = latest();
		// Clicking d6check and then dismissing stores 1 under d6key.
		dialog.findViewById(R.id.d6check).performClick();
		dialog.dismiss();
		TestState.advance(0);
		assertEquals(1, activity.pref.getInt("d6key", 0));
	}

	@Test
	public void fiveStarsAskToRateOnTheStore() {
		click(R.id.menu5);
		AccountRegistDialogR dialog = (AccountRegistDialogR) latest();
		// Pressing rateok with the rating left as it opened leads to an AlertDialog. Its positive
		// button opens the store page for this app's package and records 1 under ratekazu.
		dialog.findViewById(R.id.rateok).performClick();
		TestState.advance(0);
		clickPositive();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch", store.getDataString());
		assertEquals(1, activity.pref.getInt("ratekazu", 0));
	}

	@Test
	public void twoStarsGoThroughTheReportScreen() {
		click(R.id.menu5);
		AccountRegistDialogR dialog = (AccountRegistDialogR) latest();
		((RatingBar) dialog.findViewById(R.id.rateR)).setRating(2);
		dialog.findViewById(R.id.rateok).performClick();
		TestState.advance(0);
		assertSame(dialog, latest());
		assertEquals(View.GONE, dialog.findViewById(R.id.rateR).getVisibility());
		assertEquals(app.getString(R.string.report), ((TextView) dialog.findViewById(R.id.ratet1)).getText().toString());
		dialog.findViewById(R.id.rateok).performClick();
		TestState.advance(0);
		assertEquals(2f, AccountRegistDialogR.savedRating, 0);
		assertEquals(app.getString(R.string.link1), shadowOf((AlertDialog) latest()).getMessage().toString());
		clickPositive();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void laterAndCancelAskNothing() {
		click(R.id.menu5);
		Dialog rating = latest();
		// ratecancel2 and ratecancel each close without opening anything new, so the newest dialog
		// is still the rating one.
		rating.findViewById(R.id.ratecancel2).performClick();
		TestState.advance(0);
		assertSame(rating, latest());
		click(R.id.menu5);
		rating = latest();
		rating.findViewById(R.id.ratecancel).performClick();
		TestState.advance(0);
		assertSame(rating, latest());
	}

	@Test
	public void everyTenthStartAsksForARating() {
		// Starting from 8 under key 23, one launch gives a start count of 9 with no prompt. The
		// next launch stores 10 and shows an AlertDialog, and accepting it records 1 under
		// ratekazu.
		activity.pref.edit().putInt("23", 8).commit();
		Dialog before = latest();
		FourFpsStopwatchActivity tenth = TestState.launch().get();
		assertEquals(9, tenth.startCount);
		assertSame(before, latest());
		tenth = TestState.launch().get();
		assertEquals(10, tenth.pref.getInt("23", 0));
		AlertDialog ask = (AlertDialog) latest();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestState.advance(0);
		assertEquals(1, tenth.pref.getInt("ratekazu", 0));
	}

	@Test
	public void linksDialogOpensTheStorePages() {
		click(R.id.menu7);
		Dialog dialog = latest();
		assertTrue(dialog instanceof AccountRegistDialog2);
		// syoukai2 opens another app's store page. ratel starts an ACTION_VIEW intent and records
		// 1 under ratekazu.
		dialog.findViewById(R.id.syoukai2).performClick();
		assertEquals("http://play.google.com/store/apps/details?id=com.jaldaren.multistopwatchandtimer",
				shadowOf(activity).getNextStartedActivity().getDataString());
		dialog.findViewById(R.id.ratel).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(1, activity.pref.getInt("ratekazu", 0));
	}

	@Test
	public void helpPagesMoveTheIndicator() {
		click(R.id.menu3);
		// menu3's dialog only appears once pending fragment transactions run, so they are executed
		// before the latest dialog is read.
		activity.getFragmentManager().executePendingTransactions();
		TestState.advance(0);
		Dialog dialog = latest();
		ViewPager pager = dialog.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// Moving the pager to item 2 moves the indicator to the same position; close_button then
		// dismisses the dialog.
		pager.setCurrentItem(2);
		assertEquals(2, ((ViewPagerIndicator) dialog.findViewById(R.id.indicator)).getCurrentPosition());
		dialog.findViewById(R.id.close_button).performClick();
		TestState.advance(0);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void sonotaScreenIsRefusedByTheLicenceYetItsLinksAndMailsWork() {
		click(R.id.menu6);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SonotaActivity.class.getName(), started.getComponent().getClassName());
		// SonotaActivity finishes immediately with the licence toast, yet its views still respond.
		// The mail subject joins the huguai string and app_name with two spaces.
		SonotaActivity sonota = Robolectric.buildActivity(SonotaActivity.class, started).setup().get();
		assertTrue(sonota.isFinishing());
		assertEquals("The licence could not be verified.", ShadowToast.getTextOfLatestToast());

		sonota.findViewById(R.id.syoukai6).performClick();
		assertEquals("http://play.google.com/store/apps/details?id=com.ldroidapp.musictimer",
				shadowOf(sonota).getNextStartedActivity().getDataString());
		sonota.findViewById(R.id.huguaiv).performClick();
		Intent mail = shadowOf(sonota).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(app.getString(R.string.huguai) + "  " + app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// checkActivities(true) makes startActivity throw when no activity resolves the intent, so
		// mojimissv ends in the no-email toast.
		shadowOf(app).checkActivities(true);
		sonota.findViewById(R.id.mojimissv).performClick();
		assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());
	}
}
