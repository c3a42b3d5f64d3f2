/*
 * UserInformation rows are read from Parse, and each row points to a ParseUser, which is fetched
 * in the same request. createQuery restricts results to rows for the logged-in user in that user's
 * agency. As a result, find returns that user's own entries, and getInBackground finds an id only
 * if it belongs to them. Answers pass through UserInformationFindCallback, which drops a
 * first-call cache miss and delivers the first list once. Team points to these objects as its
 * leader and members.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

@ParseClassName("UserInformation")
public class UserInformation extends ParseObject {

  public UserInformation() {}

  public ParseUser getUser() {
    // getParseUser gives the user that createQuery's include already fetched.
    return getParseUser("user");
  }

  public static void getInBackground(final String objectId, final GetCallback<UserInformation> callback) {
    ParseQuery<UserInformation> query = createQuery();
    query.whereEqualTo("objectId", objectId);
    query.findInBackground(new UserInformationFindCallback() {
      @Override
      protected void doneOnce(List<UserInformation> objects, ParseException e) {
        if (objects != null) {
          // An id that exists but belongs to another user also ends up here, because createQuery
          // filters by the current user.
          if (objects.size() < 1) {
            callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "No user information with id " + objectId + " was found."));
          } else {
            callback.done(objects.get(0), e);
          }
        } else {
          callback.done(null, e);
        }
      }
    });
  }

  private static ParseQuery<UserInformation> createQuery() {
    ParseQuery<UserInformation> query = new ParseQuery<>(UserInformation.class);
    query.include("user");
    query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
    // Both filters read the current user, so one must be logged in before either public method is
    // called.
    query.whereEqualTo("user", ParseUser.getCurrentUser());
    return query;
  }

  public static void findInBackground(final FindCallback<UserInformation> callback) {
    ParseQuery<UserInformation> query = createQuery();

    query.findInBackground(new UserInformationFindCallback() {
      @Override
      protected void doneOnce(List<UserInformation> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  /**
   * Delivers at most one list, always with a null error. The first call is treated as the cached
   * one, and a null list there is ignored on a cache miss. Any other null list passes the error on.
   */
  private static abstract class UserInformationFindCallback implements FindCallback<UserInformation> {
    private boolean isCachedResult = true;
    private boolean calledCallback = false;

    @Override
    public void done(List<UserInformation> userInformations, ParseException e) {
      if (!calledCallback) {
        if (userInformations != null) {
          calledCallback = true;
          doneOnce(userInformations, null);
        } else if (!isCachedResult || e == null || e.getCode() != ParseException.CACHE_MISS) {
          //Network failure when no cached result is available.
          doneOnce(null, e);
        }
      }
      // Trace: a first call of (null, CACHE_MISS) is dropped, while a first call of (null, null)
      // is passed on, because e == null satisfies the condition. calledCallback stays false after
      // a failure, so a later list still arrives.
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<UserInformation> objects, ParseException e);
  }

}
