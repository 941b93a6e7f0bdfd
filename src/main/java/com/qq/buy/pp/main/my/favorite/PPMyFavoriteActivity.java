/*
 * Shows the user's favorites in two tabs of a TabPager: goods at index 0 and shops at index 1.
 * Each tab's view object is created only when the pager instantiates its page, and its content is
 * loaded once, tracked by that view's isInited flag. Page changes, tab-header clicks and touches
 * are routed so that while either tab is in edit mode, input ends the edit instead of switching
 * tabs. Login is requested on create, cancelling it finishes the activity, and onDestroy is
 * forwarded to whichever views exist.
 */
package com.qq.buy.pp.main.my.favorite;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.TabPager;
import com.qq.buy.main.SubActivity;

public class PPMyFavoriteActivity extends SubActivity implements
		ViewPager.OnPageChangeListener, View.OnTouchListener {

	private TabPager tabPager;
	/**
	 * Both views stay null until the adapter instantiates their page; onPageSelected does nothing
	 * while either one is still null.
	 */
	private FavoriteGoodView favoriteGoodView = null;
	private FavoriteShopView favoriteShopView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_favorite_main_layout);
		initBackButton();

		// login() is requested but setup still continues below; if the user cancels, onLoginCancel
		// closes the screen.
		if (!isLogin()) {
			login();
		}

		tabPager = (TabPager) findViewById(R.id.tab_pager);
		FavoriteTabAdapter tabAdapter = new FavoriteTabAdapter();
		// Titles and layouts are parallel arrays: index 0 is goods and index 1 is shops, matching
		// the positions used in instantiateItem and onPageSelected.
		String[] tabTitles = new String[] { getText(R.string.favorite_goods).toString(), getText(R.string.favorite_shops).toString() };
		int[] layouts = new int[] { R.layout.pp_favorite_good_layout,
				R.layout.pp_favorite_shop_layout };
		tabAdapter.setTabPages(tabTitles, layouts);
		tabPager.setAdapter(tabAdapter);
		tabPager.setClickTabListener(new ClickTabListener());
		tabPager.setOnPageChangeListener(this);
		tabPager.setOnTouchListener(this);
	}
	
	@Override
	protected void onLoginCancel() {
		finish();
	}
	
	/**
	 * Requires favoriteGoodView to be non-null; setting isInited afterwards stops onPageSelected
	 * from loading the goods tab a second time.
	 */
	private void initFirstTabContent ()
	{
		favoriteGoodView.initFavoriteGood();
		favoriteGoodView.isInited = true;
	}
	
	private void initSecondTabContent ()
	{
		favoriteShopView.initFavoriteShop();
		favoriteShopView.isInited = true;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		if (favoriteGoodView == null || favoriteShopView == null) {
			return;
		}
		
		// Both views are notified on every page change, not only the one being shown.
		favoriteGoodView.onPageSelected();
		favoriteShopView.onPageSelected();
		
		// Only index 1 means the shops tab; every other index is treated as the goods tab.
		if (index == 1) {
			//在切换标签到收藏掌柜Tab时，需要判断收藏掌柜Tab标签状态，以设置其编辑收藏的点击事件
			if (favoriteShopView.isTopBarDoBtnVisible()){
				favoriteShopView.setEditBtnClickListener();
			}
			
			// The shops tab is not loaded when its page is created, so its first selection loads
			// it here.
			if (!favoriteShopView.isInited) {
				initSecondTabContent ();
			}
		} else {
			if (favoriteGoodView.isTopBarDoBtnVisible()){
				favoriteGoodView.setEditBtnClickListener();
			}
			
			if (!favoriteGoodView.isInited) {
				initFirstTabContent ();
			}
		}
	}

	protected class ClickTabListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null) {
				// The tab header's tag holds its index as text; a non-numeric tag makes parseInt
				// throw NumberFormatException.
				int index = Integer.parseInt(tag.toString());
				// While a tab is editing, a click on the other tab ends the edit instead of
				// switching. For example, with goods editing, a click on tab 1 calls
				// favoriteGoodView.onPageSelected and the pager stays on tab 0.
				if (favoriteGoodView.isEditing() && index == 1) {
					favoriteGoodView.onPageSelected();
				} else if (favoriteShopView.isEditing() && index == 0) {
					favoriteShopView.onPageSelected();
				} else {
					tabPager.setCurrentItem(index);
				}
			}
		}
	}

	private class FavoriteTabAdapter extends TabPager.TabPagerAdapter {

		public FavoriteTabAdapter() {
			// Two pages, goods and shops.
			super(PPMyFavoriteActivity.this, 2);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = (View) super.instantiateItem(container, position);

			switch (position) {
			case 0:
				if (favoriteGoodView == null) {
					// The last argument is the tab position, so the goods tab gets ptag 0 and the
					// shops tab gets ptag 1.
					String ptag = PageIds.getPtag(sourcePgid, prePgid, iPgid, 0);
					favoriteGoodView = new FavoriteGoodView(PPMyFavoriteActivity.this, view, pgid, ptag);
					// Unlike the shops tab, the goods tab loads as soon as its view is built.
					initFirstTabContent ();
				}

				break;
			case 1:
				if (favoriteShopView == null) {
					String ptag = PageIds.getPtag(sourcePgid, prePgid, iPgid, 1);
					favoriteShopView = new FavoriteShopView(PPMyFavoriteActivity.this, view, pgid, ptag);
				}

				break;
			}

			return view;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (favoriteGoodView.isEditing()) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				favoriteGoodView.onPageSelected();
			}
			return true;
		} else if (favoriteShopView.isEditing()) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				favoriteShopView.onPageSelected();
			}
			return true;
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only views whose pages were instantiated exist, so each view is checked for null first.
		if (favoriteGoodView != null)
			favoriteGoodView.onDestroy();

		if (favoriteShopView != null)
			favoriteShopView.onDestroy();

	}
}
