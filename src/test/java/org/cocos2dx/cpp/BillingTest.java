/*
 * Each test calls a static AppActivity billing entry point with its own userdata number. It then
 * waits for the native callback with that number, or answers the alert the call shows. Products
 * are registered with package-prefixed ids, while the tests pass bare ids such as "gem".
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.igaworks.adbrix.IgawAdbrix;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

// In-app billing through the Play Store stand-in, as the game's C++ side calls it.
public class BillingTest extends AppTestCase {
	private String pkg;

	@Before
	public void setUp() throws Exception {
		start();
		pkg = app.getPackageName();
		// price_amount_micros is the price times one million: 1.99 USD gives 1990000, and 1200 KRW
		// gives 1200000000.
		store.addProduct(pkg + ".gem", "$1.99", 1990000, "USD", "Gem", "A gem");
		store.addProduct(pkg + ".castle", "1,200 won", 1200000000L, "KRW", "Castle", "A castle");
	}

	// Waits for the purchase screen that follows the previous one.
	private IntentSenderRequest awaitPurchaseScreen(IntentSenderRequest previous) {
		// Compares by reference. With null it waits for any request, and with the earlier request
		// it waits for a newer one.
		await(() -> shadowOf(activity).getLastIntentSenderRequest() != previous);
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	@Test
	public void queryProducts() {
		AppActivity.queryProducts(1, new String[] { "gem", "castle" });
		awaitCall("OnQueryProductsCompleted 1");
		assertEquals(2, ShadowAppActivity.products.length);
		// Expected as the plain amount from micros: 1990000 gives "1.99" and 1200000000 gives
		// "1200", with no symbol or grouping.
		assertEquals("1.99", AppActivity.getPriceString(ShadowAppActivity.products[0]));
		assertEquals("1200", AppActivity.getPriceString(ShadowAppActivity.products[1]));
	}

	@Test
	public void purchaseBoughtCancelledAndAlreadyOwned() throws Exception {
		assertFalse(AppActivity.isPurchasedProduct("gem"));
		AppActivity.purchaseProduct(2, "gem");
		IntentSenderRequest screen = awaitPurchaseScreen(null);
		// The test plays the purchase screen: the item is bought.
		String purchaseData = store.own(pkg + ".gem");
		// requestCode ties this result to the request AppActivity made. Response code 0 together
		// with the purchase data is what a completed purchase returns.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK,
			new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData));
		awaitCall("OnPurchaseProductCompleted 2");
		assertTrue(AppActivity.isPurchasedProduct("gem"));
		// IgawAdbrix keeps its lists in static fields that are never cleared, so the test checks
		// the last entry rather than the size. The expected form is id_currency_price.
		assertEquals("gem_USD_1.99", IgawAdbrix.getBuys().get(IgawAdbrix.getBuys().size() - 1));
		assertTrue(IgawAdbrix.getFirstTimeExperiences().contains("buy_gem"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AppActivity.purchaseProduct(3, "castle");
		screen = awaitPurchaseScreen(screen);
		// Response code 1 is the billing API's user-cancelled code. It is expected to end the call
		// without an alert and without marking the item purchased.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		awaitCall("OnPurchaseProductCompleted 3");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(AppActivity.isPurchasedProduct("castle"));

		AppActivity.purchaseProduct(4, "gem");
		// gem is still owned, so getBuyIntent answers ITEM_ALREADY_OWNED. An alert appears instead
		// of a purchase screen, and the callback is recorded once the alert is answered.
		answerAlert("This item is already bought.", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnPurchaseProductCompleted 4"));
	}

	@Test
	public void restoreThenConsumeAll() throws Exception {
		store.own(pkg + ".castle");
		AppActivity.restoreProducts(5);
		// cur 1 clicks the negative button. Declining leaves the completion as the only record,
		// and castle stays unpurchased locally although the store owns it.
		answerAlert("Would you like to restore the purchase history?", 1);
		assertEquals("OnRestoreProductsCompleted 5", ShadowAppActivity.calls.get(0));
		assertFalse(AppActivity.isPurchasedProduct("castle"));

		AppActivity.restoreProducts(6);
		answerAlert("Would you like to restore the purchase history?", 0);
		answerAlert("Succeeded.", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnRestoreProductsCompleted 6"));
		assertTrue(AppActivity.isPurchasedProduct("castle"));

		AppActivity.consumeAllProducts(7);
		// Consuming removes the store's ownership through the purchase token and also clears
		// AppActivity's local record.
		answerAlert("Completed.\nResponseCode = 0", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnConsumeAllProductsCompleted 7"));
		assertFalse(store.isOwned(pkg + ".castle"));
		assertFalse(AppActivity.isPurchasedProduct("castle"));
	}

	@Test
	public void withoutBillingServiceEveryCallFails() {
		// Calling onServiceDisconnected drops the billing binding. Both purchase and restore then
		// fail with response code 6, and each still reports its callback.
		activity.onServiceDisconnected(null);
		AppActivity.purchaseProduct(8, "gem");
		answerAlert("Failed.\nResponseCode = 6", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnPurchaseProductCompleted 8"));

		AppActivity.restoreProducts(9);
		answerAlert("Would you like to restore the purchase history?", 0);
		answerAlert("Failed.\nResponseCode = 6", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnRestoreProductsCompleted 9"));
	}
}
