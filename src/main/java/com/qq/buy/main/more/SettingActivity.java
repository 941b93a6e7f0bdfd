/*
 * Builds the settings screen. onCreate fills each row through initItem, which sets its label,
 * background and padding and registers this activity as the row's click listener. onClick then
 * routes taps by view id to other screens, to the push toggle, or to yes/no and single-choice
 * dialogs. Every dialog reports back to the same DialogInterface onClick, so each show method
 * records mDialogOwnerId first, and the handler branches on it and then resets it to 0. Push and
 * environment choices are saved by reading SettingInfo, changing one field and writing it back;
 * cache clearing runs on a ClearBufferTask that onDestroy cancels if it has not finished.
 */
package com.qq.buy.main.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.main.MainGuideActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.message.MessageListActivity;
import com.qq.buy.recharge.RechargeUtil;
import com.qq.buy.setting.SettingInfo;
import com.qq.buy.setting.SettingStorageUtils;
import com.qq.buy.update.UpdateInfo;
import com.qq.buy.util.CartCounter;
import com.qq.buy.util.JsonCacheDownloader;
import com.qq.buy.util.SysUtil;
import com.qq.buy.web.WebKitActivity;

public class SettingActivity extends SubActivity implements
        View.OnClickListener, DialogInterface.OnClickListener {

    private TextView mLoginView;
    private TextView mVersionView;
    private TextView mEnvTypeView;
    private TextView mClickLoginView;
    private ImageView mPushView;

    /**
     * View id of the row whose dialog is open, or 0 when none is open; the shared dialog callback
     * uses it to tell the logout, cache-clear and environment dialogs apart.
     */
    private int mDialogOwnerId;

    /**
     * Most recent cache-clearing task, kept so a repeated confirm or onDestroy can cancel it while
     * it is still pending or running.
     */
    private ClearBufferTask mClearTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_setting);

        V2TopToolBar toolbar = (V2TopToolBar) findViewById(R.id.topbar);
        mLoginView = (TextView) toolbar.findViewById(R.id.v2_top_bar_do_btn);
        mClickLoginView = (TextView) findViewById(R.id.clickLoginTv);

        mLoginView.setOnClickListener(this);
        mClickLoginView.setOnClickListener(this);
        // Rows are paired with first, middle and last backgrounds so each group draws as one
        // block; moving a row between groups means changing these drawables too.
        initItem(R.id.setting_push_list, "系统提示消息", R.drawable.item_background_first);
        mPushView = (ImageView) initItem(R.id.setting_push, "促销活动提醒", R.drawable.item_background_last)
                .findViewById(R.id.item_checkbox);

        // The checkbox reflects the stored auto_ntf; when nothing is stored, the default of a new
        // SettingInfo decides.
        if (isAutoPush()) {
            mPushView.setImageResource(R.drawable.checkbox_on);
        } else {
            mPushView.setImageResource(R.drawable.checkbox_off);
        }
        initItem(R.id.setting_pic_mode, "图片质量", "智能模式和手动模式",
                R.drawable.item_background_first);
        initItem(R.id.setting_clear_buffer, "清除缓存", "包括：图片，数据等",
                R.drawable.item_background_last);

        initItem(R.id.guide_new_user, "新手引导", R.drawable.item_background_first);
        initItem(R.id.setting_help, "帮助", R.drawable.item_background_middle);
        initItem(R.id.setting_feedback, "反馈", R.drawable.item_background_last);

        initItem(R.id.setting_about, "关于", R.drawable.item_background_first);
        
        View update=initItem(R.id.setting_check_update, "检查更新",
                R.drawable.item_background_middle);
        // mVersionView must be assigned before the onPostCheckedUpdate call below, because that
        // method writes the package name only when the view is non-null.
        mVersionView = (TextView) update.findViewById(R.id.description);
        UpdateInfo version = this.getVersionFromSp();
        // Shows the last stored update result right away: a non-zero flag turns the row red with
        // the update text, and otherwise the package name is shown.
        onPostCheckedUpdate(version);

        
        // In debuggable builds the ads row sits in the middle and the environment row, made
        // visible here, closes the group; otherwise the ads row is last and gets a bottom margin
        // of big_mp.
        if (isDebuggable()) {

            initItem(R.id.setting_app_ads, "应用推荐", R.drawable.item_background_middle);

            View envView = initItem(R.id.setting_env, "系统环境",
                    R.drawable.item_background_last);
            envView.setVisibility(View.VISIBLE);

            mEnvTypeView = (TextView) envView.findViewById(R.id.description);
            mEnvTypeView.setText(app.getEnv().getEnvTypeStr());
        } else {

            View adsView = initItem(R.id.setting_app_ads, "应用推荐",
                    R.drawable.item_background_last);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) adsView.getLayoutParams();
            // setMargins replaces all four margins, so left, top and right become 0 whatever the
            // layout gave them.
            param.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.big_mp));

            adsView.setLayoutParams(param);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so both login labels match isLogin() each time the screen comes
        // back to the foreground.
        if (isLogin()) {
            mLoginView.setText(R.string.logout);
            mClickLoginView.setText(R.string.click_to_logout);
        } else {
            mLoginView.setText(R.string.login);
            mClickLoginView.setText(R.string.click_to_login);
        }
    }

    /**
     * Returns the looked-up view even when it is null, so callers that chain findViewById on the
     * result depend on the id existing in more_setting.
     */
    private View initItem(int id, String label, int background) {
        View item = findViewById(id);
        if (item != null) {
            TextView tv = (TextView) item.findViewById(R.id.label);
            if (tv != null) {
                tv.setText(label);
            }

            item.setBackgroundResource(background);
            // Padding is in raw pixels and is set after the background, because setting a
            // background drawable can apply that drawable's own padding and would otherwise
            // replace this value.
            item.setPadding(20, 20, 20, 20);
            item.setOnClickListener(this);
        }
        return item;
    }

    /**
     * Works like the three-argument form but also fills R.id.detail with a second line of text.
     */
    private View initItem(int id, String label, String detail, int bg) {
        View item = findViewById(id);
        if (item != null) {
            item.setBackgroundResource(bg);
            item.setPadding(20, 20, 20, 20);
            item.setOnClickListener(this);

            TextView tv = (TextView) item.findViewById(R.id.label);
            if (tv != null) {
                tv.setText(label);
            }

            TextView tvDetail = (TextView) item.findViewById(R.id.detail);
            if (tvDetail != null) {
                tvDetail.setText(detail);
            }
        }
        return item;
    }

    private boolean isAutoPush() {
        SettingInfo si = SettingStorageUtils.readFromSp(this);
        if (si == null) {
            si = new SettingInfo();
        }
        return si.auto_ntf;
    }

    @Override
    public void onLogin(String account, String nickName, String uk, String mk) {
        super.onLogin(account, nickName, uk, mk);
        mLoginView.setText(R.string.logout);
        mClickLoginView.setText(R.string.click_to_logout);
    }

    @Override
    public void onLogout() {
        super.onLogout();
        dismissDialogSafely(0);
        mLoginView.setText(R.string.login_title);

        Toast tips = Toast.makeText(this, R.string.logout_toast,
                2000);
        tips.show();

        mClickLoginView.setText(R.string.click_to_login);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

        case R.id.setting_push_list:
            Intent mi=new Intent(this, MessageListActivity.class);
            startActivity(mi);
            break;

        case R.id.setting_push:
            clickPushItem();
            break;

        case R.id.setting_pic_mode:
            toPicMode();
            break;

        case R.id.setting_clear_buffer:
            showClearBufferDialog();
            break;

        case R.id.guide_new_user:
            Intent intent = new Intent(this, MainGuideActivity.class);
            Bundle bundle=new Bundle();
            // The extras go inside a nested Bundle under the key "bundle", so they sit there
            // rather than directly on the intent.
            bundle.putInt("state", 1);
            bundle.putInt("ver_Code", 0);
            bundle.putString("from_which_activity", "SettingActivity");
            intent.putExtra("bundle", bundle);
            startActivity(intent);
            break;
        case R.id.setting_help:
            toHelp();
            break;

        case R.id.setting_feedback:
            Intent mp=new Intent(this, FeedbackActivity.class);
            startActivity(mp);
            break;

        case R.id.setting_about:
            toAbout();
            break;

        case R.id.setting_check_update:
            checkUpdate();
            break;

        case R.id.setting_app_ads:
            toAppAds();
            break;

        case R.id.setting_env:
            showEnvDialog();
            break;

        // The top-bar button and the clickLoginTv label share one case, which opens the logout
        // confirmation or calls login() depending on isLogin().
        case R.id.clickLoginTv:
        case R.id.v2_top_bar_do_btn:
            if (isLogin()) {
                showLogoutDialog();
            } else {
                login();
            }
            break;

        default:
            break;
        }
    }

    private void showLogoutDialog() {
        String title = getString(R.string.logout_title);
        String msg = getString(R.string.logout_confirm);
        String cfmLabel = getString(R.string.qgo_ok);
        String cancelLabel = getString(R.string.qgo_cancel);

        // Set before the dialog is shown, so the shared callback treats a positive answer as a
        // logout.
        mDialogOwnerId = R.id.v2_top_bar_do_btn;

        showYesNoDialog(title, msg, cfmLabel, cancelLabel, this, null);
    }

    private void showClearBufferDialog() {
        String title = getString(R.string.clean_buffer_title);
        String msg = getString(R.string.clean_buffer_msg);
        String okLabel = getString(R.string.qgo_ok);
        String cancelLabel = getString(R.string.qgo_cancel);

        mDialogOwnerId = R.id.setting_clear_buffer;

        showYesNoDialog(title, msg, okLabel, cancelLabel, this, null);
    }

    private void toPicMode() {
        Intent intent = new Intent(this, PicModeActivity.class);
        startActivity(intent);
    }

    private void clickPushItem() {
        SettingInfo si = SettingStorageUtils.readFromSp(this);
        if (si == null) {
            si = new SettingInfo();
        }
        // Only auto_ntf is flipped; the whole SettingInfo is written back, so other stored fields
        // such as env are kept.
        si.auto_ntf = !si.auto_ntf;

        if (si.auto_ntf) {
            mPushView.setImageResource(R.drawable.checkbox_on);
        } else {
            mPushView.setImageResource(R.drawable.checkbox_off);
        }
        SettingStorageUtils.writeToSp(this, si);
    }

    private void toAppAds() {

        Intent intent = new Intent(this, WebKitActivity.class);
        intent.putExtra("title", "推荐应用");
        String url = "http://static.mall.example/mwg/h/more_app.html";
        intent.putExtra("url", url);
        // These flags are passed as String extras holding "false", not as booleans.
        intent.putExtra("show_action_bar", "false");
        intent.putExtra("webkit_append_url", "false");
        startActivity(intent);
    }

    private void toHelp() {
        Intent intent = new Intent(this, WebKitActivity.class);
        intent.putExtra("title", "帮助");
        String url = "http://m2.mall.example/t/template.xhtml?tid=t_app_help";
        intent.putExtra("url", url);
        intent.putExtra("show_action_bar", "false");
        intent.putExtra("webkit_append_url", "false");
        startActivity(intent);
    }

    private void toAbout(){
        Intent intent=new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void showEnvDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = { "IDC环境", "GAMMA环境", "BETA环境" };
        // selectedId stays 0 for any env type other than 1 to 3, so the first item is then
        // preselected.
        int selectedId = 0;

        int curEnvType = app.getEnv().getEnvType();

        // env types: 1 = IDC, 2 = GAMMA, 3 = BETA
        switch (curEnvType) {
        case 1:
            selectedId = 0;
            break;

        case 2:
            selectedId = 1;
            break;

        case 3:
            selectedId = 2;
            break;
        }

        // With this activity as the listener, tapping an item calls onClick(dialog, which) with
        // the item index 0 to 2 rather than a button constant, and that handler then dismisses the
        // dialog.
        builder.setSingleChoiceItems(items, selectedId, this);
        AlertDialog dialog = builder.create();
        mDialogOwnerId = R.id.setting_env;

        dialog.show();
    }

    private void showUpdateInfo() {
        ColorStateList stateList = getResources().getColorStateList(
                R.color.red_selector);
        mVersionView.setTextColor(stateList);
        mVersionView.setText("有更新");
    }

    @Override
    public void onPostCheckedUpdate(UpdateInfo info) {
        super.onPostCheckedUpdate(info);
        // A null info, as when nothing is stored, takes the else branch and shows the package name
        // in the light label colour.
        if (info != null && info.flag != 0) {
            showUpdateInfo();
        } else {
            if (mVersionView != null) {
                ColorStateList stateList = getResources().getColorStateList(
                        R.color.label_light_selector);
                mVersionView.setTextColor(stateList);
                mVersionView.setText(SysUtil.getPackName(this));

            }
        }
    }

    @Override
    protected void onDestroy() {

        // Cancelling stops onPostExecute from being delivered, so no toast appears after the
        // activity is gone; a finished task is left as it is.
        if (mClearTask != null
                && mClearTask.getStatus() != AsyncTask.Status.FINISHED) {
            mClearTask.cancel(true);
            mClearTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The branch is chosen by the owner id set by the show method, and the which value is then
        // checked in the way that suits that kind of dialog.
        if (mDialogOwnerId == R.id.v2_top_bar_do_btn) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showProgressDialog(null, true);
                // The shared cart counter is reset to 0 together with the logout, after a progress
                // dialog is shown.
                CartCounter.count = 0;
                logout();
            }
        } else if (mDialogOwnerId == R.id.setting_clear_buffer) {
            if (which == DialogInterface.BUTTON_POSITIVE) {

                // A repeated confirm cancels any earlier task still running before it starts a new
                // one, so mClearTask always refers to the newest task.
                if (mClearTask != null
                        && mClearTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mClearTask.cancel(true);
                }
                mClearTask = new ClearBufferTask();
                mClearTask.execute();
            }
        } else if (mDialogOwnerId == R.id.setting_env) {
            // Only item indexes 0 to 2 are accepted; button constants such as BUTTON_POSITIVE are
            // negative and are skipped.
            if (which > -1 && which < 3) {
                SettingInfo si = SettingStorageUtils.readFromSp(this);
                if (si == null) {
                    si = new SettingInfo();
                }

                // Maps the item index to the stored env string: index 0 stores "1", index 1 stores
                // "0" and index 2 stores "2". After the write, app.updateEnv() is called and the
                // row shows getEnvTypeStr() again.
                if (which == 2) {
                    si.env = "2";
                } else if (which == 1) {
                    si.env = "0";
                } else {
                    si.env = "1";
                }
                SettingStorageUtils.writeToSp(this, si);
                app.updateEnv();
                mEnvTypeView.setText(app.getEnv().getEnvTypeStr());
            }

        }

        // The reset runs on every click, so a dialog shown later without an owner id passes
        // through all branches and is only dismissed.
        mDialogOwnerId = 0;

        dialog.dismiss();
    }

    /**
     * Raw AsyncTask that does all the clearing in doInBackground, off the UI thread, and returns a
     * placeholder 0; the toast then runs on the UI thread.
     */
    class ClearBufferTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {

            // Besides the caches, this also clears the recharge history and the login database.
            RechargeUtil.clearHistoryDb(SettingActivity.this);

            QQBuyLoginUtil.clearLoginDB(SettingActivity.this);

            // 清除缓存
            JsonCacheDownloader.clearCache();
            LocalFileCache.clearImmediately();

            // A new DynamicCache instance is created only to call deleteAll.
            DynamicCache cache = new DynamicCache();
            cache.deleteAll();

            return 0;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs only if the task was not cancelled first.
            showToast("缓存已清除");
        }
    }
}
