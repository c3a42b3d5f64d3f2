/*
 * Robolectric tests drive ServiceCallActivity through its open and closed call lists, the call
 * form, checking in and the parts editor, and read ServiceCall records back from the server. list
 * finds the MyServiceCallsFragment whose isOpen matches the wanted tab, and indexOf finds a call's
 * row by its call number; RulesTest uses both as well. openCall builds the activity, waits for the
 * row, taps it and waits for the form. The demo user logs in with its password before each test
 * and logs out after it.
 */
package com.telnonix.mobile.android.pos;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ServiceCall;
import com.telnonix.mobile.android.ui.MyServiceCallsFragment;
import com.telnonix.mobile.android.ui.ServiceCallActivity;
import com.telnonix.mobile.android.ui.ServiceCallPartsActivity;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceCallTest {

	@Before
	public void logIn() throws Exception {
		ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
	}

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	/**
	 * Returns null while no fragment of that kind is attached, so callers wait on a non-null
	 * result before looking up rows.
	 */
	static MyServiceCallsFragment list(ServiceCallActivity activity, boolean open) {
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyServiceCallsFragment && ((MyServiceCallsFragment) f).isOpen() == open) {
				return (MyServiceCallsFragment) f;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when the number is absent; the tests use this both to wait for a call to appear
	 * and to check that one is gone.
	 */
	static int indexOf(MyServiceCallsFragment fragment, String callNumber) {
		for (int i = 0; i < fragment.mServiceCallsList.size(); i++) {
			if (callNumber.equals(fragment.mServiceCallsList.get(i).getCallNumber())) return i;
		}
		return -1;
	}

	@Test
	public void submittingAnOpenCallsReadingsClosesItOnTheServer() throws Exception {
		// posCall002 is reopened first, so it shows on the open tab even after a run that closed
		// it.
		ParseObject call = ParseQuery.getQuery("ServiceCall").get("posCall002");
		call.put("isOpen", true);
		call.put("isClosed", false);
		call.save();

		final ServiceCallActivity activity = Robolectric.buildActivity(ServiceCallActivity.class).setup().get();
		Backend.waitFor(() -> list(activity, true) != null && indexOf(list(activity, true), "SC1002") >= 0);
		MyServiceCallsFragment open = list(activity, true);
		int row = indexOf(open, "SC1002");
		open.mServiceCallListView.performItemClick(null, row, row);
		Backend.waitFor(() -> activity.findViewById(R.id.km_traveled_value) != null);

		((EditText) activity.findViewById(R.id.hotline_value)).setText("Replaced fuser");
		((EditText) activity.findViewById(R.id.km_traveled_value)).setText("12.5");
		((EditText) activity.findViewById(R.id.black_white_meter_reading_value)).setText("20400");
		((EditText) activity.findViewById(R.id.colour_meter_reading_value)).setText("3100");
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));

		// The server record changing from open to not open marks the submit as done, and the
		// fields are read only after that.
		Backend.waitFor(() -> !ParseQuery.getQuery("ServiceCall").get("posCall002").getBoolean("isOpen"));
		ParseObject saved = ParseQuery.getQuery("ServiceCall").get("posCall002");
		assertEquals("Replaced fuser", saved.getString("hotlineNotes"));
		// The text 12.5 must be stored as a number equal to 12.5, compared with a delta of 0.
		assertEquals(12.5, saved.getNumber("kmTravelled").doubleValue(), 0);
		assertTrue(saved.getBoolean("isClosed"));

		// Back on the list, the open tab no longer shows it; a new visit lists it under CLOSED.
		Backend.waitFor(() -> indexOf(list(activity, true), "SC1002") < 0 && list(activity, true).mServiceCallsList.size() > 0);

		// A new activity loads both tabs again from the server, so these checks do not rest on the
		// first activity's own list.
		final ServiceCallActivity again = Robolectric.buildActivity(ServiceCallActivity.class).setup().get();
		Backend.waitFor(() -> list(again, false) != null && indexOf(list(again, false), "SC1002") >= 0);
		// The open tab must have rows before the absence check below, or an empty, unloaded list
		// would pass it.
		Backend.waitFor(() -> list(again, true) != null && list(again, true).mServiceCallsList.size() > 0);
		assertFalse(indexOf(list(again, true), "SC1002") >= 0);
	}

	private static ServiceCallActivity openCall(String callNumber, boolean open) throws Exception {
		final ServiceCallActivity activity = Robolectric.buildActivity(ServiceCallActivity.class).setup().get();
		Backend.waitFor(() -> list(activity, open) != null && indexOf(list(activity, open), callNumber) >= 0);
		MyServiceCallsFragment calls = list(activity, open);
		int row = indexOf(calls, callNumber);
		calls.mServiceCallListView.performItemClick(null, row, row);
		// The wait for service_call_value marks the form as shown; callers read and fill its
		// fields right away.
		Backend.waitFor(() -> activity.findViewById(R.id.service_call_value) != null);
		return activity;
	}

	private static String text(ServiceCallActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aClosedCallOpensReadOnlyWithItsReadings() throws Exception {
		ServiceCallActivity activity = openCall("SC0901", false);
		// The form shows the call number with a leading #.
		assertEquals("#SC0901", text(activity, R.id.service_call_value));
		assertEquals("CityBuy Braamfontein", text(activity, R.id.customer_value));
		assertEquals("demo", text(activity, R.id.technician_value));
		assertEquals("Replaced roller", text(activity, R.id.hotline_notes_value));
		assertTrue(text(activity, R.id.meter_reading_value).contains("10450"));
	}

	@Test
	public void checkingInRecordsTheArrivalOnTheServer() throws Exception {
		// The lower bound is one second before the test starts, so a recorded arrival up to a
		// second earlier still passes.
		final Date before = new Date(System.currentTimeMillis() - 1000);
		ParseObject call = ParseQuery.getQuery("ServiceCall").get("posCall001");
		call.remove("arrivedAt"); // not checked in yet: the open list still shows it
		call.save();
		final ServiceCallActivity activity = openCall("SC1001", true);
		activity.findViewById(R.id.arrived_at_check_in).performClick();
		// The arrival text filling in shows the check-in was handled, and then the server's
		// arrivedAt is compared with the lower bound.
		Backend.waitFor(() -> text(activity, R.id.arrived_at_value).length() > 0);
		Date arrived = ParseQuery.getQuery("ServiceCall").get("posCall001").getDate("arrivedAt");
		assertFalse(arrived.before(before));
	}

	@Test
	public void aReadingThatIsNotANumberIsMarkedInsteadOfCrashing() throws Exception {
		ServiceCallActivity activity = openCall("SC1001", true);
		((EditText) activity.findViewById(R.id.hotline_value)).setText("Replaced fuser");
		((EditText) activity.findViewById(R.id.km_traveled_value)).setText(".");
		((EditText) activity.findViewById(R.id.black_white_meter_reading_value)).setText("20400");
		((EditText) activity.findViewById(R.id.colour_meter_reading_value)).setText("3100");
		// A lone dot is not a number: the tap still returns true, but the kilometres field gets an
		// error and nothing crashes.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
		assertEquals("Kilometers Travelled must be a number.",
				((EditText) activity.findViewById(R.id.km_traveled_value)).getError().toString());
	}

	@Test
	public void partsPickedInTheEditorComeBackToTheCall() throws Exception {
		ServiceCallActivity activity = openCall("SC1001", true);
		activity.findViewById(R.id.parts_used_layout).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		ServiceCallPartsActivity parts = Robolectric.buildActivity(ServiceCallPartsActivity.class, started).setup().get();
		EditText part = (EditText) parts.findViewById(R.id.text_part_value);
		parts.findViewById(R.id.btn_add).performClick();
		// Adding with an empty field sets an error and adds no row; the two later adds give
		// exactly two rows.
		assertEquals("Part Field cannot be empty.", part.getError().toString());
		part.setText("Toner");
		parts.findViewById(R.id.btn_add).performClick();
		part.setText("Fuser");
		parts.findViewById(R.id.btn_add).performClick();
		assertEquals(2, ((ListView) parts.findViewById(R.id.partsListView)).getAdapter().getCount());
		assertTrue(shadowOf(parts).clickMenuItem(R.id.action_done));
		assertTrue(parts.isFinishing());

		shadowOf(activity).receiveResult(started, shadowOf(parts).getResultCode(), shadowOf(parts).getResultIntent());
		// The parts come back with a line break before each one, so Toner and Fuser give
		// "\nToner\nFuser".
		assertEquals("\nToner\nFuser", text(activity, R.id.parts_used_value));
	}
}
