package com.telnonix.mobile.android.pos;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Application;
import com.telnonix.mobile.android.ui.ApplicationDetailActivity;
import com.telnonix.mobile.android.ui.StoreCodeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

	/** Stands where the main screen hosts the store code screen (menu and hand-off). */
	public static class Host extends AppCompatActivity implements StoreCodeFragment.storeCodeFragmentListener {
		List<Application> applications;

		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			setTheme(R.style.Theme_TwoWay);
			super.onCreate(savedInstanceState);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.main, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public void onSubmitStorCode(List<Application> applications, String storeCode) {
			this.applications = applications;
		}
	}

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	@Test
	public void aStoreCodeIsCheckedAndAValidOneListsItsApplications() throws Exception {
		ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
		final Host host = Robolectric.buildActivity(Host.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StoreCodeFragment()).commitNow();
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
		Backend.waitFor(() -> host.applications != null);
		assertEquals(20, host.applications.size());
		Application newest = host.applications.get(0);
		assertEquals("5023", newest.getApplicationNumber());
		assertEquals("5023", newest.getId());
		assertEquals("First Purchase", newest.getCurrentStatus());
	}

	@Test
	public void anApplicationOpensWithItsDetails() throws Exception {
		Session.logIn(Backend.DEMO_USER);
		Intent intent = new Intent().putExtra("ApplicationId", "5002");
		final ApplicationDetailActivity activity = Robolectric.buildActivity(ApplicationDetailActivity.class, intent).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.application_status);
		Backend.waitFor(() -> status.getText().length() > 0);
		assertEquals("5002", ((TextView) activity.findViewById(R.id.application_number)).getText().toString());
		assertEquals("Declined", status.getText().toString());
		assertEquals("Applicant 2", ((TextView) activity.findViewById(R.id.applicant)).getText().toString());
		assertEquals("N/A", ((TextView) activity.findViewById(R.id.online_store_code)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.card_scrollview).getVisibility());
	}
}
