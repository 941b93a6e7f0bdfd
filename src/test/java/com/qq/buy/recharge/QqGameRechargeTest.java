/*
 * Drives the service and game tabs of SubChargeActivity under Robolectric, reusing the open,
 * choose, selected, typePlus, clickRow, paying and wait helpers imported statically from
 * RechargeTest. Each test signs in under its own account number, so the deals it reads back with
 * rechargeDeals belong to that test alone. Service tests work on the view under qqServiceTab. Game
 * tests open the activity with tab index "2" and work on gameTab, a ViewFlipper that holds the
 * form and the game list. pickGame and showing let the game tests wait out the dialogs that
 * loading tasks raise, then inspect them.
 */
package com.qq.buy.recharge;

import static com.qq.buy.recharge.RechargeTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.common.ui.CustomAlertDialog;
import com.qq.buy.common.ui.EditTextPlus;
import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.host.Host;

/** QQ service and game top-up in SubChargeActivity. */
@RunWith(RobolectricTestRunner.class)
public class QqGameRechargeTest extends TestSupport {

	/** Job: a QQ service and its months, the total, an order on the server and payment. */
	@Test
	public void qqServiceTopUpOrdersAndPays() throws Exception {
		// Signing in first makes the QQ number field start out holding this account, as the next
		// assertion checks.
		signIn("10091");
		SubChargeActivity a = open(null);
		View tab = a.findViewById(R.id.qqServiceTab);
		assertEquals("10091", ((EditTextPlus) tab.findViewById(R.id.qqNumTxt)).getText());
		// Service index 1 starts at 3月 and is priced at 10元/月, so the total shown is 3 × 10 =
		// 30.00元.
		choose(tab.findViewById(R.id.rechargeQqServiceType), 1);
		assertEquals("3月", selected(tab, R.id.rechargeQqServiceCount));
		assertTrue(Host.visibleText(a).containsAll(List.of("30.00元", "10元/月")));
		// Count index 3 shows 108.00元. The deal below records num 12 and payFee 10800, the total
		// in hundredths of a yuan. The result page lists the 120.00元 amount.
		choose(tab.findViewById(R.id.rechargeQqServiceCount), 3);
		assertTrue(Host.visibleText(a).contains("108.00元"));
		typePlus(tab, R.id.qqNumTxt, "123456789");

		// paying keeps the billing service answering paid during the click and for 1.5 s after it,
		// so the flow reaches the result page.
		paying(() -> tab.findViewById(R.id.rechargeQqServiceSubmitBtn).performClick());
		waitText(a, "充值QQ：123456789", 8000);
		assertTrue(Host.visibleText(a).containsAll(List.of("支付成功", "充值业务：QQ会员", "充值金额：120.00元")));
		JSONObject deal = rechargeDeals(server, "10091").get(0);
		// dealType 2 marks a service top-up. The mobile tests read 1 and the game test reads 3.
		assertEquals(2, deal.getInt("dealType"));
		assertEquals(12, deal.getInt("num"));
		assertEquals(10800, deal.getInt("payFee"));
	}

	/** A selection dragged backward deletes; a short QQ number is refused; the QQ recharged last comes back with its service and amount. */
	@Test
	public void qqNumberRuleAndHistory() {
		signIn("10092");
		SubChargeActivity a = open(null);
		View tab = a.findViewById(R.id.qqServiceTab);
		EditTextPlus qq = (EditTextPlus) tab.findViewById(R.id.qqNumTxt);
		qq.setText("12345");
		EditText typed = (EditText) qq.findViewById(R.id.inputNum);
		// The selection runs backward from 4 to 1, so DEL removes characters 1 to 3 of 12345 and
		// leaves 15.
		typed.setSelection(4, 1);
		typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("15", qq.getText());

		typePlus(tab, R.id.qqNumTxt, "1234");
		// A four-digit number is refused with a toast.
		tab.findViewById(R.id.rechargeQqServiceSubmitBtn).performClick();
		assertEquals("请输入正确的QQ号码", ShadowToast.getTextOfLatestToast());

		// With no history, the count spinner starts at 50Q币. Index 3 is 100Q币, whose payFee reads
		// 10000.
		assertEquals("50Q币", selected(tab, R.id.rechargeQqServiceCount));
		choose(tab.findViewById(R.id.rechargeQqServiceCount), 3);
		typePlus(tab, R.id.qqNumTxt, "55555");
		tab.findViewById(R.id.rechargeQqServiceSubmitBtn).performClick();
		waitDeals("10092", 1);
		assertEquals(10000, rechargeDeals(server, "10092").get(0).optInt("payFee"));
		// The history row is written only after the server makes the deal, so the test waits for
		// it before opening again.
		waitHistory("qqservice", 1);

		// A fresh activity reads that row back, so the last number and its amount fill the form.
		View again = open(null).findViewById(R.id.qqServiceTab);
		assertEquals("55555", ((EditTextPlus) again.findViewById(R.id.qqNumTxt)).getText());
		assertEquals("100Q币", selected(again, R.id.rechargeQqServiceCount));
	}

