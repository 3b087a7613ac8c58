/*
 * Builds the three intro pages in code rather than from layouts. The pager adapter creates one
 * centred TextView per page, coloured from PAGE_COLORS and worded from PAGE_TEXTS at the same
 * index. The start button stays hidden until the last page is selected. On click the screen
 * finishes, first opening the log-in screen when the welcome screen asked for that. onResume and
 * onPause report to MobclickAgent.
 */
package com.norrerix.child_watch.photoalbum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.ui.Login_Activity;
import com.norrerix.child_watch.ui.Welcome_Activity;
import com.umeng.analytics.MobclickAgent;

/**
 * 首次运行的介绍页：左右滑动浏览，最后一页的按钮进入登录界面。
 */
public class ShowPhotoActivity extends Activity {

	/**
	 * getCount uses this array's length while instantiateItem also indexes PAGE_COLORS, so both
	 * arrays must be the same length or the later pages throw ArrayIndexOutOfBoundsException.
	 */
	private final int[] PAGE_TEXTS = { R.string.showPhoto_page1, R.string.showPhoto_page2,
			R.string.showPhoto_page3 };
	private final int[] PAGE_COLORS = { 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00 };

	private ViewPager viewPager;
	private Button doStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo);
		viewPager = (ViewPager) findViewById(R.id.vp_pages_showPhoto);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGE_TEXTS.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's view is also the key object that instantiateItem returns, so the
				// test is simple identity.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(ShowPhotoActivity.this);
				page.setGravity(Gravity.CENTER);
				page.setTextSize(24);
				page.setTextColor(0xFFFFFFFF);
				page.setBackgroundColor(PAGE_COLORS[position]);
				page.setText(PAGE_TEXTS[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		doStart = (Button) findViewById(R.id.btn_start_showPhoto);
		// INVISIBLE rather than GONE keeps the button's space in the layout. onPageSelected does
		// not fire for the first page shown, so with a single page the button would never appear.
		doStart.setVisibility(View.INVISIBLE);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The start button shows on the last page only.
				doStart.setVisibility(position == PAGE_TEXTS.length - 1 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		doStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Coming from the welcome screen, the intro leads on to login; otherwise it just closes.
				if (getIntent().getBooleanExtra(Welcome_Activity.INTENT_COME_FROM_WELCOM, false))
					startActivity(new Intent(ShowPhotoActivity.this, Login_Activity.class));
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Each resume and pause of this screen is passed on to MobclickAgent.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
