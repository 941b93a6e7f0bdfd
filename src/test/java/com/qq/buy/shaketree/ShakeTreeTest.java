package com.qq.buy.shaketree;

import static com.qq.buy.shaketree.Trees.openAs;
import static com.qq.buy.shaketree.Trees.openGift;
import static com.qq.buy.shaketree.Trees.shake;
import static com.qq.buy.shaketree.Trees.text;
import static com.qq.buy.shaketree.Trees.tips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.snap_up.SnapUpActivity;

/** The shake-tree game from its jump: start-up, shaking for gifts, exchange, announcement. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTreeTest extends TestSupport {

	@Before
	public void device() {
		Trees.freshDevice();
	}

	/** The jump opens the tree; the query gives the chances left, the level and the gifts on the tree. */
	@Test
	public void startUpShowsChancesLevelAndGifts() {
		ShakeTreeActivity tree = openAs("31004", "主人：今天还有3次摇树机会哦");
		assertTrue(text(tree.findViewById(R.id.userInfoPanel)).contains("Lv3"));
		assertEquals(3, tree.gifts.size());
	}

	/** The tip: initial below level 2 (and the one-time hints), chances, exchange, come back tomorrow; none logged out; a refused query closes. */
	@Test
	public void startUpTipsFollowTheRules() {
		ShakeTreeActivity out = Trees.open();
		assertEquals(View.GONE, out.findViewById(R.id.userInfoPanel).getVisibility());
		assertEquals("", tips(out));

		signIn("31001");
		ShakeTreeActivity first = Trees.open();
		assertTrue(Host.runUntil(() -> first.currAv != null, 8000));
		assertEquals("", tips(first));
		assertEquals(View.VISIBLE, first.findViewById(R.id.tips).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.shareTips).getVisibility());
		ShakeTreeActivity again = Trees.open();
		assertTrue(Host.runUntil(() -> again.currAv != null, 8000));
		assertEquals(View.GONE, again.findViewById(R.id.shareTips).getVisibility());

		assertTrue(tips(openAs("31005", "100个积分可以兑换一次摇树机会哦")).contains("今天的摇树机会已经用光了"));
		openAs("31007", "主人你明天再来摇一摇吧");

		App.uk = "expired"; // the server refuses the token: the screen closes with a toast
		ShakeTreeActivity refused = Trees.open();
		assertTrue(Host.runUntil(refused::isFinishing, 8000));
		assertEquals("网络不给力，等下再试", ShadowToast.getTextOfLatestToast());
	}

	/** A shake joins with the signed call; the gift drops, a tap opens it, 领取奖品 goes to the claim; a chance is used. */
	@Test
	public void shakeWinsGifts() throws Exception {
		ShakeTreeActivity tree = openAs("31004", "今天还有3次");
		shake(tree);
		openGift(tree);
		assertTrue(tree.giftPopUp.isShowing());
		String shown = text(tree.giftPopUp.getContentView());
		assertTrue(shown, shown.contains("5元店铺优惠券") && shown.contains("成长值") && shown.contains("+10"));
		tree.giftPopUp.getContentView().findViewById(R.id.confirmBtn).performClick();
		ShadowActivity.IntentForResult claim = shadowOf(tree).getNextStartedActivityForResult();
		assertEquals(PrizeRecordDetailActivity.class.getName(), claim.intent.getComponent().getClassName());
		assertEquals("coupon", claim.intent.getStringExtra("awardId"));
		assertEquals(1, claim.intent.getIntExtra("awardType", 0));
		assertEquals(3101, claim.intent.getIntExtra("actId", 0));
		assertEquals(tree.popupResult.joinId, claim.intent.getLongExtra("joinId", 0));

		shadowOf(tree).receiveResult(claim.intent, Activity.RESULT_CANCELED, null);
		assertFalse(tree.giftPopUp.isShowing());
		assertTrue(Host.runUntil(() -> tips(tree).contains("今天还有2次"), 8000));
	}

	/** Logged out, a shake asks for login (with a result); after login the tree is queried and a shake wins. */
	@Test
	public void shakeLoggedOutAsksForLogin() throws Exception {
		ShakeTreeActivity tree = Trees.open();
		shake(tree);
		ShadowActivity.IntentForResult asked = shadowOf(tree).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertTrue("a negative request code returns no result", asked.requestCode >= 0);
		signInFor(tree, asked, "31002", "secret");

		assertTrue(Host.runUntil(() -> tips(tree).contains("今天还有3次"), 8000));
		assertEquals(View.VISIBLE, tree.findViewById(R.id.userInfoPanel).getVisibility());
		shake(tree);
		openGift(tree);
		assertTrue(text(tree.giftPopUp.getContentView()).contains("5元店铺优惠券"));
	}

	/** Surprise (a jump), a joke picture on the flip side, an empty round; the last chance ends the game. */
	@Test
	public void giftKindsAndTheEnd() throws Exception {
		ShakeTreeActivity tree = openAs("31008", "今天还有3次");
		shake(tree);
		openGift(tree);
		assertTrue(tree.surprisePopUp.isShowing());
		assertTrue(text(tree.surprisePopUp.getContentView()).contains("摇钱树的小秘密"));
		tree.surprisePopUp.getContentView().findViewById(R.id.actionPic).performClick();
		assertNotNull(nextOf(tree, SnapUpActivity.class));
		tree.surprisePopUp.getContentView().findViewById(R.id.closeBtn).performClick();
		assertTrue(Host.runUntil(() -> tips(tree).contains("今天还有2次"), 8000));

		shake(tree);
		openGift(tree);
		View pop = tree.giftPopUp.getContentView();
		assertEquals("轻松一刻", ((TextView) pop.findViewById(R.id.confirmBtn)).getText().toString());
		pop.findViewById(R.id.confirmBtn).performClick();
		assertEquals(1, ((ViewFlipper) pop.findViewById(R.id.viewFlipper)).getDisplayedChild());
		pop.findViewById(R.id.cancelBtn).performClick();
		assertEquals("成长值 +10", ((TextView) tree.pluses.get(0)).getText().toString());
		assertTrue(Host.runUntil(() -> tips(tree).contains("今天还有1次"), 8000));

		shake(tree);
		openGift(tree);
		assertTrue(text(tree.surprisePopUp.getContentView()).contains("烂果实"));
		tree.surprisePopUp.getContentView().findViewById(R.id.closeBtn).performClick();
		assertTrue(tree.alreayEnd);
		assertTrue(Host.runUntil(() -> tips(tree).contains("积分可以兑换一次摇树机会"), 8000));
	}

	/** A join whose signature's time is off the server's clock is refused: the pest tip, and no chance is used. */
	@Test
	public void staleSignatureIsRefused() throws Exception {
		ShakeTreeActivity tree = openAs("31002", "今天还有3次");
		Trees.setAppClock(System.currentTimeMillis() / 1000 - 3600);
		shake(tree);
		assertTrue(Host.runUntil(() -> tips(tree).contains("有害虫"), 8000));
		assertTrue(Host.runUntil(() -> tips(tree).contains("今天还有3次"), 8000));
		openAs("31002", "今天还有3次");
	}

	/** Offline, a shake gets the pest tip and ends the round; back online the next shake wins. */
	@Test
	public void shakeOfflineEndsTheRound() throws Exception {
		ShakeTreeActivity tree = openAs("31009", "今天还有3次");
		setOnline(false);
		shake(tree);
		assertTrue(Host.runUntil(() -> tips(tree).contains("有害虫"), 8000));
		assertTrue(Host.runUntil(() -> tips(tree).contains("今天还有3次"), 8000));
		setOnline(true);
		shake(tree);
		openGift(tree);
	}

	/** Points buy chances up to the daily cap, then start-up runs again; too few points lead to the shop. */
	@Test
	public void exchangePointsForChances() {
		ShakeTreeActivity tree = openAs("31005", "积分可以兑换");
		tree.findViewById(R.id.tips).performClick();
		PopupWindow popup = ReflectionHelpers.getField(tree, "exchangePopup");
		View v = popup.getContentView();
		assertTrue(popup.isShowing());
		assertTrue(text(v).contains("可用积分：350"));
		for (int i = 0; i < 2; i++) {
			v.findViewById(R.id.exchange_content_exchange_button).performClick();
			assertTrue(Host.runUntil(() -> v.findViewById(R.id.exchange_success).getVisibility() == View.VISIBLE, 5000));
			assertTrue(text(v).contains("您使用100个网购积分"));
			v.findViewById(R.id.continueExchange).performClick();
		}
		assertTrue(text(v).contains("可用积分：150"));
		v.findViewById(R.id.exchange_content_exchange_button).performClick();
		assertTrue(Host.runUntil(() -> v.findViewById(R.id.exchange_failure).getVisibility() == View.VISIBLE, 5000));
		assertEquals("今天的兑换次数已用完", ((TextView) v.findViewById(R.id.failureTitle)).getText().toString());
		v.findViewById(R.id.exchange_close).performClick();
		assertTrue(Host.runUntil(() -> tips(tree).contains("今天还有2次"), 8000));
		assertEquals(150, tree.userInfo.userPoints);

		ShakeTreeActivity poor = openAs("31006", "积分可以兑换");
		poor.findViewById(R.id.tips).performClick();
		View pv = ((PopupWindow) ReflectionHelpers.getField(poor, "exchangePopup")).getContentView();
		TextView button = (TextView) pv.findViewById(R.id.exchange_content_exchange_button);
		assertEquals("购物送积分", button.getText().toString());
		button.performClick();
		assertNotNull(nextOf(poor, NewCategoryListActivity.class));
		assertTrue(poor.isFinishing());
	}

	/** The announcement icon blinks while new; a tap shows the pictures, and a picture follows its jump. */
	@Test
	public void announcement() {
		ShakeTreeActivity tree = openAs("31002", "今天还有");
		View caution = tree.findViewById(R.id.caution);
		assertTrue(Host.runUntil(() -> caution.getVisibility() == View.VISIBLE, 5000));
		assertTrue(caution.getBackground() instanceof AnimationDrawable);
		caution.performClick();
		PopupWindow popup = ReflectionHelpers.getField(tree, "alarmPopup");
		assertTrue(popup.isShowing());
		Gallery gallery = (Gallery) popup.getContentView().findViewById(R.id.autoscroll_gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		assertNotNull(nextOf(tree, PrizeRecordActivity.class));

		ShakeTreeActivity again = openAs("31002", "今天还有");
		View seen = again.findViewById(R.id.caution);
		assertTrue(Host.runUntil(() -> seen.getVisibility() == View.VISIBLE, 5000));
		assertFalse(seen.getBackground() instanceof AnimationDrawable);
	}
}
