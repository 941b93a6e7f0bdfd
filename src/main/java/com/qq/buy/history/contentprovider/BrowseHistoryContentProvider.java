/*
 * A content provider over the single table t_browse_history, opened through BaseProvider's
 * dbHelper. Delete, insert and update pass the caller's clauses straight to SQLiteDatabase and
 * then notify observers of CONTENT_URI. query hands back a cursor that watches the caller's uri.
 */
package com.qq.buy.history.contentprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.qq.buy.base.BaseProvider;

/**
 * 浏览记录。Every operation works on the single table t_browse_history, which BaseProvider
 * creates; the uri argument never selects a row or a table.
 */
public class BrowseHistoryContentProvider extends BaseProvider {

	// 静态参数
	public static final String AUTHORITY = "com.qq.buy.BrowseHistoryContentProvider";

	public static final class BrowseHistoryColumns {
		/**
		 * The base uri, with no path. Inserted rows get their id appended to it.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

		public static final String TABLE_NAME = "t_browse_history";
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where deletes every row; the notification below is sent even when no row matched.
		int count = db.delete(BrowseHistoryColumns.TABLE_NAME, where, whereArgs);
		getContext().getContentResolver().notifyChange(BrowseHistoryColumns.CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any uri.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns −1 on failure, which falls through to the exception below.
		long rowId = db.insert(BrowseHistoryColumns.TABLE_NAME, "", values);

		// If record is added successfully
		if (rowId > 0) {
			Uri insertUri = ContentUris.appendId(BrowseHistoryColumns.CONTENT_URI.buildUpon(), rowId).build();
			getContext().getContentResolver().notifyChange(BrowseHistoryColumns.CONTENT_URI, null);
			return insertUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		qb.setTables(BrowseHistoryColumns.TABLE_NAME);

		// There is no grouping and no having clause. Selection, arguments and sort order come
		// unchanged from the caller.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Make sure that potential listeners are getting notified
		ContentResolver cr = getContext().getContentResolver();
		// The cursor watches the uri the caller passed in, while writes notify CONTENT_URI.
		c.setNotificationUri(cr, uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// As with delete, a null selection updates every row and observers are notified whatever
		// the count.
		int count = db.update(BrowseHistoryColumns.TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(BrowseHistoryColumns.CONTENT_URI, null);
		return count;
	}
}
