// Stand-in for the Play Store's billing service, the Binder that AppActivity binds. It keeps a
// catalogue of products and the items owned, in memory. Nothing is owned unless a test's own call
// adds it, and the purchase screen's result comes from the test, never from here.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private final Map<String, String> owned = new LinkedHashMap<String, String>();  // productId -> purchase data
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();  // purchaseToken -> productId
	private int purchases;

	public PlayStoreBillingService(Context context) {
		this.context = context;
	}

	public synchronized void addProduct(String productId, String price, long priceAmountMicros, String currencyCode, String title, String description) throws JSONException {
		JSONObject jo = new JSONObject()
			.put("productId", productId)
			.put("type", "inapp")
			.put("price", price)
			.put("price_amount_micros", String.valueOf(priceAmountMicros))
			.put("price_currency_code", currencyCode)
			.put("title", title)
			.put("description", description);
		catalogue.put(productId, jo.toString());
	}

	// Makes the item owned and gives its purchase data, as the purchase screen would return it.
	public synchronized String own(String productId) throws JSONException {
		purchases++;
		String token = "token-" + purchases;
		String purchaseData = new JSONObject()
			.put("productId", productId)
			.put("purchaseToken", token)
			.toString();
		owned.put(productId, purchaseData);
		tokens.put(token, productId);
		return purchaseData;
	}

	public synchronized boolean isOwned(String productId) {
		return owned.containsKey(productId);
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String productId: skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(productId))
				details.add(catalogue.get(productId));
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Only ownership and the catalogue are checked here, and type, apiVersion and
		// developerPayload are ignored. The Play Store also returns a result for wrong types or
		// versions.
		if (owned.containsKey(sku))
			return response(RESULT_ITEM_ALREADY_OWNED);
		if (!catalogue.containsKey(sku))
			return response(RESULT_ITEM_UNAVAILABLE);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = response(RESULT_OK);
		// Only the data list is returned. The Play Store also returns INAPP_PURCHASE_ITEM_LIST and
		// INAPP_DATA_SIGNATURE_LIST, and the type and continuationToken are ignored here.
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String productId = tokens.remove(purchaseToken);
		if (productId == null)
			return RESULT_ITEM_NOT_OWNED;
		owned.remove(productId);
		return RESULT_OK;
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
