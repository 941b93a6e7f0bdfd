/*
 * Starts MessageService when the device finishes booting, but only while the stored auto_ntf
 * setting is on. The setting is read before the action is checked, so every other broadcast is
 * ignored after that read.
 */
package com.qq.buy.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qq.buy.setting.SettingInfo;
import com.qq.buy.setting.SettingStorageUtils;

public class MessageRelatedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SettingInfo info = SettingStorageUtils.readFromSp(context);
		if(!info.auto_ntf){
			return;
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent mservice = new Intent(context, MessageService.class);
			context.startService(mservice);
		}
		
	}

}
