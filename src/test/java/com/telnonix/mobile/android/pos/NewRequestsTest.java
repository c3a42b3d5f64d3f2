/*
 * Robolectric tests fill in the new POS request form and the new ticket form through their views,
 * then read the CallToAction records back through ParseQuery to check what was stored. A demo user
 * is logged in before each test and logged out after it. pick taps a choice card, checks the
 * intent the form started and hands the form an OK result with the chosen id as its data URI. fill
 * makes two such picks, waiting after each one until the card's label shows the picked record, and
 * then types the title and description, so the forms hold all their fields before save is tapped.
 */
package com.telnonix.mobile.android.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.MainActivity;
import com.telnonix.mobile.android.ui.phone.BranchListActivity;
import com.telnonix.mobile.android.ui.phone.POSNewActivity;
import com.telnonix.mobile.android.ui.phone.POSTicketNewActivity;
import com.telnonix.mobile.android.ui.phone.PrincipleListActivity;
import com.telnonix.mobile.android.ui.phone.ProductListActivity;
import com.telnonix.mobile.android.ui.phone.TicketTypeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewRequestsTest {

	@Before
	public void logIn() throws Exception {
		Session.logIn(Backend.DEMO_USER);
	}

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	/**
	 * Reads the item_name text inside a card; the tests wait on it to tell that the form has taken
	 * up a pick and shows the picked record's name.
	 */
	private static String label(Activity form, int cardId) {
		return ((TextView) form.findViewById(cardId).findViewById(R.id.item_name)).getText().toString();
	}

	/** Taps a choice card, checks which picker it opens and returns the picker's answer to the form. */
	private static void pick(Activity form, int cardId, Class<?> picker, String answer) {
		form.findViewById(cardId).performClick();
		// getNextStartedActivityForResult takes the oldest pending started intent off the queue,
		// so each tap must be matched by exactly one read, or a later pick would check an earlier
		// card's intent.
		Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(picker.getName(), started.getComponent().getClassName());
		// receiveResult delivers the answer with the request code of the started intent, so it
		// reaches the form's handler for this card and no other.
		shadowOf(form).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse(answer)));
	}

	private static void fill(Activity form, String title) throws Exception {
		pick(form, R.id.store_card, BranchListActivity.class, "branch01");
		// Waiting here means the branch lookup has finished before the product card is tapped and
		// its result is handed back.
		Backend.waitFor(() -> label(form, R.id.store_card).equals("FreshMart Rosebank (FreshMart)"));
		pick(form, R.id.product_card, ProductListActivity.class, "ispyProdMilk,");
		Backend.waitFor(() -> label(form, R.id.product_card).equals("Full cream milk 1L"));
		((EditText) form.findViewById(R.id.title_name)).setText(title);
		((EditText) form.findViewById(R.id.description_value)).setText("Needed before the weekend");
	}

	/**
	 * Counts the CallToAction rows with exactly this title by a blocking server query; the tests
	 * use it to show that a refused save stored nothing.
	 */
	private static int saved(String title) throws Exception {
		return ParseQuery.getQuery("CallToAction").whereEqualTo("title", title).count();
	}

	@Test
	public void aNewPosRequestIsSavedAsAnOpenPosCallToAction() throws Exception {
		final POSNewActivity form = Robolectric.buildActivity(POSNewActivity.class).setup().get();
		// The nanoTime suffix gives each run a distinct title, so the query below finds this run's
		// record and not one saved by an earlier run.
		String title = "Gondola end " + System.nanoTime();
		fill(form, title);
		form.findViewById(R.id.save_button).performClick();
		// The form finishing is taken as the sign that the save has completed, so the server is
		// queried only after that.
		Backend.waitFor(form::isFinishing);

		// getFirst throws a ParseException when nothing matches, so a save that never happened
		// fails the test here.
		ParseObject request = ParseQuery.getQuery("CallToAction").whereEqualTo("title", title).getFirst();
		assertEquals("POS", request.getString("type"));
		assertEquals("OPEN", request.getString("state"));
		// createdBy is compared by object id with the user logged in before the test.
		assertEquals(ParseUser.getCurrentUser().getObjectId(), request.getParseUser("createdBy").getObjectId());
		assertEquals("branch01", request.getParseObject("branch").getObjectId());
		// Only the first product is checked, since the pick named a single product.
		assertEquals("ispyProdMilk", ((ParseObject) request.getList("products").get(0)).getObjectId());
	}

	// Each form's map shows the device location and the chosen store.
	@Test
	public void theFormsMapShowsTheDeviceAndTheChosenStore() throws Exception {
		// The fine location permission and a last known GPS fix at -26.15, 28.04 let the form
		// place a device marker without a real location source.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-26.15);
		here.setLongitude(28.04);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The markers are read through reflection from GoogleMap's private markers field, and each
		// element is cast to MarkerOptions below to get its title.
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);

		// Both form types go through the same steps, so one loop checks that each of them puts the
		// same two markers on its map.
		for (Class<? extends Activity> host : Arrays.asList(POSNewActivity.class, POSTicketNewActivity.class)) {
			final Activity form = Robolectric.buildActivity(host).setup().get();
			pick(form, R.id.store_card, BranchListActivity.class, "branch01");
			Backend.waitFor(() -> label(form, R.id.store_card).equals("FreshMart Rosebank (FreshMart)"));
			// A one-element array lets the callback store the map, since a lambda can only capture
			// effectively final locals.
			final GoogleMap[] map = new GoogleMap[1];
			((MapView) form.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
			Backend.waitFor(() -> map[0] != null);
			List<String> titles = new ArrayList<>();
			for (Object marker : (List<?>) markers.get(map[0])) {
				titles.add(((MarkerOptions) marker).getTitle());
			}
			// Order matters: the device marker must come before the store marker, and the store
			// marker's title is the branch name without the chain name that the card shows.
			assertEquals(Arrays.asList("My location", "FreshMart Rosebank"), titles);
		}
	}

	@Test
	public void aNewTicketNeedsAPhotoAndThenAppearsInTicketRequests() throws Exception {
		final POSTicketNewActivity form = Robolectric.buildActivity(POSTicketNewActivity.class).setup().get();
		String title = "Broken shelf " + System.nanoTime();
		// The customer card is picked before fill; the ticket form needs it on top of the cards
		// fill sets.
		pick(form, R.id.customer_card, PrincipleListActivity.class, "ispyPrinDairy");
		Backend.waitFor(() -> label(form, R.id.customer_card).equals("Dairy Fresh"));
		fill(form, title);

		// The ticket type comes from the type picker screen.
		assertEquals(View.VISIBLE, form.findViewById(R.id.ticketType_card).getVisibility());
		form.findViewById(R.id.ticketType_card).performClick();
		Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
		// The started intent builds a real TicketTypeActivity, so the type screen loads its own
		// rows and handles the tap itself.
		final TicketTypeActivity types = Robolectric.buildActivity(TicketTypeActivity.class, started).setup().get();
		final LinearLayout rows = (LinearLayout) types.findViewById(R.id.line1);
		// Two rows are expected and the first is tapped; the check below accepts either type name,
		// so the test does not depend on the order of the rows.
		Backend.waitFor(() -> rows.getChildCount() == 2);
		rows.getChildAt(0).findViewById(R.id.ticketType).performClick();
		assertTrue(types.isFinishing());
		// The type screen's own result code and intent go back to the form, so whatever it set
		// while finishing is what the form receives.
		shadowOf(form).receiveResult(started, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		String type = label(form, R.id.ticketType_card);
		assertTrue(type.equals("Out of stock") || type.equals("Damaged display"));

		form.findViewById(R.id.save_button).performClick();
		// With no photo, save shows a toast and stores nothing, which the zero count confirms.
		assertEquals("Please add photos", ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved(title));

		form.findViewById(R.id.capture_image).performClick();
		// Item 1 of the photo dialog starts an activity for result; it is answered with the JPEG
		// file URI that PosRequestsTest.galleryPhoto writes.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(PosRequestsTest.galleryPhoto()));
		form.findViewById(R.id.save_button).performClick();
		Backend.waitFor(form::isFinishing);

		// The new ticket must be the first row of the Ticket Requests list for the demo user.
		MainActivity main = Session.open(Backend.DEMO_USER, "Ticket Requests");
		assertEquals(title, ListsTest.loaded(main, R.id.ticket_message).get(0));
		// include("photos") fetches the photo objects together with the ticket, and exactly one is
		// expected.
		ParseObject ticket = ParseQuery.getQuery("CallToAction").include("photos").whereEqualTo("title", title).getFirst();
		assertEquals("TICKET", ticket.getString("type"));
		assertEquals(1, ticket.getList("photos").size());
	}
}
