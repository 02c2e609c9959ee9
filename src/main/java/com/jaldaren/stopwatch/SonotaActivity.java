/*
 * Shows a screen of ten clickable views that either open a store listing or compose a feedback
 * email, and hands lifecycle, dialog and result callbacks to the Kiwi library. onCreate builds the
 * screen, then sets static fields on FourFpsStopwatchActivity and, 500 ms later, clicks that
 * activity's kansetu view. A single onClick routes every tap by comparing the tapped view against
 * the stored fields. For store links, the PreferenceData store flag picks the target: 0 opens
 * Google Play and any other value opens Amazon.
 */
package com.jaldaren.stopwatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazon.android.Kiwi;

/**
 * A single listener serves all ten views, so each branch of onClick is chosen by which view was
 * tapped rather than by separate listener objects.
 */
public class SonotaActivity extends Activity implements View.OnClickListener{
	View rateView,stopwatchView, multiStopwatchView,donateView,simpleView,simpleDonateView,musicTimerView,reviewView,bugReportView,missingCharView;

	/**
	 * Shared across the store branches: each branch assigns it just before its own startActivity,
	 * so it only ever holds the last link opened.
	 */
	Uri targetUri;

	PreferenceData prefs;
	private static final LinearLayout.LayoutParams fullSizeLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Called only from onCreate and runs super.onCreate itself, so onCreate must not call super
	 * again and must call this before Kiwi.onCreate.
	 */
	private void onCreateSonotaActivity(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the layout is inflated with Holo styling.
		setTheme(android.R.style.Theme_Holo);

		setContentView(R.layout.regist_dialog2);

		// Every id must exist in regist_dialog2; a missing one leaves the field null and the
		// setOnClickListener call below throws.
		rateView=findViewById(R.id.ratel);
		stopwatchView = findViewById(R.id.syoukai1);
		multiStopwatchView = findViewById(R.id.syoukai2);
		donateView = findViewById(R.id.syoukai3);
		simpleView = findViewById(R.id.syoukai4);
		simpleDonateView = findViewById(R.id.syoukai5);
		musicTimerView = findViewById(R.id.syoukai6);
		reviewView=findViewById(R.id.Review);
		bugReportView=findViewById(R.id.huguaiv);
		missingCharView=findViewById(R.id.mojimissv);

		rateView.setOnClickListener(this);
		stopwatchView.setOnClickListener(this);
		multiStopwatchView.setOnClickListener(this);
		donateView.setOnClickListener(this);
		simpleView.setOnClickListener(this);
		simpleDonateView.setOnClickListener(this);
		musicTimerView.setOnClickListener(this);
		reviewView.setOnClickListener(this);
		bugReportView.setOnClickListener(this);
		missingCharView.setOnClickListener(this);

		prefs = new PreferenceData(SonotaActivity.this);
		// UIsafe stays true from here until the delayed task below clears it 500 ms later.
		FourFpsStopwatchActivity.allkoukoku =1;
		FourFpsStopwatchActivity.UIsafe = true;
		// The Handler posts to the thread running onCreate, and the task still runs if this
		// activity has finished before the 500 ms pass.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				FourFpsStopwatchActivity.UIsafe = false;
				FourFpsStopwatchActivity.kansetuh = 16;
				FourFpsStopwatchActivity.kansetu.performClick();

				}

			},500);

	}


	/**
	 * The checks are separate ifs rather than else-if, but each compares by identity, so a tap
	 * starts one action unless two fields refer to the same view.
	 */
	@Override
	public void onClick(View v) {


		if (v == stopwatchView) {
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
			targetUri = Uri.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch");
			}else{
				//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch");
				}
		startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
			}

		if (v == multiStopwatchView) {
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
			targetUri = Uri.parse("http://play.google.com/store/apps/details?id=com.jaldaren.multistopwatchandtimer");
			}else{
				//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.multistopwatchandtimer");
			}
		startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
			}
		if (v == this.donateView) {
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
			targetUri = Uri.parse("http://play.google.com/store/apps/details?id=com.jaldaren.multistopwatchandtimerdonate");
			}else{
				//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.multistopwatchandtimerdonate");
			}
		startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
			}
		if (v == simpleView) {
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
			targetUri = Uri.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch.simple");
			}else{
				//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch.simple");
			}
		startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
			}
		if (v == simpleDonateView) {
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
			targetUri = Uri.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch.simple.donate");
			}else{
				//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch.simple.donate");
			}
		startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
			}
		if (v == musicTimerView) {
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
			targetUri = Uri.parse("http://play.google.com/store/apps/details?id=com.ldroidapp.musictimer");
			}else{
				//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ldroidapp.musictimer");
			}
		startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
			}
		// On Google Play this opens the same listing as stopwatchView, while the Amazon link adds
		// showAll=1.
		if(v==this.reviewView){
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
				targetUri = Uri.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch");
				} else {
					//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch&showAll=1");
			}
		startActivity(new Intent(Intent.ACTION_VIEW, targetUri));



		this.prefs.setRateCount(this.prefs.getRateCount());
		}
		if (v == this.bugReportView) {
				// ACTION_SENDTO with mailto data narrows the chooser to apps that handle mailto
				// links; the subject is the huguai string, two spaces, then the app name.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				String str = getString(R.string.huguai) + "  " + getString(R.string.app_name);
				intent.setData(Uri.parse("mailto:"+"feedback" + "+" + "STerror" + "@example.com"));


				intent.putExtra(Intent.EXTRA_SUBJECT, str);
				intent.putExtra(Intent.EXTRA_TEXT,"");
				// The address is passed as a single String here, while the mailto data above
				// carries the same address.
				intent.putExtra(Intent.EXTRA_EMAIL,
						"feedback" + "+" + "STerror" + "@example.com");
				// With no app able to handle the mailto intent, a long toast is shown and the
				// screen stays open.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(SonotaActivity.this,
							"There is no email client installed.", Toast.LENGTH_LONG)
							.show();
				}


			}
		// Same flow as the bug report branch, but with the mojimiss subject and the STmiss tag in
		// the address.
		if (v == this.missingCharView) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			String str = getString(R.string.mojimiss) + "  " + getString(R.string.app_name);
			intent.setData(Uri.parse("mailto:"+"feedback" + "+" + "STmiss" + "@example.com"));


			intent.putExtra(Intent.EXTRA_SUBJECT, str);
			intent.putExtra(Intent.EXTRA_TEXT,"");
			intent.putExtra(Intent.EXTRA_EMAIL,
					"feedback" + "+" + "STmiss" + "@example.com");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(SonotaActivity.this,
						"There is no email client installed.", Toast.LENGTH_LONG)
						.show();
			}


		}

		// On Google Play this opens a search filtered by package name instead of the details page.
		if (v == this.rateView) {
			if (prefs.getStoreFlag() == 0) {
				//GooglePlay
				targetUri = Uri.parse("https://play.google.com/store/search?q=pname:com.jaldaren.stopwatch");
				} else {
					//Amazon
				targetUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch&showAll=1");
				}
				startActivity(new Intent(Intent.ACTION_VIEW, targetUri));



			this.prefs.setRateCount(this.prefs.getRateCount());
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Kiwi gets the result first, and the default handling runs only when Kiwi returns
			// false.
			if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		onCreateSonotaActivity(savedInstanceState);
		// Kiwi is set up after the content and listeners exist, which is why the helper runs
		// first.
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {

        // A non-null Kiwi dialog wins for this id, and only a null falls back to the framework's
        // default.
        Dialog retDialog = Kiwi.onCreateDialog(this, id);
        if (retDialog != null)
        {
            return retDialog;
        }

        return super.onCreateDialog(id);
	}

    @Override
    public Dialog onCreateDialog(int id, Bundle savedInstanceState)
    {
        // The Bundle is not passed to Kiwi; it reaches only the framework fallback.
        Dialog retDialog = Kiwi.onCreateDialog(this, id);
        if (retDialog != null)
        {
            return retDialog;
        }

        return super.onCreateDialog(id, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // In each lifecycle override below, the framework's super call runs before the matching
        // Kiwi call.
        super.onDestroy();

        Kiwi.onDestroy(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Kiwi.onPause(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Kiwi.onResume(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Kiwi.onStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Kiwi.onStop(this);
    }

}