	/** A service entry that doesn't read whole is not listed, so each listed service has its options. */
	@Test
	public void serviceThatDoesNotReadWholeIsNotListed() {
		// The cache entry is set before the activity opens. Its second service has a name and unit
		// but no options, tips or count bounds, so only the first entry reads whole.
		new DynamicCache().add("qq_service_type.json", "{\"data\":{\"qqserviceList\":[{\"gid\":\"1\",\"name\":\"Q币\","
				+ "\"uint\":\"Q币\",\"tips\":\"1Q币=1元\",\"minCount\":\"1\",\"maxCount\":\"1000\","
				+ "\"options\":[{\"amount\":10,\"count\":1,\"price\":1000}]},{\"gid\":\"2\",\"name\":\"QQ会员\",\"uint\":\"月\"}]}}");
		View tab = open(null).findViewById(R.id.qqServiceTab);
		assertEquals(List.of("Q币"), List.of(((SpinnerPlus) tab.findViewById(R.id.rechargeQqServiceType)).getData()));
	}

	/**
	 * The root view of the game tab. Later casts show it is a ViewFlipper that switches between
	 * the form (gameMain) and the game list.
	 */
	static View gameTab(SubChargeActivity a) {
		return a.findViewById(R.id.gameTab);
	}

	/** Picks a game and waits for its details: their task shows the progress dialog until it ends. */
	static void pickGame(SubChargeActivity a, String name) {
		// The detail task shows a progress dialog, so the wait ends once no ProgressDialog is
		// showing.
		clickRow((ListView) gameTab(a).findViewById(R.id.totalGameListView), name);
		waitFor("details of " + name, () -> !showing(ProgressDialog.class));
	}

	/** Job: from a recharge deal's link, a game from the list, its section, server, amount, type and count; order and pay; next visit starts at it. */
	@Test
	public void gameTopUpOrdersAndPays() throws Exception {
		signIn("10093");
		// Tab index 2 opens the game tab, as a recharge deal's link does. The hot-games list must
		// load before any game can be picked.
		SubChargeActivity a = open("2");
		View tab = gameTab(a);
		waitText(a, "热门游戏", 8000);
		pickGame(a, "地下城与勇士");
		// The details preselect fee 10 and server 广东1区. Choosing section index 1 reloads the
		// server spinner, so its first entry becomes 上海1区.
		assertEquals("10", selected(tab, R.id.rechargeGameFee));
		assertEquals("广东1区", selected(tab, R.id.rechargeGameServer));
		choose(tab.findViewById(R.id.rechargeGameSection), 1);
		assertEquals("上海1区", selected(tab, R.id.rechargeGameServer));
		choose(tab.findViewById(R.id.rechargeGameType), 1);
		// Type index 1 and count index 2 give 游戏币 at 10元 five times, so the total is 10 × 5 =
		// 50.00元. The itemName joins the game name, type, fee and count.
		choose(tab.findViewById(R.id.rechargeGameNum), 2);
		typePlus(tab, R.id.gameAcountTxt, "player01");

		paying(() -> tab.findViewById(R.id.rechargeGameSubmitBtn).performClick());
		waitText(a, "游戏账号：player01", 8000);
		assertTrue(Host.visibleText(a).containsAll(List.of("支付成功", "充值业务：地下城与勇士", "充值金额：50.00元")));
		JSONObject deal = rechargeDeals(server, "10093").get(0);
		assertEquals(3, deal.getInt("dealType"));
		assertEquals("地下城与勇士游戏币10元×5", deal.getString("itemName"));

		// The next visit fills the account, section and type from the history asynchronously, so
		// the test waits for the account before checking the spinners.
		SubChargeActivity b = open("2");
		Host.runUntil(() -> "player01".equals(((EditTextPlus) gameTab(b).findViewById(R.id.gameAcountTxt)).getText()), 5000);
		assertEquals("上海区", selected(gameTab(b), R.id.rechargeGameSection));
		assertEquals("游戏币", selected(gameTab(b), R.id.rechargeGameType));
		gameTab(b).findViewById(R.id.gameNameLabel).performClick(); // to the list, which starts with the recent game
		// Runs the looper for 200 ms so the list's rows exist before child 0 is read.
		Host.runUntil(() -> false, 200);
		ViewHolder first = (ViewHolder) ((ListView) gameTab(b).findViewById(R.id.totalGameListView)).getChildAt(0).getTag();
		assertEquals("最近充值的游戏 地下城与勇士", first.getLabel().getText() + " " + first.getName().getText());
		// Back on the list flips to the form and does not finish the activity.
		b.onBackPressed(); // back from the list to the form
		assertEquals(R.id.gameMain, ((ViewFlipper) gameTab(b)).getCurrentView().getId());
		assertFalse(b.isFinishing());
	}

