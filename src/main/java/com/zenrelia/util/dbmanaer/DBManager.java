/*
 * Maps User objects to and from rows of the SQLite user table defined by DataBaseWrapper.
 * initSharedInstance must run before sharedInstance() returns anything but null, and open() must
 * run before any query, since every method uses the database it sets. Ids and names sit in plain
 * columns, while photo, history and custom programs are BLOBs, with text kept as UTF-8 bytes and
 * the photo as PNG. A full user needs fetchUserList for id and name, then loadUserDetails and
 * getPhotoForUser for the blob data.
 */
package com.zenrelia.util.dbmanaer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prisadex.beyond.model.User;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class DBManager {
	
	// overall context
	private Context _context = null;
	
	// database support
	private SQLiteDatabase database;
	private DataBaseWrapper dbHelper;
	
	// database table columns
	private final String[] USER_TABLE_COLUMNS = {"user_id","name",
				"history","customPrograms"};
	
	// Shared DBManager instance
	private static DBManager _sharedInstance;
	
	public DBManager(Context context) {
		_context = context;
		dbHelper = new DataBaseWrapper(context);
	}
	
	public static void initSharedInstance(Context context){
		_sharedInstance = new DBManager(context);
		_sharedInstance.open();
	}
	
	public static DBManager sharedInstance() {
		return _sharedInstance;
	}
	
	/**
	 * Sets auto_vacuum to FULL and then runs VACUUM, because on an existing database the new mode
	 * only takes effect once VACUUM rebuilds the file. VACUUM rewrites the whole file, so every
	 * open costs time in proportion to the database size.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		database.execSQL("PRAGMA auto_vacuum = FULL;");
		database.execSQL("VACUUM");
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public Vector<User> fetchUserList() {
	      Cursor cursor = database.query(DataBaseWrapper.USER_TABLE_NAME,
	    		  USER_TABLE_COLUMNS, "", null, null, null, "user_id");
	      Vector<User> userList = new Vector<User>();
	      // On an empty table the cursor starts past the end, so the loop is skipped and an empty
	      // Vector is returned.
	      cursor.moveToFirst();
	      while (!cursor.isAfterLast()) {
	    	    User oUser = new User();
	    	    // Only the id and name are set here; loadUserDetails fills the blob-backed fields
	    	    // later.
	    	    oUser.userId = cursor.getInt(cursor.getColumnIndex(USER_TABLE_COLUMNS[0]));
	    	    oUser.userName = cursor.getString(cursor.getColumnIndex(USER_TABLE_COLUMNS[1]));
	    	    userList.add(oUser);
	    	    cursor.moveToNext();
	      }
	      cursor.close();
	      return userList;
	}
	
	public void insertUser(User user) {
		ContentValues val = new ContentValues();
		val.put(USER_TABLE_COLUMNS[1],  user.userName);
		// insert returns the new rowid, or -1 on failure, and that value becomes userId; only the
		// name is written, so the other columns start out null.
		user.userId = (int) database.insert(DataBaseWrapper.USER_TABLE_NAME, null, val);
	}
	
	public void updateUser(User user) {
		ContentValues val = new ContentValues();
		val.put(USER_TABLE_COLUMNS[1], user.userName);
		if (user.photo != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 90 does not change the output.
			user.photo.compress(Bitmap.CompressFormat.PNG, 90, stream);
			val.put("picture", stream.toByteArray());
		}
		// A null photo or null custom programs is left out of the values, so the update keeps the
		// stored column rather than clearing it.
		if (user.customPrograms != null)
			val.put("customPrograms", user.customPrograms);
		database.update(DataBaseWrapper.USER_TABLE_NAME, val, "user_id = " + user.userId, null);
	}
	
	/**
	 * Writes the single column col of the row whose user_id matches; col goes into the SQL as a
	 * column name, so it must be a real column of the table.
	 */
	public void updateUserBlobData(User user, String col, byte [] data) {
		ContentValues val = new ContentValues();
		if (data != null)
			val.put(col, data);
		database.update(DataBaseWrapper.USER_TABLE_NAME, val, "user_id = " + user.userId, null);
	}
	
	public void updateHistoryForUser(User user) {
		// The history text is stored as UTF-8 bytes, and loadUserDetails decodes it with the same
		// charset.
		updateUserBlobData(user, "history", user.programHistory.getBytes(StandardCharsets.UTF_8));
	}
	
	public void updateCustomProgramsForUser(User user) {
		updateUserBlobData(user, "customPrograms", user.customPrograms.getBytes(StandardCharsets.UTF_8));
	}
	
	public Bitmap getPhotoForUser(User user) {
		String [] cols = {"picture"};
		// The quoted id is converted by the INTEGER key column's affinity, so it matches the same
		// row as an unquoted id would.
		String whereClause = "user_id = '" + user.userId + "'";
		Cursor cursor = database.query(DataBaseWrapper.USER_TABLE_NAME, cols, whereClause, null, null, null, "user_id");
		cursor.moveToFirst();
		Bitmap bitmap = null;
		// At most one row can match the primary key; if the picture is null or no row matches,
		// null is returned.
		while (!cursor.isAfterLast()) {
			byte [] bytes = cursor.getBlob(cursor.getColumnIndex(cols[0]));
			if (bytes != null)
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			cursor.moveToNext();
		}
		cursor.close();
		return bitmap;
	}
	
	public void loadUserDetails(User user) {
		String [] cols = {"customPrograms", "history"};
		String whereClause = "user_id = '" + user.userId + "'";
		Cursor cursor = database.query(DataBaseWrapper.USER_TABLE_NAME, cols, whereClause, null, null, null, "user_id");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			byte [] bytes = cursor.getBlob(cursor.getColumnIndex(cols[0]));
			// A null blob sets the field to null and overwrites whatever the User held, while a
			// missing row leaves both fields unchanged.
			user.customPrograms = bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
			bytes = cursor.getBlob(cursor.getColumnIndex(cols[1]));
			user.programHistory = bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	public void deleteUser(User user) {
		// Deleting an id that has no row changes nothing.
		String sql = "DELETE FROM " + DataBaseWrapper.USER_TABLE_NAME + " WHERE user_id = " + user.userId;
		database.execSQL(sql);
	}
	
}
