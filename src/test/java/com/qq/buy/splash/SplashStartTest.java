package com.qq.buy.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;

import com.qq.buy.R;
import com.qq.buy.host.AppStart;
import com.qq.buy.host.Host;
import com.qq.buy.main.MainGuideActivity;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.server.ShopServer;

/** The start: the splash hands over to the home screen, which shows what the shop server holds. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

	private static ShopServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ShopServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void firstRunHandsOverToTheGuide() {
		Activity top = AppStart.handOver(Host.launch(SplashActivity.class));
		assertEquals(MainGuideActivity.class, top.getClass());
	}

	@Test
	public void laterRunShowsHomeWithTheServersBannersTilesAndFloors() {
		// The guide was seen at this version.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.guide", Context.MODE_PRIVATE).edit()
				.putInt("ver", 13).putBoolean("hasTips", true).commit();
		Activity home = AppStart.handOver(Host.launch(SplashActivity.class));
		assertEquals(MainHomeActivity.class, home.getClass());
		assertTrue(Host.runUntil(() -> Host.visibleText(home).contains("有机绿茶 250g"), 20000));
		List<String> text = Host.visibleText(home);
		// tiles from template moreTopic_android_v2, floors from home/martc.xhtml
		assertTrue(text.toString(), text.containsAll(List.of("充值", "服装", "数码", "食品", "进口坚果礼盒")));
		// the banners of template banner_android (the asset fallback has two), one of four left out for this version
		android.support.v4.view.ViewPager pager = findPager(home.findViewById(R.id.qgallery));
		assertEquals(3, pager.getAdapter().getCount());
	}

	private static android.support.v4.view.ViewPager findPager(android.view.View v) {
		if (v instanceof android.support.v4.view.ViewPager) {
			return (android.support.v4.view.ViewPager) v;
		}
		android.view.ViewGroup g = (android.view.ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			if (g.getChildAt(i) instanceof android.view.ViewGroup) {
				android.support.v4.view.ViewPager p = findPager(g.getChildAt(i));
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
