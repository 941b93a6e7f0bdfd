/*
 * Clears all saved recharge history by deleting every row from the recharge content provider's
 * mobile, QQ service and game tables. The null selection means no row is filtered out.
 */
package com.qq.buy.recharge;

import android.app.Activity;
import android.content.ContentResolver;

import com.qq.buy.recharge.contentprovider.RechargeContentProvider;

public class RechargeUtil {
    
    /**
     * 清除充值记录信息
     * @param activity Activity实例
     */
    public static void clearHistoryDb(Activity activity) {
        ContentResolver contentresolver;
        contentresolver = activity.getContentResolver();
        contentresolver.delete(RechargeContentProvider.RechargeColumns.CONTENT_URI_MOBILE, null, null);
        contentresolver.delete(RechargeContentProvider.RechargeColumns.CONTENT_URI_QQ_SERVICE, null, null);
        contentresolver.delete(RechargeContentProvider.RechargeColumns.CONTENT_URI_GAME, null, null);
    }
}
