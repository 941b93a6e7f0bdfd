/*
 * Shows the update prompt after an update check has finished, choosing the dialog from the flag in
 * the UpdateInfo. A null UpdateInfo does nothing. Otherwise the MainHomeActivity flag is set
 * before the flag is examined, so even a result that shows no dialog counts as checked. Each
 * dialog gets its own click listener holding the UpdateInfo, and that listener runs the install or
 * download.
 */
package com.qq.buy.update;

import android.app.Activity;
import android.content.DialogInterface;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.main.MainHomeActivity;

/**
 * 自动检查并更新listener，只提示一次
 * 
 */
public class AutoCheckUpdateListener implements CheckListener {

    /**
     * post 执行
     */
    @Override
    public void onPostExecute(final Activity activity, final UpdateInfo updateinfo) {
        // 在post执行方法里弹出提示窗口
        if (updateinfo != null) {
            /*
             * 传入updateinfo后，检查更新提示   
             */
            // 提示标题
            String title = null;
            // 提示内容
            String msg = null;

            // 按钮内容
            String cfmText = activity.getString(R.string.qgo_ok);
            // The activity must be a BaseActivity. Only MainHomeActivity keeps the checked flag
            // here; the older homes (V1, V3) ask again on their next resume.
            String cancelText = activity.getString(R.string.qgo_cancel);
            
            //已经检测过
            if (activity instanceof MainHomeActivity) ((MainHomeActivity)activity).setsUpdateChecked(true);
            // Any flag other than 1 or 2 falls to default and shows nothing.
            switch (updateinfo.flag) {
                case 1:
                    // 有更新，但不强制
                    title = activity.getString(R.string.update_found);
                    msg = updateinfo.tips;
                    // No cancel listener is passed, so backing out of the optional dialog just
                    // closes it and the activity keeps running.
                    UpdateDialogListener updateDialog = new UpdateDialogListener(activity);
                    updateDialog.setUpdateInfo(updateinfo);
                    ((BaseActivity)activity).showYesNoDialog(
                                title, msg, cfmText, cancelText,
                                updateDialog,
                                null);
                    break;
                case 2:
                    // 重要更新，必须更新，否则关闭应用
                    title = activity.getString(R.string.update_found_important);
                    msg = updateinfo.tips;
                    ForceUpdateDialogListener dialogListener = new ForceUpdateDialogListener(activity);
                    dialogListener.setUpdateInfo(updateinfo);
                    ((BaseActivity)activity).showYesNoDialog(
                                title, msg, cfmText, cancelText,
                                dialogListener,
                                new DialogInterface.OnCancelListener(){
                                    
                            // Cancelling the forced dialog finishes the activity, just as its
                            // negative button does in ForceUpdateDialogListener, so the activity
                            // cannot be kept open without accepting.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.finish();
                                
                            }});
                    break;
                default:
                    break;
            }
        }
    }

}
