/*
 * Turns durations into text built from hour, minute and second units. The constructor loads the
 * unit strings from resources, or fixed English words when FourFpsStopwatchActivity.Enginesyokika
 * is 2 or less. Both formatting methods write into one shared builder that each call clears first.
 * formatDuration takes whole seconds, while formatWithPrecision takes milliseconds, optionally
 * rounds them to a coarser scale, then prints the fractional seconds at the chosen number of
 * digits.
 */
package com.jaldaren.stopwatch;

import android.content.Context;

import java.math.BigDecimal;

public class FormatTime {

	Context context;

	FormatTime(Context context) {
		this.context = context;
		secondUnit = context.getString(R.string.second);
		minuteUnit = context.getString(R.string.minute);
		hourUnit = context.getString(R.string.hour);
		mBuilder = new StringBuilder();
		if (FourFpsStopwatchActivity.Enginesyokika <=2){
			secondUnit = "seconds";
			minuteUnit = "minutes";
			hourUnit = "hours";
		}
	}

	/**
	 * Reused across calls rather than allocated per call, so calls running on different threads at
	 * once would mix their output.
	 */
	StringBuilder mBuilder;

	String secondUnit;
	String minuteUnit;
	String hourUnit;

	/**
	 * Prints only the nonzero parts, each number followed by its unit. So 3725 gives 1 hour, 2
	 * minutes, 5 seconds, and 3605 gives hour then second with no minute part, while zero gives
	 * "0" with the second unit.
	 */
	final String formatDuration(long t) {
		mBuilder.setLength(0);
		if (t / 3600 == 0) {
			if (t % 3600 / 60 == 0) {
				if (t % 60 == 0) {

					mBuilder.append("0" + secondUnit);
					return mBuilder.toString();
				}
				mBuilder.append(String.valueOf(t % 60));
				mBuilder.append(secondUnit);
				return mBuilder.toString();
			}
			if (t % 60 == 0) {
				mBuilder.append(String.valueOf(t % 3600 / 60));
				mBuilder.append(minuteUnit);
				return mBuilder.toString();
			}
			mBuilder.append(String.valueOf(t % 3600 / 60));
			mBuilder.append(minuteUnit);
			mBuilder.append(String.valueOf(t % 60));
			mBuilder.append(secondUnit);
			return mBuilder.toString();
		}
		if (t % 3600 / 60 == 0) {
			if (t % 60 == 0) {
				mBuilder.append(String.valueOf(t / 3600));
				mBuilder.append(hourUnit);
				return mBuilder.toString();
			}
			mBuilder.append(String.valueOf(t / 3600));
			mBuilder.append(hourUnit);
			mBuilder.append(String.valueOf(t % 60));
			mBuilder.append(secondUnit);
			return mBuilder.toString();
		}
		if (t % 60 == 0) {
			mBuilder.append(String.valueOf(t / 3600));
			mBuilder.append(hourUnit);
			mBuilder.append(String.valueOf(t % 3600 / 60));
			mBuilder.append(minuteUnit);
			return mBuilder.toString();
		}
		mBuilder.append(String.valueOf(t / 3600));
		mBuilder.append(hourUnit);
		mBuilder.append(String.valueOf(t % 3600 / 60));
		mBuilder.append(minuteUnit);
		mBuilder.append(String.valueOf(t % 60));
		mBuilder.append(secondUnit);
		return mBuilder.toString();
	}

	final String formatWithPrecision(long t, long flag, int samplescale,
			String decimalPoint, String minusSign) {
		mBuilder.setLength(0);
		String hou = "";
		String min = "";
		String sec = "";
		switch (samplescale) {
		// Drops the last two digits, so 12345 becomes 12300. Case 3 keeps only whole seconds, so
		// 12345 becomes 12000. A positive flag rounds up instead: 12300 and 13000.
		case 2:
			BigDecimal bi = BigDecimal.valueOf(t, 2);
			long bih;
			if (flag > 0)
				bih = bi.setScale(0, BigDecimal.ROUND_UP).longValue();
			else
				bih = bi.setScale(0, BigDecimal.ROUND_DOWN).longValue();
			t = bih * 100;
			break;
		case 3:
			bi = BigDecimal.valueOf(t, 3);
			if (flag > 0)
				bih = bi.setScale(0, BigDecimal.ROUND_UP).longValue();
			else
				bih = bi.setScale(0, BigDecimal.ROUND_DOWN).longValue();
			t = bih * 1000;
			break;
		}

		// Splits the possibly rounded milliseconds into hours, minutes, seconds and a leftover
		// under 1000; for 3725345 this gives h=1, m=2, s=5 and ms=345.
		long h = t / (3600 * 1000);
		long ms = h * 3600 * 1000;
		long m = (t - ms) / (60 * 1000);
		ms += m * 60 * 1000;
		long s = (t - ms) / (1000);
		ms += s * 1000;
		ms = t - ms;
		// Samplescale sets the fraction digits. 0 keeps three, 1 truncates to two (345 becomes 34,
		// giving 5.34), 2 keeps one digit of the already rounded value, and 3 or any other value
		// prints whole seconds. For scales 1 and 2, ms then holds the scaled digits used by the
		// zero checks below.
		switch (samplescale) {
		case 0:
			mBuilder.append(String.valueOf(s) + decimalPoint
					+ String.format("%03d", ms) + secondUnit);
			sec = mBuilder.toString();
			mBuilder.setLength(0);
			break;
		case 1:

			ms = (long) (ms * 0.1);
			mBuilder.append(String.valueOf(s) + decimalPoint
					+ String.format("%02d", ms) + secondUnit);
			sec = mBuilder.toString();
			mBuilder.setLength(0);
			break;

		case 2:
			ms = (long) (ms * 0.01);
			mBuilder.append(String.valueOf(s) + decimalPoint
					+ String.format("%01d", ms) + secondUnit);
			sec = mBuilder.toString();
			mBuilder.setLength(0);
			break;
		case 3:
			mBuilder.append(String.valueOf(s) + secondUnit);
			sec = mBuilder.toString();
			mBuilder.setLength(0);
			break;
		default:
			mBuilder.append(String.valueOf(s) + secondUnit);
			sec = mBuilder.toString();
			mBuilder.setLength(0);
			break;
		}
		hou =  String.valueOf(h) + hourUnit;
		min =  String.valueOf(m) + minuteUnit;
		if (h == 0)
			hou = "";
		// With hours present, a zero minute is still written as "0" plus the unit when seconds
		// follow. So 3605000 at scale 3 reads as 1 hour, 0 minutes, 5 seconds, while 3600000 reads
		// as 1 hour alone.
		if (m == 0) {
			if (h == 0)
				min = "";
			else {
				if(s+ms == 0)
					min = "";
					else
						min = "0" + minuteUnit;
			}
		}
		// Under one second prints "0"+secondUnit. Otherwise a value of whole minutes or whole
		// hours drops the seconds part.
		if (ms == 0) {
			if (h + m + s == 0)
				sec = "0" + secondUnit;
			else {
				if (s == 0)
					sec = "";
			}
		}

		// A negative flag puts minusSign before the parts.
		if (flag < 0){
			mBuilder.append(minusSign);
			mBuilder.append(hou);
			mBuilder.append(min);
			mBuilder.append(sec);
			return mBuilder.toString();
			}

		mBuilder.append(hou);
		mBuilder.append(min);
		mBuilder.append(sec);
		return mBuilder.toString();
	}
}
