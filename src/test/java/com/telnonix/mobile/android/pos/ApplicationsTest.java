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
import com.telnonix.mobile.android.ui.MyApplicationsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	private static List<String> numbers(MyApplicationsHost host) {
		return Host.texts(host.applications.getView(), R.id.application_name);
	}

	@Test
	public void aStoreCodeIsCheckedAndAValidOneListsItsApplications() throws Exception {
		ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
		final MyApplicationsHost host = Robolectric.buildActivity(MyApplicationsHost.class).setup().get();
		EditText code = (EditText) host.findViewById(R.id.store_code_edit);
		View submit = host.findViewById(R.id.submit_button);

		code.setText("FM");
		submit.performClick();
		assertEquals("Please provide a store code", code.getError().toString());

		code.setText("NOPE");
		submit.performClick();
		Backend.waitFor(() -> code.getError() != null && !code.getError().toString().startsWith("Please"));
		assertEquals("NOPE is not a valid store code !!!", code.getError().toString());
		assertNull(host.applications);

		code.setText("FM001");
		submit.performClick();
		Backend.waitFor(() -> host.applications != null && host.completes > 0);
		List<String> firstPage = numbers(host);
		assertEquals(20, firstPage.size());
		assertEquals("5023", firstPage.get(0));

		// Reaching the end of the list loads the next page once.
		AbsListView list = (AbsListView) host.applications.getView().findViewById(R.id.list);
		host.applications.onScroll(list, 15, 5, 20);
		Backend.waitFor(() -> numbers(host).size() == 23);
		assertEquals(23, new HashSet<>(numbers(host)).size());
	}

	@Test
	public void anApplicationFoundByIdNumberOpensWithItsDetails() throws Exception {
		Session.logIn(Backend.DEMO_USER);
		final MyApplicationsHost host = Robolectric.buildActivity(MyApplicationsHost.class).setup().get();
		((EditText) host.findViewById(R.id.store_code_edit)).setText("FM001");
		host.findViewById(R.id.submit_button).performClick();
		Backend.waitFor(() -> host.applications != null && host.completes > 0);

		host.applications.doFinalSearchQuery("8001015009087");
		Backend.waitFor(() -> numbers(host).equals(Arrays.asList("5002", "5001")));
		Host.cards(host.applications.getView()).get(0).getOnClickListener().onClick(Host.cards(host.applications.getView()).get(0), null);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals("5002", started.getStringExtra("ApplicationId"));

		final ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, started).setup().get();
		TextView status = (TextView) detail.findViewById(R.id.application_status);
		Backend.waitFor(() -> status.getText().length() > 0);
		assertEquals("5002", ((TextView) detail.findViewById(R.id.application_number)).getText().toString());
		assertEquals("Declined", status.getText().toString());
		assertEquals("Applicant 2", ((TextView) detail.findViewById(R.id.applicant)).getText().toString());
		assertEquals("N/A", ((TextView) detail.findViewById(R.id.online_store_code)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.card_scrollview).getVisibility());
	}
}
