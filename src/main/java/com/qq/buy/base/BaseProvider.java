/*
 * Defines the app's content provider base, which owns one SQLite helper for the local database
 * file qqbuy.db. The helper creates six cache tables (mobile top-ups, QQ services, game credits,
 * saved logins, browse history and messages). It migrates existing databases step by step from the
 * stored version up to VERSION. Subclasses reach the database through the dbHelper field that
 * onCreate sets.
 */
package com.qq.buy.base;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseProvider extends ContentProvider {
	/**
	 * Set in onCreate, so subclasses can use it only after the provider has been created.
	 */
	public DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return dbHelper != null;
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Raising this makes existing installs run onUpgrade with their stored version, so every
		 * new value needs a matching step there.
		 */
		private static final int VERSION = 10;

		public DatabaseHelper(Context context) {
			super(context, "qqbuy.db", null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建缓存的话费表
			db.execSQL("CREATE TABLE  IF NOT EXISTS t_mobile(Fmobile_num TEXT NOT NULL  PRIMARY KEY ,"
					+ "Fmobile_sum_type TEXT NOT NULL,"
					+ "Fmobile_modify_time INTEGER NOT NULL,"
					+ "Fself_qq_num TEXT NOT NULL,"
					+ "Fmobile_username TEXT" 
					+ ");");
			
			// 创建缓存的qb表
			db.execSQL("CREATE TABLE  IF NOT EXISTS t_qqservice(Fqq_num TEXT NOT NULL PRIMARY KEY ,"
					+ "Fqq_service_type TEXT NOT NULL,"
					+ "Fqq_service_count TEXT NOT NULL,"
					+ "Fqq_service_modify_time INTEGER NOT NULL,"
					+ "Fself_qq_num TEXT NOT NULL" 
					+ ");");

			// 创建缓存的游戏币表
			db.execSQL("CREATE TABLE  IF NOT EXISTS t_game("
					+ "Facount TEXT NOT NULL ,"
					+ "Fgame_name TEXT NOT NULL,"
					+ "Ffee TEXT NOT NULL,"
					+ "Ftype TEXT NOT NULL,"
					+ "Fnum TEXT NOT NULL,"
					+ "Fsection TEXT ,"
					+ "Fserver TEXT ,"
					+ "Fgame_modify_time INTEGER NOT NULL,"
					+ "Fself_qq_num TEXT NOT NULL" + ");");
			
			db.execSQL("CREATE TABLE  IF NOT EXISTS t_qqbuy_user(f_qqbuy_login_name TEXT NOT NULL  PRIMARY KEY ,"
					+ "f_qqbuy_login_pwd TEXT NOT NULL,"
					+ "f_qqbuy_login_is_rem INTEGER NOT NULL,"
					+ "f_qqbuy_login_is_auto INTEGER NOT NULL" 
					+ ");");
			
			// No primary key, so the same Fitem_code can be stored in many rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS t_browse_history(Fitem_code TEXT NOT NULL, "
					+ "Fitem_title TEXT NOT NULL, " 
					+ "Fqq_price TEXT, "
					+ "Fsale_attr_desc TEXT, " 
					+ "Fimg_url TEXT NOT NULL, "
					+ "Fitem_type TEXT NOT NULL, "
					+ "Flast_modify_time INTEGER NOT NULL);");
			
			// This schema is repeated in the version-8 step of onUpgrade; the two must stay
			// identical, or upgraded and fresh installs will differ.
			db.execSQL("CREATE TABLE IF NOT EXISTS t_message(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "message_id TEXT NOT NULL, "
					+ "message_type INTEGER NOT NULL, "
					+ "title TEXT NOT NULL, "
					+ "content TEXT  NOT NULL, "
					+ "need_show_dialog INTEGER, "
					+ "to_activity TEXT, "
					+ "activity_param TEXT, "
					+ "uin TEXT, "
					+ "time TEXT);");
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A downgrade discards every cached row and rebuilds the current schema.
			dropAllTables(db);
			onCreate(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			// 在新版本升级时，需要在这里加入升级操作
			if (newVer < oldVer) {
				dropAllTables(db);
				onCreate(db);
				return;
			}
			// Versions before 8 get no migration: all data is dropped and onCreate rebuilds the
			// tables, which already include Fmobile_username, so the return skips the ALTER below.
			if (oldVer < 8) {
				dropAllTables(db);
				onCreate(db);
				return;
			}
			// Upgrading from 8 to 10 runs this block, sets oldVer to 9, then falls into the next
			// check, which adds Fmobile_username to t_mobile.
			if (oldVer == 8) {
				db.execSQL("CREATE TABLE IF NOT EXISTS t_message(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "message_id TEXT NOT NULL, "
						+ "message_type INTEGER NOT NULL, "
						+ "title TEXT NOT NULL, "
						+ "content TEXT  NOT NULL, "
						+ "need_show_dialog INTEGER, "
						+ "to_activity TEXT, "
						+ "activity_param TEXT, "
						+ "uin TEXT, "
						+ "time TEXT);");
				
				// Browse history is rebuilt rather than altered, so existing rows are lost.
				db.execSQL("DROP TABLE IF EXISTS t_browse_history");

				db.execSQL("CREATE TABLE IF NOT EXISTS t_browse_history(Fitem_code TEXT NOT NULL, "
						+ "Fitem_title TEXT NOT NULL, "
						+ "Fqq_price TEXT, "
						+ "Fsale_attr_desc TEXT, " 
						+ "Fimg_url TEXT NOT NULL, "
						+ "Fitem_type TEXT NOT NULL, "
						+ "Flast_modify_time INTEGER NOT NULL);");
				
				// Lets the version-9 step below run in this same call.
				oldVer = 9;
			}
			// Only a database at version 9 gets the ALTER; tables made by onCreate already have
			// the column, and adding it twice would fail.
			if (oldVer == 9 && oldVer < newVer) {
				db.execSQL("ALTER TABLE t_mobile ADD Fmobile_username TEXT;");
			}
		}

		/**
		 * Must name every table onCreate creates; a table left out keeps its old schema, because
		 * the CREATE statements use IF NOT EXISTS.
		 */
		protected void dropAllTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS t_mobile");
			db.execSQL("DROP TABLE IF EXISTS t_qqservice");
			db.execSQL("DROP TABLE IF EXISTS t_game");
			db.execSQL("DROP TABLE IF EXISTS t_qqbuy_user");
			db.execSQL("DROP TABLE IF EXISTS t_browse_history");
			db.execSQL("DROP TABLE IF EXISTS t_message");
		}
	}	
}
