package com.amazon.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Stand-in for the store's licence check, which can't be had here. It always refuses: onCreate
 * with a check tells the user that the licence could not be verified and finishes the activity.
 * The other hooks do nothing.
 */
public final class Kiwi {
	private Kiwi() {
	}

	public static void onCreate(Activity activity, boolean checkLicense) {
		if (checkLicense) {
			Toast.makeText(activity, "The licence could not be verified.", Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}

	public static Dialog onCreateDialog(Activity activity, int id) {
		return null;
	}

	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}
}
