package com.jaldaren.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stopwatch's state and settings in the one SharedPreferences file "preferenceTest", under the
 * keys that SpeechService and UpdateBroadcastReceiver read. prefs and sharedPreferences are the
 * same SharedPreferences.
 */
public class PreferenceData {
	Context context;
	SharedPreferences prefs;
	SharedPreferences sharedPreferences;

	public PreferenceData(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE);
		sharedPreferences = prefs;
	}

	/** Stopwatch ms at getLastTime(). */
	public long getRecordTime() {
		return prefs.getLong("r", 0);
	}

	/** The elapsedRealtime at which getRecordTime() stood. */
	public long getLastTime() {
		return prefs.getLong("n", 0);
	}

	public void setLastTime(long time) {
		prefs.edit().putLong("n", time).commit();
	}

	/** The instant of getLastTime() on the wall clock. */
	public long getLastWallTime() {
		return prefs.getLong("c_n", 0);
	}

	/** Timer target in stopwatch ms, 0 when none. */
	public long getTimerTarget() {
		return prefs.getLong("14", 0);
	}

	/** 1 when the target repeats. */
	public long getTimerRepeat() {
		return prefs.getLong("z2", 0);
	}

	/** 1 while the stopwatch runs. */
	public int getRunningFlag() {
		return prefs.getInt("startkey", 0);
	}

	/** 0 when interval speech is on. */
	public int getIntervalSpeech() {
		return prefs.getInt("tspchkey", 1);
	}

	public long getIntervalMillis() {
		return prefs.getLong("kankakusetkey", 0);
	}

	/** Repeat count of the interval speech, 301 endless. */
	public int getKaisuuCount() {
		return prefs.getInt("kaihkey", 1);
	}

	/** 0 when the countdown is on. */
	public int getShowCd() {
		return prefs.getInt("cdsonkey", 1);
	}

	/** Countdown seconds. */
	public int getCdCount() {
		return prefs.getInt("cdscdhkey", 0);
	}

	/** The speech rate setting: the engine speaks at rate * 0.2 + 0.5. */
	public int getSpeechRate() {
		return prefs.getInt("rate", 10);
	}

	/** SpeechService's language index, 0 for the system's language. */
	public int getVoiceLanguage() {
		return prefs.getInt("Rkey", 0);
	}

	public int getRateCount() {
		return prefs.getInt("ratekazu", 0);
	}

	/** Counts one more store visit after count. */
	public void setRateCount(int count) {
		prefs.edit().putInt("ratekazu", count + 1).commit();
	}

	public int getFlag2() {
		return prefs.getInt("Flag2", 0);
	}

	public void setFlag2(int flag) {
		prefs.edit().putInt("Flag2", flag).commit();
	}

	/** 0 for Google Play, any other value for Amazon. */
	public int getStoreFlag() {
		return prefs.getInt("storekey", 0);
	}

	/** FormatTime's samplescale for the time. */
	public int getDigitCount() {
		return prefs.getInt("digitkey", 1);
	}

	public int getTextRed() {
		return prefs.getInt("redkey", 0);
	}

	public int getTextGreen() {
		return prefs.getInt("greenkey", 0);
	}

	public int getTextBlue() {
		return prefs.getInt("bluekey", 0);
	}

	/** 0 music, 1 alarm, 2 notification. */
	public int getStreamSetting() {
		return prefs.getInt("streamkey", 0);
	}
}
