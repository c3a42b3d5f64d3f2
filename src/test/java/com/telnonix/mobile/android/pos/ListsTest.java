package com.telnonix.mobile.android.pos;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.MyHistoryFragment;
import com.telnonix.mobile.android.ui.MyPOSFragment;
import com.telnonix.mobile.android.ui.TicketsRequestFragment;
import com.telnonix.mobile.android.ui.UserTaskFragment;
import com.telnonix.mobile.android.ui.phone.TicketRequestInformationActivity;
import com.telnonix.mobile.android.ui.phone.UserTaskDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Before
	public void logIn() throws Exception {
		Session.logIn(Backend.DEMO_USER);
	}

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	@Test
	public void myPosRequestsListAndSearchTheUsersRequests() throws Exception {
		MyPOSFragment mine = new MyPOSFragment();
		Host host = Host.show(mine);
		assertTrue(host.texts(R.id.ticket_message).containsAll(Arrays.asList("Shelf wobbler for promo", "Floor stand")));

		mine.doFinalSearchQuery("floor");
		Backend.waitFor(() -> host.texts(R.id.ticket_message).equals(Arrays.asList("Floor stand")));
	}

	@Test
	public void aTicketRequestOpensWithItsDetails() throws Exception {
		Host host = Host.show(new TicketsRequestFragment());
		int row = host.texts(R.id.ticket_message).indexOf("Empty shelf at entrance");
		host.tap(row);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(TicketRequestInformationActivity.class.getName(), started.getComponent().getClassName());
		final Activity detail = Robolectric.buildActivity(TicketRequestInformationActivity.class, started).setup().get();
		Backend.waitFor(() -> detail.findViewById(R.id.ticket_message) != null);
		assertEquals("Empty shelf at entrance", ((TextView) detail.findViewById(R.id.ticket_message)).getText().toString());
		assertEquals("FreshMart Rosebank", ((TextView) detail.findViewById(R.id.branch_name)).getText().toString());
		assertEquals("Out of stock", ((TextView) detail.findViewById(R.id.category_name)).getText().toString());
		assertEquals("Empty shelf at entrance - details", ((TextView) detail.findViewById(R.id.txtInformation)).getText().toString());
	}

	@Test
	public void aTaskAcceptedInItsDetailLeavesTheOpenTasks() throws Exception {
		ParseObject task = ParseQuery.getQuery("UserTask").get("posTask01");
		task.put("respond", false);
		task.remove("response");
		task.save();

		UserTaskFragment tasks = new UserTaskFragment();
		tasks.setFilterType(1);
		Host host = Host.show(tasks);
		host.tasks = tasks;
		int row = host.texts(R.id.notification_name).indexOf("Count promo stock");
		assertTrue(row >= 0);
		host.tap(row);
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		final UserTaskDetailActivity detail = Robolectric.buildActivity(UserTaskDetailActivity.class, started).setup().get();
		Backend.waitFor(() -> detail.findViewById(R.id.accept_button) != null);
		((EditText) detail.findViewById(R.id.editDescription)).setText("Counted 40 units");
		detail.findViewById(R.id.accept_button).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.buttons_container).getVisibility());
		Backend.waitFor(() -> ParseQuery.getQuery("UserTask").get("posTask01").getBoolean("respond"));
		assertEquals("ACCEPTED", ParseQuery.getQuery("UserTask").get("posTask01").getString("response"));

		detail.onBackPressed();
		host.completes = 0;
		shadowOf(host).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Backend.waitFor(() -> host.completes > 0);
		assertFalse(host.texts(R.id.notification_name).contains("Count promo stock"));
		assertTrue(host.texts(R.id.notification_name).contains("Send store photos"));
	}

	@Test
	public void myHistoryShowsTheUsersTicketsAndPosRequestsInTabs() throws Exception {
		MyHistoryFragment history = new MyHistoryFragment();
		history.setShowFloatingMenu(true);
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).create();
		final Host host = controller.get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
		controller.start().postCreate(null).resume().visible();
		TabLayout tabs = (TabLayout) host.findViewById(R.id.tabHost);
		assertEquals(4, tabs.getTabCount());
		assertEquals("Tickets", tabs.getTabAt(1).getText().toString());
		assertEquals("POS requests", tabs.getTabAt(3).getText().toString());

		tabs.getTabAt(1).select();
		Backend.waitFor(() -> tickets(host) != null && tickets(host).getView() != null
				&& Host.texts(tickets(host).getView(), R.id.ticket_message).contains("Empty shelf at entrance"));
	}

	private static TicketsRequestFragment tickets(Host host) {
		for (android.support.v4.app.Fragment f : host.getSupportFragmentManager().getFragments()) {
			if (f instanceof TicketsRequestFragment) return (TicketsRequestFragment) f;
		}
		return null;
	}
}
