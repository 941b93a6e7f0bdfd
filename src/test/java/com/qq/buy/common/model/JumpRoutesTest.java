/*
 * Checks the routing of CommonClickEventUtil, CommonJumpUtils and V2CommonJumpUtils. Each is
 * called from a bare Activity, and the Intent it asks for is read from Robolectric's queue of
 * started activities. Activity checking is on, so a route to a class the app does not declare asks
 * for nothing. The tests call opened after every route, and each call takes one intent off the
 * queue, so no intent is carried into the next check.
 */
package com.qq.buy.common.model;

import static com.qq.buy.TestSupport.PHONE;
import static com.qq.buy.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;

import com.qq.buy.goods.GoodsDetailsActivity;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.navigation.NavigationActivity;
import com.qq.buy.navigation.NewVersionActivity;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.pp.goods.PPSnapGoodsDetailsActivity;
import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.pp.search.PPSearchResultActivity;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.search.SearchActivity;
import com.qq.buy.snap_up.SnapUpActivity;
import com.qq.buy.v2.common.model.V2CommonJumpUtils;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;
import com.qq.buy.web.WebKitActivity;

/** The three jump routers: codes, names and class names to screens with the extras those screens read. */
@RunWith(RobolectricTestRunner.class)
public class JumpRoutesTest {

	/**
	 * PHONE serves as a valid item code. A code that is malformed or empty opens nothing.
	 */
	private static final String ITEM = PHONE;
	private Activity from;

