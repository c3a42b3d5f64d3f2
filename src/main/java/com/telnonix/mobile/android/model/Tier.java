/*
 * Tier records are looked up on Parse by objectId, with no agency or user filter. findInBackground
 * returns a list and matches only rows whose isDeleted equals false. getInBackground returns the
 * first match whatever its isDeleted value. The two inner callbacks have identical bodies: each
 * forwards every null answer with its error until a list arrives, then delivers that list once
 * with a null error.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("Tier")
public class Tier extends ParseObject {

  public String getType() {
    return getString("type");
  }

  public String getName() {
    return getString("name");
  }

  public static void findInBackground(final FindCallback<Tier> callback, String objectID) {
    ParseQuery<Tier> query = new ParseQuery<>(Tier.class);
    // A tier flagged as deleted gives an empty list here, while getInBackground still finds it.
    query.whereEqualTo("isDeleted", false);
    query.whereEqualTo("objectId", objectID);
    query.findInBackground(new TierListFindCallback() {
      @Override
      protected void doneOnce(List<Tier> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  public static void getInBackground(final String objectId, final GetCallback<Tier> callback) {
    ParseQuery<Tier> query = new ParseQuery<>(Tier.class);
    // There is no isDeleted filter, unlike findInBackground.
    query.whereEqualTo("objectId", objectId);
    query.findInBackground(new TierFindCallback() {
      @Override
      protected void doneOnce(List<Tier> objects, ParseException e) {
        if (objects != null) {
          if (objects.size() < 1) {
            // An empty list means the id matched no tier, and the caller gets OBJECT_NOT_FOUND. A
            // found tier is passed with the null error that doneOnce always carries alongside a
            // list.
            callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "No Task Option with id " + objectId + " was found."));
          } else {
            callback.done(objects.get(0), e);
          }
        } else {
          callback.done(null, e);
        }
      }
    });
  }

  /**
   * Callback for single lookups. A null list is passed on with its error.
   * Only one list is ever delivered.
   */
  private static abstract class TierFindCallback implements com.parse.FindCallback<Tier> {
    private boolean isCachedResult = false;
    private boolean calledCallback = false;

    @Override
    public void done(List<Tier> tier, ParseException e) {
      if (!calledCallback) {
        if (tier != null) {
          calledCallback = true;
          doneOnce(tier, null);
        } else if (!isCachedResult) {
          // calledCallback stays false after a failure, so a later list for the same query can
          // still be delivered after the error.
          doneOnce(null, e);
        }
      }
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<Tier> objects, ParseException e);
  }

  /**
   * The same rules as TierFindCallback. This one is used by the list lookup.
   */
  private static abstract class TierListFindCallback implements com.parse.FindCallback<Tier> {
    private boolean isCachedResult = false;
    private boolean calledCallback = false;

    @Override
    public void done(List<Tier> tier, ParseException e) {
      if (!calledCallback) {
        if (tier != null) {
          calledCallback = true;
          doneOnce(tier, null);
        } else if (!isCachedResult) {
          doneOnce(null, e);
        }
      }
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<Tier> objects, ParseException e);
  }

}
