/*
 * Robolectric tests follow a POS user through the request list, then answer a request with a photo
 * and a comment and sign it off. galleryPhoto writes a small JPEG to the app's cache dir and
 * returns its file URI; it serves as the picture here and in the ticket test. MediaStoreProvider
 * is registered under the media store authority so that the camera path can create an entry for
 * the picture. The answer test first resets record posCta001 on the server so that it starts
 * unanswered, then checks the stored fields after each step. Each test logs in on its own, and the
 * user is logged out after every test.
 */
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

	/** A photo: a small JPEG file. */
	static Uri galleryPhoto() throws Exception {
		// The file name is fixed, so every call overwrites the same file in the cache dir; the 40
		// by 30 bitmap is written as JPEG at quality 80.
		java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "shelf photo.jpg");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
		}
		return Uri.fromFile(file);
	}

	/** The device's media store, as the camera option uses it: it makes a named entry only for a type the system knows. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * insert refuses a MIME type that MimeTypeMap does not know; otherwise it returns the
		 * given URI with id 1 appended, so every inserted entry is the same row.
		 */
		@Override public Uri insert(Uri uri, android.content.ContentValues values) {
			String type = values.getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE);
			// A null MIME type passes; only a non-null, unknown one throws.
			if (type != null && !android.webkit.MimeTypeMap.getSingleton().hasMimeType(type)) {
				throw new IllegalArgumentException("Unsupported MIME type " + type);
			}
			return android.content.ContentUris.withAppendedId(uri, 1);
		}
		@Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor entry = new android.database.MatrixCursor(new String[] {android.provider.MediaStore.Images.Media.DISPLAY_NAME});
			// query ignores the projection and selection and returns one row whose display name is
			// built from the last path segment, so a URI ending in /1 gives IMG_1.jpg.
			entry.addRow(new Object[] {"IMG_" + uri.getLastPathSegment() + ".jpg"});
			return entry;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void thePosListShowsTheUsersActiveOrCompletedRequests() throws Exception {
		// The POS list is a POS user's home screen.
		Intent home = Session.logIn(Backend.POS_USER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertTrue(Session.content(main) instanceof POSFragment);
		// The default filter, choice 1 and choice 2 give one, one and two titles, and the two
		// single titles differ.
		assertEquals(Collections.singletonList("Shelf wobbler for promo"), ListsTest.loaded(main, R.id.pos_title));

		main.onDialogFilterItemClick(1, Lists.DIALOG);
		Backend.waitFor(() -> Lists.texts(ListsTest.view(main), R.id.pos_title).equals(Collections.singletonList("Poster for new range")));

		main.onDialogFilterItemClick(2, Lists.DIALOG);
		Backend.waitFor(() -> Lists.texts(ListsTest.view(main), R.id.pos_title).size() == 2);
	}

	@Test
	public void aPosRequestIsAnsweredYesWithAPhoto() throws Exception {
		// The request is put back into an unanswered LOGGED state with no photos or signer, so
		// earlier runs that answered or signed it do not change the outcome.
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
		// Yes starts out disabled; it is tapped only after a photo has been added below.
		assertTrue(!activity.findViewById(R.id.yes_button).isEnabled());

		// The camera option: the app makes a media-store entry for the picture, and the camera writes into it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
		// A camera activity is registered for ACTION_IMAGE_CAPTURE with the default category,
		// which implicit intent resolution requires, so the app finds something to handle the
		// capture.
		android.content.ComponentName camera = new android.content.ComponentName("camera.app", "camera.app.Capture");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		android.content.IntentFilter capturing = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		capturing.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
		activity.findViewById(R.id.capture_image).performClick();
		// Item 0 of the photo dialog starts the capture, and the started intent carries the URI
		// the camera must write to in EXTRA_OUTPUT.
		shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		Uri picture = galleryPhoto();
		// Reads of the output URI are answered with the JPEG from galleryPhoto, as the camera
		// would have written it; if the file cannot be opened, the test fails with an
		// AssertionError.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(output, () -> {
			try {
				return activity.getContentResolver().openInputStream(picture);
			} catch (java.io.FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		// The data intent is null because the picture is expected at EXTRA_OUTPUT and not in the
		// result; after this the fragment must hold exactly one photo.
		shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		assertEquals(1, fragment.getPhotos().size());

		((android.widget.EditText) activity.findViewById(R.id.comment_text)).setText("In place at the till");
		activity.findViewById(R.id.yes_button).performClick();
		// The answer is awaited until resolvedAt is set on the fragment's request, and only then
		// is the server record read.
		Backend.saved(fragment.getCallToAction(), () -> fragment.getCallToAction().getDate("resolvedAt") != null);
		ParseObject answered = ParseQuery.getQuery("CallToAction").include("photos").get("posCta001");
		assertTrue(answered.getBoolean("resolvedState"));
		// Any photo count other than one makes photo null, so the assertNotNull below fails both
		// for no photo and for extra photos.
		ParseObject photo = answered.getList("photos").size() == 1 ? (ParseObject) answered.getList("photos").get(0) : null;
		assertNotNull(photo);
		assertEquals("In place at the till", photo.getString("description"));
		assertNotNull(photo.getParseFile("location"));

		// Sign-off: the signer's name and signature authorise the request.
		activity.findViewById(R.id.sign_button).performClick();
		// The main looper is advanced 100 ms so that work posted after the sign tap has run before
		// the started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		Intent sign = shadowOf(activity).getNextStartedActivity();
		assertEquals(POSSignaturePadActivity.class.getName(), sign.getComponent().getClassName());
		final POSSignaturePadActivity pad = Robolectric.buildActivity(POSSignaturePadActivity.class, sign).setup().get();
		// The pad's views are found by position: child 0 is the name field, child 1 the signature
		// view and child 2 the button that submits.
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
		((android.widget.EditText) form.getChildAt(0)).setText("Store Manager");
		View signature = form.getChildAt(1);
		// A down at (10,10) followed by a move to (60,40) gives the signature view one stroke to
		// save.
		signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		signature.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		form.getChildAt(2).performClick();
		Backend.waitFor(pad::isFinishing);
		ParseObject signed = ParseQuery.getQuery("CallToAction").get("posCta001");
		// After signing, the server record must hold the AUTHORISED status, the typed name and a
		// signature file.
		assertEquals("AUTHORISED", signed.getString("status"));
		assertEquals("Store Manager", signed.getString("authorisedBy"));
		assertNotNull(signed.getParseFile("userSignature"));
	}
}
