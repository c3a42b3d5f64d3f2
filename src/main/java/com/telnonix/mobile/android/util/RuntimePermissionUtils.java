package com.telnonix.mobile.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * The context from the constructor, an activity, is used for the permission check, the request,
 * the rationale calls and the toasts; its onRequestPermissionsResult hands the result on here.
 */
public class RuntimePermissionUtils extends AppCompatActivity{

    private Context context;

    public RuntimePermissionUtils(Context base){
        super();
        context = base;
    }

    // Request code identifying the READ_CONTACTS permission request
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;

    /**
     * Only asks when READ_CONTACTS is not granted. The rationale branch does nothing, so the
     * request always follows.
     */
    public void getPermissionToReadUserContacts() {
        // 1) Use the support library version ContextCompat.checkSelfPermission(...) to avoid
        // checking the build version since Context.checkSelfPermission(...) is only available
        // in Marshmallow
        // 2) Always check for permission (even if permission has already been granted)
        // since the user can revoke permissions at any time through Settings
        if (ContextCompat.checkSelfPermission(context,
        Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission is NOT already granted.
            // Check if the user has been asked about this permission already and denied
            // it. If so, we want to give more explanation about why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.READ_CONTACTS)) {
                // Show our own UI to explain to the user why we need to read the contacts
                // before actually requesting the permission and showing the default UI
            }

            // Fire off an async request to actually get the permission
            // This will show the standard permission request dialog UI
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    READ_CONTACTS_PERMISSIONS_REQUEST);
        }
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Make sure it's our original READ_CONTACTS request
        if (requestCode == READ_CONTACTS_PERMISSIONS_REQUEST) {
            // grantResults can be empty when the request is interrupted, and that case is treated
            // as a denial.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Read Contacts permission granted",
                        Toast.LENGTH_SHORT).show();

            } else {
                // Showing the toast message
                boolean askAgain = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_CONTACTS);
                // After a denial, a false rationale result usually means the user chose not to be
                // asked again, so the toast shows only then.
                if(!askAgain){
                    Toast.makeText(context, "Read Contacts permission denied",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Other request codes go to the superclass unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
