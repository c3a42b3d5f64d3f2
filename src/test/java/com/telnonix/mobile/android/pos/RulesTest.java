/*
 * Robolectric tests cover the refusals the forms give before saving, a task that cannot be
 * declined without a comment, the two task filter choices, and resubmitting a store code; a demo
 * user is logged in before each test and logged out after it. toastAfterSave taps save and returns
 * the latest toast, so the request-form test fills one field at a time and reads which check fails
 * next. The other tests read errors set on fields, and compare server values with ones read
 * earlier to show that nothing was saved.
 */
package com.telnonix.mobile.android.pos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.MainActivity;
import com.telnonix.mobile.android.ui.MyApplicationFragment;
import com.telnonix.mobile.android.ui.StoreCodeFragment;
import com.telnonix.mobile.android.ui.ServiceCallActivity;
import com.telnonix.mobile.android.ui.phone.POSNewActivity;
import com.telnonix.mobile.android.ui.phone.POSTicketNewActivity;
import com.telnonix.mobile.android.ui.phone.UserTaskDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks the forms make before they save, and the task list's filters. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void logIn() throws Exception {
		Session.logIn(Backend.DEMO_USER);
	}

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	/**
	 * ShadowToast keeps the most recent toast, so if save shows none, an earlier toast's text
	 * comes back.
	 */
	private static String toastAfterSave(Activity form) {
		form.findViewById(R.id.save_button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theRequestFormsSayWhatIsMissingAndSaveNothing() throws Exception {
		POSNewActivity pos = Robolectric.buildActivity(POSNewActivity.class).setup().get();
		// A missing product is reported ahead of the title, description and store.
		assertEquals("Please set Products", toastAfterSave(pos));
		pos.findViewById(R.id.product_card).performClick();
		Intent picker = shadowOf(pos).getNextStartedActivityForResult().intent;
		shadowOf(pos).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("ispyProdMilk,")));
		// The product pick completes asynchronously, so save is tapped again until the next
		// message, the one about the title, appears.
		Backend.waitFor(() -> "Please add title".equals(toastAfterSave(pos)));
		((EditText) pos.findViewById(R.id.title_name)).setText("Rule check title");
		assertEquals("Please add description", toastAfterSave(pos));
		((EditText) pos.findViewById(R.id.description_value)).setText("Rule check");
		assertEquals("Please set branch", toastAfterSave(pos));
		// After the last missing field the form is still open, so no save went through.
		assertFalse(pos.isFinishing());

		// On the ticket form a missing category is reported ahead of everything else.
		POSTicketNewActivity ticket = Robolectric.buildActivity(POSTicketNewActivity.class).setup().get();
		assertEquals("Please select a category", toastAfterSave(ticket));
		assertFalse(ticket.isFinishing());
		// No CallToAction with the test title exists, so neither form stored anything.
		assertEquals(0, ParseQuery.getQuery("CallToAction").whereEqualTo("title", "Rule check title").count());
	}

	@Test
	public void aTaskIsOnlyAnsweredWithAComment() throws Exception {
		// The task is chosen by id through the userTaskId extra.
		final UserTaskDetailActivity detail = Robolectric.buildActivity(UserTaskDetailActivity.class,
				new Intent().putExtra("userTaskId", "posTask02")).setup().get();
		Backend.waitFor(() -> detail.findViewById(R.id.decline_button) != null);
		detail.findViewById(R.id.decline_button).performClick();
		// Declining with an empty comment sets the field's error, keeps the buttons showing and
		// leaves respond false on the server.
		assertEquals("This field is required", ((EditText) detail.findViewById(R.id.editDescription)).getError().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.buttons_container).getVisibility());
		assertFalse(ParseQuery.getQuery("UserTask").get("posTask02").getBoolean("respond"));
	}

	@Test
	public void theTaskFilterSplitsAnsweredFromOpenTasks() throws Exception {
		MainActivity main = Session.open(Backend.DEMO_USER, "My Tasks");
		ListsTest.loaded(main, R.id.notification_name);
		// Choice 2 lists the answered task and hides the open one; choice 1 does the reverse.
		main.onDialogFilterItemClick(2, Lists.DIALOG);
		Backend.waitFor(() -> Lists.texts(ListsTest.view(main), R.id.notification_name).contains("Old task"));
		assertFalse(Lists.texts(ListsTest.view(main), R.id.notification_name).contains("Send store photos"));

		main.onDialogFilterItemClick(1, Lists.DIALOG);
		Backend.waitFor(() -> Lists.texts(ListsTest.view(main), R.id.notification_name).contains("Send store photos"));
		assertFalse(Lists.texts(ListsTest.view(main), R.id.notification_name).contains("Old task"));
	}

	@Test
	public void aServiceCallIsOnlySentWithEveryReading() throws Exception {
		// The updatedAt read before the test is compared at the end; an unchanged value shows that
		// no save reached the server.
		Date before = ParseQuery.getQuery("ServiceCall").get("posCall001").getUpdatedAt();
		final ServiceCallActivity activity = Robolectric.buildActivity(ServiceCallActivity.class).setup().get();
		Backend.waitFor(() -> ServiceCallTest.list(activity, true) != null
				&& ServiceCallTest.indexOf(ServiceCallTest.list(activity, true), "SC1001") >= 0);
		int row = ServiceCallTest.indexOf(ServiceCallTest.list(activity, true), "SC1001");
		// The row index is passed as both position and id to open that call's form.
		ServiceCallTest.list(activity, true).mServiceCallListView.performItemClick(null, row, row);
		Backend.waitFor(() -> activity.findViewById(R.id.km_traveled_value) != null);
		((EditText) activity.findViewById(R.id.km_traveled_value)).setText("4");

		// Only the kilometres field is filled, so each of the other three required fields gets its
		// own error and the kilometres field gets none.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
		assertEquals("Hotline notes cannot be empty.", ((EditText) activity.findViewById(R.id.hotline_value)).getError().toString());
		assertEquals("Black and white meter reading cannot be empty.",
				((EditText) activity.findViewById(R.id.black_white_meter_reading_value)).getError().toString());
		assertEquals("Colour meter reading cannot be empty.",
				((EditText) activity.findViewById(R.id.colour_meter_reading_value)).getError().toString());
		assertEquals(null, ((EditText) activity.findViewById(R.id.km_traveled_value)).getError());
		// The pause gives any save started by the tap time to reach the server before updatedAt is
		// compared.
		Thread.sleep(300);
		assertEquals(before, ParseQuery.getQuery("ServiceCall").get("posCall001").getUpdatedAt());
	}

	@Test
	public void submittingAStoreCodeAgainListsItsApplicationsOnce() throws Exception {
		final MainActivity main = Session.open(Backend.DEMO_USER, "My Applications");
		((EditText) main.findViewById(R.id.store_code_edit)).setText("FM001");
		main.findViewById(R.id.submit_button).performClick();
		// The first applications screen is kept so the second submit can be shown to produce a
		// different one.
		MyApplicationFragment first = ApplicationsTest.applications(main);
		// Back with the drawer open returns to the same store code screen.
		((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer), false);
		// Back with the drawer open must lead to the store code screen without leaving the
		// activity.
		main.onBackPressed();
		Backend.waitFor(() -> Session.content(main) instanceof StoreCodeFragment);

		main.findViewById(R.id.submit_button).performClick();
		Backend.waitFor(() -> Session.content(main) instanceof MyApplicationFragment && Session.content(main) != first);
		// Twenty names after the second submit show that the store's applications were listed once
		// and not added again.
		assertEquals(20, Lists.texts(ApplicationsTest.applications(main).getView(), R.id.application_name).size());
	}
}
