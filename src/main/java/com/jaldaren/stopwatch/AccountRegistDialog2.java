/*
 * Shows a full-screen, title-less dialog whose three tappable views each open a store page through
 * an ACTION_VIEW intent, choosing between two URL sets by the stored store flag. onCreate inflates
 * the layout, routes clicks on those views to this dialog's own onClick and sets
 * FourFpsStopwatchActivity.UIsafe. Half a second later a posted Runnable clears UIsafe, sets
 * kansetuh to 16 and clicks kansetu. The back key and the hidden dismissButton both close the
 * dialog without calling the listener.
 */
package com.jaldaren.stopwatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class AccountRegistDialog2 extends Dialog implements View.OnClickListener
{

	private Context context;
	View reviewView;
	View ratelView;
	View introView1, introView2;
	Uri uri;
	private DialogListener listener;
	private final static LinearLayout.LayoutParams fullScreenParams =
		new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	Button dismissButton;
	static boolean initialized = false;
	PreferenceData pref;

	public AccountRegistDialog2(final Activity context, DialogListener listener)
	{
		super(context);

		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before any content is added; requesting a window feature after addContentView
		// makes the framework throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater =

			LayoutInflater.from(context);
		// Inflated with no parent, so the root gets its size only from fullScreenParams in
		// addContentView.
		View v = inflater.inflate(R.layout.regist_dialog2, null);

		reviewView = v.findViewById(R.id.Review);
		ratelView = v.findViewById(R.id.ratel);
		introView1 = v.findViewById(R.id.syoukai1);
		introView2 = v.findViewById(R.id.syoukai2);
		ratelView.setOnClickListener(this);
		introView1.setOnClickListener(this);
		introView2.setOnClickListener(this);
		pref = new PreferenceData(context);

		// initialized is static and shared by every instance; each dialog has its own hidden
		// dismissButton.
		initialized = true;

		// Hidden button; clicking it closes the dialog
		dismissButton = new Button(context);
		dismissButton.setVisibility(View.GONE);
		dismissButton.setOnClickListener(this);
		addContentView(v, fullScreenParams);

		FourFpsStopwatchActivity.UIsafe = true;
		// The Handler binds to the thread running onCreate, so the Runnable runs there after 500
		// ms, even if the dialog has been dismissed by then.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				FourFpsStopwatchActivity.UIsafe = false;
				FourFpsStopwatchActivity.kansetuh = 16;
				FourFpsStopwatchActivity.kansetu.performClick();
			}
		}, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Returning true consumes the key, so back dismisses the dialog directly instead of going
		// through the default cancel path.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{

			dismiss();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v)
	{

		// Each branch compares view references, so only the branch for the view that was tapped
		// does anything.
		if(v == introView1)
		{
			// A flag of 0 picks the first URL; any other value picks the second.
			if(pref.getStoreFlag() == 0)
			{
				uri = Uri.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch");

			} else
			{
				uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch");
			}
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			// If no app can handle the URI, startActivity throws ActivityNotFoundException, and
			// this method lets it propagate.
			v.getContext().startActivity(i);
		}

		if(v == introView2)
		{
			if(pref.getStoreFlag() == 0)
			{
				uri = Uri
					.parse("http://play.google.com/store/apps/details?id=com.jaldaren.multistopwatchandtimer");

			} else
			{
				uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.multistopwatchandtimer");
			}
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			v.getContext().startActivity(i);
		}

		if(v == ratelView)
		{
			if(pref.getStoreFlag() == 0)
			{
				uri = Uri.parse("https://play.google.com/store/search?q=com.fps.stopwatch");

			} else
			{
				uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch&showAll=1");
			}
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			v.getContext().startActivity(i);

			pref.setRateCount(pref.getRateCount());
		}

		if(v == dismissButton)
		{

			dismiss();
		}

	}

	public interface DialogListener
	{
	}
}
