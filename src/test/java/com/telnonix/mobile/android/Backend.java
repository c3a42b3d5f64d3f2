package com.telnonix.mobile.android;

import android.os.Looper;

import com.parse.ParseObject;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: waits for Parse callbacks, which Robolectric posts to its paused main looper.
 */
public final class Backend {

	public static final String DEMO_USER = "demo";
	public static final String POS_USER = "posdemo";
	public static final String PASSWORD = "demo1234";

	private Backend() {
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the backend");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The server's copy of an object the app saves, once that save has ended. With the local datastore
	 * on, a server read hands back the app's own instance, pending values included; so this waits until
	 * the app has set its value on that instance and begun the save (nothing dirty is left), then
	 * fetches it: the fetch queues behind the save on the object and reads the server after it.
	 */
	public static <T extends ParseObject> T saved(final T appInstance, final Callable<Boolean> set) throws Exception {
		waitFor(() -> set.call() && !appInstance.isDirty());
		return appInstance.fetch();
	}
}
