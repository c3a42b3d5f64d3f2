package com.telnonix.mobile.android;

import com.parse.Parse;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app's Application for tests (robolectric.properties): Robolectric makes a new Application per
 * test in one JVM, so Parse's process-wide state is reset after each test before the next
 * TwoWayApplication.onCreate initialises it again.
 */
public class TestTwoWayApplication extends TwoWayApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		try {
			Method destroy = Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
