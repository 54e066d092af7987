package com.zenrelia.util.dbmanaer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseWrapper extends SQLiteOpenHelper{
	
	private static final String DATABASE_NAME = "OMIBeyond.db";
	/**
	 * Raising this runs onUpgrade, which brings a stored table up to this version.
	 */
	private static final int DATABASE_VERSION = 5;
	
	public static final String USER_TABLE_NAME = "tbl_user";
	
	//--Table Creation Statement---------------------------
    private static final String CREATE_USER_TABLE_STATEMENT = 
            "CREATE TABLE tbl_user(`user_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`picture` BLOB,`history` BLOB,`customPrograms` BLOB);";
    
    //--Version History-----------------------------------
    private static final int DB_VERSION_HISTORY_CUSTOMPROGRAM = 5;

	
	public DataBaseWrapper(Context context) {
		// DatabaseContext moves the database file into external app storage.
		super(new DatabaseContext(context), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_USER_TABLE_STATEMENT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Stored users keep their rows; a table from before version 5 gets the history and custom
		// program columns.
		if (oldVersion < DB_VERSION_HISTORY_CUSTOMPROGRAM) {
			db.execSQL("ALTER TABLE " + USER_TABLE_NAME + " ADD COLUMN `history` BLOB");
			db.execSQL("ALTER TABLE " + USER_TABLE_NAME + " ADD COLUMN `customPrograms` BLOB");
		}
	}

}
