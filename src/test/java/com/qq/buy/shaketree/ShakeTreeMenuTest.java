package com.qq.buy.shaketree;

import static com.qq.buy.shaketree.Trees.openAs;
import static com.qq.buy.shaketree.Trees.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.web.WebKitActivity;

/**
 * The shake tree's menu and user card. Native graphics: sharing screenshots the screen, whose tree
 * frames are RGB_565 bitmaps that the legacy canvas can't draw. (Nothing here signs, so the native
 * signing library stays with the other tests' sandbox: a JVM loads it for one class loader only.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShakeTreeMenuTest extends TestSupport {

	@Before
	public void device() {
		Trees.freshDevice();
	}

	/** The "···" menu: rules page, records, share; the user panel's card shows rank and tree. */
	@Test
	public void menuAndUserCard() {
		ShakeTreeActivity tree = openAs("31009", "今天还有");
		View more = tree.findViewById(R.id.floatMore);
		tree.findViewById(R.id.v2_top_bar_do_btn).performClick();
		assertEquals(View.VISIBLE, more.getVisibility());
		more.findViewById(R.id.actRule).performClick();
		Intent rules = nextOf(tree, WebKitActivity.class);
		assertEquals("摇钱树规则", rules.getStringExtra("title"));
		assertEquals(server.url() + "/t/showAct.xhtml?tid=act_android_ptree", rules.getStringExtra("url"));
		more.findViewById(R.id.actRecord).performClick();
		assertNotNull(nextOf(tree, PrizeRecordActivity.class));
		more.findViewById(R.id.actShare).performClick();
		Intent chooser = shadowOf(tree).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(shared, shared.equals(app.getString(R.string.share_shake_tree1)) || shared.equals(app.getString(R.string.share_shake_tree2)));

		tree.findViewById(R.id.userInfoPanel).performClick();
		PopupWindow card = ReflectionHelpers.getField(tree.userInfoPanel, "userCard");
		assertTrue(card.isShowing());
		String shown = text(card.getContentView());
		assertTrue(shown, shown.contains("排名：第3名") && shown.contains("摇钱树") && shown.contains("高度：4米"));
	}
}
