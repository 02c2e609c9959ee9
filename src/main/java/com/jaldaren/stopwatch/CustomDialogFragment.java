/*
 * Builds a full-screen, title-less dialog with a transparent background that pages through the
 * items in the List argument, keeps a ViewPagerIndicator in step with the page and sizes the
 * window to 80% of the screen height. Touches outside do not close it; the close button dismisses
 * the fragment.
 */
package com.jaldaren.stopwatch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class CustomDialogFragment extends DialogFragment {
	ViewPagerIndicator indicatorView;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Activityインスタンスを取得
		Activity mainact = getActivity();
		Dialog dialog = new Dialog(mainact);
		// タイトルを付けないようモードをセット
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);

		dialog.findViewById(R.id.close_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		// Bundleを取得
		Bundle args = getArguments();
		// 表示画像のListを取り出す
		ArrayList<Integer> itemList = args.getIntegerArrayList("List");
		// カスタムアダプターのインスタンス作成
		CustomPagerAdapter adapter = new CustomPagerAdapter(getActivity(),
				itemList);
		ViewPager viewPager = (ViewPager) dialog.findViewById(R.id.viewPager);
		// ViewPagerにAdapterをセット
		viewPager.setAdapter(adapter);

		indicatorView = (ViewPagerIndicator) dialog
				.findViewById(R.id.indicator);
		// The indicator gets the page count once, when the dialog is built.
		indicatorView.setCount(adapter.getCount());

		// リスナーを登録
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Moves the indicator on each page change.
				indicatorView.setCurrentPosition(position);
			}
		});
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 縦のピクセル数 x 0.8 → 80%の高さ
		int height = (int) (metrics.heightPixels * 0.8);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		// 画面サイズにあわせる
		params.height = height;

		// 画面にあわせたサイズを設定する
		window.setAttributes(params);

		return dialog;
		
		
	}
}
