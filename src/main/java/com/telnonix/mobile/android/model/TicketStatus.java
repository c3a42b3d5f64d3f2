/*
 * TicketStatus records for the current user's agency are read from Parse in ascending position
 * order. findInBackground returns all of them, and getInBackground narrows the same query to one
 * objectId and turns an empty result into OBJECT_NOT_FOUND. Both route their answers through
 * TicketStatusFindCallback. Ticket.setStatus stores one of these objects on a ticket.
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

@ParseClassName("TicketStatus")
public class TicketStatus extends ParseObject {

  public TicketStatus() {

  }

  public String getName() {
    return getString("name");
  }


  public Number getPosition() {
    // getNumber returns null when the field is unset or not a number, so callers must check before
    // unboxing.
    return getNumber("position");
  }

  private static ParseQuery<TicketStatus> createQuery() {
    ParseQuery<TicketStatus> query = new ParseQuery<>(TicketStatus.class);
    // The list follows each status's stored position number, not its name.
    query.addAscendingOrder("position");
    // A user must be logged in, because the agency is read from the current user here.
    query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
    return query;
  }

  public static void findInBackground(final FindCallback<TicketStatus> callback) {
    ParseQuery<TicketStatus> query = createQuery();

    query.findInBackground(new TicketStatusFindCallback() {
      @Override
      protected void doneOnce(List<TicketStatus> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  public static void getInBackground(final String objectId, final GetCallback<TicketStatus> callback) {
    ParseQuery<TicketStatus> query = createQuery();
    query.whereEqualTo("objectId", objectId);
    query.findInBackground(new TicketStatusFindCallback() {
      @Override
      protected void doneOnce(List<TicketStatus> objects, ParseException e) {
        if (objects != null) {
          if (objects.size() < 1) {
            // An empty list means no status in this agency has the id, and the caller gets
            // OBJECT_NOT_FOUND in place of a null pair.
            callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "No Ticket Option with id " + objectId + " was found."));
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
   * At most one delivery. A null list is passed on together with its error.
   * After a list has been delivered, later calls are dropped.
   */
  private static abstract class TicketStatusFindCallback implements FindCallback<TicketStatus> {
    private boolean isCachedResult = false;
    private boolean calledCallback = false;

    @Override
    public void done(List<TicketStatus> statuses, ParseException e) {
      if (!calledCallback) {
        if (statuses != null) {
          calledCallback = true;
          doneOnce(statuses, null);
        } else if (!isCachedResult) {
          //Network failure when no cached result is available.
          doneOnce(null, e);
        }
      }
      // The flag starts false and is only ever set to false, so a null answer never waits for a
      // second call. Failures also leave calledCallback false, so several failures can be reported
      // before a list.
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<TicketStatus> objects, ParseException e);
  }

}
