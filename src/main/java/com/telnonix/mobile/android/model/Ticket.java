/*
 * Ticket records are built and listed for the current user. The setters store pointers to the
 * agency, iSpy, principle, option and status, and the queries return only tickets this user
 * created in their agency, oldest first. findInBackground reads from a local pin when the device
 * is offline and from the server otherwise. Both lookups hand their results to a
 * TicketFindCallback before the caller sees them. getColorForStatus maps a status number to one of
 * five color constants.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;

import java.util.List;

@ParseClassName("Ticket")
public class Ticket extends ParseObject {

  public static final int STATUS_1_COLOR = -4194304;
  public static final int STATUS_2_COLOR = -12994611;
  public static final int STATUS_3_COLOR = -16384;
  public static final int STATUS_4_COLOR = -16732080;
  public static final int STATUS_5_COLOR = -9424736;

  /**
   * Statuses 1 to 5 each map to their own constant, and any other value, such as 0 or 6, falls
   * back to STATUS_1_COLOR.
   */
  public static int getColorForStatus(int status) {
    switch (status) {
      case 1:
        return STATUS_1_COLOR;
      case 2:
        return STATUS_2_COLOR;
      case 3:
        return STATUS_3_COLOR;
      case 4:
        return STATUS_4_COLOR;
      case 5:
        return STATUS_5_COLOR;
      default:
        return STATUS_1_COLOR;
    }
  }

  public void setCreatedBy(ParseUser user) {
    put("createdBy", user);
  }

  public Agency getAgency() {
    return (Agency) get("agency");
  }

  public void setAgency(Agency agency) {
    put("agency", agency);
  }
  public void setISpy(iSpy ispy) {
    put("iSpy", ispy);
  }

  public void setPrinciple(Principle principle) {
    put("principle", principle);
  }

  public void setOption(TicketOption ticketOption){
    put("option", ticketOption);
  }

  //Status
  public void setStatus(TicketStatus ticketStatus) {
    put("status", ticketStatus);
  }

  public TicketStatus getStatus() {
    return (TicketStatus) get("status");
  }

  /**
   * createQuery includes ticketStatusComments.status, so tickets it returns carry each comment's
   * status already fetched.
   */
  public List<TicketStatusComment> getStatusComments() {
    return getList("ticketStatusComments");
  }


  private static ParseQuery<Ticket> createQuery() {
    ParseQuery<Ticket> query = new ParseQuery<>(Ticket.class);
    query.include("status");
    query.include("ticketStatusComments.status");

    query.addAscendingOrder("createdAt");
    // Both filters read the current user, so a user must be logged in. Tickets created by other
    // users in the same agency are left out.
    query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
    query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
    return query;
  }

  public static void findInBackground(Context context,final String pinName, final FindCallback<Ticket> callback, iSpy iSpy) {
    ParseQuery<Ticket> query = createQuery();
    // Offline, the query reads the objects pinned on the device under pinName instead of the
    // server, and online pinName is not used. Offline results therefore depend on what was pinned
    // earlier.
    if (!AppStatus.getInstance(context).isOnline())
      query.fromPin(pinName);

    // The iSpy filter is added after the source is chosen, so it applies to pinned and server
    // results alike.
    query.whereEqualTo("iSpy",iSpy);

    query.findInBackground(new TicketFindCallback() {
      @Override
      protected void doneOnce(List<Ticket> objects, ParseException e) {
          callback.done(objects, e);

      }

    });
  }

  public static void getInBackground(final String objectId, final GetCallback<Ticket> callback) {
    ParseQuery<Ticket> query = createQuery();
    query.whereEqualTo("objectId", objectId);
    query.findInBackground(new TicketFindCallback() {
      @Override
      protected void doneOnce(List<Ticket> objects, ParseException e) {
        if (objects != null) {
          if (objects.size() < 1) {
            // An empty list means the current user created no ticket with this id in their agency,
            // and the caller gets OBJECT_NOT_FOUND.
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
   * Delivers at most one result. A
   * null answer passes the error on. Once a list has been delivered, later calls are dropped.
   */
  private static abstract class TicketFindCallback implements FindCallback<Ticket> {
    private boolean isCachedResult = false;
    private boolean calledCallback = false;

    @Override
    public void done(List<Ticket> tickets, ParseException e) {
      // A null list is always passed on with its error. Failures leave calledCallback false, so
      // each null answer that comes before the first list reaches doneOnce, and a list can still
      // follow them.
      if (!calledCallback) {
        if (tickets != null) {
          calledCallback = true;
          doneOnce(tickets, null);
        } else if (!isCachedResult) {
          //Network failure when no cached result is available.
          doneOnce(null, e);
        }
      }
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<Ticket> objects, ParseException e);
  }
}
