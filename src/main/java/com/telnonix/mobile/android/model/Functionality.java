/*
 * Plain in-memory value object with a numeric id and string fields for code, name, image name,
 * user type, menu number, menu order and tier, filled through setters or the six-argument
 * constructor.
 */
package com.telnonix.mobile.android.model;

public class Functionality {
    int _id;
    String _name;
    String _userType;
    String _menuNumber;
    String _code;
    String _tier;
    String _imageName;
    String _menuOrder;

    public String getTier() {
        return _tier;
    }

    public String getCode() {
        return _code;
    }

    public String getName() {return _name;}

    public String getImageName() {return _imageName;}

    public String getUserType() {return _userType;}

    public String getMenuNumber() { return _menuNumber; }

    public String getMenuOrder() { return _menuOrder; }

    public void setTier(String tier) {
        this._tier = tier;
    }

    public void setID(int id) {
        this._id = id;
    }

    public void setCode(String code) {
        this._code = code;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setImageName(String imageName) {
        this._imageName = imageName;
    }

    public void setUserType(String userType){
        this._userType = userType;
    }

    public void setMenuNumber(String number) {
        this._menuNumber = number;
    }

    public void setMenuOrder(String order) {
        this._menuOrder = order;
    }


    // constructors
    public Functionality() {
    }

    /**
     * Sets six of the eight fields: _id stays 0 and _menuOrder stays null until setID and
     * setMenuOrder run. The arguments start with code, not name.
     */
    public Functionality(String code, String name, String imageName, String userType, String menuNumber, String tier) {
        this._name = name;
        this._imageName = imageName;
        this._userType = userType;
        this._menuNumber = menuNumber;
        this._code = code;
        this._tier = tier;
    }
}
