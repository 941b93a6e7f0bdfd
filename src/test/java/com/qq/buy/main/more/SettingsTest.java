/*
 * Drives the settings screen, as the My tab opens it, through Robolectric. It checks that each row
 * starts its own screen, that the push toggle, the environment choice and the picture level
 * persist in shared preferences, and that the feedback, help and about screens behave. Each test
 * opens a fresh SettingActivity with settings(). dialog() then polls until an AlertDialog with the
 * wanted message is showing. The class runs with ShadowManagedDialogs so that a dialog id shown
 * twice has its text set again each time, which dialog()'s message match relies on.
 */
package com.qq.buy.main.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.goods.po.GoodConstant;
import com.qq.buy.goods.GoodsDetailsActivity;
import com.qq.buy.host.Host;
import com.qq.buy.login.contentprovider.QQBuyUserContentProvider;
import com.qq.buy.main.MainGuideActivity;
import com.qq.buy.main.MainMyActivity;
import com.qq.buy.main.ShadowManagedDialogs;
import com.qq.buy.message.MessageListActivity;
import com.qq.buy.setting.SettingStorageUtils;
import com.qq.buy.web.WebKitActivity;

/** Settings (from the My tab) and the screens it opens: feedback, picture quality, about, the help page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class SettingsTest extends TestSupport {

	/** Settings as the My tab opens it (its toolbar picture). */
	private static SettingActivity settings() {
		Context app = RuntimeEnvironment.getApplication();
		MainMyActivity my = Host.start(new Intent(app, MainMyActivity.class));
		// The My tab's toolbar picture is the entry to settings. startNext starts whatever Intent
		// that click produced, and the cast fails if that was not SettingActivity.
		my.findViewById(R.id.v2_top_bar_img_btn).performClick();
		return (SettingActivity) Host.startNext(my);
	}

	private static AlertDialog dialog(String message) {
		// Polls for up to 10 seconds because the dialog can appear after background work. Matching
		// the message, not just taking the latest dialog, stops an older dialog that is still
		// showing from passing. The message also serves as the failure text.
		assertTrue(message, Host.runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}, 10000));
		// The poll has already proved this latest dialog is showing with the wanted message.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void eachRowOpensItsScreen() {
		SettingActivity s = settings();
		// Each pair is a row label and the activity it must start. The order matters, because
		// asked is read by position below: 2 is the guide, 4 about, 5 help and 6 app
		// recommendations.
		Object[][] rows = { { "系统提示消息", MessageListActivity.class }, { "图片质量", PicModeActivity.class },
				{ "新手引导", MainGuideActivity.class }, { "反馈", FeedbackActivity.class }, { "关于", AboutActivity.class },
				{ "帮助", WebKitActivity.class }, { "应用推荐", WebKitActivity.class } };
		List<Intent> asked = new ArrayList<Intent>();
		for (Object[] row : rows) {
			// Each tap's Intent is taken before the next tap, so every row is checked against its
			// own Intent.
			tap(s, (String) row[0]);
			Intent i = next(s);
			assertEquals((String) row[0], ((Class<?>) row[1]).getName(), i.getComponent().getClassName());
			asked.add(i);
		}
		// Only the guide Intent is checked for its bundle extra: state 1 plus the name of the
		// screen that sent it.
		assertEquals(1, asked.get(2).getBundleExtra("bundle").getInt("state"));
		assertEquals("SettingActivity", asked.get(2).getBundleExtra("bundle").getString("from_which_activity"));

		// the help page: its url under its title, without the navigator
		WebKitActivity help = Host.start(asked.get(5));
		assertTrue(Host.visibleText(help).contains("帮助"));
		assertEquals("http://m2.mall.example/t/template.xhtml?tid=t_app_help",
				shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
		assertFalse(help.findViewById(R.id.web_navigator).isShown());
		// The recommendations Intent is checked only by its url extra and is never started.
		assertEquals("http://static.mall.example/mwg/h/more_app.html", asked.get(6).getStringExtra("url"));

		// about: the version the settings row shows too
		Activity about = Host.start(asked.get(4));
		// 1.3.0 is the same version that the feedback tag carries in feedbackIsPostedAndKept.
		assertTrue(Host.visibleText(about).toString(), Host.visibleText(about).containsAll(List.of("关于", "1.3.0")));
	}

	@Test
	public void pushToggleIsKept() {
		SettingActivity s = settings();
		ImageView box = (ImageView) s.findViewById(R.id.setting_push).findViewById(R.id.item_checkbox);
		// The checkbox state is read from the resource id its drawable was made from; push starts
		// on.
		assertEquals(R.drawable.checkbox_on, shadowOf(box.getDrawable()).getCreatedFromResId());
		tap(s, "促销活动提醒");
		assertEquals(R.drawable.checkbox_off, shadowOf(box.getDrawable()).getCreatedFromResId());
		// A single tap writes auto_ntf=false to shared preferences at once, with no separate save
		// step.
		assertFalse(SettingStorageUtils.readFromSp(s).auto_ntf);
		// A newly opened settings screen reads the stored value, so the off drawable shows the
		// choice persisted, not just the view's state.
		SettingActivity again = settings();
		box = (ImageView) again.findViewById(R.id.setting_push).findViewById(R.id.item_checkbox);
		assertEquals(R.drawable.checkbox_off, shadowOf(box.getDrawable()).getCreatedFromResId());
		tap(again, "促销活动提醒");
		assertTrue(SettingStorageUtils.readFromSp(s).auto_ntf);
	}

	@Test
	public void clearCacheAsksThenClears() {
		Context app = RuntimeEnvironment.getApplication();
		// A stored login row gives clear cache something to remove, so the count going from 1 to 0
		// shows the clearing happened.
		ContentValues row = new ContentValues();
		row.put("f_qqbuy_login_name", "30003");
		row.put("f_qqbuy_login_pwd", "");
		row.put("f_qqbuy_login_is_rem", 0);
		row.put("f_qqbuy_login_is_auto", 0);
		app.getContentResolver().insert(QQBuyUserContentProvider.QQBuyUser.CONTENT_URI, row);
		SettingActivity s = settings();

		tap(s, "清除缓存");
		// The negative button must leave the stored row in place.
		press(dialog(app.getString(R.string.clean_buffer_msg)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count(QQBuyUserContentProvider.QQBuyUser.CONTENT_URI));

		tap(s, "清除缓存");
		press(dialog(app.getString(R.string.clean_buffer_msg)), DialogInterface.BUTTON_POSITIVE);
		// The count is taken only after the confirmation toast appears.
		assertTrue(Host.runUntil(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, count(QQBuyUserContentProvider.QQBuyUser.CONTENT_URI));
	}

	@Test
	public void debuggableRunChoosesTheEnvironment() {
		App app = (App) RuntimeEnvironment.getApplication();
		// The flag is set before settings() opens the screen. The end of this test shows it is
		// read at that point: a fresh screen opened without the flag has no environment row.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		SettingActivity s = settings();
		assertTrue(Host.visibleText(s).contains("IDC环境"));
		tap(s, "系统环境");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(choice).getItems().length);
		// Of the three items, index 1 is stored as env "0" and reported as GAMMA. So the stored
		// value is not the item index.
		shadowOf(choice).clickOnItem(1);
		assertEquals("0", SettingStorageUtils.readFromSp(app).env);
		assertEquals("GAMMA环境", app.getEnv().getEnvTypeStr());
		// The open screen's row shows the new environment without being reopened.
		assertTrue(Host.visibleText(s).contains("GAMMA环境"));
		// a release run has no such row
		app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertFalse(Host.visibleText(settings()).contains("系统环境"));
	}

	@Test
	public void feedbackIsPostedAndKept() {
		// The user signed in here is the key under which the server store keeps the posted
		// feedback, read back at the end.
		signIn("10001");
		SettingActivity s = settings();
		tap(s, "反馈");
		FeedbackActivity fb = (FeedbackActivity) Host.startNext(s);
		((EditText) fb.findViewById(R.id.feedback_content)).setText("希望增加夜间模式");
		fb.findViewById(R.id.feedback_submit).performClick();
		// The thanks message counts this user's feedback; this is the first one.
		press(dialog("感谢您的反馈，这是您的第1条意见"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(fb.isFinishing());
		List<String> kept = server.store.user("10001", "feedback", ArrayList::new);
		// The server keeps the text with a prefix holding the platform, the app version and the
		// build type.
		assertEquals(List.of("[and-1.3.0-Release]希望增加夜间模式"), kept);
	}

	@Test
	public void feedbackNeedsTextAndANetwork() {
		Context app = RuntimeEnvironment.getApplication();
		FeedbackActivity fb = Host.start(new Intent(app, FeedbackActivity.class));
		// With the content empty, submit only shows the prompt dialog and the screen stays open.
		fb.findViewById(R.id.feedback_submit).performClick();
		press(dialog("请输入反馈意见，不超过500字"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(fb.isFinishing());

		setOnline(false);
		((EditText) fb.findViewById(R.id.feedback_content)).setText("离线时写的");
		fb.findViewById(R.id.feedback_submit).performClick();
		// A condition that is never true just lets 300 ms of pending work run, so the toast below
		// is the result of the offline submit.
		Host.runUntil(() -> false, 300);
		assertEquals(app.getString(R.string.network_unavailable_toast_tips), ShadowToast.getTextOfLatestToast());
		setOnline(true);
		// Nobody is signed in here, so the store is read under the empty user. It stays empty,
		// which shows nothing was posted offline.
		List<String> kept = server.store.user("", "feedback", ArrayList::new);
		assertTrue(kept.toString(), kept.isEmpty());
	}

	@Test
	public void pictureQualityChoiceSizesTheItemPictures() {
		setOnline(true); // WIFI: the auto level is the highest
		SettingActivity s = settings();
		tap(s, "图片质量");
		PicModeActivity pm = (PicModeActivity) Host.startNext(s);
		SeekBar bar = (SeekBar) pm.findViewById(R.id.seekBar);
		// Progress 2 is the level picked on WIFI, and the bar is disabled while that level is
		// chosen automatically.
		assertEquals(2, bar.getProgress());
		assertFalse(bar.isEnabled());

		pm.findViewById(R.id.manualModeRL).performClick();
		assertTrue(bar.isEnabled());
		// The listener is called directly with progress 0 and fromUser true. That progress is
		// stored as pic_mode 1, and an item page then asks for 60x60 pictures.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		assertEquals(1, pm.getSharedPreferences("pic_info", Context.MODE_PRIVATE).getInt("pic_mode", -1));
		assertEquals("60x60", sizesOfAnItemPage());

		// After this click pic_mode is 0 and, under WIFI, the item page size is back to 200x200.
		pm.findViewById(R.id.autoModeRL).performClick();
		assertEquals(0, pm.getSharedPreferences("pic_info", Context.MODE_PRIVATE).getInt("pic_mode", -1));
		assertEquals("200x200", sizesOfAnItemPage());
	}

	/** The small picture size an item page asks for. */
	private static String sizesOfAnItemPage() {
		// The size is read from the static GoodConstant.SMALL_SIZE after starting an item page, so
		// it holds whatever that start left there.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailsActivity.class);
		i.putExtra("itemCode", "432342DA5EBACD5D1A47F202762BAD54");
		Host.start(i);
		return GoodConstant.SMALL_SIZE;
	}

	@Test
	public void autoPictureLevelFollowsTheNetwork() {
		Context app = RuntimeEnvironment.getApplication();
		// The two extras pair with the levels by index: "3gnet" gives 1 and "cmnet" gives 0, both
		// on a connected TYPE_MOBILE network.
		String[] extras = { "3gnet", "cmnet" };
		int[] levels = { 1, 0 };
		for (int k = 0; k < extras.length; k++) {
			NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(info).setExtraInfo(extras[k]);
			// The active network is set before PicModeActivity starts, so the screen sees it when
			// it opens.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
			PicModeActivity pm = Host.start(new Intent(app, PicModeActivity.class));
			SeekBar bar = (SeekBar) pm.findViewById(R.id.seekBar);
			assertEquals(extras[k], levels[k], bar.getProgress());
			// switching to manual starts from the network's level
			pm.findViewById(R.id.autoModeRL).performClick();
			// After this click pic_mode is the level plus one and the bar keeps the level. With
			// "3gnet", progress 1 is stored as pic_mode 2.
			assertEquals(levels[k] + 1, pm.getSharedPreferences("pic_info", Context.MODE_PRIVATE).getInt("pic_mode", -1));
			assertEquals(levels[k], bar.getProgress());
			// The other row is clicked before the next network is tried, because pic_mode stays in
			// shared preferences after the activity is gone.
			pm.findViewById(R.id.manualModeRL).performClick();
		}
	}
}
