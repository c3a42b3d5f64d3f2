/*
 * Team records on Parse are read for the current user's agency, sorted by name, with the agency,
 * the leader and the members' users fetched in the same request. Each createQuery variant builds
 * that base query, and the second also narrows it to teams that list any of the given user
 * informations. The public find and get methods run the query in the background and pass every
 * answer through a TeamFindCallback, so the caller's callback fires at most once. A logged-in user
 * is needed before any call, because the agency filter is read from ParseUser.getCurrentUser()
 * when the query is built.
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

@ParseClassName("Team")
public class Team extends ParseObject {

  public Team() {

  }

  public String getName() {
    return getString("name");
  }

  public Agency getAgency() {
    return (Agency) get("agency");
  }

  public UserInformation getLeader() {
    return (UserInformation) get("leader");
  }

  public List<UserInformation> getUserInformations() {
    return getList("userInformations");
  }

  private static ParseQuery<Team> createQuery() {
    ParseQuery<Team> query = new ParseQuery<>(Team.class);
    query.include("agency");
    // A dotted include fetches the pointed-to object and its user pointer too, so
    // getLeader().getUser() can be read without a second fetch.
    query.include("leader.user");
    query.include("userInformations.user");
    query.addAscendingOrder("name");
    query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
    return query;
  }

  private static ParseQuery<Team> createQuery(List<UserInformation> userInformations) {
    ParseQuery<Team> query = new ParseQuery<>(Team.class);
    query.include("agency");
    query.include("leader.user");
    query.include("userInformations.user");

    query.addAscendingOrder("name");
    query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
    // Matches teams whose userInformations array holds at least one of the given entries, on top
    // of the agency filter.
    query.whereContainedIn("userInformations", userInformations);
    return query;
  }

  public static void findInBackground(final FindCallback<Team> callback) {
    ParseQuery<Team> query = createQuery();

    query.findInBackground(new TeamFindCallback() {
      @Override
      protected void doneOnce(List<Team> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  public static void findInBackground(final FindCallback<Team> callback, List<UserInformation> userInformations) {
    ParseQuery<Team> query = createQuery(userInformations);

    query.findInBackground(new TeamFindCallback() {
      @Override
      protected void doneOnce(List<Team> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  public static void getInBackground(final String objectId, final GetCallback<Team> callback) {
    ParseQuery<Team> query = createQuery();
    // The agency filter from createQuery still applies, so the id of a team in another agency
    // comes back as not found.
    query.whereEqualTo("objectId", objectId);
    query.findInBackground(new TeamFindCallback() {
      @Override
      protected void doneOnce(List<Team> objects, ParseException e) {
        if (objects != null) {
          if (objects.size() < 1) {
            callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "No ranking with id " + objectId + " was found."));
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
   * The first call is treated as the cached result. A null list on that call is ignored when it is
   * a cache miss so that the network answer can still arrive. The first non-null list is delivered with a null error,
   * and every later call is dropped.
   */
  private static abstract class TeamFindCallback implements FindCallback<Team> {
    private boolean isCachedResult = true;
    private boolean calledCallback = false;

    @Override
    public void done(List<Team> teams, ParseException e) {
      if (!calledCallback) {
        if (teams != null) {
          calledCallback = true;
          doneOnce(teams, null);
        } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
          //Network failure when no cached result is available.
          calledCallback = true;
          // calledCallback is set on this path too, so after a failure is reported any later list
          // is dropped. Trace: a first call of (null, CACHE_MISS) is dropped and only clears
          // isCachedResult, and a second call of (null, e) then reports e. A first call of (null,
          // null) is also dropped.
          doneOnce(null, e);
        }
      }
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<Team> objects, ParseException e);
  }

}
