package com.telnonix.mobile.android.model;

/**
 * A plain row of the local tier table (TierDB): the user's tier type and name.
 */
public class TierClass {
    private String _type;
    private String _name;

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        this._type = type;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }
}
