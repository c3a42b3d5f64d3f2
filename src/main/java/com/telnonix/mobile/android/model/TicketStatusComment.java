package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Parse model for the "TicketStatusComment" class.
 */
@ParseClassName("TicketStatusComment")
public class TicketStatusComment extends ParseObject {

  public TicketStatusComment() {

  }

  public String getComment() {
    return getString("comment");
  }

  public TicketStatus getStatus() {
    return (TicketStatus) get("status");
  }

  public Ticket getTicket() {
    return (Ticket) get("ticket");
  }

  /**
   * Loads the status and ticket with each comment. The results are sorted by "name", and the query
   * is limited to the current user's agency, which needs a logged-in user.
   */
  private static ParseQuery<TicketStatusComment> createQuery() {
    ParseQuery<TicketStatusComment> query = new ParseQuery<>(TicketStatusComment.class);
    query.include("status");
    query.include("ticket");
    query.addAscendingOrder("name");
    query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
    return query;
  }

  public static void findInBackground(final FindCallback<TicketStatusComment> callback) {
    ParseQuery<TicketStatusComment> query = createQuery();

    query.findInBackground(new TicketStatusCommentFindCallback() {
      @Override
      protected void doneOnce(List<TicketStatusComment> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  /**
   * The first non-null list is delivered once, with a null error. A null list is passed on after
   * the first call, or on the first call with any error other than a cache miss.
   */
  private static abstract class TicketStatusCommentFindCallback implements FindCallback<TicketStatusComment> {
    private boolean isCachedResult = true;
    private boolean calledCallback = false;

    @Override
    public void done(List<TicketStatusComment> comments, ParseException e) {
      if (!calledCallback) {
        if (comments != null) {
          calledCallback = true;
          doneOnce(comments, null);
        } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
          //Network failure when no cached result is available.
          doneOnce(null, e);
        }
      }
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<TicketStatusComment> objects, ParseException e);
  }

}
