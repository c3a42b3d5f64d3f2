/*
 * Logs the demo user in through ParseUser directly rather than through a screen, then copies three
 * server tables into local stores. AppFunctionality rows go to FunctionDB minus any codes the
 * caller excludes, ArrayList rows go to ArrayDB in ascending code order, and the user's tier goes
 * to TierDB. The logged-in user is returned, and callers log out themselves.
 */
package com.telnonix.mobile.android.stores;

import android.content.Context;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.model.ArrayDB;
import com.telnonix.mobile.android.model.ArrayDataBaseClass;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.TierClass;
import com.telnonix.mobile.android.model.TierDB;
import com.telnonix.mobile.android.ui.FunctionDB;

import java.util.Arrays;
import java.util.List;

/**
 * Logs the demo field user in and fills the local tables from the server as the log-in does
 * (functions, check-in options, tier), leaving out the function codes a test switches off.
 */
final class StoresSession {

    private StoresSession() {
    }

    /**
     * withoutCodes may be empty, in which case every function code is kept.
     */
    static ParseUser logIn(Context context, String... withoutCodes) throws Exception {
        ParseUser user = ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
        List<String> off = Arrays.asList(withoutCodes);
        FunctionDB functions = new FunctionDB(context);
        // setLimit(1000) raises the query's row cap so the whole functionality table comes back in
        // one find, up to 1000 rows.
        for (ParseObject f : ParseQuery.getQuery("AppFunctionality").setLimit(1000).find()) {
            // Codes are matched exactly against the excluded list, so case must agree.
            if (!off.contains(f.getString("Code"))) {
                functions.insertFunctions(new Functionality(f.getString("Code"), f.getString("Name"),
                        f.getString("imageName"), f.getString("UserType"), f.getString("MenuNumber"), f.getString("tier")));
            }
        }
        ArrayDB arrays = new ArrayDB(context);
        // Ordering by code fixes the order in which the rows are inserted.
        for (ParseObject a : ParseQuery.getQuery("ArrayList").orderByAscending("code").find()) {
            arrays.insertArrayValues(new ArrayDataBaseClass(a.getString("code"), a.getString("name"), a.getString("type")));
        }
        // The user only holds a pointer to the tier, so it is fetched to read type and name. A
        // user without a tier fails here.
        ParseObject tier = user.getParseObject("tier").fetch();
        TierClass tierClass = new TierClass();
        tierClass.setType(tier.getString("type"));
        tierClass.setName(tier.getString("name"));
        new TierDB(context).insert(tierClass);
        return user;
    }
}
