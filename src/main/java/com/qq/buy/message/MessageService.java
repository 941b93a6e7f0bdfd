/*
 * Polls a server in the background for one global and one personal message, stores each message
 * received in a content provider, reports it back, shows it as a notification, and then schedules
 * the next poll with an alarm. Each start command launches a MessagePollingTask thread, unless the
 * service is being destroyed. That thread calls work for the global type, clears the local file
 * cache, and then calls work for the personal type. work checks the auto-notify setting, fetchMsg
 * does the HTTP fetch and saves the result, and showMessageNotification posts it. The thread then
 * calls notifyChange on the service, which sets an alarm one polling period ahead and stops the
 * service. The last message id seen for each type is kept in shared preferences and sent with the
 * next request.
 */
package com.qq.buy.message;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.bean.UserInfo;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.common.PageIds;
import com.qq.buy.login.LoginRecord;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.message.contentprovider.MessageContentProvider;
import com.qq.buy.setting.SettingInfo;
import com.qq.buy.setting.SettingStorageUtils;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.id.UUIDCreator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MessageService extends Service implements Vistor {
    /**
     * 日志标志
     */
    private static final String TAG = "MessageService";

    /**
     * The two polling types; the value is sent as the "type" parameter and also picks which
     * last-id preference key is read and written.
     */
    public static final int GLOBLE_MESSAGE_TYPE = 0;
    public static final int SELF_MESSAGE_TYPE = 1;

    /**
     * 通知编号
     */
    public static int MSG_NOTIFY_IDENTIFIER = 19841010;

    /**
     * The preference file and the per-type keys that hold the last message id received; a missing
     * key reads as 0.
     */
    public static final String NAME_OF_PREFERENCES = "com.qq.buy.message";
    public static final String LAST_MSG_ID_KEY = "_last_message_id_";
    public static final String LAST_SELF_MSG_ID_KEY = "_last_self_message_id_";

    /**
     * The extra under which the serialized MessageBean travels to MainHomeActivity when the
     * notification is tapped.
     */
    public static final String MSG_NOTIFY_DATA_KEY = "_message_service_data_intent_key";

    // 线程的休眠时间
    public static long SleepMilliSeconds = 1000 * 10;
    // 手机提示横幅的标识
    private static int MESSAGE_INC_ID = 1;
    /**
     * Static so that showMessageNotification can run from the static work path; it is nulled on
     * destroy and fetched again lazily when next needed.
     */
    private static NotificationManager notificationManager = null;
    /**
     * Set in onDestroy so that a start command arriving later does not spawn another polling
     * thread; onCreate resets it to false.
     */
    private boolean timerCanceled = false;

    /**
     * Guards the timerCanceled check and the two notification counters that are incremented
     * together.
     */
    private static Object sLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "开启消息服务……");
        timerCanceled = false;

        //消息横幅管理
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);

        // Each start command creates a new thread, so repeated starts can overlap; because work is
        // static synchronized, their fetches run one at a time.
        synchronized (sLock) {
            if (!timerCanceled) {
                new MessagePollingTask(this).start();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent is not
        // read here, so a null redelivered intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "销毁消息服务……");
        timerCanceled = true;
        notificationManager = null;
        super.onDestroy();
    }

    /**
     * 工作
     */
    public static synchronized void work(Context context, int type) {
        // With no saved settings or auto-notify off, nothing is fetched, so the stored last-id is
        // not advanced either.
        SettingInfo info = SettingStorageUtils.readFromSp(context);
        if (info == null || !info.auto_ntf) {
            //未设置自动提醒，不提醒
            return;
        }

        MessageBean msgBean = fetchMsg(context, type);
        if (msgBean != null) {
            showMessageNotification(context, msgBean);
        }
    }

    /**
     * 获取消息
     */
    public static MessageBean fetchMsg(Context context, int type) {
        MessageBean msgBean = null;
        if (!SysUtil.isNetworkAvaliable(context)) {
            //网络不可用
            Log.d(TAG, "网络不可用");
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(NAME_OF_PREFERENCES,
                Context.MODE_PRIVATE);

        QQBuyUserSession session = new QQBuyUserSession(context);

        // A type other than the two constants sends lastMsgId 0 and saves no id afterwards.
        int lastMsgId = 0;
        if (type == GLOBLE_MESSAGE_TYPE) {
            lastMsgId = sp.getInt(LAST_MSG_ID_KEY, 0);
        } else if (SELF_MESSAGE_TYPE == type) {
            lastMsgId = sp.getInt(LAST_SELF_MSG_ID_KEY, 0);
        }

        // The page id is sent as pgid and is also folded into the ptag value below.
        int pageId = PageIds.PGIDS.get("MessageService");
        App app = App.getApp();

        if (app == null) {
            return null;
        }

        // QUA and UUID are filled lazily so that the fetch URL always carries them.
        if (StringUtils.isBlank(app.getQUA())) {
            app.QUA = SysUtil.getQUA(app.getApplicationContext(), null);
        }

        if (StringUtils.isBlank(app.getUUID())) {
            SysUtil.UUID = UUIDCreator.getDeviceUuid(app.getApplicationContext());
            app.UUID = SysUtil.UUID;
        }

        // Stays empty if encoding fails, which yields "qua=" in both the fetch and the report
        // URLs.
        String quaEncodeForMsgServ = "";
        try {
            quaEncodeForMsgServ = URLEncoder.encode(app.getQUA(), "utf-8");

        } catch (UnsupportedEncodingException e) {

            Log.d(TAG, e.getMessage(), e);
        }

        String url = app.getEnv().getServerUrl() + "msg/fetch.xhtml?qua="
                + quaEncodeForMsgServ + "&uuid=" + app.getUUID();

        String uk = session.getLoginToken(context);
        String mk = session.getMoblieKey();
        String currentUin = "";

        // With a login token, the current session's QQ number is used; without one, the most
        // recent account in the login history is used, and the uin stays empty if there is none.
        if (StringUtils.isNotBlank(uk)) {
            //已经登录
            currentUin = session.getUserQQNum();
        } else {
            //未登录，获取上次登录的UIN
            List<LoginRecord> records = QQBuyLoginUtil.getAccountHistory(context, 1);
            if (records != null && records.size() == 1) {
                LoginRecord record = records.get(0);
                if (record != null) {
                    currentUin = record.account;
                }
            }
        }

        UserInfo info = null;

        if (StringUtils.isNotBlank(currentUin)) {
            //用户已登录或有登录记录，可取到用户基本信息,调用接口
            info = app.getUserInfo(currentUin);
        }
        // Seven fixed pairs plus the two colour pairs when user info is found, so at most nine
        // entries.
        List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(9);

        paramList.add(new BasicNameValuePair("uk", uk));
        paramList.add(new BasicNameValuePair("uin", currentUin));
        paramList.add(new BasicNameValuePair("mk", mk));
        paramList.add(new BasicNameValuePair("lastMsgId", Integer.toString(lastMsgId)));
        paramList.add(new BasicNameValuePair("pgid", Integer.toString(pageId)));
        paramList.add(new BasicNameValuePair("type", Integer.toString(type)));
        String ptag = PageIds.getPtag(0,0,pageId,1);
        paramList.add(new BasicNameValuePair("ptag", ptag));
        if (info != null) {
            paramList.add(new BasicNameValuePair("cl", "" + info.colorLevel));
            paramList.add(new BasicNameValuePair("cs", "" + info.colorState));
        }
        // 前三项为uk、uin、mk，不写入日志
        Log.d(TAG, ">>> paramList:" + paramList.subList(3, paramList.size()).toString());

        try {
            long start = System.currentTimeMillis();
            String msgStr = HttpUtils.downloadUrlByPost(context, url, paramList);
            long delta = System.currentTimeMillis() - start;
            Log.d(TAG, "<<< cost:" + delta);
            Log.d(TAG, "msgStr:" + msgStr);
            if (StringUtils.isBlank(msgStr)) {
                return null;
            }
            JSONObject body = new JSONObject(msgStr);
            // optLong returns the -100 default when "id" is not a number, so both a missing id and
            // a non-numeric id yield null.
            if (!body.has("id")) {
                return null;
            } else {
                long msid = body.optLong("id", -100);
                if (msid == -100) {
                    return null;
                }
            }
            // getInt, getString and getBoolean throw JSONException if a required field is missing;
            // msgBean is assigned only after all of them succeed, so a partial response leaves it
            // null and no id is saved.
            MessageBean parsed = new MessageBean();
            parsed.setType(type);
            parsed.setId(body.getInt("id"));
            parsed.setTitle(body.getString("title"));
            parsed.setContent(body.getString("content"));
            parsed.setNeedShowDialog(body.getBoolean("needShowDialog"));
            parsed.setTipType(body.getInt("tipType"));
            msgBean = parsed;
            if (body.has("toActivityClsName")) {// activity的cls name
                msgBean.setToActivityClsName(body.getString("toActivityClsName"));
            }
            if (body.has("activityParams")) {   //activity的参数，json字符串
                msgBean.setActivityParams(body.getString("activityParams"));
            }

            // A global message is stored with an empty uin; a personal one is tied to the
            // logged-in account or, if not logged in, to the last account in the history.
            if (type == GLOBLE_MESSAGE_TYPE) {
                //非个人消息没有uin
                msgBean.setUin("");
            } else if (SELF_MESSAGE_TYPE == type) {
                //获取uin
                if (StringUtils.isBlank(session.getLoginToken(context))) {
                    //未登录，使用上次登录的UIN
                    msgBean.setUin(currentUin);
                } else {
                    //已登录，ukey存在,获取用户当前UIN
                    msgBean.setUin(session.getUserQQNum());
                }
            }

            // 秒计时
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            msgBean.setTime(format.format(date));
            //保存消息
            ContentValues values = new ContentValues();
            values.put("message_id", msgBean.getId());
            // The message_type column stores the tipType, not the polling type.
            values.put("message_type", msgBean.getTipType());
            values.put("title", msgBean.getTitle());
            values.put("content", msgBean.getContent());
            values.put("need_show_dialog", msgBean.isNeedShowDialog() ? 1 : 0);
            values.put("to_activity", msgBean.getToActivityClsName());
            values.put("activity_param",
                    msgBean.getActivityParams());
            values.put("uin", msgBean.getUin());
            values.put("time", msgBean.getTime());

            context.getContentResolver().insert(
                    MessageContentProvider.MessageColumns.CONTENT_URI, values);

            //上报消息状态
            StringBuilder sb = new StringBuilder();
            sb.append(app.getEnv().getPpServerUrl())
                    .append("itil/report.xhtml?t=1")
                    .append("&qua=").append(quaEncodeForMsgServ)
                    .append("&uuid=").append(app.getUUID())
                    .append("&msgId=").append(msgBean.getId())
                    .append("&msgType=").append(type)
                    .append("&msgTitle=").append(URLEncoder.encode(msgBean.getTitle(), "utf-8"));
            // The login token and mobile key go in the body, as in the fetch above, not in the URL.
            List<BasicNameValuePair> reportParams = new ArrayList<BasicNameValuePair>(2);
            reportParams.add(new BasicNameValuePair("uk", session.getLoginToken(context)));
            reportParams.add(new BasicNameValuePair("mk", session.getMoblieKey()));
            HttpUtils.downloadJsonByPost(context, sb.toString(), reportParams);
        } catch (Exception e) {
            if (e != null) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        //后台线程，可以无需异步执行
        if (msgBean != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (type == GLOBLE_MESSAGE_TYPE) {
                editor.putInt(LAST_MSG_ID_KEY, msgBean.getId());
            } else if (SELF_MESSAGE_TYPE == type) {
                editor.putInt(LAST_SELF_MSG_ID_KEY, msgBean.getId());
            }
            editor.commit();
        }
        return msgBean;
    }

    /**
     * Can run with any Context; it falls back to the context's NotificationManager when the
     * service's cached one is null.
     */
    public static void showMessageNotification(Context context, MessageBean message) {
        if (message == null) {
            //找不到消息
            return;
        }

        NotificationManager manager = notificationManager;
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager = manager;
        }

        // This legacy object only holds the icon, ticker, time and defaults, which are copied into
        // the Builder-made notification below.
        Notification noti = new Notification(R.drawable.icon, message.getTitle(), System.currentTimeMillis());
        noti.flags = Notification.FLAG_AUTO_CANCEL;

        // 添加声音提示
        switch (message.getTipType()) {
            case 2:
                noti.defaults = Notification.DEFAULT_SOUND;
                break;
            case 3:
                noti.defaults = Notification.DEFAULT_VIBRATE;
                break;
            case 4:
                noti.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                break;
        }

        Intent intent = new Intent(context, MainHomeActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putSerializable(MSG_NOTIFY_DATA_KEY, message);
        intent.putExtras(bundle);
        int requestCode;
        int notifyId;
        // Both counters increase once per notification, so the first call gets requestCode 1 and
        // id 19841010 and the next gets 2 and 19841011. Distinct request codes keep
        // FLAG_UPDATE_CURRENT from overwriting an earlier notification's message extra, and
        // distinct ids stop a new notification from replacing the previous one.
        synchronized (sLock) {
            requestCode = MESSAGE_INC_ID++;
            notifyId = MSG_NOTIFY_IDENTIFIER++;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        noti = new Notification.Builder(context).setSmallIcon(noti.icon).setTicker(noti.tickerText).setWhen(noti.when)
                .setDefaults(noti.defaults).setAutoCancel(true).setContentTitle(message.getTitle())
                .setContentText(message.getContent()).setContentIntent(contentIntent).build();
        manager.notify(notifyId, noti);
    }

    /**
     * 消息轮询任务
     */
    class MessagePollingTask extends Thread {
        private Vistor vistor;

        public MessagePollingTask(Vistor vistor) {
            this.vistor = vistor;
        }

        /**
         * 运行
         */
        public void run() {
            // An exception in the global pass skips the cache clear and the personal pass, but the
            // callback below still runs.
            try {
                work(MessageService.this,GLOBLE_MESSAGE_TYPE);
                //清空缓存
                LocalFileCache.clear();
                //获取个人消息
                work(MessageService.this,SELF_MESSAGE_TYPE);
            } catch (Exception e) {
                if (e != null) {
                    Log.d(TAG, e.getLocalizedMessage(), e);
                }
            }

            // Runs on this worker thread after both passes, whether or not a message arrived.
            if (vistor != null) {
                vistor.notifyChange();
            }
        }
    }

    /* -----------------------------自定义定时-------------------------------- */
    private long pollingPeriodInMilliSeconds = 1000 * 60 * 60;//轮询间隔时间（单位毫秒）

    /**
     * 设置轮询间隔时间
     */
    public void setPollingPeriodInMilliSeconds(long pollingPeriodInMilliSeconds) {
        // Only read when notifyChange schedules the next alarm.
        this.pollingPeriodInMilliSeconds = pollingPeriodInMilliSeconds;
    }

    /**
     * 改变
     */
    public void notifyChange() {
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, MessageService.class);
        // Request code 0 with the same intent yields an equal PendingIntent each time, so
        // alarm.set replaces any earlier pending alarm instead of adding another.
        PendingIntent operation = PendingIntent.getService(this, 0, intent,
                0);
        final long interval = pollingPeriodInMilliSeconds;
        final long triggerAtTime = System.currentTimeMillis() + interval;

        // RTC does not wake the device; the alarm fires once the device is next awake.
        alarm.set(AlarmManager.RTC, triggerAtTime, operation);
        // Stopping triggers onDestroy, which sets timerCanceled; when the alarm restarts the
        // service, onCreate clears it and a new round begins.
        stopSelf();
    }

}