	@Before
	public void setUp() {
		// as on a device: starting a screen the app does not have fails
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		from = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The screen asked for last, checked to be of this class; null when none was asked for. */
	private Intent opened(Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (screen == null) {
			// The intent's text is the failure message, which shows what was asked for when
			// nothing should have been.
			assertNull(next == null ? null : next.toString(), next);
			return null;
		}
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void commonClickEventUtilCodesAndClassNames() {
		// Code 1 turns the parameter string into topic extras, with ver as an int extra, 2 here.
		CommonClickEventUtil.goActivity(from, "1", "topicId=1.100200&key=k&value=v&ver=2");
		Intent topic = opened(NavigationActivity.class);
		assertEquals("1.100200", topic.getStringExtra("topic_id"));
		assertEquals("k", topic.getStringExtra("navigatioin_key"));
		assertEquals("v", topic.getStringExtra("navigatioin_value"));
		assertEquals(2, topic.getIntExtra("pp_nav_version", 0));

		CommonClickEventUtil.goActivity(from, "2", "x=1");
		// Code 2 opens snap-up with no extras at all, even when it is given parameters.
		assertNull(opened(SnapUpActivity.class).getExtras());

		CommonClickEventUtil.goActivity(from, "3", "commodityId=" + ITEM);
		Intent goods = opened(GoodsDetailsActivity.class);
		assertEquals(ITEM, goods.getStringExtra("itemCode"));
		// The goods route adds an area id of 440000 that the string does not carry.
		assertEquals("440000", goods.getStringExtra("areaId"));

		CommonClickEventUtil.goActivity(from, "4", "keyword=x");
		// Code 4 with a keyword opens nothing.
		opened(null);

		// code 6 names a pool screen the app does not have: the "please update" screen, same extras
		CommonClickEventUtil.goActivity(from, "6", "poolId=3");
		Intent missing = opened(NewVersionActivity.class);
		assertEquals("3", missing.getStringExtra("poolId"));
		// getFlags equals exactly FLAG_ACTIVITY_CLEAR_TOP, so no other flag is set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, missing.getFlags());

		// A full class name inside the app is started with each key=value as a string extra. A
		// class outside the app opens nothing.
		CommonClickEventUtil.goActivity(from, "com.qq.buy.search.SearchActivity", "a=1&b=2");
		Intent named = opened(SearchActivity.class);
		assertEquals("1", named.getStringExtra("a"));
		assertEquals("2", named.getStringExtra("b"));
		CommonClickEventUtil.goActivity(from, "com.qq.buy.snap_up.SnapUpActivity", "");
		assertNull(opened(SnapUpActivity.class).getExtras());
		CommonClickEventUtil.goActivity(from, "org.other.SomeActivity", "a=1");
		opened(null);
	}

	@Test
	public void urlsOpenOnlyOnTheWhitelistedHosts() {
		// The URL arrives percent-encoded and is decoded before both the host check and the extra.
		CommonClickEventUtil.goActivity(from, "5", "title=活动&url=http%3A%2F%2Fm.paipai.com%2Fact");
		Intent web = opened(WebKitActivity.class);
		assertEquals("活动", web.getStringExtra("title"));
		assertEquals("http://m.paipai.com/act", web.getStringExtra("url"));
		CommonClickEventUtil.goActivity(from, "com.qq.buy.web.WebKitActivity", "url=https://www.qq.com/");
		assertEquals("https://www.qq.com/", opened(WebKitActivity.class).getStringExtra("url"));
		CommonJumpUtils.goActivity(from, "html", "url=http://paipai.com/x");
		opened(WebKitActivity.class);

		// The refused cases are a host that only ends with an allowed name, an allowed name only
		// in the query, a non-http scheme, a backslash before @, and a javascript URL. Each is
		// tried through both routers in both naming styles. If any of the four calls opened a
		// page, the queue would be non-empty and opened(null) would fail.
		String[] refused = { "http://xpaipai.com/", "http://evil.example/?u=qq.com", "ftp://qq.com/f", "http://qq.com\\@evil.example/",
				"javascript:alert(1)" };
		for (String url : refused) {
			CommonClickEventUtil.goActivity(from, "5", "url=" + url);
			CommonClickEventUtil.goActivity(from, "com.qq.buy.web.WebKitActivity", "url=" + url);
			CommonJumpUtils.goActivity(from, "html", "url=" + url);
			CommonJumpUtils.goActivity(from, "com.qq.buy.web.WebKitActivity", "url=" + url);
			opened(null);
		}
		// the two lists differ: wanggou.com is on the old router's only
		CommonClickEventUtil.goActivity(from, "5", "url=http://wanggou.com/");
		opened(WebKitActivity.class);
		// The same host through CommonJumpUtils opens nothing.
		CommonJumpUtils.goActivity(from, "html", "url=http://wanggou.com/");
		opened(null);
	}

	@Test
	public void commonJumpUtilsNames() {
		// The query after ? is read like separate parameters. navigatioin_value comes from zkey1,
		// not from value.
		CommonJumpUtils.goActivity(from, "topic?topicId=1.100201&value=v&zkey1=z");
		Intent topic = opened(NavigationActivity.class);
		assertEquals("1.100201", topic.getStringExtra("topic_id"));
		assertEquals("z", topic.getStringExtra("navigatioin_value"));

		CommonJumpUtils.goActivity(from, "detail", "commodityId=" + ITEM);
		assertEquals(ITEM, opened(V2GoodsDetailActivity.class).getStringExtra("itemCode"));
		// detail checks the item code, so a malformed one opens nothing.
		CommonJumpUtils.goActivity(from, "detail", "commodityId=not-an-item");
		opened(null);

		// displaystyle 2 sets the grid extra to true, and 1 sets it to false.
		CommonJumpUtils.goActivity(from, "search", "keywords=耳机&displaystyle=2");
		Intent search = opened(PPSearchResultActivity.class);
		assertEquals("耳机", ((PPSearchCondition) search.getSerializableExtra("pp_search_condition")).getKeyword());
		assertTrue(search.getBooleanExtra("pp_search_display_grid", false));
		CommonJumpUtils.goActivity(from, "search", "keywords=耳机&displaystyle=1");
		assertFalse(opened(PPSearchResultActivity.class).getBooleanExtra("pp_search_display_grid", true));

		// Snap times and prices pass through as string extras.
		CommonJumpUtils.goActivity(from, "snapDetail", "commodityId=" + ITEM + "&startTime=10&endTime=20&snapPrice=99&marketPrice=199");
		Intent snap = opened(PPSnapGoodsDetailsActivity.class);
		assertEquals("10", snap.getStringExtra("ppGoodsSnapStart"));
		assertEquals("99", snap.getStringExtra("ppGoodsSnapPrice"));

		CommonJumpUtils.goActivity(from, "snapUp");
		opened(SnapUpActivity.class);
		// snapPool needs a poolId. With one it leads to the update screen, as code 6 does.
		CommonJumpUtils.goActivity(from, "snapPool", "");
		opened(null);
		CommonJumpUtils.goActivity(from, "snapPool", "poolId=3");
		opened(NewVersionActivity.class);
		// A class name may carry its parameters after ?, which become string extras.
		CommonJumpUtils.goActivity(from, "com.qq.buy.search.SearchActivity?x=1");
		assertEquals("1", opened(SearchActivity.class).getStringExtra("x"));
	}

	@Test
	public void v2CommonJumpUtilsNames() {
		V2CommonJumpUtils.goActivity(from, "item?itemId=" + ITEM);
		assertEquals(ITEM, opened(V2GoodsDetailActivity.class).getStringExtra("itemCode"));
		// An empty itemId opens nothing.
		V2CommonJumpUtils.goActivity(from, "item?itemId=");
		opened(null);

		V2CommonJumpUtils.goActivity(from, "search?keyword=T恤&beginPrice=50&endPrice=100&resultStyle=2");
		Intent search = opened(PPSearchResultActivity.class);
		PPSearchCondition c = (PPSearchCondition) search.getSerializableExtra("pp_search_condition");
		assertEquals("T恤", c.getKeyword());
		// beginPrice becomes the minimum price. When beginPrice is above endPrice, as in the next
		// call with 100 and 50, the minimum is -1 instead.
		assertEquals(50, c.getMinPrice());
		assertTrue(search.getBooleanExtra("pp_search_display_grid", false));
		V2CommonJumpUtils.goActivity(from, "search?keyword=T恤&beginPrice=100&endPrice=50");
		assertEquals(-1, ((PPSearchCondition) opened(PPSearchResultActivity.class).getSerializableExtra("pp_search_condition")).getMinPrice());
		// A search without a keyword opens nothing.
		V2CommonJumpUtils.goActivity(from, "search?resultStyle=2");
		opened(null);

		V2CommonJumpUtils.goActivity(from, "topic?topicId=");
		opened(null);
		// The two times are two hours apart, so the end extra less the start extra is 7200.
		// Without times, snap opens nothing.
		V2CommonJumpUtils.goActivity(from, "snap?itemId=" + ITEM + "&startTime=2026-12-20 10:00:00&endTime=2026-12-20 12:00:00");
		Intent snap = opened(PPSnapGoodsDetailsActivity.class);
		assertEquals(7200, Long.parseLong(snap.getStringExtra("ppGoodsSnapEnd")) - Long.parseLong(snap.getStringExtra("ppGoodsSnapStart")));
		V2CommonJumpUtils.goActivity(from, "snap?itemId=" + ITEM);
		opened(null);

		// orderBy and resultType become the int extras 6 and 2.
		V2CommonJumpUtils.goActivity(from, "shop?shopId=20001&orderBy=6&resultType=2");
		Intent shop = opened(ShopActivity.class);
		assertEquals("20001", shop.getStringExtra("shop_id"));
		assertEquals(6, shop.getIntExtra("shop_order_type", 0));
		assertEquals(2, shop.getIntExtra("shop_display_type", 0));

		// the new router takes any page URL, titled "拍拍" when it has none
		V2CommonJumpUtils.goActivity(from, "html?showToolBar=1&url=http://evil.example/");
		Intent web = opened(WebKitActivity.class);
		assertEquals("拍拍", web.getStringExtra("title"));
		// showToolBar=1 becomes the string "true".
		assertEquals("true", web.getStringExtra("show_action_bar"));

		// pages that need a login go through the login screen first
		V2CommonJumpUtils.goActivity(from, "func?funcNameA=com.qq.buy.search.SearchActivity&k=v&login=true");
		// Before signIn, the target class name and the other parameters go to the login screen as
		// extras. After signIn, the same call opens the target directly with k.
		Intent login = opened(LoginActivity.class);
		assertEquals(SearchActivity.class.getName(), login.getStringExtra("login_target_Activity"));
		assertEquals("v", login.getStringExtra("k"));
		signIn("10001");
		V2CommonJumpUtils.goActivity(from, "func?funcNameA=com.qq.buy.search.SearchActivity&k=v&login=true");
		assertEquals("v", opened(SearchActivity.class).getStringExtra("k"));

		// snapUp opens nothing on this router, while CommonJumpUtils opens the snap-up screen.
		V2CommonJumpUtils.goActivity(from, "snapUp");
		opened(null);
	}
}
