/*
 * TicketOption records for the current user's agency are read from Parse, sorted by name.
 * findInBackground returns the whole list, and getInBackground narrows the same query to one
 * objectId and turns an empty result into OBJECT_NOT_FOUND. Both pass their answers through
 * TicketOptionFindCallback first. Ticket.setOption stores one of these objects on a ticket.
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

@ParseClassName("TicketOption")
public class TicketOption extends ParseObject {

  public TicketOption() {

  }

  public String getName() {
    return getString("name");
  }

  public Agency getAgency() {
    return (Agency) get("agency");
  }


  private static ParseQuery<TicketOption> createQuery() {
    ParseQuery<TicketOption> query = new ParseQuery<>(TicketOption.class);
    query.addAscendingOrder("name");
    // A user must be logged in. The agency is read from that user when the query is built, not
    // when it runs.
    query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
    return query;
  }

  public static void findInBackground(final FindCallback<TicketOption> callback) {
    ParseQuery<TicketOption> query = createQuery();

    query.findInBackground(new TicketOptionFindCallback() {
      @Override
      protected void doneOnce(List<TicketOption> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  public static void getInBackground(final String objectId, final GetCallback<TicketOption> callback) {
    ParseQuery<TicketOption> query = createQuery();
    // Combined with the agency filter, an id of an option from another agency yields an empty
    // list.
    query.whereEqualTo("objectId", objectId);
    query.findInBackground(new TicketOptionFindCallback() {
      @Override
      protected void doneOnce(List<TicketOption> objects, ParseException e) {
        if (objects != null) {
          // An empty list means the id matched nothing, and the caller gets OBJECT_NOT_FOUND. When
          // there is a list, its error from doneOnce is always null.
          if (objects.size() < 1) {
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
   * Only the first non-null list reaches doneOnce, always with a null error. A failure is passed
   * on as long as no list has been delivered yet.
   */
  private static abstract class TicketOptionFindCallback implements FindCallback<TicketOption> {
    private boolean isCachedResult = false;
    private boolean calledCallback = false;

    @Override
    public void done(List<TicketOption> options, ParseException e) {
      if (!calledCallback) {
        if (options != null) {
          calledCallback = true;
          doneOnce(options, null);
        } else if (!isCachedResult) {
          //Network failure when no cached result is available.
          doneOnce(null, e);
        }
      }
      // The flag starts false and is cleared after every call, so each null answer that comes
      // before a list reaches doneOnce. The caller can therefore see several failures followed by
      // one list.
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<TicketOption> objects, ParseException e);
  }

}
