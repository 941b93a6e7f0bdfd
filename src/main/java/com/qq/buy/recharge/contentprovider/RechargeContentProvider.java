/*
 * Maps three fixed content URIs onto three SQLite tables (mobile, QQ service and game recharge
 * records) through the database helper inherited from BaseProvider. Each operation picks its table
 * by exact equality between the incoming Uri and a RechargeColumns constant, so a Uri with an
 * appended id or any other path matches none of them. Delete and update notify observers of the
 * incoming Uri only when rows changed, and insert notifies the per-row Uri it returns. Query
 * results carry the incoming Uri as their notification Uri, so open cursors learn of later
 * changes.
 */
package com.qq.buy.recharge.contentprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.qq.buy.base.BaseProvider;

public class RechargeContentProvider extends BaseProvider
{
	/**
	 * Public and static, so it is shared by every instance and by outside code; only insert
	 * assigns it, on each call.
	 */
	public static SQLiteDatabase sqlDB;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// The URI is compared by value with the RechargeColumns constants to select a table. Any
		// other Uri deletes nothing and returns 0.
		int count = RechargeColumns.CONTENT_URI_MOBILE.equals(uri) ? 
				dbHelper.getWritableDatabase().delete("t_mobile", selection, selectionArgs) : 
				RechargeColumns.CONTENT_URI_QQ_SERVICE.equals(uri) ?
				dbHelper.getWritableDatabase().delete("t_qqservice", selection, selectionArgs) : RechargeColumns.CONTENT_URI_GAME.equals(uri) ? 
				dbHelper.getWritableDatabase().delete("t_game", selection, selectionArgs) : 0;
		// Observers are told only when at least one row was actually removed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any Uri.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Stays 0 when the Uri matches no table, which sends control to the exception below.
		long rowId = 0;
		
		sqlDB = dbHelper.getWritableDatabase();
		
		if (RechargeColumns.CONTENT_URI_MOBILE.equals(uri)) {
			rowId = sqlDB.insert("t_mobile", "", values);
		} else if (RechargeColumns.CONTENT_URI_QQ_SERVICE.equals(uri)) {
			rowId = sqlDB.insert("t_qqservice", "", values);
		} else if (RechargeColumns.CONTENT_URI_GAME.equals(uri)) {
			rowId = sqlDB.insert("t_game", "", values);
		}
		
		// SQLiteDatabase.insert returns -1 on failure, so this test rejects both a failed insert
		// and an unmatched Uri.
		if (rowId > 0) {
			Uri insertUri = ContentUris.appendId(RechargeColumns.CONTENT_URI_MOBILE.buildUpon(), rowId).build();
            if (RechargeColumns.CONTENT_URI_MOBILE.equals(uri)) {
            	insertUri = ContentUris.appendId(RechargeColumns.CONTENT_URI_MOBILE.buildUpon(), rowId).build();
    		} else if (RechargeColumns.CONTENT_URI_QQ_SERVICE.equals(uri)) {
    			insertUri = ContentUris.appendId(RechargeColumns.CONTENT_URI_QQ_SERVICE.buildUpon(), rowId).build();
    		} else if (RechargeColumns.CONTENT_URI_GAME.equals(uri)) {
    			insertUri = ContentUris.appendId(RechargeColumns.CONTENT_URI_GAME.buildUpon(), rowId).build();
    		}
            getContext().getContentResolver().notifyChange(insertUri, null);

            return insertUri;
        }
		
		// Unmatched or failed inserts raise an exception instead of returning null.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		if (RechargeColumns.CONTENT_URI_MOBILE.equals(uri)) {
			qb.setTables("t_mobile");
		} else if (RechargeColumns.CONTENT_URI_QQ_SERVICE.equals(uri)) {
			qb.setTables("t_qqservice");
		} else if (RechargeColumns.CONTENT_URI_GAME.equals(uri)) {
			qb.setTables("t_game");
		}
		
		// No grouping or having clause is applied; selection and sort order pass through from the
		// caller unchanged.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,null, sortOrder);
		ContentResolver resolver = getContext().getContentResolver();
        // Binds the cursor to the same Uri that delete and update notify, so observers of this
        // cursor hear of those changes.
        c.setNotificationUri(resolver, uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Same matching as delete. An unmatched Uri updates nothing and returns 0.
		int count = RechargeColumns.CONTENT_URI_MOBILE.equals(uri) ? 
				dbHelper.getWritableDatabase().update("t_mobile", values, selection, selectionArgs) : 
				RechargeColumns.CONTENT_URI_QQ_SERVICE.equals(uri) ?
				dbHelper.getWritableDatabase().update("t_qqservice", values, selection, selectionArgs) : RechargeColumns.CONTENT_URI_GAME.equals(uri) ? 
				dbHelper.getWritableDatabase().update("t_game", values, selection, selectionArgs) : 0;
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
	
	/**
	 * Holds the three table URIs that every operation above compares against; BaseColumns
	 * contributes the standard _ID and _COUNT column names.
	 */
	public static final class RechargeColumns implements BaseColumns 
	{
		public static final Uri CONTENT_URI_MOBILE = Uri.parse("content://com.qq.buy.RechargeContentProvider/mobile");
		public static final Uri CONTENT_URI_QQ_SERVICE = Uri.parse("content://com.qq.buy.RechargeContentProvider/qqservice");
		public static final Uri CONTENT_URI_GAME = Uri.parse("content://com.qq.buy.RechargeContentProvider/game");
    }
}
