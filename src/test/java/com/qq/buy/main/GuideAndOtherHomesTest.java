package com.qq.buy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.bean.Json2MainClickBean;
import com.qq.buy.host.AppStart;
import com.qq.buy.host.Host;
import com.qq.buy.splash.SplashActivity;
import com.qq.buy.util.Util;

/** The guide, the older homes (MainHomeActivityV1, V3) opened by their Intents, and the tile grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class GuideAndOtherHomesTest extends TestSupport {

	@Test
	public void firstRunGuideEndsOnItsLastPageAndTheNextStartGoesHome() {
		Activity guide = AppStart.handOver(Host.launch(SplashActivity.class));
		assertEquals(MainGuideActivity.class, guide.getClass());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpagerLayout);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		Host.runUntil(() -> false, 200);
		enterButton(pager).performClick();
		assertTrue(guide.isFinishing());

		assertEquals(MainHomeActivity.class, AppStart.handOver(Host.launch(SplashActivity.class)).getClass());
	}

	/** The shown "enter" button among the pager's pages: only the last page has one. */
	private static View enterButton(ViewGroup pager) {
		View found = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.enter_main);
			if (b != null && b.getVisibility() == View.VISIBLE) {
				assertNull(found);
				found = b;
			}
		}
		assertNotNull(found);
		return found;
	}

	@Test
	public void guideFromSettingsIsNotRecordedAndABadStateEndsIt() {
		// as SettingActivity's "新手引导" row opens it
		MainGuideActivity fromSettings = Host.start(guideIntent(1, "SettingActivity"));
		assertFalse(fromSettings.isFinishing());
		assertEquals(3, ((ViewPager) fromSettings.findViewById(R.id.viewpagerLayout)).getAdapter().getCount());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.guide", Context.MODE_PRIVATE)
				.contains("hasTips"));

		assertTrue(Host.<MainGuideActivity> start(guideIntent(3, "SplashActivity")).isFinishing());
		assertTrue(Host.<MainGuideActivity> start(
				new Intent(RuntimeEnvironment.getApplication(), MainGuideActivity.class)).isFinishing());
	}

	private static Intent guideIntent(int state, String from) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainGuideActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		bundle.putInt("ver_Code", 0);
		bundle.putString("from_which_activity", from);
		intent.putExtra("bundle", bundle);
		return intent;
	}

	@Test
	public void homeV1ShowsTheTopicTemplatesPairedModulesAndTheTiles() {
		MainHomeActivityV1 v1 = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivityV1.class));
		assertTrue(Host.runUntil(() -> textView(v1, "穿搭") != null && textView(v1, "冬季专场") != null, 20000));
		List<String> shown = Host.visibleText(v1);
		assertTrue(shown.toString(), shown.containsAll(List.of("冬季新品", "上装", "T恤", "下装", "牛仔裤")));
		// a module without exactly two subs is left out
		assertFalse(shown.contains("只有一个"));
		// the start-up update check answers on this home too
		assertTrue(Host.runUntil(() -> updateDialogShown(), 10000));
	}

	@Test
	public void homeV3ShowsTheBannersAndTiles() {
		MainHomeActivityV3 v3 = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivityV3.class));
		assertTrue(Host.runUntil(() -> textView(v3, "冬季专场") != null
				&& pager(v3.findViewById(R.id.qgallery)).getAdapter().getCount() == 3, 20000));
		assertTrue(Host.runUntil(() -> updateDialogShown(), 10000));
	}

	/** The tile grid: a wide tile needs both cells free, and the grid measures every row its tiles take. */
	@Test
	public void tileGridPlacesWideTilesWhereTheyFitAndMeasuresEveryRow() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MainNewHomeView grid = new MainNewHomeView(a);
		grid.setContainer(new ScrollView(a));
		a.setContentView(grid);
		// the bundled tiles: three single ones, then a wide one, which goes to the next row
		grid.setDefaultCacheItems();
		Host.runUntil(() -> false, 300);
		int cell = grid.getChildAt(0).getWidth();
		int padding = Util.dip2px(a, 0.75f);
		assertEquals(List.of(0, cell), List.of(grid.getChildAt(3).getLeft(), grid.getChildAt(3).getTop()));
		assertEquals(2 * cell + padding, grid.getHeight());

		// a square at the right of the first two rows leaves no room for a wide tile after (1,0)
		grid.setHomeItems(Json2MainClickBean.string2MainClick("{\"data\":[{\"sizeType\":1},{\"sizeType\":1},"
				+ "{\"sizeType\":4},{\"sizeType\":1},{\"sizeType\":2}]}"));
		Host.runUntil(() -> false, 300);
		assertEquals(List.of(0, 2 * cell), List.of(grid.getChildAt(4).getLeft(), grid.getChildAt(4).getTop()));
		assertEquals(3 * cell + padding, grid.getHeight());
	}

	private static boolean updateDialogShown() {
		return shownAlert("新版本：购物车体验优化") != null;
	}
}
