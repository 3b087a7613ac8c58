/*
 * Runs an offline map screen with two swipeable pages: a province/city list and a download
 * manager, held in a ViewPager with two tappable tab headers. onCreate first sizes the underline
 * indicator to half the screen width, then builds both pages. It reuses fragments the support
 * FragmentManager has already restored before creating new ones. Selecting a page recolors the tab
 * labels, and scrolling slides the underline by its left margin. mCurrentPageIndex is shared by
 * the swipe and tap paths, so tapping the tab already shown does nothing.
 */
package com.norrerix.child_watch.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图：城市列表与下载管理两个Tab页面。
 */

public class OfflineMapActivityBaidu extends FragmentActivity implements View.OnClickListener{

	// 判断Tab页面
	private int mCurrentPageIndex;
	private ViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;
	private ImageView mTabLine;
	private int mScreenHalf;
	/**
	 * Static, so every instance of this activity shares one list, and each initView replaces it
	 * with a fresh one holding the two current pages.
	 */
	static List<Fragment> mDatas;
	private TextView mProvincesTabTv;
	private TextView mDownloadTabTv;
	
	private LinearLayout mProvincesLinearLayout, mDownloadLinearLayout;
	
	// mCurrentPageIndex
	private final int PROVINCES_INDEX = 0;
	private final int DOWNLOAD_INDEX = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map);
		// Must run before any pager scroll, because onPageScrolled positions the underline using
		// mScreenHalf.
		initTabLine();
		initView();
	}

	private void initTabLine(){
		mTabLine = (ImageView) findViewById(R.id.tab_line);
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		mScreenHalf = dm.widthPixels / 2;// 屏幕宽度的一半
		ViewGroup.LayoutParams lp = mTabLine.getLayoutParams();
		lp.width = mScreenHalf;
	}
	
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager_goods);
		mProvincesTabTv = (TextView) findViewById(R.id.tab_tv_provinces);
		mDownloadTabTv = (TextView) findViewById(R.id.tab_tv_download);
		mProvincesLinearLayout = (LinearLayout) findViewById(R.id.ll_provinces);
		mDownloadLinearLayout = (LinearLayout) findViewById(R.id.ll_download);
		mProvincesLinearLayout.setOnClickListener(this);
		mDownloadLinearLayout.setOnClickListener(this);
		
		mDatas = new ArrayList<Fragment>();
		// 初始化Fragment
		// 恢复时复用FragmentManager中已有的Fragment
		Fragment restoredProvinces = findPagerFragment(PROVINCES_INDEX);
		// If only one page was restored, the other is created new; a restored fragment of the
		// wrong type is ignored and replaced.
		Fragment restoredDownload = findPagerFragment(DOWNLOAD_INDEX);
		provincesTab = restoredProvinces instanceof OfflineMapFragment
				? (OfflineMapFragment) restoredProvinces : new OfflineMapFragment();
		downloadTab = restoredDownload instanceof DownloadFragment
				? (DownloadFragment) restoredDownload : new DownloadFragment();
		// 添加
		mDatas.add(provincesTab);
		mDatas.add(downloadTab);
		
		// The adapter asks getItem only for positions that have no fragment under its tag yet, so
		// restored pages keep their state.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mDatas.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mDatas.get(position);
			}
		};
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 重置Text文字颜色
				resetTextColor();
				// 改变底部选择的颜色
				switch (position) {
				case PROVINCES_INDEX:
					setChoosedTextColor(mProvincesTabTv);
					break;
				case DOWNLOAD_INDEX:
					// The download page is refreshed from the province page's current download
					// list each time it becomes the selected page.
					downloadTab.setUpdateElements(provincesTab.getDownloadLists());
					setChoosedTextColor(mDownloadTabTv);
					break;
				}
				mCurrentPageIndex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLine
						.getLayoutParams();
				// The underline tracks the swipe. With a 1080 px wide screen, mScreenHalf is 540.
				// Position 0 at offset 0.5 gives a left margin of 270, and position 1 at offset 0
				// gives 540.
				lp.leftMargin = (int) (positionOffset * mScreenHalf + position
						* mScreenHalf);
				mTabLine.setLayoutParams(lp);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * Builds the "android:switcher:<viewId>:<position>" tag that FragmentPagerAdapter gives the
	 * fragments it adds, so mViewPager must be found before this is called.
	 */
	private Fragment findPagerFragment(int position) {
		return getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mViewPager.getId() + ":" + position);
	}

	private OfflineMapFragment provincesTab;
	
	/**
	 * Both page getters return null until initView has run in onCreate.
	 */
	public OfflineMapFragment getProvincesTab() {
		return provincesTab;
	}

	public DownloadFragment getDownloadTab() {
		return downloadTab;
	}

	private DownloadFragment downloadTab;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击切换
		case R.id.ll_provinces:
			toProvincesTab();
			break;
		case R.id.ll_download:
			toDownloadTab();
			break;
		}
	}

	// 切换
	public void toDownloadTab() {
		// A tap on the tab already shown is ignored; only a switch from the other page recolors
		// and moves the pager.
		if (mCurrentPageIndex == PROVINCES_INDEX) {
			// 重置Text文字颜色
			resetTextColor();
			// 改变底部选择的颜色
			setChoosedTextColor(mDownloadTabTv);
			// Changing the item also fires onPageSelected, which repeats the recoloring, refreshes
			// the download list and sets the index again.
			mViewPager.setCurrentItem(1);
			mCurrentPageIndex = DOWNLOAD_INDEX;
		}
	}

	public void toProvincesTab() {
		if (mCurrentPageIndex == DOWNLOAD_INDEX) {
			// 重置Text文字颜色
			resetTextColor();
			// 改变底部选择的颜色
			setChoosedTextColor(mProvincesTabTv);
			mViewPager.setCurrentItem(0);
			mCurrentPageIndex = PROVINCES_INDEX;
		}
	}
	
	// 重置颜色
	private void resetTextColor() {
		// 字体变白
		mProvincesTabTv.setTextColor(Color.WHITE);
		mDownloadTabTv.setTextColor(Color.WHITE);
	}

	// 设定选中文字颜色
	private void setChoosedTextColor(TextView tv) {
		// The leading ff is the alpha byte, so the highlight colour is fully opaque.
		tv.setTextColor(Color.parseColor("#ff007cc3"));
	}

	/**
	 * Uses the class's simple name as the page key, the same key onPause passes to onPageEnd, so
	 * start and end events pair up.
	 */
	@Override
    protected void onResume() {
        //友盟统计
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        //友盟统计
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
