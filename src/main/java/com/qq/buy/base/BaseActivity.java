/*
 * Base for the app's screens. On create it looks up this page's id in PageIds.PGIDS by class
 * simple name and reads the previous and source page ids from the launching intent; every launch
 * through startActivityForResult then stamps this page's id and the source id onto the new intent,
 * so the ids chain from page to page. Login, logout and exit broadcasts reach a receiver
 * registered in onCreate and unregistered in onDestroy, and onLogin and onLogout refresh an open
 * menu. The menu key opens a list whose positions map to login, help, settings, about, update
 * check and exit. Progress, info and yes/no dialogs share one DialogHolder: the show methods fill
 * it, each id's dialog is built once in onCreateDialog, and onPrepareDialog applies the held
 * values on every show.
 */
package com.qq.buy.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.CustomAlertDialog;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.login.LoginCapable;
import com.qq.buy.login.LoginConstants;
import com.qq.buy.login.QQBuyLoginListener;
import com.qq.buy.login.QQLoginNotifyService;
import com.qq.buy.login.UserInfoReadable;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.main.more.AboutActivity;
import com.qq.buy.main.more.SettingActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.search.SearchActivity;
import com.qq.buy.update.ManulCheckUpdateListener;
import com.qq.buy.update.UpdateChecker;
import com.qq.buy.update.UpdateInfo;
import com.qq.buy.util.Constant;
import com.qq.buy.web.WebKitActivity;

/**
 * 所有界面的基类：登录态、页面id（埋点）、对话框、菜单、搜索和检查更新。
 */
public class BaseActivity extends Activity implements QQBuyLoginListener, LoginCapable, UserInfoReadable {

	private static final String TAG = "BaseActivity";

	protected App app;

	/** 当前页面id，取自PageIds.PGIDS；不在表中的页面为0 */
	protected String pgid = "0";
	/**
	 * Numeric form of pgid; startActivityForResult passes it on as the previous page id, and
	 * markAsSourcePage copies it into sourcePgid.
	 */
	protected int iPgid = 0;
	/** 上一页面id和来源页面id，由启动本页的Intent带入 */
	protected int prePgid = 0;
	protected int sourcePgid = 0;

	protected V2TopToolBar topToolBarv2;

	/** 登录、登出和退出广播的接收者 */
	private QQLoginNotifyService mLoginNotifyService;

	/**
	 * Adapter of the most recently shown menu. It stays null until showMenu first runs, so the
	 * login and update callbacks skip it before then.
	 */
	private MenuAdapter mMenuAdapter;

	/**
	 * showDialog builds a dialog once per id and then reuses it, so the text and listeners of the
	 * next progress, info or yes/no dialog are kept here and applied in onPrepareDialog.
	 */
	static class DialogHolder {
		protected String dlgTitle = "";
		protected String dlgMsg = "";
		protected String yesButton = "";
		protected String noButton = "";
		protected DialogInterface.OnClickListener clickListener;
		protected DialogInterface.OnCancelListener cancelListener;
		protected DialogInterface.OnCancelListener progressCancelListener;
		/**
		 * Boxed; onPrepareDialog unboxes it for setCancelable, so showProgressDialog needs a
		 * non-null value.
		 */
		protected Boolean cancelable = true;
	}

	/**
	 * One holder serves all three dialog kinds. Each show method overwrites its fields right
	 * before showDialog, which runs onPrepareDialog, so the values apply to the dialog being
	 * shown.
	 */
	private DialogHolder mDialogParam = new DialogHolder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be App; any other class throws
		// ClassCastException.
		app = (App) getApplication();

		// 页面id：不在PGIDS中的页面取0
		Integer id = PageIds.PGIDS.get(getClass().getSimpleName());
		// Example: a class missing from PGIDS gets iPgid 0 and pgid "0". Because the key is the
		// simple name, two screens with the same simple name in different packages share one id.
		iPgid = (id == null) ? 0 : id;
		pgid = String.valueOf(iPgid);
		Intent intent = getIntent();
		if (intent != null) {
			// Both stay 0 when the starting intent carried no ids, as for a launch from outside
			// these screens.
			prePgid = intent.getIntExtra(PageIds.INTENT_PRE_PAGEID, 0);
			sourcePgid = intent.getIntExtra(PageIds.INTENT_SOURCE_PAGEID, 0);
		}

