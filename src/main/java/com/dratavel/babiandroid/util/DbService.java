/*
 * Opens the app's SQLite file through SQLiteOpenHelper. On first creation it builds five tables:
 * category, product, notice, and two link tables pairing products with stores and with factories.
 * Callers take a database from getWritableDatabase and then close the helper, as CategoryData
 * does.
 */
package com.dratavel.babiandroid.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbService extends SQLiteOpenHelper{

	 private static final String DATABASE_NAME = "babiAndroid.db";  
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. Raising it makes
     * the helper call onUpgrade on existing databases instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    
    public DbService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE [category] (" +
						"[id] INTEGER PRIMARY KEY, " +
						"[name] TEXT, " +
						"[is_leaf] TEXT, " +
						"[update_time] TEXT, " +
						"[parent_id] INTEGER" +
					")";	
		db.execSQL(sql);
		
		sql = "CREATE TABLE [product] (" +
						"[id] INTEGER PRIMARY KEY, " +
						"[active] TEXT," +
						"[code] TEXT, " +
						"[count_limit] INTEGER, " +
						"[multiple] INTEGER," +
						"[name] TEXT, " +
						"[unit] TEXT, " +
						"[update_time] TEXT, " +
						"[category] TEXT," +
						"[category_id] INTEGER," +
						"[is_select_store] TEXT" +
					")";
		db.execSQL(sql);
		
		sql = "CREATE TABLE [notice] (" +
						"[_id] INTEGER PRIMARY KEY, " +
						"[title] TEXT," +
						"[url] TEXT, " +
						"[publish_time] TEXT, " +
						"[store_id] INTEGER," +
						"[is_read] INTEGER" +
					")";
		db.execSQL(sql);
		
		// The link tables have no key or uniqueness constraint, so the same pair can be stored
		// more than once.
		sql = "CREATE TABLE [product_store] (" +
						"[product_id] INTEGER, " +
						"[store_id] INTEGER" +
					")";
		db.execSQL(sql);
		
		sql = "CREATE TABLE [product_factory] (" +
				"[product_id] INTEGER, " +
				"[factory_id] INTEGER" +
			")";
		db.execSQL(sql);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
