/*
 * Robolectric tests drive the stopwatch activity through its buttons and the menu1 timer dialog.
 * They check the AlarmManager alarms, timer notification 1, the results of shutdown, boot and
 * time-change broadcasts, and what SpeechService speaks through the shadowed TextToSpeech. setUp
 * resets shared state through TestState and launches a fresh activity for each test. The app reads
 * the real wall clock, so alarm checks place the set moment between the start of an action and now
 * instead of comparing exact times.
 */
package com.jaldaren.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The timer alarm, the receivers and the spoken countdown and announcements. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSpeechTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<FourFpsStopwatchActivity> controller;
	private FourFpsStopwatchActivity activity;
	private ShadowAlarmManager alarms;
	/**
	 * Wall clock taken just before the latest action; it is the lower bound in assertAlarmIn and
	 * the base of delayOfNextAlarm.
	 */
	private long wallAtAction;

	@Before
	public void setUp() {
		TestState.reset();
		controller = TestState.launch();
		activity = controller.get();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Makes the default locale available so that engine setup in SpeechService can pick a
		// voice.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
	}

	private void setTarget(String seconds, boolean repeat) {
		activity.findViewById(R.id.menu1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Relies on menu1 adding the seconds field first and the repeat box second; reordering
		// that layout breaks this helper.
		LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
		((EditText) view.getChildAt(0)).setText(seconds);
		((CheckBox) view.getChildAt(1)).setChecked(repeat);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestState.advance(0);
	}

	private void startStop() {
		wallAtAction = System.currentTimeMillis();
		activity.findViewById(R.id.startstop).performClick();
		TestState.advance(0);
	}

	private long delayOfNextAlarm() {
		// Peeks without removing the alarm, so it can be read more than once.
		return alarms.peekNextScheduledAlarm().triggerAtTime - wallAtAction;
	}

	/** The next alarm rings delay ms after a moment of the last action, on the real clock that the app's classes read. */
	private void assertAlarmIn(long delay) {
		// For example, with delay 10000 the trigger minus 10000 must fall between wallAtAction and
		// the current time.
		long setAt = alarms.peekNextScheduledAlarm().triggerAtTime - delay;
		assertTrue(setAt >= wallAtAction && setAt <= System.currentTimeMillis());
	}

	@Test
	public void targetAndStartScheduleTheAlarmWhichRingsAndRepeats() throws Exception {
		setTarget("10", true);
		assertEquals(10000, activity.data.getTimerTarget());
		assertEquals(1, activity.data.getTimerRepeat());
		startStop();
		assertAlarmIn(10000);
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// A 10 s target appears in the title as 00:00:10.
		assertEquals(app.getString(R.string.Timer) + " 00:00:10", shadowOf(shown).getContentTitle().toString());

		TestState.advance(10000);
		// Ten seconds later the alarm is fired by sending its PendingIntent; getNextScheduledAlarm
		// also removes it from the shadow.
		alarms.getNextScheduledAlarm().operation.send();
		TestState.advance(0);
		Intent arm = shadowOf(app).getNextStartedActivity();
		assertEquals("ara-mu", arm.getStringExtra("arm"));
		wallAtAction = System.currentTimeMillis();
		// The new intent reaches onNewIntent, which rings and sets the repeat alarm.
		controller.newIntent(arm);
		// The repeat rings when the stopwatch reaches the next multiple of the target.
		assertAlarmIn(20000 - activity.currentTime());
		AlertDialog ring = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.Timer), shadowOf(ring).getTitle().toString());
		// Reporting the sound as loaded runs the activity's load-complete listener, which plays
		// it.
		shadowOf(activity.alarmSound).notifyResourceLoaded(R.raw.pitch3, true);
		assertTrue(shadowOf(activity.alarmSound).wasResourcePlayed(R.raw.pitch3));

		// The alarm opened a new activity, which is then re-created: only the first one rings.
		ActivityController<FourFpsStopwatchActivity> opened = Robolectric.buildActivity(FourFpsStopwatchActivity.class, arm).setup();
		assertNotNull(opened.get().alarmSound);
		opened.recreate();
		assertNull(opened.get().alarmSound);

		// Stopping must cancel the repeat alarm that the ring set.
		startStop();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void emptyTargetClearsIt() {
		setTarget("5", false);
		// An empty field clears the 5 s target, so the start that follows sets no alarm.
		setTarget("", false);
		assertEquals(0, activity.data.getTimerTarget());
		startStop();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void bootWithARunningStopwatchReschedulesTheAlarmAndStartsSpeech() {
		// Interval speech on with a 5 s interval and count 301, so the start launches
		// SpeechService.
		activity.pref.edit().putInt("tspchkey", 0).putLong("kankakusetkey", 5000).putInt("kaihkey", 301).commit();
		setTarget("60", false);
		startStop();
		assertNotNull(shadowOf(app).getNextStartedService());
		// 20 s later on the wall clock, which is all that a reboot leaves of the start.
		wallAtAction = System.currentTimeMillis();
		// After a reboot only "c_n" gives the start, so moving it 20 s back means 20 s of a 60 s
		// target have passed and 40 s remain.
		activity.pref.edit().putLong("c_n", System.currentTimeMillis() - 20000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		TestState.advance(0);
		// Shutdown leaves Flag2 at 0; the start's alarm is then removed so the one peeked after
		// boot is the boot's own.
		assertEquals(0, activity.data.getFlag2());
		alarms.getNextScheduledAlarm();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestState.advance(0);
		assertAlarmIn(40000);
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		assertEquals(SpeechService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void timeChangeRewritesTheWallClockOfTheStart() {
		startStop();
		// Zeroed so that a rewritten value can be told apart from the original.
		activity.pref.edit().putLong("c_n", 0).commit();
		wallAtAction = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		TestState.advance(0);
		// The stored start plus the time since it is the wall clock at some moment of the broadcast.
		long wallAtBroadcast = activity.data.getLastWallTime() + SystemClock.elapsedRealtime() - activity.data.getLastTime();
		assertTrue(wallAtBroadcast >= wallAtAction && wallAtBroadcast <= System.currentTimeMillis());
	}

	/** A boot broadcast with the stored state given, and whether it set an alarm and started speech. */
	private String boot(long record, long target, long repeat, int sound, long interval, int count) {
		activity.pref.edit().putInt("startkey", 1).putInt("Flag2", 0).putLong("r", record)
				.putLong("n", SystemClock.elapsedRealtime()).putLong("c_n", System.currentTimeMillis())
				.putLong("14", target).putLong("z2", repeat).putInt("tspchkey", sound)
				.putLong("kankakusetkey", interval).putInt("kaihkey", count).commit();
		wallAtAction = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestState.advance(0);
		String alarm = alarms.peekNextScheduledAlarm() == null ? "none" : String.valueOf(Math.round(delayOfNextAlarm() / 1000.0));
		String speech = shadowOf(app).getNextStartedService() == null ? "silent" : "speech";
		alarms.getNextScheduledAlarm();
		return alarm + " " + speech;
	}

	@Test
	public void bootReschedulesOnlyWhatIsStillAhead() {
		// 30 s into a 60 s target rings in 30 s. 90 s in without repeat is past the target, so
		// nothing is set.
		assertEquals("30 silent", boot(30000, 60000, 0, 1, 0, 1));
		assertEquals("none silent", boot(90000, 60000, 0, 1, 0, 1));
		// Repeat wraps past the target: 150 s into a 60 s target rings in 30 s.
		assertEquals("30 silent", boot(150000, 60000, 1, 1, 0, 1));
		// With 3 repeats of a 5 s interval, 10 s in starts speech and 20 s in does not. Count 301
		// starts it at 20 s too, and "tspchkey" 1 never starts it.
		assertEquals("none speech", boot(10000, 0, 0, 0, 5000, 3));
		assertEquals("none silent", boot(20000, 0, 0, 0, 5000, 3));
		assertEquals("none speech", boot(20000, 0, 0, 0, 5000, 301));
		assertEquals("none silent", boot(10000, 0, 0, 1, 5000, 3));
	}

	@Test
	public void bootDuringAFarCountdownDoesNothing() {
		activity.pref.edit().putInt("cdsonkey", 0).putInt("cdscdhkey", 3).commit();
		// The stored base is 10 s ahead, deeper into the future than the 3 s countdown, and the
		// boot sets no alarm for it.
		activity.pref.edit().putInt("startkey", 1).putInt("Flag2", 0).putLong("r", 0)
				.putLong("n", SystemClock.elapsedRealtime() + 10000).putLong("c_n", System.currentTimeMillis() + 10000)
				.putLong("14", 60000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestState.advance(0);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/** Starts the SpeechService that the activity asked for, as the system would, with its engine. */
	private SpeechService runSpeech() {
		// Builds the service from the intent that the activity started, runs its start command,
		// then reports a successful engine init.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SpeechService.class.getName(), intent.getComponent().getClassName());
		ServiceController<SpeechService> service = Robolectric.buildService(SpeechService.class, intent).create().startCommand(0, 1);
		shadowOf(SpeechService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return service.get();
	}

	/** Runs the ticks 50 ms at a time; between them the main looper reports each utterance done. */
	private static void runWorker(long ms) {
		for (long run = 0; run < ms; run += 50) {
			shadowOf(SpeechService.workHandler.getLooper()).idleFor(Duration.ofMillis(50));
			TestState.advance(0);
		}
	}

	@Test
	public void serviceSpeaksTheCountdownAndTheIntervalsThenEnds() {
		// A 3 s count-in, a 5 s interval spoken twice, and "tspccdhkey" 5000, which matches the
		// interval.
		activity.pref.edit().putInt("cdsonkey", 0).putInt("cdscdhkey", 3).putInt("tspchkey", 0)
				.putLong("kankakusetkey", 5000).putInt("kaihkey", 2).putInt("tspccdhkey", 5000).commit();
		startStop();
		assertTrue(((TextView) activity.findViewById(R.id.time)).getText().toString().startsWith("-"));
		// The service starts a few ms after the tap, and still speaks the first number.
		TestState.advance(7);
		SpeechService service = runSpeech();
		TextToSpeech tts = SpeechService.tts;
		runWorker(14000);
		// Each count-in number is spoken once, though the tick reaches its window on the first ms. A
		// count-in as long as the interval starts one second below it.
		assertEquals(Arrays.asList("3", "2", "1", "0", "4", "3", "2", "1", " 5 seconds ", "4", "3", "2", "1", " 10 seconds "),
				shadowOf(tts).getSpokenTextList());
		// After the second interval the service clears running and stops itself.
		assertFalse(SpeechService.running);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void lapSpeechBindsAtStartSoLapsAreSpokenAndStopEndsTheService() {
		activity.pref.edit().putInt("tspchkey", 0).putLong("kankakusetkey", 60000).putInt("kaihkey", 301)
				.putInt("bspchkey", 0).commit();
		ServiceController<SpeechService> speech = Robolectric.buildService(SpeechService.class).create();
		// The service is created before launch and handed to TestState.serve, so the new
		// activity's bind in onCreate connects to it.
		TestState.serve(speech.get());
		activity = TestState.launch().get();
		TestState.advance(0);
		assertNotNull(activity.messenger);
		startStop();
		// The start command stands in for the service start that startStop requested.
		speech.startCommand(0, 1);

		TestState.advance(1000);
		activity.findViewById(R.id.lap).performClick();
		TestState.advance(0);
		// A lap 1000 ms long is sent as 1 second and spoken as "1seconds".
		assertEquals("1seconds", shadowOf(SpeechService.tts).getLastSpokenText());

		startStop();
		assertFalse(SpeechService.running);
		// Stopping ends the run, releases the wake lock and stops the started service.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(SpeechService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aBoundServiceEndsEachRunWithItsLockAndLastPhraseAndItsThreadWithItself() throws Exception {
		boolean[] speaking = {true};
		// An engine whose isSpeaking follows speaking[0], so the test decides when the last phrase
		// ends.
		SpeechService.tts = new TextToSpeech(app, status -> { }) {
			@Override
			public boolean isSpeaking() {
				return speaking[0];
			}
		};
		ServiceController<SpeechService> speech = Robolectric.buildService(SpeechService.class).create();
		speech.get().onBind(new Intent());
		Looper worker = null;
		for (int run = 1; run <= 2; run++) {
			// Interval speech is off, so the run ends on its first tick while its last phrase plays.
			speaking[0] = true;
			speech.startCommand(0, run);
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			if (worker == null) {
				worker = SpeechService.workHandler.getLooper();
			}
			// Every run must reuse the worker looper that the first run created.
			assertEquals(worker, SpeechService.workHandler.getLooper());
			runWorker(150);
			assertFalse(SpeechService.running);
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			// The engine shutdown waits while the last phrase plays, and it completes once
			// speaking turns false.
			assertTrue(SpeechService.ttsShutdownPending);
			speaking[0] = false;
			runWorker(150);
			assertFalse(SpeechService.ttsShutdownPending);
		}
		speech.destroy();
		// Destroying the service must end the worker thread; the join waits up to 5 s.
		worker.getThread().join(5000);
		assertFalse(worker.getThread().isAlive());
	}

	@Test
	public void chineseVoiceIsChosenWhenTheEngineHasIt() {
		// With language index 28 and simplified Chinese available, the engine's language must come
		// out as zho with country CN.
		activity.pref.edit().putInt("Rkey", 28).putInt("tspchkey", 0).putLong("kankakusetkey", 60000).putInt("kaihkey", 301).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
		startStop();
		runSpeech();
		Locale voice = shadowOf(SpeechService.tts).getCurrentLanguage();
		assertEquals("zho", voice.getISO3Language());
		assertEquals("CN", voice.getCountry());
	}

	@Test
	public void formatTimeSpeaksWholeSecondsRoundedByDirection() throws Exception {
		activity.pref.edit().putInt("tspchkey", 0).putLong("kankakusetkey", 60000).putInt("kaihkey", 301).commit();
		startStop();
		SpeechService service = runSpeech();
		// Reflection reaches the private formatTime. 125400 ms, which is 2 min 5.4 s, gives 5
		// seconds with direction 0. A zero seconds part is left out, leaving the trailing space
		// after minutes.
		Method formatTime = SpeechService.class.getDeclaredMethod("formatTime", long.class);
		formatTime.setAccessible(true);
		assertEquals("0 seconds", formatTime.invoke(service, 0L));
		assertEquals("2 minutes 5 seconds", formatTime.invoke(service, 125400L));
		assertEquals("1 hours 5 seconds", formatTime.invoke(service, 3605000L));
		assertEquals("1 hours 1 minutes ", formatTime.invoke(service, 3660000L));
		Field direction = SpeechService.class.getDeclaredField("direction");
		direction.setAccessible(true);
		// With direction 1, 125400 rounds up to 6 seconds, while -125400 still gives 5.
		direction.setInt(service, 1);
		assertEquals("2 minutes 6 seconds", formatTime.invoke(service, 125400L));
		assertEquals("2 minutes 5 seconds", formatTime.invoke(service, -125400L));
	}
}
