/*
 * Base for the main screens. selectBottomBar marks one of the four tab buttons as selected and
 * rewires every button to open its screen. exitAllWithConfirm asks before shutting the app down.
 * The two static arrays are matched by index, so a tab's button and the screen it opens must stay
 * at the same position in both.
 */
package com.qq.buy.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.common.ui.CountImageView;
import com.qq.buy.login.LoginConstants;
import com.qq.buy.pp.cart.PPCartActivity;
import com.qq.buy.splash.SplashUtil;
import com.qq.buy.update.UpdateChecker;

/**
 * 四个主界面（首页、分类、购物车、我的）的基类：底部标签栏和退出应用。
 */
public class MainActivity extends BaseActivity {

	/** 底部标签按钮，下标即标签索引：0 首页，1 分类，2 购物车，3 我的 */
	private static final int[] BOTTOM_BAR_IDS = { R.id.bottomBarHomeBtn, R.id.bottomBarCategoryBtn,
			R.id.bottomBarCartBtn, R.id.bottomBarMyBtn };

	/** 各标签打开的界面，与BOTTOM_BAR_IDS同序 */
	private static final Class<?>[] BOTTOM_BAR_ACTIVITIES = { MainHomeActivity.class,
			NewCategoryListActivity.class, PPCartActivity.class, MainMyActivity.class };

	/** 购物车商品数（底部购物车标签上），由子类绑定到R.id.counter */
	protected CountImageView mCmdyNumView;

	/**
	 * 选中底部标签index，点其他标签打开对应的主界面。
	 */
	protected void selectBottomBar(int index) {
		// Every id in BOTTOM_BAR_IDS must exist in the current layout, or findViewById returns
		// null and the next line fails.
		for (int i = 0; i < BOTTOM_BAR_IDS.length; i++) {
			View btn = findViewById(BOTTOM_BAR_IDS[i]);
			btn.setSelected(i == index);
			final int tab = i;
			// Each call replaces the listeners, and each listener captures the index from its own
			// call.
			final int current = index;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab that is already selected does nothing.
					if (tab != current) {
						Intent intent = new Intent(MainActivity.this, BOTTOM_BAR_ACTIVITIES[tab]);
						// REORDER_TO_FRONT brings an existing instance of that screen forward
						// instead of stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * 确认后退出应用：停止更新包下载，清理过期闪屏，发出退出广播关闭所有界面。
	 */
	protected void exitAllWithConfirm(final Activity activity) {
		showYesNoDialog(getString(R.string.qgo_exitTitle), getString(R.string.qgo_exitMsg),
				getString(R.string.qgo_ok), getString(R.string.qgo_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button exits; cancelling leaves everything as it was.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							UpdateChecker.destroyApkDownloadThread();
							// The splash cleanup runs on App.sWorker; if that worker is null the
							// cleanup is skipped, but the exit still goes ahead.
							if (App.sWorker != null) {
								App.sWorker.post(new Runnable() {
									@Override
									public void run() {
										SplashUtil.validateStoredSplashes(activity);
									}
								});
							}
							Intent intent = new Intent(LoginConstants.ACTION_EXIT);
							// Only receivers holding PERMISSION_LOGIN_BROADCAST get ACTION_EXIT,
							// and the screens close only by reacting to it.
							activity.sendBroadcast(intent, LoginConstants.PERMISSION_LOGIN_BROADCAST);
						}
					}
				}, null);
	}
}
