/*
 * Checks the rules the promotion and notification screens rest on. It uses the same log-in and
 * reset as PromotionJobsTest and reuses that class's static helpers. The tests cover the No-answer
 * reason dialog, the feedback state per store, the list filters, and a refresh with no network.
 * List tests host a fragment in Promos.Host and wait on its completed counter. promotionNames
 * keeps its host in lastHost, so the offline test can reach the same fragment after loading it
 * online.
 */
package com.telnonix.mobile.android.promos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.NotificationsFragment;
import com.telnonix.mobile.android.ui.PromotionsFragment;
import com.telnonix.mobile.android.ui.card.NotificationCard;
import com.telnonix.mobile.android.ui.card.PromotionCard;
import com.telnonix.mobile.android.ui.phone.PromotionByStoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.extra.staggeredgrid.view.CardGridStaggeredView;

import static com.telnonix.mobile.android.promos.PromotionJobsTest.answerCard;
import static com.telnonix.mobile.android.promos.PromotionJobsTest.detail;
import static com.telnonix.mobile.android.promos.PromotionJobsTest.promotion;
import static com.telnonix.mobile.android.promos.PromotionJobsTest.text;
import static com.telnonix.mobile.android.promos.PromotionJobsTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the promotion and notification screens rest on: a No needs a reason, the feedback
 * state per store, and the list filters.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionRulesTest {

	@Before
	public void setUp() throws Exception {
		// Signs in and restores the seeded rows before each test, as in PromotionJobsTest.
		Promos.logIn();
		Promos.resetDemoData();
	}

	@After
	public void tearDown() {
		// Ends the session so the next test logs in fresh.
		ParseUser.logOut();
	}

	@Test
	public void aNoWithoutAReasonSendsNothingAndWithOneTheStoreShowsItAnswered() throws Exception {
		// After the reset this promotion has no answer at branch02, so the card offers Yes / No.
		Activity activity = detail("promosPromo1", "branch02");
		View card = answerCard(activity);
		card.findViewById(R.id.no_button).performClick();
		// The No tap posts its work; idling 300 ms runs it, then the wait covers the dialog
		// fragment tagged "dialog_message" appearing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Backend.waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog_message") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("dialog_message")).getDialog();
		ListView reasons = (ListView) dialog.findViewById(R.id.list_view);
		// The reason list offers exactly three reasons.
		assertEquals(3, reasons.getAdapter().getCount());

		// OK with text but no reason chosen: the dialog stays and nothing is saved.
		((EditText) dialog.findViewById(R.id.message)).setText("Back on Monday");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A full second of idling gives a save time to happen, so its absence below is meaningful.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(dialog.isShowing());
		// No stored answer row exists, proving the OK without a reason saved nothing.
		assertNull(Promos.answer("promosPromo1", "branch02"));

		int shelf = -1;
		// The reason is found by its label, not a fixed position.
		for (int i = 0; i < reasons.getAdapter().getCount(); i++) {
			if ("No space on the shelf".equals(reasons.getAdapter().getItem(i).toString())) {
				shelf = i;
			}
		}
		reasons.performItemClick(null, shelf, shelf);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> activity.findViewById(R.id.promotion_card_feedback).getVisibility() == View.VISIBLE);
		ParseObject correspondence = Promos.answer("promosPromo1", "branch02").getParseObject("correspondence");
		assertEquals("NO", correspondence.getString("compliance"));
		// The stored reason joins the chosen reason and the typed message with ": ", e.g. "No
		// space on the shelf" and "Back on Monday".
		assertEquals("No space on the shelf: Back on Monday", correspondence.getString("reason"));

		// The promotion's stores: Sandton answered NO, Rosebank still waiting.
		Activity stores = Robolectric.buildActivity(PromotionByStoreActivity.class,
				new Intent().setData(promotion("promosPromo1"))).setup().get();
		View sandton = waitForRow(stores, "FreshMart Sandton");
		assertEquals("NO", text(sandton, R.id.compliance_message));
		// The answered store shows its NO; the store with no answer hides the message.
		assertEquals(View.VISIBLE, sandton.findViewById(R.id.compliance_message).getVisibility());
		View rosebank = waitForRow(stores, "FreshMart Rosebank");
		assertEquals(View.GONE, rosebank.findViewById(R.id.compliance_message).getVisibility());
	}

	@Test
	public void promotionsFilterKeepsOpenOrClosedOnes() throws Exception {
		// Filter 1 should give only open promotions.
		List<String> open = promotionNames(1);
		assertTrue(open.toString(), open.contains("Acme Crunch end-cap") && open.contains("Summer tasting"));
		assertTrue(open.toString(), !open.contains("Winter special"));
		// Filter 2 gives exactly the one closed promotion.
		assertEquals("[Winter special]", promotionNames(2).toString());
	}

	@Test
	public void anOfflineRefreshShowsThePromotionsCachedOnline() throws Exception {
		// Filter 0 loads the list online and leaves its host in lastHost for the steps below.
		List<String> online = promotionNames(0);
		PromotionsFragment fragment = (PromotionsFragment) lastHost.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The online load is cached once the pin named "promotions" plus the user's objectId holds
		// as many promotions as were shown.
		Backend.waitFor(() -> ParseQuery.getQuery(Promotion.class).fromPin("promotions" + ParseUser.getCurrentUser().getObjectId())
				.count() == online.size());
		// A null active network makes the connectivity manager report no connection.
		shadowOf((android.net.ConnectivityManager) lastHost.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// The counter is recorded first, so the wait below only passes on a completion from this
		// refresh.
		int before = lastHost.completed;
		fragment.refreshContent(true); // pull to refresh
		Backend.waitFor(() -> lastHost.completed > before);
		// The offline list must equal the online one, order included.
		assertEquals(online, names(lastHost));
	}

	@Test
	public void notificationsFilterSplitsCompletedFromNotCompleted() throws Exception {
		// Delivered by push (receivedAt set) but not answered: still not completed.
		ParseObject delivered = ParseQuery.getQuery("Notification").get("promosNotif1");
		// Stamps promosNotif1 as delivered and saves it before the list loads, so the filter sees
		// it.
		delivered.put("receivedAt", new java.util.Date());
		delivered.save();
		List<String> notCompleted = notificationNames(1);
		assertTrue(notCompleted.toString(), notCompleted.contains("Team meeting")
				&& notCompleted.contains("Summer tasting starts this week."));
		assertTrue(notCompleted.toString(), !notCompleted.contains("Price list"));
		// Filter 2 leaves only the answered notification.
		assertEquals("[Price list]", notificationNames(2).toString());
	}

	/**
	 * Set by promotionNames and read by the offline test.
	 */
	private Promos.Host lastHost;

	private List<String> promotionNames(int filter) throws Exception {
		Promos.Host host = Robolectric.buildActivity(Promos.Host.class).setup().get();
		lastHost = host;
		PromotionsFragment fragment = new PromotionsFragment();
		// The filter is set before the fragment is attached, so its first load already uses it.
		fragment.setFilterType(filter);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		Backend.waitFor(() -> host.completed > 0);
		return names(host);
	}

	private static List<String> names(Promos.Host host) {
		List<String> names = new ArrayList<>();
		ListAdapter cards = ((CardGridStaggeredView) host.findViewById(R.id.list)).getAdapter();
		// A missing adapter gives an empty list rather than an exception.
		for (int i = 0; cards != null && i < cards.getCount(); i++) {
			names.add(((PromotionCard) cards.getItem(i)).getPromotion().getName());
		}
		return names;
	}

	/** Names of general notifications, messages of promotion ones, as the list cards show them. */
	private static List<String> notificationNames(int filter) throws Exception {
		Promos.Host host = Robolectric.buildActivity(Promos.Host.class).setup().get();
		NotificationsFragment fragment = new NotificationsFragment();
		fragment.setFilterType(filter);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// The first pass reads the (empty) local pin, the second one the server.
		Backend.waitFor(() -> host.completed > 1);
		List<String> names = new ArrayList<>();
		ListAdapter cards = ((CardGridStaggeredView) host.findViewById(R.id.list)).getAdapter();
		for (int i = 0; cards != null && i < cards.getCount(); i++) {
			// getNotificationName is the text the card shows: the name for general notifications
			// and the message for promotion ones.
			names.add(((NotificationCard) cards.getItem(i)).getNotificationName());
		}
		return names;
	}
}
