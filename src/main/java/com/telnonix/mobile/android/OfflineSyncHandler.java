package com.telnonix.mobile.android;
// SCRATCH (stores): local placeholder for the shell developer's class; never commit.
public class OfflineSyncHandler { public static OfflineSyncHandler getInstance(android.content.Context c){return new OfflineSyncHandler();} public void syncData(){} }
