/*
 * Declares an activity that has no behaviour of its own.
 */
package com.telnonix.mobile.android.ui.phone;

import android.support.v7.app.AppCompatActivity;

public class DocScannerActivity extends AppCompatActivity {
}
