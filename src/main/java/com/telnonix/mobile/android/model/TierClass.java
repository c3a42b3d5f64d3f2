package com.telnonix.mobile.android.model;
// SCRATCH (stores): local placeholder for the shell developer's class; never commit.
public class TierClass { String type, name; public String getType(){return type;} public void setType(String t){type=t;} public String getName(){return name;} public void setName(String n){name=n;} }
