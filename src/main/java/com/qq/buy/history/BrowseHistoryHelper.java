/*
 * Records one viewed item in the browse history provider. The provider ends up with one row for
 * that item code, however often the item is saved.
 */
package com.qq.buy.history;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.qq.buy.history.contentprovider.BrowseHistoryContentProvider;

/**
 * 插入历史浏览记录操作类
 */
public class BrowseHistoryHelper {
	private Context ctx ;
	public BrowseHistoryHelper(Context ctx) {
		this.ctx = ctx;
	}
	/**
	 * Deletes every row with the same item code, of any item type, then inserts the new row, so a
	 * revisited item carries its latest lastModifyTime. A null bean is logged and skipped.
	 */
	public void saveGoodInfoToDB(BrowseHistoryBean bhb){
		
		if (bhb == null) {
			Log.d("saveGoodInfoToDB", "history is null");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("Fitem_code", bhb.itemCode);
		values.put("Fitem_title", bhb.itemTitle);
		values.put("Fqq_price", bhb.qqPrice);
		values.put("Fsale_attr_desc", bhb.saleAttrDesc);
		values.put("Fimg_url", bhb.imgUrl);
		values.put("Fitem_type", bhb.itemType);
		values.put("Flast_modify_time", bhb.lastModifyTime);
		
		ContentResolver contentResolver = ctx.getContentResolver();
		
		try {
			// The delete runs before the insert so the new row never sits beside an older copy of
			// the same item. A provider exception is logged and not rethrown.
			contentResolver.delete(BrowseHistoryContentProvider.BrowseHistoryColumns.CONTENT_URI, "Fitem_code=?", new String[]{bhb.itemCode});
			
			contentResolver.insert(
					BrowseHistoryContentProvider.BrowseHistoryColumns.CONTENT_URI, values);
		} catch (Exception e) {
			if(e!=null){
				Log.d("saveGoodInfoToDB", String.valueOf(e.getMessage()));
			}
		}
	}
}
