/*
 * Asks the user for a star rating that starts at five. OK with four stars or more stores the
 * rating in savedRating, calls onRated and closes. Below four, OK first turns the dialog into a
 * report screen and sets ratingPromptState to 1, so the next OK closes the same way. Later also
 * sets that state and calls onRated, while cancel, back and the hidden dismissButton call
 * onCancelled. Both statics outlive the dialog, and opening pauses FourFpsStopwatchActivity events
 * for 500 ms before clicking its kansetu button.
 */
package com.jaldaren.stopwatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/** 評価ダイアログ */
public class AccountRegistDialogR extends Dialog implements View.OnClickListener {
	TextView titleView, detailView, noteView;

	Button okButton, cancelButton, laterButton;

	RatingBar ratingBar;

	static float savedRating = 0;
	/**
	 * 0 until the report screen has been shown or later has been tapped, then 1 for every later
	 * dialog too, so OK closes at any rating.
	 */
	static int ratingPromptState = 0;

	private static final LinearLayout.LayoutParams fullLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	private Context context;
	private DialogListener listener;
    Button dismissButton;

	static boolean initialized = false;

	public AccountRegistDialogR(Activity context, DialogListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View v = LayoutInflater.from(context).inflate(R.layout.rateing, null);

		titleView = (TextView) v.findViewById(R.id.ratet1);
		detailView = (TextView) v.findViewById(R.id.ratet2);
		noteView = (TextView) v.findViewById(R.id.ratet3);
		okButton = (Button) v.findViewById(R.id.rateok);
		cancelButton = (Button) v.findViewById(R.id.ratecancel);
		laterButton = (Button) v.findViewById(R.id.ratecancel2);
		ratingBar = (RatingBar) v.findViewById(R.id.rateR);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		laterButton.setOnClickListener(this);

		ratingBar.setNumStars(5);
		// Not an indicator, so the user can change the stars.
		ratingBar.setIsIndicator(false);
		ratingBar.setRating(5.0f);// 初期値
			
		// Empty; the rating is read only when OK is pressed.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

			}
		});

		initialized = true;
		
        this.dismissButton = new Button(context);
        dismissButton.setVisibility(View.GONE);
        dismissButton.setOnClickListener(this);
		
		addContentView(v, fullLayoutParams);
		
        FourFpsStopwatchActivity.UIsafe = true;//ダイアログ開いている間イベント呼び出さない
		
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
				FourFpsStopwatchActivity.UIsafe = false;
				FourFpsStopwatchActivity.kansetuh = 16;
				FourFpsStopwatchActivity.kansetu.performClick();
		    }
		    
		}, 500);
	}

	public interface DialogListener {
		void onRated();

		void onCancelled();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			listener.onCancelled();
			dismiss();
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		if(v == okButton) {
			// Example: 3 stars with state 0 shows the report screen; OK again with state now 1
			// stores 3, calls onRated and closes.
			if(ratingBar.getRating() >= 4 || ratingPromptState == 1) {
				savedRating = ratingBar.getRating();
                listener.onRated();
                dismiss();
			} else { // 評価が4未満なので報告を促す画面に切り替える
				ratingPromptState = 1;
				// Only OK stays visible on the report screen.
				ratingBar.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				laterButton.setVisibility(View.GONE);
				// 各文字列を置き換える
				titleView.setText(R.string.report);
				detailView.setText(R.string.link1);
				noteView.setText("");
			}
		}
		if (v == cancelButton) {
			listener.onCancelled();
			dismiss();
		}
		if (v == laterButton) {
			ratingPromptState = 1;
			listener.onRated();
			dismiss();
		}
		if(v == ratingBar) {
            listener.onRated();
            dismiss();
		}
		if(v == dismissButton){//非表示の終了ボタンが押されたらダイアログを閉じる
			listener.onCancelled();
			dismiss();
		}
	}

}
