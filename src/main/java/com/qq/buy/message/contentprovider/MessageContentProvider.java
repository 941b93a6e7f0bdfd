/*
 * Content provider that stores messages in the single table t_message. It acts on that one table
 * whatever URI it is given. It caps the table near 100 rows by pruning old rows before each
 * insert. Each write announces a change on CONTENT_URI, and query cursors watch the caller's URI
 * for changes.
 */
package com.qq.buy.message.contentprovider;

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

public class MessageContentProvider extends BaseProvider {
	
	// 静态参数
	public static final String AUTHORITY = "com.qq.buy.MessageContentProvider";
	/**
	 * Shared by insert and query, which reassign it on every call; delete and update use a local
	 * handle instead.
	 */
	public static SQLiteDatabase sqlDB;
	
	public static final class MessageColumns implements BaseColumns {
		/**
		 * Root URI of the provider; insert appends the new row id to it, and every change
		 * notification is sent on it.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

		public static final String TABLE_NAME = "t_message";
		public static final String MESSAGE_ID = "message_id";
		public static final String UIN = "uin";
		public static final String TO_ACTIVITY = "to_activity";
		public static final String ACTIVITY_PARAM = "activity_param";
		public static final String NEED_SHOW_DIALOG = "need_show_dialog";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String TIME = "time";
		public static final String MESSAGE_TYPE = "message_type";
	}

	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where clause removes every row, because the arguments go straight to
		// SQLiteDatabase.delete.
		int count = db.delete(MessageColumns.TABLE_NAME, where, whereArgs);
		// Observers of the root URI hear of the change even when nothing matched and count is 0.
		getContext().getContentResolver().notifyChange(MessageColumns.CONTENT_URI, null);
		return count;
	}

	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		sqlDB = dbHelper.getWritableDatabase();
		// Keep only the newest rows: drop everything older than the 99th newest entry
		String sql = "select _id from t_message a where (select count(_id) from t_message where _id > a._id) = 98 ";  
		Cursor tmpCursor = sqlDB.rawQuery(sql, null);  
		if(tmpCursor.getCount() > 0){
			tmpCursor.moveToFirst();
			int keyNum = tmpCursor.getInt(0);
			// With ids 1..150, the query returns 52, the 99th newest, so rows 1..51 go and 99
			// remain; the insert below brings the table to 100. With 98 rows or fewer the query is
			// empty and nothing is pruned.
			String deleteSql = "delete from " + MessageColumns.TABLE_NAME + " where _id < " + keyNum;
			sqlDB.execSQL(deleteSql);
		}
		tmpCursor.close();
		
		// SQLiteDatabase.insert returns -1 on failure, so the check below falls through to the
		// exception.
		long rowId = sqlDB.insert(MessageColumns.TABLE_NAME, "", values);

		// If record is added successfully
		if (rowId > 0) {
			Uri insertUri = ContentUris.appendId(MessageColumns.CONTENT_URI.buildUpon(), rowId).build();
			getContext().getContentResolver().notifyChange(MessageColumns.CONTENT_URI, null);
			return insertUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		sqlDB = dbHelper.getReadableDatabase();
        
		qb.setTables(MessageColumns.TABLE_NAME);

		// The URI's path is ignored, so selection alone decides the rows; grouping and having are
		// not used.
		Cursor c = qb.query(sqlDB, projection, selection, selectionArgs, null, null, sortOrder);

		// Make sure that potential listeners are getting notified
		ContentResolver cr = getContext().getContentResolver();
		c.setNotificationUri(cr, uri);

		return c;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = db.update(MessageColumns.TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(MessageColumns.CONTENT_URI, null);
		return count;
	}
}
