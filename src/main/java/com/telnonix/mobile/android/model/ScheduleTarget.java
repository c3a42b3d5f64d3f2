/*
 * Maps the Parse class "ScheduleTarget", an entry linking a user and a store to a position, a
 * schedule date and check-in and check-out pointers. Both query builders select the current user's
 * targets not marked inactive, dated the day after a given day, and order them by position.
 * findInBackground runs createQuery through ScheduleTargetFindCallback, which forwards the first
 * non-null list and every null result with its error.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@ParseClassName("ScheduleTarget")
public class ScheduleTarget extends ParseObject {

	/**
	 * getInt returns 0 when position is unset, so this never returns null.
	 */
	public Integer getPosition() {
		return getInt("position");
	}

	public Date getScheduleDate() {
		return getDate("scheduleDate");
	}

	public Branch getBranch() {
		// The branch is stored under the key "store", which is why the queries include "store".
		return (Branch) get("store");
	}

	public User getUser() {
		return (User) get("user");
	}

	public void setCheckin(Checkin checkin) {
		put("checkIn", checkin);
	}

	public void setCheckingCode(String code) {
		put("CheckingCode", code);
	}

	public Checkin getCheckin() {
		return (Checkin) get("checkIn");
	}

	public Checkout getCheckout() {
		return (Checkout) get("checkOut");
	}

	public void setCheckout(Checkout checkOut) {
		put("checkOut", checkOut);
	}

	public static void findInBackground(final Calendar c,
			final FindCallback<ScheduleTarget> callback) {

		ParseQuery<ScheduleTarget> query = createQuery(c);
		query.findInBackground(new ScheduleTargetFindCallback() {

			@Override
			protected void doneOnce(List<ScheduleTarget> scheduleTargets,
					ParseException e) {

				callback.done(scheduleTargets, e);

			}
		});
	}

	/**
	 * Window is the whole day after c: day D gives D+1 00:00:00.000 through D+1 23:59:59, both
	 * ends inclusive. Only the year, month and date of c are used, and add rolls month and year,
	 * so a month's last day moves to the next month's first.
	 */
	public static ParseQuery<ScheduleTarget> createQuery(Calendar c){

		// set leaves milliseconds from the current time, so they are cleared for the lower bound.
		Calendar beforeTime = new GregorianCalendar();
		beforeTime.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), 00, 00, 00);
		beforeTime.set(Calendar.MILLISECOND, 0);
		beforeTime.add(Calendar.DATE, +1);

		Calendar afterTime = new GregorianCalendar();
		afterTime.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), 23, 59, 59);
		afterTime.add(Calendar.DATE, +1);


		ParseQuery<ScheduleTarget> query = new ParseQuery<ScheduleTarget>(
				ScheduleTarget.class);

		query.whereEqualTo("user", ParseUser.getCurrentUser());
		// Keeps rows where isActive is true or unset; only rows set to false are dropped.
		query.whereNotEqualTo("isActive", false);
		query.whereGreaterThanOrEqualTo("scheduleDate", beforeTime.getTime());
		query.whereLessThanOrEqualTo("scheduleDate", afterTime.getTime());
		query.include("store");
		// The nested include fetches each store's retailer in the same request.
		query.include("store.retailer");
		query.include("checkIn");
		query.include("checkOut");
		query.addAscendingOrder("position");

		return query;
	}

	/**
	 * Uses tomorrow relative to now, with minute precision; the upper bound keeps the current
	 * seconds, so some edge times may be missed. It also requires status 1.
	 */
	public static ParseQuery<ScheduleTarget> scheduleTargetQuery(

			) {

		Calendar c = Calendar.getInstance();

		Calendar beforeTime = new GregorianCalendar();
		beforeTime.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), 00, 00, 00);
		beforeTime.set(Calendar.MILLISECOND, 0);
		beforeTime.add(Calendar.DATE, +1);

		Calendar afterTime = new GregorianCalendar();
		afterTime.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), 23, 59);
		afterTime.add(Calendar.DATE, +1);

		ParseQuery<ScheduleTarget> query = new ParseQuery<ScheduleTarget>(
				ScheduleTarget.class);

		// Only rows whose status equals 1; "store" is not included here, so branch fields are not
		// fetched.
		query.whereEqualTo("status",1);
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereNotEqualTo("isActive", false);
		query.whereGreaterThanOrEqualTo("scheduleDate", beforeTime.getTime());
		query.whereLessThanOrEqualTo("scheduleDate", afterTime.getTime());
		query.include("checkIn");
		query.include("checkOut");
		query.addAscendingOrder("position");

		return query;
	}

	/**
	 * Starts isCachedResult as false and never sets it true, so every null result is forwarded
	 * with its error and only the first non-null list is passed on.
	 */
	private static abstract class ScheduleTargetFindCallback implements
	FindCallback<ScheduleTarget> {

		private boolean isCachedResult = false;
		private boolean calledCallback = false;

		public void done(List<ScheduleTarget> scheduleTargets, ParseException e) {
			if (!calledCallback) {
				if (scheduleTargets != null) {
					calledCallback = true;
					doneOnce(scheduleTargets, null);
				} else {
					// Only return an exception if the result is not retrieved from the
					// local datastore.
					if (!isCachedResult) {
						doneOnce(null, e);
					}
				}
			}

			// Future calls to done are not from a cache
			isCachedResult = false;
		}

		protected abstract void doneOnce(List<ScheduleTarget> scheduleTargets,
				ParseException e);
	}
}
