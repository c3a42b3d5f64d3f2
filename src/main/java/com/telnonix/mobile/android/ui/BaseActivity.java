package com.telnonix.mobile.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.telnonix.mobile.android.ui.phone.BranchListActivity;
import com.telnonix.mobile.android.util.AccountUtils;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * Base of the app's signed-in screens: an activity opened without a signed-in user starts the
 * log-in flow and finishes, so subclasses check isFinishing() before building their content.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(BaseActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AccountUtils.isAuthenticated(this)) {
            LogUtils.LOGD(TAG, "Not authenticated, starting the log-in flow");
            AccountUtils.startAuthenticationFlow(this, getIntent());
            finish();
        }
    }

    public void showAlertDialog(String message, Context context) {
        showInformationDialog(message, context);
    }

    /**
     * The information dialog: the message with an OK button that only closes it. The cards show
     * it too.
     */
    public static void showInformationDialog(String message, Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle("Information");
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing here. Just use the dialog to show the message
            }
        });

        alertDialog.show();
    }

    /**
     * Last location known to the device, the newest of the enabled providers'; null without the
     * location permission.
     */
    protected Location getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Opens the store picker for a result, with the device location as the "latitude" and
     * "longitude" extras that its "Use my location" filter reads.
     */
    protected void startBranchPicker(int requestCode) {
        Intent intent = new Intent(this, BranchListActivity.class);
        Location location = getLastKnownLocation();
        if (location != null) {
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Analytics event. No analytics library is in the build, so the event is only logged.
     */
    public void sendGAEvent(String category, String action) {
        LogUtils.LOGD(TAG, "Event: " + category + " / " + action);
    }
}
