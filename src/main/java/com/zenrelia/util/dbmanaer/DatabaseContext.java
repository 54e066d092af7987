/*
 * Moves where SQLiteOpenHelper keeps its database. DataBaseWrapper passes this wrapper as its
 * context, so the helper gets the file through getDatabasePath and openOrCreateDatabase here.
 * Those place it in the app's external files directory instead of the default internal location.
 */
package com.zenrelia.util.dbmanaer;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

class DatabaseContext extends ContextWrapper {

    private static final String DEBUG_CONTEXT = "DatabaseContext";

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name)  
    {

        // With a null type, this is the root of the app-specific external files directory.
        String dir = getBaseContext().getExternalFilesDir(null).getAbsolutePath();
        // compose the new path, appending the name of the database
        String dbfile = dir + File.separator + name;

        // make sure we have a database file with extension
        if (!dbfile.endsWith(".db")) {
            dbfile += ".db";

        }

        File result = new File(dbfile);
        // Creates any missing parent folders so that opening the database does not fail on a
        // directory that isn't there.
        if (!result.getParentFile().exists()) {
            result.getParentFile().mkdirs();

        }
        
        // Logs the resolved path only when the tag is loggable at WARN level.
        if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
            Log.w(DEBUG_CONTEXT, "getDatabasePath(" + name + ") = " + result.getAbsolutePath());
        }

        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler)  
    {
        // Both overloads open the file at the path resolved above, which keeps the helper's
        // database in the external directory.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
    	return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

}