		// 接收登录、登出和退出广播
		mLoginNotifyService = new QQLoginNotifyService() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A receiver registered by an activity is called with that activity as its
				// context, so exit finishes this screen.
				super.onReceive(BaseActivity.this, intent);
			}
		};
		// The listener is this activity, so onLogin and onLogout run for broadcasts from any
		// screen, including this one's own logout.
		mLoginNotifyService.setLoginListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(LoginConstants.ACTION_LOGIN);
		filter.addAction(LoginConstants.ACTION_LOGOUT);
		filter.addAction(LoginConstants.ACTION_EXIT);
		// The permission limits which senders this receiver accepts. logout and the exit menu item
		// send with the same permission.
		registerReceiver(mLoginNotifyService, filter, LoginConstants.PERMISSION_LOGIN_BROADCAST, null);
	}

	@Override
	protected void onDestroy() {
		if (mLoginNotifyService != null) {
			// Every registration made in onCreate must be undone here. The field is cleared so the
			// null check skips any repeat.
			unregisterReceiver(mLoginNotifyService);
			mLoginNotifyService = null;
		}
		super.onDestroy();
	}

	/**
	 * 启动的页面带上本页id（上一页面）和来源页面id。startActivity也经过这里。
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		if (intent != null) {
			// Example: page 12 with source 5 starts another screen, which gets prePgid 12 and
			// sourcePgid 5. After markAsSourcePage, the source sent becomes 12.
			intent.putExtra(PageIds.INTENT_PRE_PAGEID, iPgid);
			intent.putExtra(PageIds.INTENT_SOURCE_PAGEID, sourcePgid);
		}
		super.startActivityForResult(intent, requestCode, options);
	}

	/**
	 * 标记本页为来源页面，之后启动的页面以本页为来源。
	 */
	protected void markAsSourcePage() {
		sourcePgid = iPgid;
	}

	protected boolean isDebuggable() {
		ApplicationInfo ai = getApplicationInfo();
		// True only when the installed app carries the debuggable flag.
		return ai != null && ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0);
	}

	/*********************** 登录态 ***********************/

	private QQBuyUserSession getSession() {
		// A new QQBuyUserSession is built on each call; this activity caches nothing from it.
		return new QQBuyUserSession(this);
	}

	/**
	 * 登录token，未登录或过期时为""
	 */
	public String getUk() {
		return getSession().getLoginToken(this);
	}

	public String getMk() {
		return getSession().getMoblieKey();
	}

	public String getQQNum() {
		return getSession().getUserQQNum();
	}

	public String getNickName() {
		return getSession().getNickName();
	}

	public String getUserImageUrl() {
		return getSession().getImageUrl();
	}

	public boolean isLogin() {
		return getSession().isLogin(this);
	}

	/**
	 * 打开登录页；登录成功后由登录广播回调onLogin，取消时回调onLoginCancel。
	 */
	public void login() {
		Intent intent = new Intent(this, LoginActivity.class);
		// onActivityResult checks this request code to report a cancelled login.
		startActivityForResult(intent, PPConstants.REQ_CODE_LOGIN);
	}

	/**
	 * 切换用户：退出当前帐号后重新登录。
	 */
	public void switchUser() {
		// The order matters: the session is cleared and the logout broadcast sent before the login
		// page opens, so screens show logged-out until a new login arrives.
		logout();
		login();
	}

	/**
	 * 清除登录态并发出登出广播。
	 */
	public void logout() {
		// The stored user data and App.uk are cleared before the broadcast, so receivers that read
		// the session find it logged out.
		QQBuyLoginUtil.clearUserSP(this);
		App.uk = "";
		Intent intent = new Intent(LoginConstants.ACTION_LOGOUT);
		sendBroadcast(intent, LoginConstants.PERMISSION_LOGIN_BROADCAST);
	}

	@Override
	public void onLogin(String account, String nickName, String uk, String mk) {
		if (mMenuAdapter != null) {
			// Only a menu already shown is updated; a later showMenu reads isLogin afresh.
			mMenuAdapter.updateLogin(true);
		}
	}

	@Override
	public void onLogout() {
		if (mMenuAdapter != null) {
			mMenuAdapter.updateLogin(false);
		}
	}

	/**
	 * 登录页没有登录成功就返回时调用。
	 */
	protected void onLoginCancel() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK for the login request counts as cancelled, including
		// RESULT_CANCELED from the back key. Other request codes pass through untouched.
		if (requestCode == PPConstants.REQ_CODE_LOGIN && resultCode != RESULT_OK) {
			onLoginCancel();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*********************** 菜单、搜索 ***********************/

	/**
	 * 是否支持菜单键弹出的菜单
	 */
	protected boolean isSupportMenu() {
		// Subclasses return false to let the menu key fall through to the default handling.
		return true;
	}

	/**
	 * 是否支持搜索（搜索键或搜索框打开搜索页）
	 */
	protected boolean isSearchSupport() {
		// When false, onSearchRequested returns false and no search page opens.
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		if (isSearchSupport()) {
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true stops the menu key here; every other key, and the menu key when the menu
		// is off, goes to Activity's handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && isSupportMenu()) {
			showMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 菜单：登录/切换用户、帮助、设置、关于、检查更新、退出（MenuAdapter的顺序）。
	 */
	private void showMenu() {
		UpdateInfo info = getVersionFromSp();
		// The update mark is shown only when a stored check result exists with a nonzero flag. The
		// adapter is kept so the callbacks can refresh it while the list is open.
		mMenuAdapter = new MenuAdapter(this, isLogin(), info != null && info.flag != 0);
		new AlertDialog.Builder(this).setAdapter(mMenuAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions must match MenuAdapter's row order; moving or adding a row there needs
				// the same change here.
				switch (which) {
				case 0:
					// The same position switches user when logged in and opens login otherwise,
					// following isLogin at the moment of the click.
					if (isLogin()) {
						switchUser();
					} else {
						login();
					}
					break;
				case 1: {
					Intent intent = new Intent(BaseActivity.this, WebKitActivity.class);
					intent.putExtra("title", "帮助");
					intent.putExtra("url", "http://m2.mall.example/t/template.xhtml?tid=t_app_help");
					// Both flags are passed as the string "false", not as booleans.
					intent.putExtra("show_action_bar", "false");
					intent.putExtra("webkit_append_url", "false");
					startActivity(intent);
					break;
				}
				case 2:
					startActivity(new Intent(BaseActivity.this, SettingActivity.class));
					break;
				case 3:
					startActivity(new Intent(BaseActivity.this, AboutActivity.class));
					break;
				case 4:
					checkUpdate();
					break;
				case 5:
					// Exit goes out as a broadcast, so every open screen's receiver gets it, not
					// only this one.
					sendBroadcast(new Intent(LoginConstants.ACTION_EXIT), LoginConstants.PERMISSION_LOGIN_BROADCAST);
					break;
				default:
					break;
				}
			}
		}).show();
	}

	/*********************** 检查更新 ***********************/

	/**
	 * 手动检查更新，结果由ManulCheckUpdateListener提示，并回调onPostCheckedUpdate。
	 */
	protected void checkUpdate() {
		// The array order is uk, mk, this page id, "0", and the ptag built from the source,
		// previous and current page ids.
		new UpdateChecker().checkUpdate(this, new ManulCheckUpdateListener(), true,
				new String[] { getUk(), getMk(), pgid, "0", PageIds.getPtag(sourcePgid, prePgid, iPgid, 0) });
	}

	/**
	 * 检查更新完成（info为null表示检查失败）。
	 */
	public void onPostCheckedUpdate(UpdateInfo info) {
		if (mMenuAdapter != null) {
			// A failed check (null) clears the new-version mark on an open menu, as does a flag of
			// 0.
			mMenuAdapter.updateVersion(info != null && info.flag != 0);
		}
	}

	/**
	 * 上次检查更新的结果，没有检查过为null。
	 */
	protected UpdateInfo getVersionFromSp() {
		return UpdateInfo.readFromSp(this);
	}

	/*********************** 提示和对话框 ***********************/

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 网络不可用提示，ms为提示时长
	 */
	public void showNetworkUnavailableToast(int ms) {
		// ms is passed straight to Toast as its duration, which takes the LENGTH_SHORT and
		// LENGTH_LONG constants.
		Toast.makeText(this, R.string.network_unavailable_toast_tips, ms).show();
	}

	/**
	 * 显示进度对话框（id 0），用dismissDialog(0)关闭。
	 */
	public void showProgressDialog(DialogInterface.OnCancelListener cancelListener, Boolean cancelable) {
		// Only the progress listener and the cancelable flag are set; the info and yes/no fields
		// keep their values.
		mDialogParam.progressCancelListener = cancelListener;
		mDialogParam.cancelable = cancelable;
		showDialog(Constant.DIALOG_PROGRESS);
	}

	/**
	 * 只有一个按钮的提示对话框（id 3）
	 */
	public void showAlertDialog(String title, String msg, String ok, DialogInterface.OnClickListener clkListener,
			DialogInterface.OnCancelListener canListener) {
		mDialogParam.dlgTitle = title;
		mDialogParam.dlgMsg = msg;
		mDialogParam.yesButton = ok;
		// Null makes onPrepareDialog skip the negative button.
		mDialogParam.noButton = null;
		mDialogParam.clickListener = clkListener;
		mDialogParam.cancelListener = canListener;
		showDialog(Constant.DIALOG_INFO);
	}

	/**
	 * 是/否对话框（id 4）；两个按钮共用clkListener，以which区分。
	 */
	public void showYesNoDialog(String title, String msg, String yes, String no,
			DialogInterface.OnClickListener clkListener, DialogInterface.OnCancelListener canListener) {
		mDialogParam.dlgTitle = title;
		mDialogParam.dlgMsg = msg;
		mDialogParam.yesButton = yes;
		mDialogParam.noButton = no;
		// onPrepareDialog gives this listener to both buttons, so which is
		// AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE.
		mDialogParam.clickListener = clkListener;
		mDialogParam.cancelListener = canListener;
		showDialog(Constant.DIALOG_YESNO);
	}

	/**
	 * 关闭对话框，对话框没有显示过时只记日志。
	 */
	public void dismissDialogSafely(int id) {
		try {
			// dismissDialog throws IllegalArgumentException for an id that was never shown; the
			// catch turns that into a log line.
			dismissDialog(id);
		} catch (Exception e) {
			Log.e(TAG, "dismissDialog " + id, e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Each case runs only on the first show of its id. Later shows reuse the instance, and
		// only onPrepareDialog runs again.
		switch (id) {
		case Constant.DIALOG_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
			break;
		}
		// Fixed text; onPrepareDialog leaves this id alone.
		case Constant.DIALOG_SERVICE_UNAVALIABLE: {
			CustomAlertDialog alert = new CustomAlertDialog(this);
			alert.initInfo(getString(R.string.info_dialog_title), getString(R.string.service_unavailable),
					getString(R.string.qgo_ok));
			dialog = alert;
			break;
		}
		case Constant.DIALOG_INFO: {
			CustomAlertDialog alert = new CustomAlertDialog(this);
			// Placeholder title, message and button text; onPrepareDialog replaces them with the
			// held values before each show.
			alert.initInfo(getString(R.string.info_dialog_title), getString(R.string.app_name),
					getString(R.string.qgo_ok));
			dialog = alert;
			break;
		}
		case Constant.DIALOG_YESNO: {
			CustomAlertDialog alert = new CustomAlertDialog(this);
			alert.initYesNo(getString(R.string.info_dialog_title), getString(R.string.app_name),
					getString(R.string.qgo_ok), getString(R.string.qgo_cancel));
			dialog = alert;
			break;
		}
		// Like DIALOG_PROGRESS but with its own text, and onPrepareDialog sets neither its
		// cancelability nor its cancel listener.
		case Constant.DIALOG_REFRESH: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.refreshing));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
			break;
		}
		default:
			// Ids not handled here go to Activity's default, which returns null.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case Constant.DIALOG_PROGRESS:
			// Applied on every show, so a later call with other settings takes effect on the
			// reused dialog.
			dialog.setCancelable(mDialogParam.cancelable);
			dialog.setOnCancelListener(mDialogParam.progressCancelListener);
			break;
		case Constant.DIALOG_INFO:
		case Constant.DIALOG_YESNO: {
			// The cast requires CustomAlertDialog to be an AlertDialog.
			AlertDialog alert = (AlertDialog) dialog;
			// An empty title leaves the current title in place; a null message or button text
			// leaves that part unchanged.
			if (mDialogParam.dlgTitle != null && mDialogParam.dlgTitle.length() > 0) {
				alert.setTitle(mDialogParam.dlgTitle);
			}
			if (mDialogParam.dlgMsg != null) {
				alert.setMessage(mDialogParam.dlgMsg);
			}
			if (mDialogParam.yesButton != null) {
				alert.setButton(AlertDialog.BUTTON_POSITIVE, mDialogParam.yesButton, mDialogParam.clickListener);
				// setButton records text for a dialog not yet shown. After the first show, the
				// button view exists, so its text is also set directly.
				Button ybt = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				if (ybt != null) {
					ybt.setText(mDialogParam.yesButton);
				}
			}
			if (mDialogParam.noButton != null) {
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, mDialogParam.noButton, mDialogParam.clickListener);
				Button nbt = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (nbt != null) {
					nbt.setText(mDialogParam.noButton);
				}
			}
			// Set even when null, so a cancel listener from an earlier call does not linger.
			alert.setOnCancelListener(mDialogParam.cancelListener);
			break;
		}
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
}
