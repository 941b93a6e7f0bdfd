/*
 * Handles the optional update dialog: the positive button installs an already downloaded package
 * when UpdateChecker finds one, and otherwise starts a download.
 */
package com.qq.buy.update;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 自动检查并提示更新，不强制listener
 * 
 */
public class UpdateDialogListener implements DialogInterface.OnClickListener {

    private Activity owner = null;
    
    //升级信息
    private UpdateInfo mUpdateInfo ;
    /**
     * 构造方法传入owner
     * 
     * @param activity 调用checkListener的activity
     */
    public UpdateDialogListener(final Activity activity) {
        this.owner = activity;
    }

    /**
     * Must be set before the user taps the positive button, since onClick hands it straight to
     * UpdateChecker.
     */
    public void setUpdateInfo(UpdateInfo updateinfo){
        this.mUpdateInfo = updateinfo;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts; the negative button does nothing here, and the activity
        // stays open.
        switch (which) {
        // 如果用户选择是
            case DialogInterface.BUTTON_POSITIVE:
                // 安装已经下载的软件或注册下载监听，如果发现有未安装包，安装
                if (UpdateChecker.checkHasUninstallApk(mUpdateInfo,owner)) {
                    // 安装
                    UpdateChecker.installApk(owner);
                } else {
                    UpdateChecker.downloadApk(mUpdateInfo,owner);
                }
                break;
            default:
                break;
        }

    }

}
