/*
 * Opens each list screen from the main screen's drawer through Session and reads its cards with
 * Lists, checking the contents, the searches, a filter and the screen a card starts. loaded and
 * view look up the fragment the main screen shows at the moment of each call, so a reading follows
 * whatever fragment has replaced the previous one. The task test first resets a UserTask on the
 * backend, because accepting that task changes it. The correspondence test hosts the fragment in
 * its own activity, which records what a tap hands on.
 */
package com.telnonix.mobile.android.pos;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.CorrespondenceFragment;
import com.telnonix.mobile.android.ui.MainActivity;
import com.telnonix.mobile.android.ui.card.CorrespondenceCard;
import com.telnonix.mobile.android.ui.MyPOSFragment;
import com.telnonix.mobile.android.ui.TicketsRequestFragment;
import com.telnonix.mobile.android.ui.phone.TicketRequestInformationActivity;
import com.telnonix.mobile.android.ui.phone.UserTaskDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The area's list screens as the main screen's drawer opens them. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@After
	public void logOut() {
		// Keeps the logged-in user from carrying over into the next test.
		ParseUser.logOut();
	}

	/** The texts the shown screen's cards show, once it has loaded some. */
	static List<String> loaded(MainActivity main, int textId) throws Exception {
		// A list holds no cards before its first load, so texts are read only after at least one
		// card appears.
		Backend.waitFor(() -> Lists.cards(view(main)).size() > 0);
		return Lists.texts(view(main), textId);
	}

	static View view(MainActivity main) {
		Fragment shown = Session.content(main);
		// Null while no fragment is shown; Lists.cards then returns an empty list, so waits keep
		// polling instead of failing.
		return shown == null ? null : shown.getView();
	}

	@Test
	public void myPosRequestsListAndSearchTheUsersRequests() throws Exception {
		MainActivity main = Session.open(Backend.DEMO_USER, "My POS");
		// containsAll leaves the order of the requests unchecked.
		assertTrue(loaded(main, R.id.ticket_message).containsAll(Arrays.asList("Shelf wobbler for promo", "Floor stand")));

		((MyPOSFragment) Session.content(main)).doFinalSearchQuery("floor");
		// The search narrows the list to exactly the one matching request.
		Backend.waitFor(() -> Lists.texts(view(main), R.id.ticket_message).equals(Arrays.asList("Floor stand")));
	}

	@Test
	public void aTicketRequestOpensWithItsDetails() throws Exception {
		MainActivity main = Session.open(Backend.DEMO_USER, "Ticket Requests");
		// The row is found by its message instead of by a fixed index; if the message is missing,
		// the index is -1 and the tap throws.
		int row = loaded(main, R.id.ticket_message).indexOf("Empty shelf at entrance");
		Lists.tap(view(main), row);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(TicketRequestInformationActivity.class.getName(), started.getComponent().getClassName());
		final Activity detail = Robolectric.buildActivity(TicketRequestInformationActivity.class, started).setup().get();
		// Waits for the detail screen's views to exist before reading them.
		Backend.waitFor(() -> detail.findViewById(R.id.ticket_message) != null);
		assertEquals("Empty shelf at entrance", ((TextView) detail.findViewById(R.id.ticket_message)).getText().toString());
		assertEquals("FreshMart Rosebank", ((TextView) detail.findViewById(R.id.branch_name)).getText().toString());
		assertEquals("Out of stock", ((TextView) detail.findViewById(R.id.category_name)).getText().toString());
		assertEquals("Empty shelf at entrance - details", ((TextView) detail.findViewById(R.id.txtInformation)).getText().toString());
	}

	@Test
	public void aTaskAcceptedInItsDetailLeavesTheOpenTasks() throws Exception {
		// Marks the task as unanswered, so every run can accept it again.
		ParseObject task = ParseQuery.getQuery("UserTask").get("posTask01");
		task.put("respond", false);
		task.remove("response");
		task.save();

		MainActivity main = Session.open(Backend.DEMO_USER, "My Tasks");
		loaded(main, R.id.notification_name);
		main.onDialogFilterItemClick(1, Lists.DIALOG);
		Backend.waitFor(() -> Lists.texts(view(main), R.id.notification_name).contains("Count promo stock")
				&& !Lists.texts(view(main), R.id.notification_name).contains("Old task"));
		// The task is opened from a search; back on the list, the open tasks come again.
		main.doFinalSearch("promo");
		Backend.waitFor(() -> Lists.texts(view(main), R.id.notification_name).equals(java.util.Collections.singletonList("Count promo stock")));
		Lists.tap(view(main), 0);
		// The detail is started for a result, which is handed back to the main screen further
		// down.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		final UserTaskDetailActivity detail = Robolectric.buildActivity(UserTaskDetailActivity.class, started).setup().get();
		Backend.waitFor(() -> detail.findViewById(R.id.accept_button) != null);
		((EditText) detail.findViewById(R.id.editDescription)).setText("Counted 40 units");
		detail.findViewById(R.id.accept_button).performClick();
		// Accepting hides the accept and decline buttons.
		assertEquals(View.GONE, detail.findViewById(R.id.buttons_container).getVisibility());
		// The stored task is expected to read ACCEPTED once its respond flag is set.
		assertEquals("ACCEPTED", Backend.saved(task, () -> task.getBoolean("respond")).getString("response"));

		detail.onBackPressed();
		// Hands the detail's own result code and intent to the main screen as the framework would,
		// after which the list shows the open tasks again without the accepted one.
		shadowOf(main).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Backend.waitFor(() -> !Lists.texts(view(main), R.id.notification_name).contains("Count promo stock")
				&& Lists.texts(view(main), R.id.notification_name).contains("Send store photos"));
	}

	@Test
	public void myHistoryShowsTheUsersTicketsAndPosRequestsInTabs() throws Exception {
		final MainActivity main = Session.open(Backend.DEMO_USER, "My History");
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabHost);
		// Four tabs, with Tickets at index 1 and POS requests at index 3.
		assertEquals(4, tabs.getTabCount());
		assertEquals("Tickets", tabs.getTabAt(1).getText().toString());
		assertEquals("POS requests", tabs.getTabAt(3).getText().toString());

		// The first tab's neighbour, Tickets, is loaded with it.
		Backend.waitFor(() -> tickets(main) != null
				&& Lists.texts(tickets(main).getView(), R.id.ticket_message).contains("Empty shelf at entrance"));
	}

	/** Plays the part of the correspondence list's host, which nothing in the app names. */
	public static class CorrespondenceHost extends android.support.v7.app.AppCompatActivity
			implements CorrespondenceFragment.CorrespondenceFragmentListener {
		/**
		 * Set only by onCorrespondenceItemClick; they stay null until a card is tapped.
		 */
		String promotionId, branchId;

		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			// The theme is set before super.onCreate so the fragment's views inflate with the
			// app's theme.
			setTheme(R.style.Theme_TwoWay);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onCorrespondenceItemClick(com.telnonix.mobile.android.model.Promotion promotion,
				com.telnonix.mobile.android.model.Branch branch) {
			promotionId = promotion.getObjectId();
			branchId = branch.getObjectId();
		}

		@Override
		public void onComplete() {
		}
	}

	// The correspondence list shows the user's promotion answers; a tap hands on the promotion and store.
	@Test
	public void theCorrespondenceListShowsTheUsersAnswers() throws Exception {
		Session.logIn(Backend.DEMO_USER);
		CorrespondenceHost host = Robolectric.buildActivity(CorrespondenceHost.class).setup().get();
		// commitNow adds the fragment at once, so its views are under the content root before the
		// wait starts.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CorrespondenceFragment()).commitNow();
		View root = host.findViewById(android.R.id.content);
		Backend.waitFor(() -> Lists.cards(root).size() > 0);
		// Stays -1 if no card holds that communication, and the tap below then throws.
		int row = -1;
		for (int i = 0; i < Lists.cards(root).size(); i++) {
			if ("promosComm1".equals(((CorrespondenceCard) Lists.cards(root).get(i)).getCommunication().getObjectId())) row = i;
		}
		Lists.tap(root, row);
		// The tap hands this communication's promotion and store to the host.
		assertEquals("promosPromo2", host.promotionId);
		assertEquals("branch03", host.branchId);
	}

	private static TicketsRequestFragment tickets(MainActivity main) {
		// Only a tickets fragment whose view already exists counts; before that it returns null,
		// and the caller's wait keeps polling.
		for (Fragment f : Session.content(main).getChildFragmentManager().getFragments()) {
			if (f instanceof TicketsRequestFragment && f.getView() != null) return (TicketsRequestFragment) f;
		}
		return null;
	}
}
