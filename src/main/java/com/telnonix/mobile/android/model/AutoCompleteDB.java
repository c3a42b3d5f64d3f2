package com.telnonix.mobile.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteDB extends SQLiteOpenHelper {
	// Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "AutoCompleteDB";
    // Table name
    private static final String TABLE_Name = "autoComplete";
    // Table column names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
 
    public AutoCompleteDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is assigned by SQLite; names are not unique, so re-adding a name stores a
        // duplicate.
        String CREATE_AUTO_COMPLETE_TABLE = "CREATE TABLE " + TABLE_Name + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT" + ")";
        db.execSQL(CREATE_AUTO_COMPLETE_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Name);
 
        // Create tables again
        onCreate(db);
    }
    
    // Check if Name exists
    public AutoComplete checkAutoCompleteName(String name) {
    	// When nothing matches, the returned object has a null name and id 0, so callers check
    	// getName for null.
    	AutoComplete autoComplete = new AutoComplete();
        // Select rows with the given name
        String selectQuery = "SELECT  * FROM " + TABLE_Name + " where " +  KEY_NAME + " = ?";
 
        SQLiteDatabase db = this.getWritableDatabase();
        // Bound parameter; a null name becomes the text "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
 
        // reading the first matching row
        if (cursor.moveToFirst()) {
        	 // Reads only the first row when several share a name.
        	 autoComplete.setID(Integer.parseInt(cursor.getString(0)));
        	 autoComplete.setName(cursor.getString(1));
        }
        cursor.close();
        return autoComplete ;
    }
    
    // Adding new Name
    public void addName(AutoComplete autoComplete) {
        // Opens and closes its own connection for each insert.
        SQLiteDatabase db = this.getWritableDatabase();
       
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, autoComplete.getName()); // Name
        
        // Inserting Row
        db.insert(TABLE_Name, null, values);
        db.close(); // Closing database connection
    }
    
    // Getting All Names
    public List<AutoComplete> getAllAutoNames() {
        List<AutoComplete> autoCompleteList = new ArrayList<AutoComplete>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_Name;
 
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns rows in SQLite's default order, which is not guaranteed.
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                AutoComplete autoComplete = new AutoComplete();
                autoComplete.setID(Integer.parseInt(cursor.getString(0)));
                autoComplete.setName(cursor.getString(1));
                // Adding entry to list
                autoCompleteList.add(autoComplete);
            } while (cursor.moveToNext());
        }
        cursor.close();
 
        // return list
        return autoCompleteList;
    }
}
