/*
 * Signs a user in through Parse and, before opening the main screen, replaces three local tables
 * with server data. attemptLogin checks the fields and starts the log-in, and its callback calls
 * loadLocalTables. That method clears the tables and starts two or three queries at once, and each
 * query callback reports to loadDone. loadDone counts mPendingLoads down and launches the main
 * screen when it reaches zero, or logs out and reports the first error. The progress dialog stays
 * up from the log-in request until one of those two ends.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.AppFunctionality;
import com.telnonix.mobile.android.model.ArrayDB;
import com.telnonix.mobile.android.model.ArrayDataBaseClass;
import com.telnonix.mobile.android.model.DropDownList;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Tier;
import com.telnonix.mobile.android.model.TierClass;
import com.telnonix.mobile.android.model.TierDB;

import java.util.List;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

/**
 * Logs a user in with user name and password, fills the local function, array and tier tables
 * from the server (AppFunctionality, ArrayList, Tier) and then opens the main screen (the launcher).
 */
public class LoginActivity extends Activity {

    private static final String TAG = makeLogTag(LoginActivity.class);

    private EditText mUserNameView;
    private EditText mPasswordView;
    private ProgressDialog mProgressDialog;
    /**
     * Query callbacks still outstanding: 2, or 3 when the user has a tier. Zero also marks a load
     * that has finished or failed, after which loadDone ignores any further callbacks.
     */
    private int mPendingLoads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUserNameView = (EditText) findViewById(R.id.login_user_name);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        String userName = mUserNameView.getText().toString().trim();
        // The user name is trimmed but the password is taken as typed, so leading or trailing
        // spaces in it count.
        String password = mPasswordView.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_LONG).show();
            return;
        }
        // Indeterminate and not cancelable, so the user cannot dismiss it and tap the button again
        // while the log-in and loads run; only dismissProgressDialog closes it.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.login_progress), true, false);
        ParseUser.logInInBackground(userName, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // A null user means the log-in failed; e may still be null, and then failed shows
                // the generic message.
                if (user == null) {
                    LOGD(TAG, "Log-in failed: " + (e == null ? "" : e.getMessage()));
                    failed(e);
                } else {
                    loadLocalTables(user);
                }
            }
        });
    }

    /**
     * Replaces the local tables with the user's functionality, drop-down values and tier.
     */
    private void loadLocalTables(ParseUser user) {
        final FunctionDB functionDB = new FunctionDB(this);
        final ArrayDB arrayDB = new ArrayDB(this);
        final TierDB tierDB = new TierDB(this);
        // The tables are emptied before any query returns, so the inserts below fill them from
        // scratch instead of adding to earlier rows.
        functionDB.Delete();
        arrayDB.Delete();
        tierDB.Delete();

        ParseObject tier = user.getParseObject("tier");
        // Set before any query starts, so every callback counts down from the right total.
        mPendingLoads = tier == null ? 2 : 3;

        AppFunctionality.findInBackground(new FindCallback<AppFunctionality>() {
            @Override
            public void done(List<AppFunctionality> functions, ParseException e) {
                if (e == null) {
                    // Inserted in menuOrder order: the drawer shows the rows in table order.
                    for (AppFunctionality f : functions) {
                        functionDB.insertFunctions(new Functionality(f.getCode(), f.getName(), f.getImageName(),
                                f.getUserType(), f.getMenuNumber(), f.getTier()));
                    }
                }
                loadDone(e);
            }
        });
        DropDownList.findInBackground(new FindCallback<DropDownList>() {
            @Override
            public void done(List<DropDownList> values, ParseException e) {
                if (e == null) {
                    for (DropDownList value : values) {
                        arrayDB.insertArrayValues(new ArrayDataBaseClass(value.getCode(), value.getName(), value.getType()));
                    }
                }
                loadDone(e);
            }
        });
        if (tier != null) {
            // Only queried when the user record points to a tier; the query is given that tier's
            // object id.
            Tier.findInBackground(new FindCallback<Tier>() {
                @Override
                public void done(List<Tier> tiers, ParseException e) {
                    if (e == null) {
                        for (Tier t : tiers) {
                            TierClass tierC = new TierClass();
                            tierC.setType(t.getType());
                            tierC.setName(t.getName());
                            tierDB.insert(tierC);
                        }
                    }
                    loadDone(e);
                }
            }, tier.getObjectId());
        }
    }

    private void loadDone(ParseException e) {
        // Callbacks that arrive after a failure end here, because the failure set the counter to
        // 0, so the error is reported and the user logged out once. Example with a tier: the first
        // success takes 3 to 2, a failing second callback sets 0, and the third callback returns
        // here.
        if (mPendingLoads <= 0) {
            return;
        }
        if (e != null) {
            mPendingLoads = 0;
            // A failed table load thus leaves no Parse user signed in on top of partly filled
            // tables.
            ParseUser.logOut();
            failed(e);
            return;
        }
        // Pre-decrement: with three loads the screen opens on the third success (3 to 2, 2 to 1, 1
        // to 0).
        if (--mPendingLoads == 0) {
            dismissProgressDialog();
            // The launcher (MainActivity) is the main screen; it opens the daily stats when due.
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            // Finishing takes the log-in screen off the back stack, so Back from the main screen
            // does not return to it.
            finish();
        }
    }

    private void failed(ParseException e) {
        dismissProgressDialog();
        // The exception's own message when there is one, otherwise the generic log-in failure
        // text.
        Toast.makeText(this, e == null ? getString(R.string.login_failed) : e.getMessage(), Toast.LENGTH_LONG).show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
