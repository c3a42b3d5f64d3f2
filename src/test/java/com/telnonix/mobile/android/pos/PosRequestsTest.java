package com.telnonix.mobile.android.pos;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.POSDetailFragment;
import com.telnonix.mobile.android.ui.MainActivity;
import com.telnonix.mobile.android.ui.POSFragment;
import com.telnonix.mobile.android.ui.phone.POSDetailActivity;
import com.telnonix.mobile.android.ui.phone.POSSignaturePadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PosRequestsTest {

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	/** A gallery photo: a small JPEG file. */
	static Uri galleryPhoto() throws Exception {
		java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "shelf photo.jpg");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
		}
		return Uri.fromFile(file);
	}

	@Test
	public void thePosListShowsTheUsersActiveOrCompletedRequests() throws Exception {
		// The POS list is a POS user's home screen.
		Intent home = Session.logIn(Backend.POS_USER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertTrue(Session.content(main) instanceof POSFragment);
		assertEquals(Collections.singletonList("Shelf wobbler for promo"), ListsTest.loaded(main, R.id.pos_title));

		main.onDialogFilterItemClick(1, Lists.DIALOG);
		Backend.waitFor(() -> Lists.texts(ListsTest.view(main), R.id.pos_title).equals(Collections.singletonList("Poster for new range")));

		main.onDialogFilterItemClick(2, Lists.DIALOG);
		Backend.waitFor(() -> Lists.texts(ListsTest.view(main), R.id.pos_title).size() == 2);
	}

	@Test
	public void aPosRequestIsAnsweredYesWithAPhoto() throws Exception {
		ParseObject stored = ParseQuery.getQuery("CallToAction").get("posCta001");
		stored.remove("resolvedAt");
		stored.remove("resolvedState");
		stored.remove("photos");
		stored.put("status", "LOGGED");
		stored.remove("authorisedBy");
		stored.save();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, Session.logIn(Backend.POS_USER)).setup().get();
		ListsTest.loaded(main, R.id.pos_title);
		Lists.tap(ListsTest.view(main), 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertTrue(detail.getDataString().endsWith("callToAction/posCta001"));
		final POSDetailActivity activity = Robolectric.buildActivity(POSDetailActivity.class, detail).setup().get();
		POSDetailFragment fragment = (POSDetailFragment) activity.getFragment();
		Backend.waitFor(() -> fragment.getCallToAction() != null);
		assertTrue(((android.widget.TextView) activity.findViewById(R.id.pos_title)).getText().toString().contains("Shelf wobbler"));
		assertTrue(!activity.findViewById(R.id.yes_button).isEnabled());

		activity.findViewById(R.id.capture_image).performClick();
		shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		assertEquals(1, fragment.getPhotos().size());

		((android.widget.EditText) activity.findViewById(R.id.comment_text)).setText("In place at the till");
		activity.findViewById(R.id.yes_button).performClick();
		// The app's instance is the one being saved: done once it has a resolved time and nothing pending.
		Backend.waitFor(() -> fragment.getCallToAction().getDate("resolvedAt") != null && !fragment.getCallToAction().isDirty());
		ParseObject answered = ParseQuery.getQuery("CallToAction").include("photos").get("posCta001");
		assertTrue(answered.getBoolean("resolvedState"));
		ParseObject photo = answered.getList("photos").size() == 1 ? (ParseObject) answered.getList("photos").get(0) : null;
		assertNotNull(photo);
		assertEquals("In place at the till", photo.getString("description"));
		assertNotNull(photo.getParseFile("location"));

		// Sign-off: the signer's name and signature authorise the request.
		activity.findViewById(R.id.sign_button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		Intent sign = shadowOf(activity).getNextStartedActivity();
		assertEquals(POSSignaturePadActivity.class.getName(), sign.getComponent().getClassName());
		final POSSignaturePadActivity pad = Robolectric.buildActivity(POSSignaturePadActivity.class, sign).setup().get();
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
		((android.widget.EditText) form.getChildAt(0)).setText("Store Manager");
		View signature = form.getChildAt(1);
		signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		signature.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		form.getChildAt(2).performClick();
		Backend.waitFor(pad::isFinishing);
		ParseObject signed = ParseQuery.getQuery("CallToAction").get("posCta001");
		assertEquals("AUTHORISED", signed.getString("status"));
		assertEquals("Store Manager", signed.getString("authorisedBy"));
		assertNotNull(signed.getParseFile("userSignature"));
	}
}
