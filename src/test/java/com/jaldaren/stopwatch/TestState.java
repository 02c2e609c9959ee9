/*
 * Gathers the setup the tests share: it puts the app's leftover static fields back, starts the
 * activity as the home launcher would, routes bindService to a chosen SpeechService, and moves
 * time by idling the main looper. Static fields outlive each activity, so reset has to come before
 * launch in every test.
 */
package com.jaldaren.stopwatch;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Static state that outlives a test in the app's classes, set back, and the launcher's start. */
final class TestState {
	private TestState() {
	}

	static void reset() {
		// Each field goes back to zero, false or null, so objects such as SpeechService.tts or
		// workHandler from one test are not seen by the next.
		FourFpsStopwatchActivity.Enginesyokika = 0;
		FourFpsStopwatchActivity.UIsafe = false;
		FourFpsStopwatchActivity.kansetuh = 0;
		FourFpsStopwatchActivity.menu10Click = false;
		FourFpsStopwatchActivity.menu10Flag = false;
		FourFpsStopwatchActivity.Dialog6Flag = false;
		SpeechService.tts = null;
		SpeechService.bound = false;
		SpeechService.utteranceActive = false;
		SpeechService.ttsShutdownPending = false;
		SpeechService.workHandler = null;
		AccountRegistDialog5.ready = false;
		AccountRegistDialog6.checkState = 0;
		AccountRegistDialogR.ratingPromptState = 0;
		AccountRegistDialogR.savedRating = 0;
	}

	static ActivityController<FourFpsStopwatchActivity> launch() {
		// A MAIN/LAUNCHER intent with the explicit class name gives the activity the same start
		// intent as a launch from the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jaldaren.stopwatch", FourFpsStopwatchActivity.class.getName());
		// setup() runs create, start, post-create, resume and visible, so the returned controller
		// holds a shown activity that is ready for clicks.
		return Robolectric.buildActivity(FourFpsStopwatchActivity.class, launcher).setup();
	}

	/** Lets the activity's bindService reach this SpeechService as the system would, through its onBind. */
	static void serve(SpeechService service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SpeechService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SpeechService.class), service.onBind(intent));
	}

	static void advance(long ms) {
		// idleFor moves the paused looper's clock forward by ms and runs every task due by then.
		// With 0 it runs only the tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
