package com.telnonix.mobile.android.model;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.AppStatus;

import java.util.Iterator;
import java.util.List;

@ParseClassName("NotificationType")
public class NotificationType extends ParseObject {
	/**
	 * Gets the name of this notification type.
	 */
	public String getName() {
		return getString("name");
	}

	private static ParseQuery<NotificationType> createQuery() {
		ParseQuery<NotificationType> query = new ParseQuery<NotificationType>(
				NotificationType.class);
		// Descending, so names run from Z to A.
		query.addDescendingOrder("name");
		return query;
	}

	/**
	 * Finds all notification types, sorted by name in descending order.
	 * When offline, the results come from the given pin.
	 */
	public static void findInBackground(String pinName, Context ctx,
			final FindCallback<NotificationType> callback) {

		ParseQuery<NotificationType> query = NotificationType.createQuery();

		AppStatus status = AppStatus.getInstance(ctx);
		// Offline, the query reads only what was stored under this pin, so results can be stale or
		// empty.
		if (!status.isOnline()) {
			query.fromPin(pinName);

		}

		query.findInBackground(new NotificationTypeFindCallback() {
			protected void doneOnce(List<NotificationType> types,
					ParseException e) {
				callback.done(types, e);
			}
		});

	}

	/**
	 * Finds the notification type with the given name in the given list.
	 */

	public static NotificationType getNotificationTypeByName(
			List<NotificationType> types, String name) {
		if (types != null) {
			for (NotificationType type : types) {
				// Throws if any type in the list has no name. A null name argument matches
				// nothing, so the result is null.
				if (type.getName().equals(name)) {
					return type;
				}
			}
		}
		// Also returned for a null list or when no name matches.
		return null;
	}

	/**
	 * Wraps a find callback so the caller hears back at most once with results. A null list is
	 * reported with its error from any call made before a list has been delivered.
	 * Once a list has been delivered, later calls are dropped, so a cached list wins over a later
	 * network list.
	 */
	private abstract static class NotificationTypeFindCallback implements
			FindCallback<NotificationType> {

		private boolean isCachedResult = false;
		private boolean calledCallback = false;

		public void done(List<NotificationType> someObjects, ParseException e) {
			if (!calledCallback) {
				if (someObjects != null) {
					calledCallback = true;
					doneOnce(someObjects, null);
				} else if (!isCachedResult) {
					doneOnce(null, e);
				}
			}
			// Set after every call; the query here sets no cache policy, so no call counts as cached.
			isCachedResult = false;
		}

		abstract protected void doneOnce(List<NotificationType> someObjects,
				ParseException e);

	}
}
