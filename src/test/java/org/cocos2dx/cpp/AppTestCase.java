/*
 * Base class for the Robolectric tests of AppActivity. start() clears the recorded native calls,
 * binds an in-memory PlayStoreBillingService to the billing bind intent and then launches
 * AppActivity, so the activity's bindService gets that instance. Background billing work reaches
 * the test only through the main looper, so await, awaitCall and answerAlert pump that looper and
 * poll until a result appears. Tests call start() before anything else, because the other fields
 * stay null until then.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	protected PlayStoreBillingService store;
	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;

	// Launches AppActivity as Android does, from the manifest's launcher intent, with the Play Store stand-in bound.
	protected void start() {
		app = RuntimeEnvironment.getApplication();
		// calls is static, so clearing it here keeps an earlier test's records from satisfying
		// this test's awaitCall.
		ShadowAppActivity.calls.clear();
		store = new PlayStoreBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric gives back store as the binder for exactly this intent, so tests can add
		// products to, and take ownership from, the same object AppActivity talks to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher activity is not AppActivity.
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		// setup() drives the activity through create, start, postCreate and resume, so its startup
		// work has run when start() returns.
		controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
		activity = controller.get();
	}

	// Runs the UI thread until the condition holds: billing work posts back from threads of its own.
	protected static void await(BooleanSupplier condition) {
		// Ten-second deadline. It is checked only after an idle and a failed check, so a condition
		// that first holds on the last pass still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The sleep gives other threads 10 ms to post work before the next idle.
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void awaitCall(String call) {
		await(() -> ShadowAppActivity.calls.contains(call));
	}

	// Waits for the alert with that message and clicks its button cur (0 is the first given).
	protected static void answerAlert(String message, int cur) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// The constants are POSITIVE -1, NEGATIVE -2 and NEUTRAL -3, so cur 0 gives -1 (positive)
		// and cur 1 gives -2 (negative). This matches the order in which NativeAlert assigns
		// buttons.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE - cur).performClick();
		// Runs what the click posted, so the listener's native callback is recorded before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
