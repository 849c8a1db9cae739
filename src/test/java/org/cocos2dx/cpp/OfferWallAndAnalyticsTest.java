/*
 * Tests the non-billing bridges. A deferred deep link opens a browsable view, analytics events
 * pass to IgawAdbrix unchanged, Tapjoy placements report shown, finished or an alert, and currency
 * calls report the new balance. The Tapjoy and TJPlacement classes keep static state and reply
 * synchronously, so most results are checked without waiting.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

// Deferred deep link, analytics, offer-wall placements and virtual currency.
public class OfferWallAndAnalyticsTest extends AppTestCase {

	@Before
	public void setUp() {
		start();
	}

	@Test
	public void deferredDeepLinkOpensBrowsableView() {
		String link = "https://example.com/event?id=3";
		// Calls the listener AppActivity registered during start, as the attribution SDK would on
		// receiving a link.
		IgawCommon.getDeferredLinkListener().onReceiveDeeplink(link);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(Uri.parse(link), view.getData());
	}

	@Test
	public void analyticsEventsReachIgaworks() {
		AppActivity.firstTimeExperience("tutorial_done");
		AppActivity.buy("shield_USD_0.99");
		assertEquals("tutorial_done", IgawAdbrix.getFirstTimeExperiences().get(IgawAdbrix.getFirstTimeExperiences().size() - 1));
		assertEquals("shield_USD_0.99", IgawAdbrix.getBuys().get(IgawAdbrix.getBuys().size() - 1));
	}

	@Test
	public void placementShownNoContentAndFailure() {
		TJPlacement.setContentAvailable("offerwall", true);
		AppActivity.placement(1, "offerwall");
		// TJPlacement.requestContent calls onContentReady synchronously, and showContent calls
		// show and then dismiss, so both callbacks are recorded in this order. The exact list
		// equality also proves nothing else was recorded.
		assertEquals(Arrays.asList("OnPlacementShown 1", "OnPlacementFinished 1"), ShadowAppActivity.calls);

		// No content was set for "empty", so the request succeeds without content being ready, and
		// the test expects an alert before the finish callback.
		AppActivity.placement(2, "empty");
		answerAlert("No content available.", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnPlacementFinished 2"));

		// The failure message given here becomes the alert's text.
		TJPlacement.setFailure("broken", "Network is unreachable.");
		AppActivity.placement(3, "broken");
		answerAlert("Network is unreachable.", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnPlacementFinished 3"));
	}

	@Test
	public void currencyAwardConsumeAndUpdate() {
		// The balance is static and outlives earlier tests, so it is reset to 0 first.
		Tapjoy.setBalance(0);
		AppActivity.awardCurrency(1, 50);
		assertEquals(50, AppActivity.getCurrency());
		AppActivity.consumeCurrency(2, 20);
		// Arguments are the new balance, then the amount. Awarding 50 from 0 gives 50 and 50, and
		// consuming 20 from 50 gives 30 and 20.
		assertEquals(Arrays.asList("OnAwardCurrencySuccess 1 50 50", "OnConsumeCurrencySuccess 2 30 20"), ShadowAppActivity.calls);

		AppActivity.consumeCurrency(3, 100);
		// Asking for 100 with 30 fails in spendCurrency, which leaves the balance at 30 and yields
		// its message as the alert.
		answerAlert("Balance too low: 30 points, 100 asked.", 0);
		assertTrue(ShadowAppActivity.calls.contains("OnConsumeCurrencyFailure 3"));
		assertEquals(30, AppActivity.getCurrency());

		Tapjoy.setBalance(80);
		// updateCurrency rereads the balance, which the test changed directly to 80.
		AppActivity.updateCurrency();
		assertEquals(80, AppActivity.getCurrency());
	}
}
