/*
 * Base for background tasks owned by a BaseActivity. Before running, it checks the network: with
 * no connection it shows a toast and cancels; otherwise it may show a progress dialog, with this
 * task as its cancel listener. Dismissing the dialog cancels the task. After a normal finish or a
 * cancellation, dialog 0 is dismissed unless the activity is finishing. Subclasses supply
 * doInBackground.
 */
package com.qq.buy.base;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.qq.buy.util.SysUtil;

/**
 * 执行时可显示进度对话框的异步任务
 */
public abstract class AsyncTaskWithProgress extends AsyncTask<Object, Object, Object>
        implements DialogInterface.OnCancelListener {

    /** 宿主Activity */
    protected final BaseActivity mOwner;

    /** 日志标签 */
    protected final String TAG;

    /**  加载进度是否显示浮窗 */
    protected final boolean mShowProgress;

    /**
     * @param owner ：所属activity
     * @param showProgress ：是否显示进度条
     */
    public AsyncTaskWithProgress(BaseActivity owner, boolean showProgress) {
        mOwner = owner;
        // Log messages are tagged with the owning activity's class name.
        TAG = owner.getClass().getName();
        mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if(!SysUtil.isNetworkAvaliable(mOwner)) {// 判断是否有网络连接
            onNetworkUnavailable();
        } else {
            onLoading();
            super.onPreExecute();
        }
    }

    /**
     * 网络不可用
     */
    protected void onNetworkUnavailable() {
        // 无网络连接，提示并取消任务
        mOwner.showNetworkUnavailableToast(2000);
        // A finished task is not cancelled again.
        if (getStatus() != Status.FINISHED) {
            cancel(true);
        }
    }

    /**
     * 正在加载
     */
    protected void onLoading() {
        if (mShowProgress) {
            // 显示进度对话框
            mOwner.showProgressDialog(this, true);
        }
    }

    /**
     * 加载完成
     */
    protected void onLoaded() {
        // Dialogs are not touched once the activity is finishing; dismissal errors are only
        // logged.
        if (mShowProgress && !mOwner.isFinishing()) {
            try{
                mOwner.dismissDialog(0);
            } catch (Exception e){
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        onLoaded();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task ends here instead of in onPostExecute, so the dialog is closed here
        // too.
        if (mShowProgress && !mOwner.isFinishing()) {
            try{
                mOwner.dismissDialog(0);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog cancels the task with interruption, which leads to onCancelled.
        cancel(true);
    }
}
