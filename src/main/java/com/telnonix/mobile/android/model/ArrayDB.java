package com.telnonix.mobile.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite table of code/name/type rows, grouped by their type column.
 */
public class ArrayDB extends SQLiteOpenHelper {
	// Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "arrayDB";
    // Table name
    private static final String TABLE_NAME = "arrayTable";
    // Table column names
    private static final String KEY_ID = "id";
    private static final String KEY_Code = "code";
    private static final String KEY_Name = "name";
    private static final String KEY_Type = "type";
 
    public ArrayDB(Context context) {
        // Raising DATABASE_VERSION runs onUpgrade, which deletes all stored rows.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order id, code, name, type matches the cursor indexes 1–3 used by the readers.
        String CREATE_ARRAY_TABLE = "CREATE TABLE " + TABLE_NAME  + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_Code + " TEXT," + KEY_Name + " TEXT,"  + KEY_Type  + " TEXT)";
        db.execSQL(CREATE_ARRAY_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
 
        // Create tables again
        onCreate(db);
    }
 
    /**
     * Database operations
     */
 
    public void Delete() {
    	//Delete DB Values
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row but keeps the table.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }
   
   
    // Adding new Array Item
    public void insertArrayValues(ArrayDataBaseClass arrayDataBaseClass) {
        // Each insert opens and closes its own connection. The id comes from the INTEGER PRIMARY
        // KEY, so duplicate rows are kept.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_Code, arrayDataBaseClass.getCode()); // Code
        values.put(KEY_Name, arrayDataBaseClass.getName()); // Name
        values.put(KEY_Type, arrayDataBaseClass.getType()); // Type
       
        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }
 
    // Getting Array
    public List<ArrayDataBaseClass> getArrayValues(String keyType) {
        List<ArrayDataBaseClass> arrayList = new ArrayList<ArrayDataBaseClass>();
        // Select all rows of the given type
        String selectQuery = "SELECT * FROM " + TABLE_NAME+ " where " +  KEY_Type + " = ?"  ;
 
        SQLiteDatabase db = this.getWritableDatabase();
        // A bound parameter, so the type is matched literally. String.valueOf turns a null keyType
        // into the text "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(keyType)});
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ArrayDataBaseClass arrayDataBaseClass = new ArrayDataBaseClass();
                // Indexes 1–3 depend on the column order in onCreate; index 0 (id) is not read.
                arrayDataBaseClass.setCode(cursor.getString(1));
                arrayDataBaseClass.setName(cursor.getString(2));
                arrayDataBaseClass.setType(cursor.getString(3));
                // Adding item to list
                arrayList.add(arrayDataBaseClass);
            } while (cursor.moveToNext());
        }
        cursor.close();
       
     // return list
        db.close();
        return arrayList;
    }

    // Getting Array Code
    public List<ArrayDataBaseClass> getArrayCode(String name) {
        List<ArrayDataBaseClass> arrayList = new ArrayList<ArrayDataBaseClass>();
        // Select all rows with the given name
        String selectQuery = "SELECT * FROM " + TABLE_NAME+ " where " +  KEY_Name + " = ?"  ;
 
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches by name but fills only the code of each result; name and type stay null.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ArrayDataBaseClass arrayDataBaseClass = new ArrayDataBaseClass();
                arrayDataBaseClass.setCode(cursor.getString(1));
                // Adding code to list
                arrayList.add(arrayDataBaseClass);
            } while (cursor.moveToNext());
        }
        cursor.close();
       
     // return list
        db.close();
        return arrayList;
    }
}
