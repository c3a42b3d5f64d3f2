/*
 * UserTask records assigned to the current user are read from Parse, newest first, leaving out
 * those flagged as deleted. createQuery builds a query of three tasks per page, and
 * findInBackground with a skip count turns it into a given page. createSearch matches titles
 * case-insensitively against the search text. Both find methods deliver through
 * UserTaskFindCallback, which reports at most one list or one failure and drops a first-call cache
 * miss.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

@ParseClassName("UserTask")
public class UserTask extends ParseObject {

  public UserTask() {
  }

  public String getTitle() {
    return getString("title");
  }

  public String getDescription() {
    return getString("description");
  }

  public String getResponse() {
    return getString("response");
  }

  public Boolean getRespond() {
    // getBoolean gives false for an unset field, so this Boolean is never null.
    return getBoolean("respond");
  }

  public String getTaskFile() {
    return getString("taskFile");
  }

  public Date getStartDate() {
    return getDate("startDate");
  }

  public Date getEndDate() {
    return getDate("endDate");
  }

  public String getFileName() {
    return getString("taskFileName");
  }

  public static void findInBackground(final FindCallback<UserTask> callback, int skipAmount, ParseQuery<UserTask> query) {
    // Skip is the limit times the page index. With createQuery's limit of 3, skipAmount 0 starts
    // at the first task and skipAmount 2 skips 6. The passed query is changed in place, so reusing
    // it keeps the last skip.
    query.setSkip(query.getLimit() * skipAmount);
    query.findInBackground(new UserTaskFindCallback() {
      @Override
      protected void doneOnce(List<UserTask> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  public static void findInBackground(final FindCallback<UserTask> callback, String searchText) {
    ParseQuery<UserTask> query = UserTask.createSearch(searchText);

    query.findInBackground(new UserTaskFindCallback() {
      @Override
      protected void doneOnce(List<UserTask> objects, ParseException e) {
        callback.done(objects, e);
      }
    });
  }

  public static ParseQuery<UserTask> createSearch(String Search) {
    ParseQuery<UserTask> query = new ParseQuery<>(UserTask.class);
    ArrayList<ParseUser> userArrayList = new ArrayList<>();
    userArrayList.add(ParseUser.getCurrentUser());
    // Matches tasks whose users array contains the current user, who must be logged in.
    query.whereContainedIn("users", userArrayList);
    // A not-equal test keeps tasks whose isDeleted is false or not set.
    query.whereNotEqualTo("isDeleted", true);
    // Search text is matched literally, not as a regular expression
    query.whereMatches("title", Search == null ? null : Pattern.quote(Search), "i");
    // There is no limit, so a search returns every matching task the server allows at once.
    query.orderByDescending("createdAt");
    return query;
  }

  public static ParseQuery<UserTask> createQuery() {
    ParseQuery<UserTask> query = new ParseQuery<>(UserTask.class);
    ArrayList<ParseUser> userArrayList = new ArrayList<>();
    userArrayList.add(ParseUser.getCurrentUser());
    query.orderByDescending("createdAt");
    query.whereContainedIn("users", userArrayList);
    query.whereNotEqualTo("isDeleted", true);
    // This is the page size used by the skip arithmetic in findInBackground.
    query.setLimit(3);
    return query;
  }

  /**
   * Only the first non-null list is delivered. A null first answer caused by a cache miss is ignored.
   * Later calls after a delivery are dropped.
   */
  private static abstract class UserTaskFindCallback implements FindCallback<UserTask> {
    private boolean isCachedResult = true;
    private boolean calledCallback = false;

    @Override
    public void done(List<UserTask> userTasks, ParseException e) {
      if (!calledCallback) {
        if (userTasks != null) {
          calledCallback = true;
          doneOnce(userTasks, null);
        } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
          //Network failure when no cached result is available.
          calledCallback = true;
          // Setting calledCallback here stops any later list once a failure is reported. Trace: a
          // first call of (null, CACHE_MISS) is dropped, and a second call of (null, e) then
          // reports e. A first call of (null, null) is also dropped.
          doneOnce(null, e);
        }
      }
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<UserTask> objects, ParseException e);

  }

}
