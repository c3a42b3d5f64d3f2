package com.telnonix.mobile.android.promos;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.feed.MainScreen;
import com.telnonix.mobile.android.ui.NotificationsFragment;
import com.telnonix.mobile.android.ui.PromotionsFragment;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the promotions area: log-in through the app's log-in screen, and the demo
 * rows (seed/20-promos.json) put back as seeded.
 */
final class Promos {

	private Promos() {
	}

	/** Logs the demo user in through LoginActivity, which also fills the local function tables. */
	static void logIn() throws Exception {
		// Granted on install on a device; Parse's saveEventually checks it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		MainScreen.logIn(Backend.DEMO_USER, Backend.PASSWORD);
	}

	/** Drops the answers earlier tests gave, keeps the seeded NO feedback as NO, unanswers promosNotif2. */
	static void resetDemoData() throws Exception {
		ParseQuery<ParseObject> answers = ParseQuery.getQuery("Communication");
		answers.whereContainedIn("promotion", Arrays.asList(
				ParseObject.createWithoutData("Promotion", "promosPromo1"),
				ParseObject.createWithoutData("Promotion", "promosPromo2")));
		answers.whereNotEqualTo("objectId", "promosComm1");
		List<ParseObject> old = answers.find();
		ParseObject.deleteAll(old);
		ParseObject correspondence = ParseQuery.getQuery("Correspondence").get("promosCorr1");
		correspondence.put("compliance", "NO");
		correspondence.save();
		ParseObject notification = ParseQuery.getQuery("Notification").get("promosNotif2");
		notification.remove("response");
		notification.remove("respondedAt");
		notification.save();
	}

	/** The promotion's stored answer at the store (branchId null: the answer given with no store). */
	static ParseObject answer(String promotionId, String branchId) throws Exception {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Communication");
		query.whereEqualTo("promotion", ParseObject.createWithoutData("Promotion", promotionId));
		if (branchId != null) {
			query.whereEqualTo("branch", ParseObject.createWithoutData("Branch", branchId));
		} else {
			query.whereDoesNotExist("branch");
		}
		query.include("correspondence");
		query.include("photos");
		List<ParseObject> found = query.find();
		return found.isEmpty() ? null : found.get(0);
	}

	/** Plays the main screen's part for the list fragments: hosts one and takes their callbacks. */
	public static class Host extends AppCompatActivity implements
			PromotionsFragment.OnPromotionRefreshCompleteListener,
			NotificationsFragment.OnNotificationRefreshCompleteListener {
		int completed;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(R.style.Theme_TwoWay);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onComplete() {
			completed++;
		}
	}
}