	/** A game with a pass asks for it, checks the account's format and sends "pass*account"; an unsupported game gets the server's word; an unreachable server its dialog. */
	@Test
	public void gamePassUnsupportedAndServerDown() throws Exception {
		signIn("10094");
		SubChargeActivity a = open("2");
		View tab = gameTab(a);
		waitText(a, "热门游戏", 8000);
		pickGame(a, "魔兽世界");
		// This game shows the pass field and hides the section spinner.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.gameZWAcountTxt).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.rechargeGameSection).getVisibility());
		typePlus(tab, R.id.gameAcountTxt, "acc1");
		// A missing pass is reported first. Only after a pass is given is an account containing a
		// space and "!" refused for its format.
		tab.findViewById(R.id.rechargeGameSubmitBtn).performClick();
		assertEquals("请输入战网通行证", ShadowToast.getTextOfLatestToast());
		typePlus(tab, R.id.gameZWAcountTxt, "pass1");
		typePlus(tab, R.id.gameAcountTxt, "bad acc!");
		tab.findViewById(R.id.rechargeGameSubmitBtn).performClick();
		assertEquals("请输入正确的游戏账号", ShadowToast.getTextOfLatestToast());
		typePlus(tab, R.id.gameAcountTxt, "acc1");
		tab.findViewById(R.id.rechargeGameSubmitBtn).performClick();
		waitDeals("10094", 1);
		// The order's account joins the pass and the account with an asterisk.
		assertEquals("pass1*acc1", rechargeDeals(server, "10094").get(0).getString("account"));

		tab.findViewById(R.id.gameNameLabel).performClick();
		pickGame(a, "剑侠情缘");
		// An unsupported game gets the server's message as a toast and leaves no progress dialog
		// showing.
		assertEquals("该游戏暂不支持充值", ShadowToast.getTextOfLatestToast());
		assertFalse(showing(ProgressDialog.class));

		tab.findViewById(R.id.gameNameLabel).performClick();
		// With the server unreachable, the detail task ends in a CustomAlertDialog. That dialog is
		// still showing after the block, while the progress dialog is gone.
		withServerUnreachable(() -> {
			pickGame(a, "穿越火线");
			Host.runUntil(() -> showing(CustomAlertDialog.class), 5000);
		});
		assertTrue(showing(CustomAlertDialog.class));
		assertFalse(showing(ProgressDialog.class));
	}

	/**
	 * Returns true when a dialog of the given class is showing. Each dialog from getShownDialogs
	 * is also checked with isShowing, so a dismissed one counts as false.
	 */
	static boolean showing(Class<? extends Dialog> kind) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (kind.isInstance(d) && d.isShowing()) {
				return true;
			}
		}
		return false;
	}
}
