/*
 * Shows a full-screen, title-less dialog for setting a transparency percentage and making a
 * choice, reporting back through DialogListener. The seek bar starts from the stored "touka" value
 * (default 100). Each change updates the label and calls FourFpsStopwatchActivity.toukadoset with
 * that value and the stored digit count and text colour. The three buttons set the static choice
 * to 0, 1 or 2 and call onConfirm, while back and the hidden dismissButton call onCancel; every
 * path then dismisses. onCreate also sets UIsafe and, 500 ms later, clicks kansetu after setting
 * kansetuh to 16.
 */
package com.jaldaren.stopwatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AccountRegistDialog4 extends Dialog implements View.OnClickListener
{

	private Context context;
	private Button registButton;
	private Button pickButton1;
	private Button pickButton2;
	private SeekBar transparencySeekBar;
	private TextView transparencyText;
	/**
	 * Static, so all instances share these values and the listener can read them after dismissal;
	 * choice is 0 for registButton and 1 or 2 for the pick buttons.
	 */
	static int transparency, choice;
	private DialogListener listener;
	private final static LinearLayout.LayoutParams fullScreenParams =
		new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	Button dismissButton;
	static boolean initialized = false;
	PreferenceData pref;

	public AccountRegistDialog4(final Activity context, DialogListener listener)
	{
		super(context, R.style.Theme_CustomProgressDialog);
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater =

			LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.regist_dialog4, null);

		registButton = (Button)v.findViewById(R.id.button_regist1q);
		pickButton1 = (Button)v.findViewById(R.id.buckpic);
		pickButton2 = (Button)v.findViewById(R.id.buckpic1);
		transparencySeekBar = (SeekBar)v.findViewById(R.id.seekq);
		transparencyText = (TextView)v.findViewById(R.id.visiq);

		registButton.setOnClickListener(this);
		pickButton1.setOnClickListener(this);
		pickButton2.setOnClickListener(this);
		pref = new PreferenceData(context);

		// Reads the int stored under "touka", falling back to 100; the seek bar below accepts 0 to
		// 100.
		transparency = pref.prefs.getInt("touka", 100);
		choice = 0;

		transparencyText.setText(context.getString(R.string.toukav) + String.valueOf(transparency) + context.getString(R.string.percent));
		transparencySeekBar.setMax(100);
		// The progress is set before the change listener is attached, so restoring the stored
		// value does not call toukadoset.
		transparencySeekBar.setProgress(transparency);
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

				// fromUser is ignored, so any progress change is applied live; for example,
				// dragging to 40 shows R.string.toukav, then "40", then R.string.percent. The new
				// value is not written back to preferences here.
				transparency = progress;
				transparencyText.setText(context.getString(R.string.toukav) + String.valueOf(transparency)
					+ context.getString(R.string.percent));

				FourFpsStopwatchActivity.toukadoset(transparency, pref.getDigitCount(), pref.getTextRed(), pref.getTextGreen(),
					pref.getTextBlue());

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		// Hides the second pick button when Build.MANUFACTURER contains "Amazon" anywhere in the
		// string.
		if((Build.MANUFACTURER.indexOf("Amazon") != -1) || (Build.MANUFACTURER.equals("Amazon")))
		{

			pickButton2.setVisibility(View.GONE);
		}

		initialized = true;

		// Hidden button; clicking it cancels and closes the dialog
		dismissButton = new Button(context);
		dismissButton.setVisibility(View.GONE);
		dismissButton.setOnClickListener(this);
		addContentView(v, fullScreenParams);

		FourFpsStopwatchActivity.UIsafe = true;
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

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The listener must not be null; a null listener makes this line throw before dismiss
			// runs.
			listener.onCancel();
			dismiss();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v)
	{

		// Leaves choice at the 0 set in onCreate, so the listener can tell this button apart from
		// the two pick buttons.
		if(v == registButton)
		{
			listener.onConfirm();
			dismiss();
		}
		if(v == pickButton1)
		{
			// choice is set before onConfirm so the callback already sees 1 here, or 2 in the next
			// branch.
			choice = 1;
			listener.onConfirm();
			dismiss();
		}
		if(v == pickButton2)
		{
			choice = 2;
			listener.onConfirm();
			dismiss();
		}
		if(v == dismissButton)
		{
			listener.onCancel();
			dismiss();
		}

	}

	public interface DialogListener
	{

		/**
		 * Called on any of the three visible buttons, while the dialog is still showing.
		 */
		void onConfirm();

		/**
		 * Called for the back key and the hidden dismissButton; choice keeps whatever value it
		 * had.
		 */
		void onCancel();
	}
}
