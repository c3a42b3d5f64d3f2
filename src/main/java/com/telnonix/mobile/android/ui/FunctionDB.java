/*
 * Keeps a local SQLite table of app function entries, each with a code, name, image name, user
 * type, menu number and tier stored as text. Rows are added one at a time with insertFunctions,
 * read back filtered by code or by menu number, and wiped with Delete. Each of these methods opens
 * the database, does its work and closes it before returning. Raising the version runs onUpgrade,
 * which drops the table and recreates it empty, so stored rows are lost.
 */
package com.telnonix.mobile.android.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnonix.mobile.android.model.Functionality;

import java.util.ArrayList;
import java.util.List;

public class FunctionDB extends SQLiteOpenHelper{

    /**
     * Increasing this makes SQLite call onUpgrade, which discards all stored functions.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "functions";
    private static final String TABLE_NAME = "appFunctions";

    /**
     * An INTEGER PRIMARY KEY column is SQLite's row id, so it is assigned on insert when no value
     * is given.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_Code = "code";
    private static final String KEY_Name = "name";
    private static final String KEY_imageName = "imageName";
    private static final String KEY_usertype = "userType";
    private static final String KEY_menuNumber = "menuNumber";
    private static final String KEY_tier = "tier";

    public FunctionDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order is id, code, name, imageName, userType, menuNumber, tier; the readers use
        // SELECT * and fixed indexes 0 to 6, so this order must not change.
        String CREATE_FUNCTIONS_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_Code + " TEXT,"
                + KEY_Name + " TEXT," + KEY_imageName + " TEXT," + KEY_usertype + " TEXT,"
                + KEY_menuNumber + " TEXT," + KEY_tier + " TEXT" + ")";

        db.execSQL(CREATE_FUNCTIONS_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);
    }

    /**
     * Removes every row but keeps the table.
     */
    public void Delete(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME,null, null);
        db.close();
    }

    /**
     * Returns the rows whose code equals the argument, bound as a query parameter; the code field
     * of each result is left unset, and no match gives an empty list.
     */
    public List<Functionality> getAllFunctionsCode(String code) {
        List<Functionality> functionList = new ArrayList<Functionality>();
        // Select All Functions
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " where "+KEY_Code+" = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf on a null code yields the text "null", so a null argument matches only
        // rows storing that exact text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(code)});

        // moveToFirst is false when nothing matched, leaving the list empty.
        if (cursor.moveToFirst()) {
            do {
                Functionality func = new Functionality();
                // The integer id is read as text and parsed back to an int.
                func.setID(Integer.parseInt(cursor.getString(0)));
                func.setName(cursor.getString(2));
                func.setImageName(cursor.getString(3));
                func.setUserType(cursor.getString(4));
                func.setMenuNumber(cursor.getString(5));
                func.setTier(cursor.getString(6));

                functionList.add(func);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return functionList;
    }

    /**
     * Returns the rows whose menuNumber equals the argument, filling all seven fields; no match
     * gives an empty list.
     */
    public List<Functionality> getAllFunctions(String menuNumber) {
        List<Functionality> functionList = new ArrayList<Functionality>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " where "+KEY_menuNumber+" = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(menuNumber)});

        if (cursor.moveToFirst()) {
            do {
                Functionality func = new Functionality();
                func.setID(Integer.parseInt(cursor.getString(0)));
                func.setCode(cursor.getString(1));
                func.setName(cursor.getString(2));
                func.setImageName(cursor.getString(3));
                func.setUserType(cursor.getString(4));
                func.setMenuNumber(cursor.getString(5));
                func.setTier(cursor.getString(6));

                functionList.add(func);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return functionList;
    }

    // Adding new function
    public void insertFunctions(Functionality func) {
        // The id is not put, so SQLite assigns the next row id; each call opens and closes its own
        // connection.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_Code, func.getCode());
        values.put(KEY_Name, func.getName());
        values.put(KEY_imageName, func.getImageName());
        values.put(KEY_usertype, func.getUserType());
        values.put(KEY_menuNumber, func.getMenuNumber());
        values.put(KEY_tier, func.getTier());

        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }
}
