/*
 * Tests the My Applications area: a store-code form that rejects a short code and an unknown code,
 * then the store's paged applications list, its search and the detail screen a card opens. Each
 * test opens the main screen through Session as the demo user and reads the shown fragment's cards
 * through Lists; the Parse user is logged out after each test.
 */
package com.telnonix.mobile.android.pos;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.ApplicationDetailActivity;
import com.telnonix.mobile.android.ui.MainActivity;
import com.telnonix.mobile.android.ui.MyApplicationFragment;
import com.telnonix.mobile.android.ui.StoreCodeFragment;

import it.gmariotti.cardslib.library.internal.Card;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

	@After
	public void logOut() {
		// Keeps the logged-in user from carrying over into the next test.
		ParseUser.logOut();
	}

	private static List<String> numbers(MainActivity main) {
		// Builds each adapter row with getView, so rows that are not on screen are read as well.
		return Lists.texts(Session.content(main).getView(), R.id.application_name);
	}

	/** The store's applications once the main screen shows them. */
	static MyApplicationFragment applications(MainActivity main) throws Exception {
		// Waits until the store-code form has been replaced by the applications fragment and that
		// fragment shows at least one row.
		Backend.waitFor(() -> Session.content(main) instanceof MyApplicationFragment && numbers(main).size() > 0);
		return (MyApplicationFragment) Session.content(main);
	}

	@Test
	public void aStoreCodeIsCheckedAndAValidOneListsItsApplications() throws Exception {
		final MainActivity main = Session.open(Backend.DEMO_USER, "My Applications");
		EditText code = (EditText) main.findViewById(R.id.store_code_edit);
		View submit = main.findViewById(R.id.submit_button);

		code.setText("FM");
		submit.performClick();
		// The short code is rejected at once, with no wait, so this check happens on the phone.
		assertEquals("Please provide a store code", code.getError().toString());

		code.setText("NOPE");
		submit.performClick();
		// Waits until the local "Please" message gives way to the backend's answer; the form stays
		// on screen.
		Backend.waitFor(() -> code.getError() != null && !code.getError().toString().startsWith("Please"));
		assertEquals("NOPE is not a valid store code !!!", code.getError().toString());
		assertTrue(Session.content(main) instanceof StoreCodeFragment);

		code.setText("FM001");
		submit.performClick();
		MyApplicationFragment list = applications(main);
		List<String> firstPage = numbers(main);
		// The first page holds 20 applications.
		assertEquals(20, firstPage.size());
		assertEquals("5023", firstPage.get(0));

		// Reaching the end of the list loads the next page once.
		list.onScroll((AbsListView) list.getView().findViewById(R.id.list), 15, 5, 20);
		Backend.waitFor(() -> numbers(main).size() == 23);
		// 23 distinct numbers show that the three added rows are new and do not repeat page one.
		assertEquals(23, new HashSet<>(numbers(main)).size());
	}

	@Test
	public void anApplicationFoundByIdNumberOpensWithItsDetails() throws Exception {
		final MainActivity main = Session.open(Backend.DEMO_USER, "My Applications");
		((EditText) main.findViewById(R.id.store_code_edit)).setText("FM001");
		main.findViewById(R.id.submit_button).performClick();
		MyApplicationFragment list = applications(main);

		list.doFinalSearchQuery("8001015009087");
		// The search finds two applications, with 5002 before 5001.
		Backend.waitFor(() -> numbers(main).equals(Arrays.asList("5002", "5001")));
		Card first = Lists.cards(list.getView()).get(0);
		// The card's own listener is called directly, with no view.
		first.getOnClickListener().onClick(first, null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("5002", started.getStringExtra("ApplicationId"));

		final ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, started).setup().get();
		TextView status = (TextView) detail.findViewById(R.id.application_status);
		// The detail loads after the screen is built; an empty status means it has not arrived
		// yet.
		Backend.waitFor(() -> status.getText().length() > 0);
		assertEquals("5002", ((TextView) detail.findViewById(R.id.application_number)).getText().toString());
		assertEquals("Declined", status.getText().toString());
		assertEquals("Applicant 2", ((TextView) detail.findViewById(R.id.applicant)).getText().toString());
		assertEquals("N/A", ((TextView) detail.findViewById(R.id.online_store_code)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.card_scrollview).getVisibility());
	}
}
