/*
 * Supplies a ViewPager with one page per entry in the colour list, each inflated from the same
 * page layout and tinted with that colour. instantiateItem builds the page, adds it to the
 * container and returns the view itself as the page key. That is why isViewFromObject compares by
 * identity and destroyItem can cast the key back to a View to remove it. The page position picks
 * which of three sections is shown, and whether the image is shown.
 */
package com.jaldaren.stopwatch;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {
	/**
	 * Its size sets the page count, so every position the pager asks for stays within range for
	 * the get() in instantiateItem.
	 */
	private List<Integer> mPageColors; // ページの背景色
	private LayoutInflater mInflater = null; // ビュー生成クラス
	Context context;

	public CustomPagerAdapter(Context context, List<Integer> pageColors) {
		super();
		mPageColors = pageColors;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem()の戻り値をチェック
		return view == object;
	}

	@Override
	public int getCount() {
		// アダプターが保持しているビューの数
		return mPageColors.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Unboxed by setBackgroundColor below, so a null entry in the list would fail there.
		Integer pageColor = mPageColors.get(position);

		FrameLayout layout = (FrameLayout) mInflater.inflate(R.layout.page,
				null);
		layout.setBackgroundColor(pageColor);
		LinearLayout dialogV1 = (LinearLayout) layout.findViewById(R.id.page1);
		LinearLayout dialogV2 = (LinearLayout) layout.findViewById(R.id.page2);
		LinearLayout dialogV3 = (LinearLayout) layout.findViewById(R.id.page3);

		ImageView imgView = (ImageView) layout.findViewById(R.id.page_img0);

		// Position 0 also builds its text by joining string resources with newlines, with a blank
		// line after the first. Positions above 2 get no visibility change and keep whatever the
		// layout declares.
		if (position == 0) {
			TextView textuvmemo = (TextView) layout.findViewById(R.id.setumei1);
			textuvmemo
					.setText(context.getString(R.string.b2) + "\n" + "\n"
							+ context.getString(R.string.a7) +" & "+ context.getString(R.string.a2) +"\n"
							+ context.getString(R.string.Stopwatch) + "\n"
							+ context.getString(R.string.a10) + "\n"
							+ context.getString(R.string.a11) + "\n"
							+ context.getString(R.string.a12) + "\n"
							+ context.getString(R.string.SpeechM) + "\n"
							+ context.getString(R.string.a13) + "\n"
							+ context.getString(R.string.a14) + "\n"
							+ context.getString(R.string.a15) + "\n"
							+ context.getString(R.string.a16) + "\n"
							+ context.getString(R.string.backpic1)  + "\n"
							+ context.getString(R.string.a17) + "\n"
							+ context.getString(R.string.a6) + "\n"
							+ context.getString(R.string.a18));
			dialogV1.setVisibility(View.VISIBLE);
			dialogV2.setVisibility(View.GONE);
			dialogV3.setVisibility(View.GONE);
			imgView.setVisibility(View.VISIBLE);
		} else if (position == 1) {
			dialogV1.setVisibility(View.GONE);
			dialogV2.setVisibility(View.VISIBLE);
			dialogV3.setVisibility(View.GONE);
			imgView.setVisibility(View.VISIBLE);
		} else if (position == 2) {
			dialogV1.setVisibility(View.GONE);
			dialogV2.setVisibility(View.GONE);
			dialogV3.setVisibility(View.VISIBLE);
			imgView.setVisibility(View.GONE);
		}

		// The page must be attached here, since the pager only receives the returned object and
		// relies on destroyItem to detach it again.
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// ViewPagerから保持しているビューを削除
		container.removeView((View) object);
	}

}
