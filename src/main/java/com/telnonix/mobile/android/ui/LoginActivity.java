package com.telnonix.mobile.android.ui;
// SCRATCH (stores): local placeholder for the shell developer's class; never commit.
public class LoginActivity extends android.app.Activity {}
