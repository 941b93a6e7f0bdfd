/*
 * Handles the buttons of the forced update dialog: the positive button installs an already
 * downloaded package when UpdateChecker finds one, or else starts a download, and the negative
 * button finishes the owning activity.
 */
package com.qq.buy.update;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 自动检查并强制更新listener
 * 
 */
public class ForceUpdateDialogListener implements DialogInterface.OnClickListener {
    
    private Activity owner = null;

    //升级信息
    private UpdateInfo mUpdateInfo ;
    /**
     * 构造方法传入activity,以更新用
     * 
     * @param activity 调用checkListener的activity
     */
    public ForceUpdateDialogListener(final Activity activity) {
        this.owner = activity;
    }

    /**
     * Must be called before the dialog is clicked; onClick passes this value to UpdateChecker
     * unchanged.
     */
    public void setUpdateInfo(UpdateInfo updateinfo){
        this.mUpdateInfo = updateinfo;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // 安装已经下载的软件或注册下载监听，如果发现有未安装包，安装，返回不再检查
                if (UpdateChecker.checkHasUninstallApk(mUpdateInfo,owner)) {
                        // 安装
                        UpdateChecker.installApk(owner);
                        // Returns without finishing the activity on both positive paths, so only
                        // refusing closes it.
                        return;
                    }
                    // 下载最新版
                    UpdateChecker.downloadApk(mUpdateInfo,owner);
                    return;
            case DialogInterface.BUTTON_NEGATIVE:
                // 关闭当前的activity
                owner.finish();
                break;
            default:
                break;
        }
    }
}
