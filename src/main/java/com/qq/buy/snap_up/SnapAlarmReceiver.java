/*
 * Turns a reminder alarm broadcast into a notification. If the intent's extras carry a Snap under
 * "snap", it posts a fixed snap-up reminder that opens SnapUpActivity. Otherwise, an intent with
 * "box_id" and a non-zero "box_time" posts a box reminder that opens MagicBoxActivity, with the
 * box values passed as a parameter string. Any other intent posts nothing.
 */
package com.qq.buy.snap_up;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qq.buy.message.MessageBean;
import com.qq.buy.message.MessageService;

public class SnapAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // 闹铃信息
        SnapListResult.Snap snap = (SnapListResult.Snap)(intent.getExtras().getSerializable("snap"));
        String boxId = intent.getStringExtra("box_id");
        
        if (snap != null) {
            MessageBean mb = new MessageBean();
            mb.setTitle("Q购小秘书");
            mb.setContent("备忘的商品将于3分钟后开抢，祝您好运：）");
            mb.setTipType(4);
            // Snap.hashCode mixes the snap's fields, so two alarms for snaps with the same
            // contents get the same notification id.
            mb.setId(snap.hashCode());
            mb.setDirectJump(true);
            mb.setToActivityClsName("com.qq.buy.snap_up.SnapUpActivity");
            mb.setNeedShowDialog(true);//是否需要弹出对话框
            MessageService.showMessageNotification(context, mb);
            
        }else {
            if(boxId != null){
                // A missing "box_time" extra reads as 0, which the check below treats as nothing
                // to show.
                long ttime = intent.getLongExtra("box_time", 0);
                boolean isFirst = intent.getBooleanExtra("first_time", false);
                String ver = intent.getStringExtra("box_version");
                
                Log.d("test", "@BoxAlarmReceiver---@"+boxId+ttime);
                
                if (ttime != 0L) {
                    MessageBean mb = new MessageBean();
                    mb.setTitle("小秘书");
                    // The "first_time" extra picks the text: true announces the box opening, false
                    // or missing announces a price drop.
                    if(isFirst){
                        mb.setContent("您备忘的魔法礼盒将于3分钟后开启，祝您好运：）");
                    }else{
                        mb.setContent("您备忘的魔法礼盒将于3分钟后降价，祝您好运：）");
                    }
                    
                    mb.setTipType(4);
                    // The id is the box time divided by 1000, so box_time 1500000 gives id 1500.
                    mb.setId((int)(ttime/1000));
                    mb.setDirectJump(true);
                    mb.setToActivityClsName("com.qq.buy.box.MagicBoxActivity");
                    mb.setNeedShowDialog(true);//是否需要弹出对话框
                    //传递参数
                    StringBuilder bstr = new StringBuilder();
                    // Builds query-style params, for example box_id 7, time 1500000 and version 3
                    // give "box_id=7&box_time=1500000&box_version=3"; the version pair is left off
                    // when that extra is absent.
                    bstr.append("box_id").append("=").append(boxId);
                    bstr.append("&").append("box_time").append("=").append(ttime);
                    if(ver != null){
                        bstr.append("&").append("box_version").append("=").append(ver);
                    }
                    mb.setActivityParams(bstr.toString());
                    MessageService.showMessageNotification(context, mb);
                }
            }
        }
    }
}
