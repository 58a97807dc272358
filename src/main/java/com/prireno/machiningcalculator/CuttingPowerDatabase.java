/*
 * Keeps a bundled SQLite database of specific cutting power data in the app's database directory
 * and returns query cursors over it. The constructor stores the context and the file path in
 * static fields. openDatabase must run before any query or closeDatabase, because it creates the
 * helper and the open handle. When the file is missing or the caller's version is below 3, the
 * asset copy replaces it.
 */
package com.prireno.machiningcalculator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import common.file.util.FileUtils;

public class CuttingPowerDatabase {
    private static String databasePath;
    private static Context context;
    public DatabaseHelper databaseHelper;
    private SQLiteDatabase database;

    CuttingPowerDatabase(Context mContext){
        context = mContext;
        String databaseName = "SpecificCuttingPower.db";
        File databaseFile = context.getDatabasePath(databaseName);
        databasePath = databaseFile.getPath();
        FileUtils.preparePath(databasePath);
    }

    public void closeDatabase() {
        databaseHelper.close();
    }

    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 3 matches the threshold in openDatabase. onCreate and onUpgrade are empty
            // because the schema and rows come from the copied asset file.
            super(context, "SpecificCuttingPower.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public void copyDatabaseFromAssets() throws IOException {
        // mở file dữ liệu cơ sở dữ liệu ở trong thư mục assets.
        InputStream myInput = context.getAssets().open("SpecificCuttingPower.db");

        // Open the db file as the output stream
        OutputStream myOutput = new FileOutputStream(databasePath);

        // transfer bytes from the input file to the output file
        FileUtils.copyStream(myInput, myOutput);

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDatabase(int updateVersion) {
        // Checked before getWritableDatabase, which would otherwise create an empty file and make
        // the missing copy look present.
        boolean isDbExist = FileUtils.exists(databasePath);
        // For example, updateVersion 2 forces a copy, while 3 or more keeps the existing file.
        boolean isMustUpdate = updateVersion < 3;
        databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();

        // Replace the database with the bundled copy when missing or outdated
        if (!isDbExist || isMustUpdate) {
            try {
                // The open handle is closed before the file is overwritten, then a new helper
                // reopens the copied file.
                database.close();
                copyDatabaseFromAssets();
                databaseHelper = new DatabaseHelper(context);
                database = databaseHelper.getWritableDatabase();
            } catch (IOException mIOException) {
                throw new Error("Error copying database");
            }
        }
    }

    public Cursor queryDataSource(int type, String language) {
        // type is bound as its decimal string, so rows must match both type and language.
        return database.query("DataSource", null, "type=? AND language =? ", new String[]{String.valueOf(type), language}, null, null, null);
    }
    public Cursor queryTable(String tableName) {
        return database.query(tableName, null, null, null, null, null, null);
    }
}
