/*
 * Callback that receives the activity and the UpdateInfo once an update check finishes.
 */
package com.qq.buy.update;

import android.app.Activity;

/**
 * 检查更新监听接口
 */
public interface CheckListener {

    void onPostExecute(Activity activity, UpdateInfo updateinfo);
}
