/*
 * Runs an account-and-password login screen on top of a shared login helper obtained from App. The
 * helper's asynchronous results come back to the inner LoginCallback. Depending on the result, the
 * callback shows a verification-picture page, reports the success and leaves the screen, or shows
 * an error toast. A ViewSwitcher holds two pages: child 0 for account and password, child 1 for
 * the verification code. Up to five remembered accounts fill the account field and a drop-down
 * popup, and each popup row can delete its account. The callback is attached to the helper in
 * onResume, and callbacks post message 2 to close the progress dialog on the UI thread.
 */
package com.qq.buy.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.bean.UserInfo;
import com.qq.buy.common.model.UserLevel;
import com.qq.buy.lbs.LbsLocation;
import com.qq.buy.lbs.LbsStorageUtils;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.v2.common.model.V2CommonJumpUtils;

import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.tools.ErrMsg;

import org.json.JSONObject;

/**
 * 完成登陆的上的表现-逻辑关系使用LoginHelper完成！
 */
public class LoginActivity extends SubActivity implements Handler.Callback, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

    /**
     * Log tag used by every Log call here, including those in the inner classes.
     */
    public static final String TAG = "QQBuyLogin";

    protected EditText mAccountView;
    protected EditText mPasswordView;
    /**
     * Shows the verification picture on switcher page 1; cleared by passing a null bitmap when no
     * picture could be loaded.
     */
    protected ImageView mVerifyView;
    protected EditText mVerifyInputView;
    /**
     * Toggles the history popup; its image is close_up while the popup shows and drop_down after
     * it is dismissed.
     */
    protected ImageView mHistoryBtn;
    /**
     * Built lazily on the first toggle and reused afterwards, so it keeps the width measured at
     * that first show.
     */
    protected PopupWindow mHistoryPopup;

    /**
     * Built with this activity as its Callback, so posted messages are handled by handleMessage on
     * the main thread.
     */
    protected Handler mUIHandler;
    protected QQBuyLoginCallback mLoginCallback;
    /**
     * Child 0 is the account/password page and child 1 the verification-code page; showVerifyCode
     * and hideVerifyCode move between them.
     */
    protected ViewSwitcher mSwitcher;
    /**
     * One instance serves as text watcher, history-button and row-delete click listener, popup
     * item click listener and popup dismiss listener.
     */
    protected AccountInputViewListener mAccountListener;

    /**
     * Read live by HistoryListAdapter and by the password autofill, so it is replaced only through
     * onHistoryChanged, which also refreshes the popup.
     */
    protected List<LoginRecord> mHistory;
    /**
     * 保存生成的验证码图片，在onDestroy中回收
     */
    protected List<SoftReference<Bitmap>> mVerifyCodeImages;

    /** 上报登录结果的后台异步任务 */
    protected ReportLoginTask mReportTask;

    /**
     * Extras of the launching intent; they are echoed back with the result on back and on success,
     * and handed to the jump target.
     */
    protected Bundle mInitedBundle;
    /**
     * 登录成功后要跳转的目标界面
     */
    protected String mTargetName;

    /**
     * Every use re-fetches it with App.getLoginHelper(false) when null, since onDestroy clears it
     * and callbacks can arrive in any order.
     */
    protected QQBuyLoginHelper mLoginHelper;

    /**
     * The text watcher is added before the history is loaded, so the account text set by
     * onHistoryChanged also fires onTextChanged and fills the saved password.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        /*
         * 初始化变量等数据
         */
        mLoginCallback = new LoginCallback();
        // Created on the main thread, so callbacks that post message 2 get the dialog dismissed on
        // that thread.
        mUIHandler = new Handler(this);

        /*
         * 初始化控件
         */
        mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        // Every control is looked up inside the switcher because both pages are its children.
        mAccountView = (EditText) mSwitcher.findViewById(R.id.account_input);
        mHistoryBtn = (ImageView) mSwitcher.findViewById(R.id.history_btn);
        mPasswordView = (EditText) mSwitcher.findViewById(R.id.password_input);
        View loginBtn = mSwitcher.findViewById(R.id.login_btn);
        mVerifyView = (ImageView) mSwitcher.findViewById(R.id.verify_code_img);
        mVerifyInputView = (EditText) mSwitcher.findViewById(R.id.verify_code_input);
        View refreshBtn = mSwitcher.findViewById(R.id.verify_code_refresh);
        View verifySubmit = mSwitcher.findViewById(R.id.submit);
        /*
         * 绑定监听
         */
        mAccountListener = new AccountInputViewListener();
        loginBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        verifySubmit.setOnClickListener(this);
        mAccountView.addTextChangedListener(mAccountListener);
        mHistoryBtn.setOnClickListener(mAccountListener);

        // Asks for at most five records; the first fills the account field, and the history button
        // shows only when there are at least two.
        List<LoginRecord> history = QQBuyLoginUtil.getAccountHistory(this, 5);
        onHistoryChanged(history);

        // Read last so the extras and target are set before any login can finish.
        initFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A reused instance re-reads the extras, so the result or jump uses the newest caller's
        // bundle and target.
        initFromIntent(intent);
    }

    private void initFromIntent(Intent intent)
    {
        if (intent != null)
        {
            // May be null; then back and success set a result with no extras.
            mInitedBundle = intent.getExtras();
            mTargetName = intent.getStringExtra("login_target_Activity");
        }
    }

    @Override
    public void onBackPressed()
    {

        // Back first closes an open history popup and only leaves the screen when none is showing.
        if (this.mHistoryPopup != null && this.mHistoryPopup.isShowing())
        {
            this.mHistoryPopup.dismiss();
        } else
        {
            if (mInitedBundle != null)
            {
                Intent intent = new Intent();
                intent.putExtras(mInitedBundle);
                setResult(Activity.RESULT_CANCELED, intent);
            }
            else
            {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }

    /**
     * Turns off the SubActivity menu and search hooks for this screen.
     */
    @Override
    protected boolean isSupportMenu()
    {
        return false;
    }

    @Override
    protected boolean isSearchSupport()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Fetched with false here, while cancelLoginProcess asks for a helper with true after
        // cancelling.
        if (mLoginHelper == null)
        {
            mLoginHelper = App.getLoginHelper(false);
        }
        /*
         * onResume是保证回调onGetSt和onGetStWithoutPasswd的时候，登陆Activity还在onResume状态
         */
        mLoginHelper.SetListener(mLoginCallback);
    }

    /**
     * Checks for a blank account or password, then picks the request. When the password equals the
     * literal below and the helper reports that a password login is needed, a stored A1 for the
     * account is used if present, otherwise the password. When no password is needed, the
     * no-password request is used. Any other password always goes through GetStWithPasswd. Every
     * path then shows the progress dialog, which the callback closes with message 2.
     */
    @Override
    public void login()
    {
        String account = mAccountView.getText().toString();
        // A blank account returns early with a toast, so no request starts and no dialog is shown.
        if (StringUtils.isBlank(account))
        {
            showToast(R.string.please_input_login_account);
            return;
        }
        String password = mPasswordView.getText().toString();
        if (StringUtils.isBlank(password))
        {
            showToast(R.string.please_input_login_password);
            return;
        }
        if (mLoginHelper == null)
        {
            mLoginHelper = App.getLoginHelper(false);
        }
        if ("123456".equals(password))
        {// 强制使用A2认证登录
            // True sends either the stored A1 or the typed password; false skips the password and
            // sends only the account.
            if (mLoginHelper.IsNeedLoginWithPasswd(account))
            {
                byte[] A1 = mLoginHelper.GetA1ByAccount(account);
                if (A1 != null)
                {
                    mLoginHelper.GetStWithA1(account, A1);
                    showProgressDialog(null, true);
                } else
                {
                    mLoginHelper.GetStWithPasswd(account, password);
                    showProgressDialog(null, true);
                }
            } else
            {
                mLoginHelper.GetStWithoutPasswd(account);
                showProgressDialog(null, true);
            }

        } else
        {// 使用密码登录
            mLoginHelper.GetStWithPasswd(account, password);
            showProgressDialog(null, true);
        }
    }

    /**
     * Dispatches the three page buttons: login on page 0, and refresh and submit on the
     * verification page.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.login_btn)
        {
            login();
        } else if (v.getId() == R.id.verify_code_refresh)
        {
            Log.d(TAG, "REFRESH verifyCode!");
            // Asks for a new picture for the current account text; the answer arrives in
            // OnRefreshPictureData.
            if (mLoginHelper == null)
            {
                mLoginHelper = App.getLoginHelper(false);
            }
            String account = mAccountView.getText().toString();// 用户输入登陆帐号
            mLoginHelper.RefreshPictureData(account);
            showProgressDialog(null, true);
        } else if (v.getId() == R.id.submit)
        {
            String account = mAccountView.getText().toString();// 用户输入登陆帐号
            String verifyInput = mVerifyInputView.getText().toString();// 用户输入验证码
            Log.d(TAG, "User submit verifyCode [" + verifyInput + "]");
            // A blank code only shows a toast; otherwise the code is checked and the answer
            // arrives in OnCheckPictureAndGetSt.
            if (!StringUtils.isBlank(verifyInput))
            {
                if (mLoginHelper == null)
                {
                    mLoginHelper = App.getLoginHelper(false);
                }
                mLoginHelper.CheckPictureAndGetSt(account, verifyInput);
                showProgressDialog(null, true);
            } else
            {
                showToast("验证码不能为空");
            }
        }
    }

    /**
     * 显示登陆历史弹出框
     */
    private void showHistoryDialog()
    {

        // The list is built once, and its adapter reads mHistory live, so later edits rely on
        // notifyDataSetChanged from onHistoryChanged.
        if (mHistoryPopup == null)
        {
            ListView listview = new ListView(this);
            listview.setBackgroundColor(Color.TRANSPARENT);
            listview.setSelector(R.color.translucent);
            listview.setCacheColorHint(Color.TRANSPARENT);
            listview.setDivider(null);

            listview.setOnItemClickListener(mAccountListener);
            HistoryListAdapter adapter = new HistoryListAdapter();
            listview.setAdapter(adapter);

            // The popup width comes from the account field's measured width at the first show, so
            // the list lines up under the field.
            int width = mAccountView.getMeasuredWidth();
            mHistoryPopup = new PopupWindow(listview, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            mHistoryPopup.setFocusable(true);
            mHistoryPopup.setTouchable(true);
            mHistoryPopup.setOutsideTouchable(true);

            mHistoryPopup.setAnimationStyle(R.anim.popup_exit);
            mHistoryPopup.setOnDismissListener(mAccountListener);
            // 此处需要设置背景点，否则setOutsideTouchable没有效果
            mHistoryPopup.setBackgroundDrawable(new ColorDrawable());
        }
        // Drops the list right under the account field and switches the button to its close icon;
        // onDismiss switches it back.
        mHistoryPopup.showAsDropDown(mAccountView, 0, 0);
        mHistoryBtn.setImageResource(R.drawable.close_up);
    }

    /**
     * Stores the list, then updates the field and the button. With two records [a, b], a goes in
     * the field and the button shows. With one record the button hides, and with a null or empty
     * list the field is cleared and the button hides. Setting the text fires onTextChanged, which
     * fills or clears the password.
     */
    private void onHistoryChanged(List<LoginRecord> newHistory)
    {
        mHistory = newHistory;
        if ((mHistory == null || mHistory.size() <= 0))
        {
            mAccountView.setText("");
            mHistoryBtn.setVisibility(View.INVISIBLE);
        } else
        {
            String account = mHistory.get(0).account;
            mAccountView.setText(account);

            if (newHistory.size() > 1)
            {
                mHistoryBtn.setVisibility(View.VISIBLE);
            } else
            {
                mHistoryBtn.setVisibility(View.INVISIBLE);
            }
        }

        // Refreshes the popup rows only if the popup was already built.
        if (mHistoryPopup != null)
        {
            View view = mHistoryPopup.getContentView();
            if (view instanceof ListView)
            {
                ListView listView = (ListView) view;
                // The popup content is always the ListView from showHistoryDialog, whose adapter
                // is a HistoryListAdapter.
                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked)
    {
    }

    /**
     * Removes the account from the database and clears the helper's stored login data for it. It
     * also resets the last-login account when that account matches. The history is then rebuilt
     * without every record of that account, so duplicates go too. onHistoryChanged may then put
     * the next account in the field.
     */
    private void deleteAccount(String account)
    {
        QQBuyLoginUtil.deleteAccountFromDB(this, account);
        // Uses App's helper directly rather than mLoginHelper, so it works even when the field is
        // null.
        App.getLoginHelper(false).ClearUserLoginData(account);
        if (account.equals(QQBuyLoginUtil.getLastLoginAccount(this)))
        {
            QQBuyLoginUtil.setLastLoginAccount(this, "");
        }
        if (mHistory != null)
        {
            List<LoginRecord> newHistory = new ArrayList<LoginRecord>();
            for (LoginRecord info : mHistory)
            {
                if (!account.equals(info.account))
                {
                    newHistory.add(info);
                }
            }

            onHistoryChanged(newHistory);
        }
    }

    /**
     * Cancels any pending request first, then recycles the verification bitmaps that are still
     * reachable.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        cancelLoginProcess();
        if (mVerifyCodeImages != null)
        {
            // Entries whose soft reference is cleared or that hold null are skipped, and so are
            // bitmaps already recycled.
            for (SoftReference<Bitmap> srb : mVerifyCodeImages)
            {
                if (srb != null && srb.get() != null)
                {
                    Bitmap bitmap = srb.get();
                    if (!bitmap.isRecycled())
                    {
                        bitmap.recycle();
                    }
                }
            }
        }

        if (mLoginHelper != null)
        {
            mLoginHelper = null;
        }
    }

    /**
     * Cancels the pending request and swaps the field to App.getLoginHelper(true); an exception is
     * logged and not rethrown, so onDestroy still runs to the end.
     */
    private void cancelLoginProcess()
    {
        if (mLoginHelper != null)
        {
            try
            {
                mLoginHelper.CancelRequest();
                mLoginHelper = App.getLoginHelper(true);
            } catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }

    }

    /**
     * Shared listener that connects the account field, the history button, the popup rows and the
     * popup itself.
     */
    class AccountInputViewListener implements PopupWindow.OnDismissListener, View.OnClickListener, TextWatcher,
            AdapterView.OnItemClickListener
    {

        @Override
        public void onDismiss()
        {
            LoginActivity.this.mHistoryBtn.setImageResource(R.drawable.drop_down);
        }

        public void onClick(View v)
        {
            if (v.getId() == R.id.history_btn)
            {
                if (LoginActivity.this.mHistoryPopup != null && LoginActivity.this.mHistoryPopup.isShowing())
                {
                    LoginActivity.this.mHistoryPopup.dismiss();
                } else
                {
                    showHistoryDialog();
                }
            } else if (v.getId() == R.id.clear_btn)
            {
                // The delete button's parent is the row view; its tag is the row's account
                // TextView, set in HistoryListAdapter.getView.
                View parent = (View) v.getParent();
                if (parent.getTag() != null)
                {
                    TextView accountView = (TextView) parent.getTag();
                    String account = accountView.getText().toString();
                    LoginActivity.this.deleteAccount(account);
                }
            }
        }

        public void afterTextChanged(Editable s)
        {
            // noop
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // noop
        }

        /**
         * Autofills the password from history. It sets a saved password only when the whole typed
         * account equals a record's account; for example, with a record for 1000, typing 100
         * clears the password and typing 1000 fills it. Blank input clears it too.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String newAccount = s.toString();
            if (StringUtils.isBlank(newAccount))
            {// 输入框修改为空
                LoginActivity.this.mPasswordView.setText("");
            } else
            {
                boolean hasPwd = false;
                if (LoginActivity.this.mHistory != null)
                {
                    for (LoginRecord record : LoginActivity.this.mHistory)
                    {
                        if (newAccount.equals(record.account))
                        {
                            LoginActivity.this.mPasswordView.setText(record.password);
                            hasPwd = true;
                            break;
                        }
                    }
                }
                if (!hasPwd)
                {
                    LoginActivity.this.mPasswordView.setText("");
                }
            }
        }

        /**
         * Acts only while the popup is open: it closes the popup, then puts the row's account into
         * the field, which fires the password autofill.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (LoginActivity.this.mHistoryPopup != null && LoginActivity.this.mHistoryPopup.isShowing())
            { // 取消对话框
                LoginActivity.this.mHistoryPopup.dismiss();

                TextView textView = (TextView) view.getTag();
                String qqNum = textView.getText().toString();

                LoginActivity.this.mAccountView.setText(qqNum);
            }
        }
    }

    /**
     * Adapter over the live mHistory list, so it must be told about changes after mHistory is
     * replaced.
     */
    class HistoryListAdapter extends BaseAdapter
    {
        public int getCount()
        {
            // A null history gives zero rows, so getItem and getView are not called.
            return LoginActivity.this.mHistory == null ? 0 : LoginActivity.this.mHistory.size();
        }

        public Object getItem(int position)
        {
            return LoginActivity.this.mHistory.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * New row views get their TextView stored as the tag and the delete button wired to the
         * shared listener; recycled views reuse both. The row at position count minus one gets the
         * last-row background, so with three rows only position 2 does.
         */
        public View getView(final int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.login_history_item, null);
                view.setPadding(0, 10, 0, 10);
                TextView textView = (TextView) view.findViewById(R.id.qqbuy_login_txt);
                View delBtn = view.findViewById(R.id.clear_btn);
                delBtn.setOnClickListener(LoginActivity.this.mAccountListener);
                view.setTag(textView);
            }
            Object tag = view.getTag();
            if (tag != null)
            {
                TextView accountView = (TextView) tag;
                LoginRecord info = LoginActivity.this.mHistory.get(position);
                accountView.setText(info.account);
            }

            if (position + 1 == getCount())
            {
                view.setBackgroundResource(R.drawable.drop_down_last_bg);
            } else
            {
                view.setBackgroundResource(R.drawable.drop_down_middle_bg);
            }

            return view;
        }
    }

    /**
     * Sends one login report per success and stores the user data the server returns; on start it
     * marks itself cancelled when the network is unavailable.
     */
    private class ReportLoginTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (SysUtil.isNetworkAvaliable(LoginActivity.this)) {//网络可用
                super.onPreExecute();
            } else {//网络不可用
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Expects exactly two arguments, the account and the return code as a string; any
            // other count sends nothing.
            if (params != null && params.length == 2) {
                String qqNum = params[0].toString();
                String returnCode = params[1].toString();
                String reportUrl = getUrl(qqNum, returnCode);//构造上报URL

                //执行上报
                JSONObject jsonObj = HttpUtils.downloadJsonByGet(LoginActivity.this, reportUrl);
                //处理返回的信息
                handleReportResult(jsonObj, qqNum);
            }

            return null;
        }

        /**
         * 构造登录结果上报的URL
         */
        private String getUrl(String qqNum, String loginReturn){
            // Builds a GET URL from the server base plus the user path and a=2. It appends the
            // session keys, then Q-UA, Q-UUID and the saved location when present, and finally qq
            // and retCode. The qq, location, Q-UA and Q-UUID values are URL-encoded, while mk, uk
            // and retCode are appended as they are.
            StringBuffer url = new StringBuffer(app.getEnv().getPpServerUrl() + "user/getUserInfo.xhtml?a=2");
            QQBuyUserSession userSession = new QQBuyUserSession(LoginActivity.this);
            if (userSession != null) {
                String mk = userSession.getMoblieKey();
                url.append("&mk=").append(mk);
                String uk = userSession.getLoginToken(LoginActivity.this);
                url.append("&uk=").append(uk);
            }

            if(app.getQUA() != null){
                url.append("&Q-UA=").append(URLEncoder.encode(app.getQUA()));
            }

            if(app.getUUID() != null){
                url.append("&Q-UUID=").append(URLEncoder.encode(app.getUUID()));
            }

            LbsLocation location = LbsStorageUtils.readFromSp(LoginActivity.this);
            if (location != null) {
                String locationStr = location.toUrlString();
                url.append("&loc=").append(URLEncoder.encode(locationStr));
            }

            // retCode is added only together with qq, so a null account sends neither.
            if (qqNum != null) {
                url.append("&qq=");

                url.append(URLEncoder.encode(qqNum));
                url.append("&retCode=");
                url.append(loginReturn);
            }
            return url.toString();
        }

        /**
         * 解析上报返回的用户信息
         */
        private void handleReportResult(JSONObject json, String userName){


            // Reads data.user into a new UserInfo stored under the account, with missing levels
            // read as 0. The level is also cast to int and stored in UserLevel. funProperty is
            // stored whenever data exists, even without user, and defaults to an empty string.
            if (json != null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONObject user = data.optJSONObject("user");
                    if ( user != null
                            && StringUtils.isNotBlank(userName)) {
                        UserInfo userInfo = new UserInfo();

                        userInfo.colorLevel = user.optLong("colorDiamondLevel", 0);//彩钻等级，null为0
                        userInfo.colorState = user.optInt("colorDiamondState", 0);
                        userInfo.qqLevel = user.optLong("level", 0);
                        UserLevel.setUserLever(userName, (int) userInfo.qqLevel);
                        app.setUserInfo(userName, userInfo);
                    }
                    app.setFunProperty(data.optString("funProperty", ""));
                }
            }
        }
    }

    /**
     * Message 2 removes any further queued copies, so a burst of callbacks closes dialog 0 once;
     * other messages are left unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean handled = false;
        if (msg.what == 2)
        {
            mUIHandler.removeMessages(2);
            dismissDialogSafely(0);
            handled = true;
        }
        return handled;
    }

    /**
     * Receives the helper's results; the two St callbacks call super first and then share
     * handleLoginResult.
     */
    private class LoginCallback extends QQBuyLoginCallback
    {

        public LoginCallback()
        {
            super(LoginActivity.this);
        }

        @Override
        public void OnGetStWithoutPasswd(String userAccount, long dwSrcAppid, long dwDstAppid, int dwMainSigMap, long dwSubDstAppid, WUserSigInfo userSigInfo, int ret)
        {
            //Success ret = 0;
            //NeedVerifyPicture ret == 2;
            super.OnGetStWithoutPasswd(userAccount, dwSrcAppid, dwDstAppid, dwMainSigMap, dwSubDstAppid, userSigInfo, ret);
            handleLoginResult(userAccount, userSigInfo, ret);

        }

        @Override
        public void OnGetStWithPasswd(String userAccount, long dwAppid, int dwMainSigMap, long dwSubDstAppid, String userPasswd, WUserSigInfo userSigInfo, int ret)
        {
            //ret = 0,代表成功
            //ret = 2,这个表示校验图片
            //ret = -1000,网络不通
            super.OnGetStWithPasswd(userAccount, dwAppid, dwMainSigMap, dwSubDstAppid, userPasswd, userSigInfo, ret);
            handleLoginResult(userAccount, userSigInfo, ret);
        }

        /**
         * Posts message 2 first so the dialog closes on every outcome. A result of -1000 shows the
         * network toast, and 0 runs onSuccess. A result of 2 with a decodable picture shows the
         * verification page. A result of 2 whose picture is missing or undecodable falls through
         * to the error branch, as does any other code, and shows the helper's last error message
         * when there is one.
         */
        private void handleLoginResult(String userAccount, WUserSigInfo userSigInfo, int ret)
        {

            mUIHandler.sendEmptyMessage(2);

            if (mLoginHelper == null)
            {
                mLoginHelper = App.getLoginHelper(false);
            }

            if (ret == -1000)
            {
                // 网络错误
                Log.d(TAG, "登录失败（网络不通）");
                showToast(R.string.network_unavailable_toast_tips);
            } else
            {
                if (ret == 2)
                {// 需要展示验证码图片
                    byte[] image_buf = mLoginHelper.GetPictureData(userAccount);
                    if (image_buf != null)
                    {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_buf, 0, image_buf.length);
                        if (bitmap != null)
                        {
                            showVerifyCode(bitmap);
                            return;
                        }
                    }
                } else if (ret == 0)
                {// 登录成功
                    onSuccess(userAccount, userSigInfo);
                    return;
                }

                // 其他异常
                String msg = "";
                ErrMsg errMsg = mLoginHelper.GetLastErrMsg();
                if (errMsg != null)
                {
                    msg = errMsg.getMessage();
                    showToast(msg);
                }
                Log.d(TAG, "登录失败（其他错误）.msg = " + msg);
            }
        }

        /**
         * Cancels an unfinished earlier report so only the newest runs, then passes the account
         * and the code as strings.
         */
        protected void reportLoginResult(String QQnumber, int returnCode)
        {
            if(mReportTask != null && mReportTask.getStatus() != AsyncTask.Status.FINISHED){
                mReportTask.cancel(true);
                mReportTask = null;
            }

            String retCodeStr = Integer.toString(returnCode);
            mReportTask = new ReportLoginTask();
            mReportTask.execute(QQnumber, retCodeStr);
        }

        /**
         * A blank account or null signature only logs and returns, so the screen stays open.
         * Otherwise it refreshes the local session, starts the report and broadcasts the login. It
         * then either returns RESULT_OK with the saved extras or jumps to the target, and
         * finishes. When a target is set, no result is set here.
         */
        private void onSuccess(String userAccount, WUserSigInfo signInfo)
        {
            if (StringUtils.isBlank(userAccount) || signInfo == null)
            {
                Log.d(TAG, "登录完成参数异常（userAccount=" + userAccount + ", sigInfo=" + signInfo + "）");
                return;
            }
            Log.d(TAG, "登录完成（成功）");

            QQBuyUserSession userInfo = refreshLocalUserSession(LoginActivity.this, mLoginHelper, userAccount, signInfo);
            reportLoginResult(userAccount, 0);
            sendLoginBroadcast(LoginActivity.this, userInfo);

            QQBuyLoginUtil.deleteAccountFromDB(LoginActivity.this, userAccount);

            if (StringUtils.isBlank(mTargetName))
            {
                if (mInitedBundle != null)
                {
                    Intent intent = new Intent();
                    intent.putExtras(mInitedBundle);
                    setResult(Activity.RESULT_OK, intent);
                }
                else
                {
                    setResult(Activity.RESULT_OK);
                }
            }
            else
            {
                // 登录成功，统一处理跳转
                V2CommonJumpUtils.go(LoginActivity.this, mTargetName, mInitedBundle);
            }

            finish();
        }

        /**
         * Unlike the St callbacks this does not call super. A code of 2 shows the new picture,
         * with no toast if it cannot be loaded, and 0 returns to page 0 and completes the login.
         * Any other code asks for a fresh picture, which arrives in OnRefreshPictureData, and
         * toasts the last error message.
         */
        @Override
        public void OnCheckPictureAndGetSt(String account, byte[] pictureData, WUserSigInfo sigInfo, int returnCode)
        {
            if (mLoginHelper == null)
            {
                mLoginHelper = App.getLoginHelper(false);
            }

            mUIHandler.sendEmptyMessage(2);

            if (returnCode == 2)
            {// 需要展示验证码图片
                byte[] imageBuf = mLoginHelper.GetPictureData(account);
                if (imageBuf != null)
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuf, 0, imageBuf.length);
                    if (bitmap != null)
                    {
                        showVerifyCode(bitmap);
                    }
                }
            } else if (returnCode == 0)
            {// 登录成功
                hideVerifyCode();

                onSuccess(account, sigInfo);
            } else
            {// 其他错误
                // 刷新图片
                mLoginHelper.RefreshPictureData(account);

                String msg = "";
                ErrMsg errMsg = mLoginHelper.GetLastErrMsg();
                if (errMsg != null)
                {
                    msg = errMsg.getMessage();
                    showToast(msg);
                }
                Log.d(TAG, "登录失败（其他错误）.msg = " + msg);
            }
        }

        /**
         * A code of 0 with a decodable picture shows it; every other case shows an empty image,
         * but the verification page is still displayed.
         */
        @Override
        public void OnRefreshPictureData(String account, byte[] picture, int ret)
        {
            mUIHandler.sendEmptyMessage(2);

            if (ret == 0)
            {
                if (mLoginHelper == null)
                {
                    mLoginHelper = App.getLoginHelper(false);
                }
                byte[] imageBuf = mLoginHelper.GetPictureData(account);
                if (imageBuf != null)
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuf, 0, imageBuf.length);
                    if (bitmap != null)
                    {
                        showVerifyCode(bitmap);
                    } else
                    {
                        showVerifyCode(null);
                    }
                } else
                {
                    showVerifyCode(null);
                }
            } else
            {// 刷新失败，显示空的验证码图片
                showVerifyCode(null);
            }
        }

        /**
         * Moves forward only from page 0, so repeated calls stay on the code page. Each bitmap,
         * even null, is recorded so onDestroy can recycle it.
         */
        private void showVerifyCode(Bitmap codeImg)
        {
            Log.d(TAG, "登录进行中（需要输入验证码）");
            if (mSwitcher.getDisplayedChild() == 0)
            {
                mSwitcher.showNext();
            }

            mVerifyView.setImageBitmap(codeImg);

            if (mVerifyCodeImages == null)
            {
                mVerifyCodeImages = new ArrayList<SoftReference<Bitmap>>();
            }
            mVerifyCodeImages.add(new SoftReference<Bitmap>(codeImg));
        }

        /**
         * Returns to page 0 only when the code page is showing.
         */
        private void hideVerifyCode()
        {
            if (mSwitcher.getDisplayedChild() == 1)
            {
                mSwitcher.showPrevious();
            }
        }

        /**
         * Closes the dialog, shows the helper's last error message if any, and cancels the pending
         * request.
         */
        @Override
        public void OnException(Exception e, int cmd)
        {
            super.OnException(e, cmd);
            mUIHandler.sendEmptyMessage(2);

            Log.d(TAG, "OnException " + cmd);

            if (mLoginHelper == null)
            {
                mLoginHelper = App.getLoginHelper(false);
            }
            String msg = "";
            ErrMsg errMsg = mLoginHelper.GetLastErrMsg();
            if (errMsg != null)
            {
                msg = errMsg.getMessage();
                showToast(msg);
            }
            Log.d(TAG, "登录失败（其他错误）.msg = " + msg);

            mLoginHelper.CancelRequest();
            App.getLoginHelper(true);
        }

        /**
         * Only closes the dialog and logs, so the user stays on the same page without a toast.
         */
        @Override
        public void onNeedReloginWithPasswd(String userAccount, int ret) {
            mUIHandler.sendEmptyMessage(2);
            Log.d(TAG, "登录失败（A2失效）！");
        }
    }
}
