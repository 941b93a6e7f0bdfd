/*
 * Cancel handler for the manual update check dialog; it finishes the given activity.
 */
package com.qq.buy.update;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 手动检查更新（提示用）取消listener
 */
class ManulCheckUpdateCancelListener implements DialogInterface.OnCancelListener {

    final ManulCheckUpdateListener listener;
    final Activity activity;

    /**
     * Constructor.
     */
    ManulCheckUpdateCancelListener(final ManulCheckUpdateListener pListener,
            final Activity activity) {
        listener = pListener;
        this.activity = activity;
    }

    /**
     * Backing out of the dialog closes the activity, not just the prompt.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // 关闭当前activity
        activity.finish();
    }
}
