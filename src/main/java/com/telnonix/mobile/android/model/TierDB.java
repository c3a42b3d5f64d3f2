/*
 * A local SQLite table holds tier rows with a type and a name, copied to and from TierClass
 * objects. Each method opens the database, runs one statement and closes it again. SQLite assigns
 * the row ids on insert. selectAll reads back only the first row, so when the table holds more
 * than one tier the others are never returned.
 */
package com.telnonix.mobile.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TierDB extends SQLiteOpenHelper {

  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME = "tierDB";
  private static final String TABLE_NAME = "tierTable";

  private static final String KEY_ID = "id";
  private static final String KEY_Type = "type";
  private static final String KEY_Name = "name";

  public TierDB(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // id is declared INTEGER PRIMARY KEY, which makes it the SQLite rowid, so insert can leave it
    // out and still gets the next number.
    String CREATE_TIER_TABLE = "CREATE TABLE " + TABLE_NAME + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_Type + " TEXT,"
            + KEY_Name + " TEXT" + ")";
    db.execSQL(CREATE_TIER_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop older table if existed
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

    // Create tables again
    onCreate(db);
  }

  public void Delete() {
    SQLiteDatabase db = this.getWritableDatabase();
    // A null where clause deletes every row, and the table itself remains.
    db.delete(TABLE_NAME,null,null);
    db.close();
  }

  public void insert(TierClass tierC){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(KEY_Type, tierC.getType());
    values.put(KEY_Name, tierC.getName());

    // insert returns the new row id, or -1 on failure, and that value is not used here.
    db.insert(TABLE_NAME, null, values);
    db.close();
  }

  public TierClass selectAll(){
    TierClass tierC =  new TierClass();
    // SELECT * returns the columns in the order they were created: id at 0, type at 1 and name at
    // 2. The getString indices below rely on that order.
    String selectQuery = "SELECT * FROM " + TABLE_NAME;
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    // Only the first row is read. On an empty table the returned TierClass has had no setter
    // called.
    if(cursor.moveToFirst()){
      tierC.setType(cursor.getString(1));
      tierC.setName(cursor.getString(2));
    }
    cursor.close();
    db.close();
    return tierC;
  }
}
