/*
 * Replaces AppActivity's native callback methods under Robolectric, so no C++ library is needed.
 * Each replaced method appends one text line to calls, which tests poll with awaitCall or compare
 * as a whole list. OnQueryProductsCompleted also keeps its result array in products. Both fields
 * are static and shared by every test, and AppTestCase.start clears calls but not products.
 */
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// Plays the game's C++ side: records AppActivity's native callbacks as "Name userdata [args]".
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
	/**
	 * Synchronized because callbacks may arrive from billing threads while the test thread reads
	 * the list.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The last query result, kept so tests can pass its elements to getPriceString.
	 */
	static Object[] products;

	private static void record(String name, long userdata, Object... args) {
		// For example, ("OnConsumeCurrencySuccess", 2, 30, 20) gives "OnConsumeCurrencySuccess 2
		// 30 20".
		StringBuilder call = new StringBuilder(name).append(' ').append(userdata);
		for (Object arg: args)
			call.append(' ').append(arg);
		calls.add(call.toString());
	}

	@Implementation protected static void OnPurchaseProductCompleted(long userdata) { record("OnPurchaseProductCompleted", userdata); }
	@Implementation protected static void OnRestoreProductsCompleted(long userdata) { record("OnRestoreProductsCompleted", userdata); }
	@Implementation protected static void OnConsumeAllProductsCompleted(long userdata) { record("OnConsumeAllProductsCompleted", userdata); }
	@Implementation protected static void OnPlacementShown(long userdata) { record("OnPlacementShown", userdata); }
	@Implementation protected static void OnPlacementFinished(long userdata) { record("OnPlacementFinished", userdata); }
	@Implementation protected static void OnConsumeCurrencyFailure(long userdata) { record("OnConsumeCurrencyFailure", userdata); }
	@Implementation protected static void OnAwardCurrencyFailure(long userdata) { record("OnAwardCurrencyFailure", userdata); }

	@Implementation
	protected static void OnQueryProductsCompleted(long userdata, Object[] result) {
		// Set before recording, so a test that sees the call recorded also finds the new array.
		products = result;
		record("OnQueryProductsCompleted", userdata);
	}

	@Implementation
	protected static void OnConsumeCurrencySuccess(long userdata, int point, int consumedPoint) {
		record("OnConsumeCurrencySuccess", userdata, point, consumedPoint);
	}

	@Implementation
	protected static void OnAwardCurrencySuccess(long userdata, int point, int awardedPoint) {
		record("OnAwardCurrencySuccess", userdata, point, awardedPoint);
	}
}
