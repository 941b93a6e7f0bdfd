/*
 * Exposes the single TABLE_NAME table of the login database through a ContentResolver, with the
 * database opened through dbHelper from BaseProvider. Every operation ignores the path of the
 * passed Uri and works on that table. Insert builds a row Uri and announces the change, and query
 * registers the returned cursor for change notices on the queried Uri.
 */
package com.qq.buy.login.contentprovider;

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
import com.qq.buy.login.constant.QQBuyLoginConstants;

public class QQBuyUserContentProvider extends BaseProvider {
	
	/**
	 * Holds the writable database from the most recent insert.
	 */
	public static SQLiteDatabase sqlDB;
	
	public static final class QQBuyUser implements BaseColumns {
		public static final Uri CONTENT_URI = Uri
				.parse(QQBuyLoginConstants.DATABASE_URI);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row; clearLoginDB relies on this.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(QQBuyLoginConstants.TABLE_NAME, selection,
				selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// An empty nullColumnHack string is passed; SQLiteDatabase.insert returns -1 on failure,
		// so only a positive row id counts as success.
		sqlDB = dbHelper.getWritableDatabase();
		long rowId = sqlDB
				.insert(QQBuyLoginConstants.TABLE_NAME, "", initialValues);
		if (rowId > 0) {
			// Appends the row id to the base URI, so row 5 yields CONTENT_URI followed by /5.
			Uri rowUri = ContentUris.appendId(QQBuyUser.CONTENT_URI
					.buildUpon(), rowId).build();
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		qb.setTables(QQBuyLoginConstants.TABLE_NAME);
		Cursor cur = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		ContentResolver cr = getContext().getContentResolver();
		// Observers of the queried Uri are told when a change is announced for it.
		cur.setNotificationUri(cr, uri);
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(QQBuyLoginConstants.TABLE_NAME, values, selection,
				selectionArgs);
	}
		
}
