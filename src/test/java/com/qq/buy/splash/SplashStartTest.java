package com.qq.buy.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.AppStart;
import com.qq.buy.host.Host;
import com.qq.buy.main.MainGuideActivity;
import com.qq.buy.main.MainHomeActivity;

/** The start: the splash hands over to the home screen, which shows what the shop server holds. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest extends TestSupport {

	@Test
	public void firstRunHandsOverToTheGuide() {
		Activity top = AppStart.handOver(Host.launch(SplashActivity.class));
		assertEquals(MainGuideActivity.class, top.getClass());
	}

	@Test
	public void backBeforeTheHandOverOpensNothing() {
		guideSeen();
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.qq.buy", SplashActivity.class.getName());
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		Host.runUntil(() -> false, 5000);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void laterRunShowsHomeWithTheServersBannersTilesAndFloors() {
		guideSeen();
		Activity home = AppStart.handOver(Host.launch(SplashActivity.class));
		assertEquals(MainHomeActivity.class, home.getClass());
		// the banners of template banner_android (the asset fallback has two), one of four left out for this version
		android.support.v4.view.ViewPager pager = pager(home.findViewById(R.id.qgallery));
		assertTrue(Host.runUntil(() -> Host.visibleText(home).contains("有机绿茶 250g") && pager.getAdapter().getCount() == 3, 20000));
		List<String> text = Host.visibleText(home);
		// tiles from template moreTopic_android_v2, floors from home/martc.xhtml
		assertTrue(text.toString(), text.containsAll(List.of("充值", "服装", "数码", "食品", "进口坚果礼盒")));
	}
}
