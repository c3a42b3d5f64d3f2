/*
 * Static helpers that tie the Parse session to three local stores (functions, arrays, tiers) and
 * start the login or daily stats screens. isAuthenticated answers the question and may also clear
 * those stores, and signOut logs out in the background, clears the same three stores, then opens
 * login.
 */
package com.telnonix.mobile.android.util;

import android.content.Context;
import android.content.Intent;

import com.parse.ParseUser;
import com.telnonix.mobile.android.model.ArrayDB;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.TierClass;
import com.telnonix.mobile.android.model.TierDB;
import com.telnonix.mobile.android.ui.DailyStatsActivity;
import com.telnonix.mobile.android.ui.FunctionDB;
import com.telnonix.mobile.android.ui.LoginActivity;

import java.util.List;

public class AccountUtils {

    /**
     * Return true if the ParseUser has been authenticated.
     */
    public static boolean isAuthenticated(Context context) {
        boolean value = false;
        FunctionDB db = new FunctionDB(context);
        TierDB tierDB = new TierDB(context);
        // Only the functions listed under "0" count, and at least one must exist for the user to
        // count as authenticated.
        List<Functionality> functionsList =   db.getAllFunctions("0");
        if(ParseUser.getCurrentUser() != null && functionsList.size() > 0){

            // When the Parse user has a tier, the locally stored tier must also have a non-null
            // type; without a tier, any stored function is enough.
            if(ParseUser.getCurrentUser().get("tier") != null){
                TierClass tierC = tierDB.selectAll();
                String valueTest = tierC.getType();
                if(valueTest != null){
                    value = true;
                }
            }
            else{
                value = true;
            }
        }
        // For example, no Parse user with 3 cached functions returns false and wipes all three
        // stores, so the next call finds an empty list and deletes nothing.
        if(ParseUser.getCurrentUser() == null && functionsList.size() > 0){
            db.Delete();
            ArrayDB arrayDb = new ArrayDB(context);
            arrayDb.Delete();
            tierDB.Delete();

        }
        return value;
    }


    /**
     * Sends the user through the authentication flow.
     */
    public static void startAuthenticationFlow(Context context, Intent finishIntent) {
        Intent loginFlowIntent = new Intent(context, LoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        loginFlowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginFlowIntent);
    }

    /**
     * Sends the user through the Daily Stats Flow.
     */
    public static void showDailyStats(Context context, Intent finishIntent) {
        Intent dailyStatsIntent = new Intent(context, DailyStatsActivity.class);
        dailyStatsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dailyStatsIntent);
    }

    public static void signOut(Context context){
        // The logout runs asynchronously, so the stores are cleared and login is started without
        // waiting for it to finish.
        ParseUser.logOutInBackground();

        FunctionDB db = new FunctionDB(context);
        db.Delete();

        ArrayDB arrayDb = new ArrayDB(context);
        arrayDb.Delete();

        TierDB tierDB = new TierDB(context);
        tierDB.Delete();

        Intent loginFlowIntent = new Intent(context, LoginActivity.class);
        // No NEW_TASK flag is added here, so the context passed in should be an Activity.
        context.startActivity(loginFlowIntent);
    }
    

}
