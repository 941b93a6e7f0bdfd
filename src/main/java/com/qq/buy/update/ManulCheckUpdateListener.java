/*
 * Reports the result of an update check the user asked for, choosing the dialog by
 * updateinfo.flag. Flag 1 offers an optional update. Flag 2 offers an important one whose cancel
 * goes to ManulCheckUpdateCancelListener. Any other value says the app is already the latest
 * version.
 */
package com.qq.buy.update;

import android.app.Activity;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;

/**
 * 手动检查更新listener：没有更新时也提示
 */
public class ManulCheckUpdateListener implements CheckListener {

	@Override
	public void onPostExecute(final Activity activity, final UpdateInfo updateinfo) {
		// A failed check arrives as null and shows nothing here; UpdateTask already shows a toast
		// for the failure when showErr is set.
		if (updateinfo == null) {
			return;
		}
		// The activity must be a BaseActivity, or this cast throws.
		BaseActivity owner = (BaseActivity) activity;
		String cfmText = activity.getString(R.string.qgo_ok);
		String cancelText = activity.getString(R.string.qgo_cancel);
		switch (updateinfo.flag) {
		case 1: {
			// 有更新，但不强制
			UpdateDialogListener updateDialog = new UpdateDialogListener(activity);
			updateDialog.setUpdateInfo(updateinfo);
			owner.showYesNoDialog(activity.getString(R.string.update_found), updateinfo.tips, cfmText, cancelText,
					updateDialog, null);
			break;
		}
		case 2: {
			// 重要更新，不更新则关闭当前界面
			ForceUpdateDialogListener dialogListener = new ForceUpdateDialogListener(activity);
			dialogListener.setUpdateInfo(updateinfo);
			owner.showYesNoDialog(activity.getString(R.string.update_found_important), updateinfo.tips, cfmText,
					cancelText, dialogListener, new ManulCheckUpdateCancelListener(this, activity));
			break;
		}
		default:
			// 已经是最新版本
			owner.showAlertDialog(activity.getString(R.string.update_not_found),
					activity.getString(R.string.update_already_latest), cfmText, null, null);
			break;
		}
	}
}
