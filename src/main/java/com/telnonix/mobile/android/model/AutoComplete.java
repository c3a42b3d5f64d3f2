/*
 * Holder for one autocomplete entry, its name and row id, filled by AutoCompleteDB when it reads
 * rows.
 */
package com.telnonix.mobile.android.model;

public class AutoComplete {

	int _ID;
	String _Name;	
	
	// getting Name
    public String getName(){
        return this._Name;
    }
    
    // setting Name
    public void setName(String name){
        this._Name = name;
    }
    
    // setting id
    public void setID(int id){
        this._ID = id;
    }
}
