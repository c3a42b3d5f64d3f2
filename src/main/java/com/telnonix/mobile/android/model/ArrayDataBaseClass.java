/*
 * Plain value holder for one code, name and type row, filled by ArrayDB reads or built before
 * inserts.
 */
package com.telnonix.mobile.android.model;

public class ArrayDataBaseClass {
	private int  _id;
	private String _code;
	private String _name;
	private String _type;
	
	public ArrayDataBaseClass(){
		
	}
	
	/**
	 * Leaves the id at its default, since ArrayDB inserts only code, name and type and the
	 * database assigns the row id.
	 */
	public ArrayDataBaseClass(String code, String name,String type){
        this._code = code;
        this._name = name;
        this._type = type;
    }
	
	// getting Code
    public String getCode(){
        return this._code;
    }
    
    // getting Name
    public String getName(){
        return this._name;
    }
    
    // getting Type
    public String getType(){
        return this._type;
    }
    
 // setting Code
    public void setCode(String code){
        this._code = code;
    }
    
    // setting Name
    public void setName(String name){
        this._name = name;
    }
    
    // setting Type
    public void setType(String type){
        this._type = type;
    }

}
