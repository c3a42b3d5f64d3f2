/*
 * Drives the promotion and notification screens end to end under Robolectric against the Parse
 * backend. Each test either builds an activity or hosts a list fragment in Promos.Host. It then
 * waits with Backend.waitFor until the asynchronous loads land, and checks the views, the next
 * started intent, or the rows the screen saved. setUp logs the demo user in and puts the seeded
 * rows back before every test, and tearDown logs out, so answers given in one test do not leak
 * into the next. The static helpers at the end are shared with PromotionRulesTest through static
 * imports.
 */
package com.telnonix.mobile.android.promos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.NotificationsFragment;
import com.telnonix.mobile.android.ui.PromotionsFragment;
import com.telnonix.mobile.android.ui.PromotionsStoreFragment;
import com.telnonix.mobile.android.ui.card.NotificationGeneralCard;
import com.telnonix.mobile.android.ui.card.NotificationPromotionByStoreCard;
import com.telnonix.mobile.android.ui.card.NotificationPromotionCard;
import com.telnonix.mobile.android.ui.card.PromotionCard;
import com.telnonix.mobile.android.ui.phone.NotificationDetailActivity;
import com.telnonix.mobile.android.ui.phone.PromotionByStoreActivity;
import com.telnonix.mobile.android.ui.phone.PromotionDetailActivity;
import com.telnonix.mobile.android.ui.phone.StoresByPromotionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.extra.staggeredgrid.view.CardGridStaggeredView;
import it.gmariotti.cardslib.library.internal.Card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The promotion jobs through the app's screens against the local Parse server (seed/20-promos.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionJobsTest {

	@Before
	public void setUp() throws Exception {
		// Log-in comes first: it grants the network-state permission and signs the demo user in
		// before resetDemoData queries and saves.
		Promos.logIn();
		// Deletes answers left by earlier tests and restores the seeded NO and the unanswered
		// notification, so every test starts from the same rows.
		Promos.resetDemoData();
	}

	@After
	public void tearDown() {
		// Clearing the current user here means each setUp starts from no session.
		ParseUser.logOut();
	}

	// The promotions list (drawer 103) shows the user's promotions; a tap opens its stores.
	@Test
	public void promotionsListShowsTheUsersPromotionsAndOpensTheirStores() throws Exception {
		// The host implements the refresh-complete callbacks and counts them in completed, so the
		// test can wait on that count instead of sleeping.
		Promos.Host host = Robolectric.buildActivity(Promos.Host.class).setup().get();
		PromotionsFragment fragment = new PromotionsFragment();
		// commitNow attaches the fragment synchronously, so its view exists and its load has
		// started before the wait below.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// The adapter is read only after the first refresh has reported completion.
		Backend.waitFor(() -> host.completed > 0);

		List<String> names = new ArrayList<>();
		ListAdapter adapter = ((CardGridStaggeredView) host.findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is a PromotionCard model, not a view, so the name comes from the
			// card's promotion.
			names.add(((PromotionCard) adapter.getItem(i)).getPromotion().getName());
		}
		assertTrue(names.toString(), names.contains("Acme Crunch end-cap") && names.contains("Winter special"));

		// names was filled in adapter order, so indexOf gives the card's adapter position.
		PromotionCard card = (PromotionCard) adapter.getItem(names.indexOf("Acme Crunch end-cap"));
		// The card's listener is invoked directly with the card and no view, which is what a tap
		// on it would trigger.
		card.getOnClickListener().onClick(card, null);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(PromotionByStoreActivity.class.getName(), next.getComponent().getClassName());
		// The promotion travels as the intent's data URI; Promotion.getPromotionId parses the id
		// back out of it.
		assertEquals("promosPromo1", Promotion.getPromotionId(next.getData()));
	}

	// A promotion's stores, each with its feedback state; a store opens the promotion there.
	@Test
	public void promotionStoresShowTheFeedbackOfEachStore() throws Exception {
		// The promotion goes in as the intent's data, built by promotion() below.
		Activity activity = Robolectric.buildActivity(PromotionByStoreActivity.class,
				new Intent().setData(promotion("promosPromo2"))).setup().get();
		// waitForRow returns only once the row's spinner is gone, so the compliance text is read
		// after that store's feedback has loaded.
		View answered = waitForRow(activity, "CityBuy Braamfontein");
		assertEquals("NO", text(answered, R.id.compliance_message));
		assertEquals("1 photo", text(answered, R.id.number_of_photos));
		View open = waitForRow(activity, "FreshMart Rosebank");
		// A store with no answer hides the compliance message rather than showing empty text.
		assertEquals(View.GONE, open.findViewById(R.id.compliance_message).getVisibility());

		open.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PromotionDetailActivity.class.getName(), next.getComponent().getClassName());
		// The chosen store is not the intent's data but a "branch" string extra holding the branch
		// URI, parsed back here.
		assertEquals("branch01", Branch.getBranchId(Uri.parse(next.getStringExtra("branch"))));
	}

	// Answering Yes at a store stores the compliance answer, with the photos taken before it and
	// while it is sent.
	@Test
	public void answeringYesStoresTheFeedbackWithItsPhotos() throws Exception {
		Activity activity = detail("promosPromo1", "branch01");
		// Blocks until the card shows its Yes / No buttons, so the answer can be given.
		View card = answerCard(activity);

		// The add-photo action opens a chooser dialog; picking its item at position 1 starts an
		// activity for result, whose intent is captured to answer it.
		shadowOf(activity).clickMenuItem(R.id.action_add_photo);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		java.io.File image = java.io.File.createTempFile("shelf", ".png");
		// A real 40 by 30 PNG is written to a temp file, so the returned URI points at an image
		// that can be decoded.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returning RESULT_OK with the file URI as data adds the first photo before any answer
		// exists.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

		card.findViewById(R.id.yes_button).performClick();
		// Advancing the main looper by 300 ms lets the Yes tap's posted work start, so the next
		// photo arrives while the answer is being sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// a photo taken while the answer is being sent goes with it too
		shadowOf(activity).clickMenuItem(R.id.action_add_photo);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		// Same pick flow as above, answering the newly started request with the same image file.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// The feedback card turns visible only once the answer has been stored.
		Backend.waitFor(() -> activity.findViewById(R.id.promotion_card_feedback).getVisibility() == View.VISIBLE);

		ParseObject answer = Promos.answer("promosPromo1", "branch01");
		assertEquals("YES", answer.getParseObject("correspondence").getString("compliance"));
		assertEquals(ParseUser.getCurrentUser().getObjectId(), answer.getParseUser("createdBy").getObjectId());
		// Two photos, one added before Yes and one during the send, so both must be attached to
		// the same stored answer.
		assertEquals(2, answer.getList("photos").size());
	}

	// Submitted feedback shows its answer, reason and photos; a NO can be changed to YES.
	@Test
	public void submittedNoFeedbackIsShownAndChangesToYes() throws Exception {
		Activity activity = detail("promosPromo2", "branch03");
		View feedback = activity.findViewById(R.id.promotion_card_feedback);
		// The seeded NO answer for this store loads asynchronously; the feedback view shows once
		// it arrives.
		Backend.waitFor(() -> feedback.getVisibility() == View.VISIBLE);
		assertEquals("NO", text(feedback, R.id.compliance_message));
		assertEquals("Out of stock", text(feedback, R.id.reason_message));
		assertEquals(1, ((GridView) feedback.findViewById(R.id.photo_grid)).getAdapter().getCount());

		// Inside the feedback view, the yes_button is the change-to-YES action, offered while the
		// answer is NO.
		View changeToYes = feedback.findViewById(R.id.yes_button);
		assertEquals(View.VISIBLE, changeToYes.getVisibility());
		changeToYes.performClick();
		// The button hides once the change has been handled, which is the signal to read the new
		// text.
		Backend.waitFor(() -> changeToYes.getVisibility() == View.GONE);
		assertEquals("YES", text(feedback, R.id.compliance_message));
		// The card sets the answer on its instance again after saving it, so that instance stays dirty and
		// shows YES either way: the server is asked with a count, which hands back no instance.
		Backend.waitFor(() -> ParseQuery.getQuery("Correspondence").whereEqualTo("objectId", "promosCorr1")
				.whereEqualTo("compliance", "YES").count() == 1);
	}

	// A store with its open promotions; check in there, and open one of its promotions.
	@Test
	public void storeShowsItsOpenPromotionsAndChecksIn() throws Exception {
		// The store screen takes the branch as its data URI.
		Activity activity = Robolectric.buildActivity(StoresByPromotionActivity.class,
				new Intent().setData(branch("branch01"))).setup().get();
		// Waits for both open promotion rows to finish loading before touching the check-in
		// button.
		View row = waitForRow(activity, "Acme Crunch end-cap");
		assertNotNull(waitForRow(activity, "Summer tasting"));
		assertEquals("FreshMart Rosebank (FreshMart)", text(activity.findViewById(R.id.promotions_by_store_card), R.id.branch_name));

		// The button toggles between check-in and check-out, and its starting state depends on
		// earlier runs, so the label is recorded before the click.
		Button checkIn = (Button) activity.findViewById(R.id.checkin_button);
		String before = checkIn.getText().toString();
		checkIn.performClick();
		// Done when the button is enabled again and its label has changed.
		Backend.waitFor(() -> checkIn.isEnabled() && !before.equals(checkIn.getText().toString()));
		// If the label before the click was the check-out text, the click saved a Checkout row;
		// otherwise it saved a Checkin row.
		String expected = activity.getString(R.string.action_check_out).equals(before) ? "Checkout" : "Checkin";
		ParseQuery<ParseObject> saved = ParseQuery.getQuery(expected);
		saved.whereEqualTo("branch", ParseObject.createWithoutData("Branch", "branch01"));
		// Only rows created within the last 60000 ms (one minute) count, so rows from earlier runs
		// cannot satisfy the assertion.
		saved.whereGreaterThan("createdAt", new java.util.Date(System.currentTimeMillis() - 60000));
		assertTrue(saved.count() > 0);

		row.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PromotionDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("promosPromo1", Promotion.getPromotionId(next.getData()));
	}

	// Tabbed store page: the store's Promotions tab lists its open promotions with their feedback state.
	@Test
	public void storeTabListsItsOpenPromotions() throws Exception {
		Promos.Host host = Robolectric.buildActivity(Promos.Host.class).setup().get();
		PromotionsStoreFragment tab = new PromotionsStoreFragment();
		// The branch is set before commitNow, so it is in place when the fragment attaches and
		// loads.
		tab.setBranch(ParseObject.createWithoutData(Branch.class, "branch03"));
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		ListView list = (ListView) host.findViewById(R.id.promotionList);
		// Waits until the adapter exists and holds exactly two promotions, the count asserted by
		// name below.
		Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Promotion) list.getAdapter().getItem(i)).getName());
		}
		assertTrue(names.toString(), names.contains("Acme Crunch end-cap") && names.contains("Summer tasting"));

		int summer = names.indexOf("Summer tasting");
		// A null view is enough here; the position doubles as the row id.
		list.performItemClick(null, summer, summer);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(PromotionDetailActivity.class.getName(), next.getComponent().getClassName());
		// As with the store list, the branch reaches the detail screen in the "branch" extra.
		assertEquals("branch03", Branch.getBranchId(Uri.parse(next.getStringExtra("branch"))));
	}

	// The notifications list (drawer 105) shows each type with its card; a by-store one opens the promotion's stores.
	@Test
	public void notificationsListShowsEachTypeWithItsCard() throws Exception {
		Promos.Host host = Robolectric.buildActivity(Promos.Host.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NotificationsFragment()).commitNow();
		CardGridStaggeredView list = (CardGridStaggeredView) host.findViewById(R.id.list);
		// At least three cards are needed, one for each notification type checked below.
		Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
		ListAdapter cards = list.getAdapter();
		List<Class<?>> types = new ArrayList<>();
		Card byStore = null;
		for (int i = 0; i < cards.getCount(); i++) {
			types.add(cards.getItem(i).getClass());
			// Keeps the last by-store card found, so the click below has a card to act on.
			if (cards.getItem(i) instanceof NotificationPromotionByStoreCard) {
				byStore = (Card) cards.getItem(i);
			}
		}
		assertTrue(types.toString(), types.contains(NotificationGeneralCard.class)
				&& types.contains(NotificationPromotionCard.class) && byStore != null);

		// Invoked directly on the card model, like the promotion card above.
		byStore.getOnClickListener().onClick(byStore, null);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(PromotionByStoreActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("promosPromo1", Promotion.getPromotionId(next.getData()));
	}

	// Accepting a promotion notification, opened as the list and the push open it (no store), records the
	// answer and sends its compliance.
	@Test
	public void acceptingAPromotionNotificationRecordsTheAnswer() throws Exception {
		// The notification URI is the only input and there is no branch extra, which is the
		// no-store path the list and push take.
		Activity activity = Robolectric.buildActivity(NotificationDetailActivity.class,
				new Intent().setData(ParseObject.createWithoutData(Notification.class, "promosNotif2").getUri())).setup().get();
		// The read buttons container may not exist until the notification has loaded, hence the
		// null check before the visibility test.
		Backend.waitFor(() -> activity.findViewById(R.id.read_buttons_container) != null
				&& activity.findViewById(R.id.read_buttons_container).getVisibility() == View.VISIBLE);

		activity.findViewById(R.id.accept_button).performClick();
		// The feedback container showing marks the accept as handled on screen.
		Backend.waitFor(() -> activity.findViewById(R.id.feedback_container).getVisibility() == View.VISIBLE);
		ParseObject notification = ParseObject.createWithoutData("Notification", "promosNotif2");
		// Backend.saved is given the notification and a condition on its response; the assertion
		// reads the response from what it returns.
		assertEquals("ACCEPT", Backend.saved(notification, () -> "ACCEPT".equals(notification.getString("response"))).getString("response"));
		// The stored answer for the promotion with no branch appears asynchronously, so the test
		// waits for it before reading.
		Backend.waitFor(() -> Promos.answer("promosPromo2", null) != null);
		// The correspondence records the notification's response, ACCEPT, as its compliance.
		assertEquals("ACCEPT", Promos.answer("promosPromo2", null).getParseObject("correspondence").getString("compliance"));
	}

	static Activity detail(String promotionId, String branchId) {
		// The promotion goes in as the data URI and the branch as a "branch" string extra holding
		// its URI; setup() runs the activity through resume.
		return Robolectric.buildActivity(PromotionDetailActivity.class,
				new Intent().setData(promotion(promotionId))
						.putExtra("branch", branch(branchId).toString())).setup().get();
	}

	/** Waits until the detail's card offers the Yes / No answer; returns the card. */
	static View answerCard(Activity activity) throws Exception {
		// The card is found first; its buttons container may still be missing, so the wait checks
		// for null before visibility.
		View card = activity.findViewById(R.id.promotion_card_detail);
		Backend.waitFor(() -> card.findViewById(R.id.response_buttons_container) != null
				&& card.findViewById(R.id.response_buttons_container).getVisibility() == View.VISIBLE);
		return card;
	}

	static Uri promotion(String id) {
		// createWithoutData builds an unfetched object only to produce its URI, which the screens
		// parse back into an id.
		return ParseObject.createWithoutData(Promotion.class, id).getUri();
	}

	static Uri branch(String id) {
		// Same for branches, read back with Branch.getBranchId.
		return ParseObject.createWithoutData(Branch.class, id).getUri();
	}

	/** Waits until the store / promotion row named name has its feedback state loaded. */
	static View waitForRow(Activity activity, String name) throws Exception {
		// A one-element array lets the lambda hand the matching row out, since captured locals
		// must be effectively final.
		final View[] row = new View[1];
		Backend.waitFor(() -> {
			// The list is looked up on every poll because it may not exist yet; a null list counts
			// as not found.
			ViewGroup rows = (ViewGroup) activity.findViewById(R.id.promotions_main_inner_list);
			for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
				View child = rows.getChildAt(i);
				// A row matches only when its name is right and its loading spinner is GONE,
				// meaning its feedback state has loaded.
				if (name.equals(text(child, R.id.promotion_name))
						&& child.findViewById(R.id.loading_progress).getVisibility() == View.GONE) {
					row[0] = child;
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	/**
	 * Throws if the view under id is missing or is not a TextView.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
