/*
 * Connects a cocos2d-x game's native code to Android services: app info and storage paths, a login
 * URL, Google Play in-app billing through a bound IInAppBillingService, IGAWorks tracking, and
 * Tapjoy offer placements and virtual currency. Static entry points find the running activity
 * through getContext(). Billing requests run on a new worker thread each and hand results to a
 * BillingListener on the UI thread. Results reach native code through the static native On*
 * methods, often only after the user dismisses a NativeAlert. Purchased and restored receipts are
 * kept in SharedPreferences, which isPurchasedProduct reads and consumption clears, and the Tapjoy
 * balance is cached in _rewardPoints.
 */
package org.cocos2dx.cpp;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.interfaces.DeferredLinkListener;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJAwardCurrencyListener;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity
	implements ServiceConnection
{

	// Returns the application version.
    public static String getAppVersion() {
		// Falls back to "0" when the package lookup fails or versionName is unset, so the result
		// is never null.
		Context ctx = getContext();
		PackageManager pm = ctx.getPackageManager();
		String ver = null;
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			ver = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (ver == null)
			ver = "0";
		return ver;
	}

	// Returns the application title
    public static String getAppTitle() {
		// The label is cast to String and replaced with "unknown" when the lookup fails.
		Context ctx = getContext();
		PackageManager pm = ctx.getPackageManager();
		String title = null;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
			title = (String)ai.loadLabel(pm);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (title == null)
			title = "unknown";
		return title;
	}

	// Returns the path to the document directory.
	public static String getDocumentDir() {
		// The result of mkdir is not checked; the returned path ends with a separator, so callers
		// can append file names directly.
		File dir = new File(getContext().getFilesDir(), "Documents");
		dir.mkdir();
		return dir.getAbsolutePath() + File.separatorChar;
	}

	// Returns the path to the caches directory.
	public static String getCachesDir() {
		File dir = new File(getContext().getFilesDir(), "Caches");
		dir.mkdir();
		return dir.getAbsolutePath() + File.separatorChar;
	}

	// Returns the path to the temporary directory.
	public static String getTemporaryDir() {
		// Nothing is created here: the one-letter child name is cut off again, so
		// "/data/.../cache/a" becomes "/data/.../cache/", the cache directory with a trailing
		// separator.
		File dir = new File(getContext().getCacheDir(), "a");
		String path = dir.getAbsolutePath();
		return path.substring(0, path.length() - 1);
	}

	// Returns whether the application is a test version.
	public static boolean isTestVersion() {
		// Any package name outside the fixed release prefix counts as a test build, which makes
		// getLoginURL use the "dvlp" path segment instead of "comm".
		return !getContext().getPackageName().startsWith("com.hunex_play.");
	}

	// Returns the URL for login.
	public static String getLoginURL(String appId, String userId) {
		String grade = isTestVersion() ? "dvlp" : "comm";
		String deviceVer = android.os.Build.VERSION.RELEASE;
		String ver = getAppVersion();
		// Math.random() is below 1.0, so the truncated key falls in 0..65534.
		int randomKey = (int)(Math.random() * 65535.0);
		return "http://portal.example/" + grade + "/app_checkuser.php?a=" + appId + "&m=3&u=" + userId +
			"&do=Android&dv=" + deviceVer + "&av=" + ver + "&sk=secure&rk=" + randomKey;
	}

	// 매니페스트 메타데이터 읽어오기
	private static Bundle getMetadata() {
		Context ctx = getContext();
		Bundle meta = null;
		try {
			// GET_META_DATA is required for metaData to be filled; the result is null if the
			// lookup fails or the manifest declares no meta-data.
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			meta = ai.metaData;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return meta;
	}

	/**
	 * Returns null when the key is absent from the manifest meta-data.
	 */
	public static String getMetadata(String name) {
		Bundle meta = getMetadata();
		return meta.getString(name);
	}



	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected on the main thread, and read
	 * by the billing worker threads; billing methods report response code 6 while it is null.
	 */
	private IInAppBillingService _billingService;
	/**
	 * Maps each request code passed to startIntentSenderForResult to the listener awaiting that
	 * purchase. Purchase threads add entries and onActivityResult removes them, so both sides lock
	 * on this object.
	 */
	private SparseArray<BillingListener> _billingListeners;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// IAB 서비스 초기화
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);  // true: onServiceConnected 함수가 호출됨 (비동기적임)
		_billingListeners = new SparseArray<BillingListener>();

		// IGAWORKS SDK 초기화
		IgawCommon.startApplication(this);
		// Deep links are opened as browsable VIEW intents; any exception, such as no app handling
		// the URI, is printed and dropped.
		IgawCommon.setDeferredLinkListener(this, new DeferredLinkListener() {
			@Override
			public void onReceiveDeeplink(String deeplink) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					i.setData(Uri.parse(deeplink));
					startActivity(i);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// TAPJOY SDK 초기화
		_rewardPoints = 0;
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		Bundle meta = getMetadata();
		// Tapjoy is connected only when the manifest supplies tapjoy_sdk_key, and the GCM sender
		// is set only in that case. A successful connect fetches the balance into _rewardPoints; a
		// failed one leaves it at 0.
		String sdkKey = meta.getString("tapjoy_sdk_key");
		if (sdkKey != null) {
			Tapjoy.connect(getContext(), sdkKey, connectFlags, new TJConnectListener() {
				@Override
				public void onConnectSuccess() {
					updateCurrency();
				}

				@Override
				public void onConnectFailure() {
				}
			});
			String gcmSenderId = meta.getString("gcm_sender_id");
			if (gcmSenderId != null) {
				Tapjoy.setGcmSender(gcmSenderId);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate.
		unbindService(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// IGAWorks sessions track foreground time: opened here and closed in onPause.
		IgawCommon.startSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		IgawCommon.endSession();
	}



	public static void firstTimeExperience(String actionName) {
		IgawAdbrix.firstTimeExperience(actionName);
	}

	public static void buy(String item) {
		IgawAdbrix.buy(item);
	}

	/**
	 * Holds the most recent placement; each placement call replaces it, and the callbacks null it
	 * once the placement has finished.
	 */
	private static TJPlacement _placement;

	/**
	 * userdata is opaque here and is handed back unchanged to OnPlacementShown and
	 * OnPlacementFinished.
	 */
	public static void placement(long userdata, String placementName) {
		_placement = new TJPlacement(getContext(), placementName, new PlacementCallback(userdata));
		_placement.requestContent();
	}

	public static void updateCurrency() {
		// Asynchronous: a successful response overwrites the cached balance, and a failure keeps
		// the previous value.
		Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
			@Override
			public void onGetCurrencyBalanceResponse(String name, int balance) {
				_rewardPoints = balance;
			}

			@Override
			public void onGetCurrencyBalanceResponseFailure(String s) {
			}
		});
	}

	/**
	 * Cached Tapjoy balance, written by the balance, spend and award responses.
	 */
	private static int _rewardPoints;

	/**
	 * Returns the cached value without a network call, so it reflects only the last response
	 * received.
	 */
	public static int getCurrency() {
		return _rewardPoints;
	}

	/**
	 * The requested amount travels with the callback so OnConsumeCurrencySuccess can report both
	 * the new balance and the amount spent.
	 */
	public static void consumeCurrency(long userdata, int amount) {
		Tapjoy.spendCurrency(amount, new ConsumeCurrencyCallback(userdata, amount));
	}

	public static void awardCurrency(long userdata, int amount) {
		Tapjoy.awardCurrency(amount, new AwardCurrencyCallback(userdata, amount));
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		_billingService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		_billingService = null;
	}

	/**
	 * NativeAlert passes the pressed button's index to the listener; restoreProducts treats 0 as
	 * the first button, "Yes".
	 */
	private static void alertDialogConfirm(NativeAlert.Listener listener, String title, String message) {
		String[] buttons = { "OK" };
		NativeAlert.show(listener, title, message, buttons);
	}

	private static void alertDialogYesNo(NativeAlert.Listener listener, String title, String message) {
		String[] buttons = { "Yes", "No" };
		NativeAlert.show(listener, title, message, buttons);
	}

	/**
	 * Receipt store keyed by product id, created on first use by getStoreItems.
	 */
	private static SharedPreferences _storeItems;

	/**
	 * The preferences file is named after the device's ANDROID_ID and created lazily on first use.
	 */
	private static SharedPreferences getStoreItems() {
		if (_storeItems == null) {
			Context ctx = getContext();
			String udid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			_storeItems = ctx.getSharedPreferences(udid, Context.MODE_PRIVATE);
		}
		return _storeItems;
	}

	/**
	 * Clears details first, so on any failure the caller sees an empty list; returns 6 when the
	 * service is not bound. Only "inapp" products are queried, with billing API version 3.
	 */
	public int queryProductDetails(String[] productIds, ArrayList<String> details) throws RemoteException {
		int responseCode;
		details.clear();
		if (_billingService == null) {
			responseCode = 6;  // RESULT_ERROR
			return responseCode;
		}

		Bundle productDetailsQuery = new Bundle();
		productDetailsQuery.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(productIds)));
		Bundle props = _billingService.getSkuDetails(/*apiVersion*/3, getPackageName(), "inapp", productDetailsQuery);
		// On code 0, DETAILS_LIST holds one JSON string per product, later parsed by Product.
		responseCode = props.getInt("RESPONSE_CODE");
		if (responseCode == 0) {
			for (String productJson: props.getStringArrayList("DETAILS_LIST")) {
				details.add(productJson);
			}
		}
		return responseCode;
	}

	public int queryPurchasedProducts(ArrayList<String> purchaseDatas) throws RemoteException {
		int responseCode;
		purchaseDatas.clear();
		if (_billingService == null) {
			responseCode = 6;  // RESULT_ERROR
			return responseCode;
		}

		// A null continuation token requests the first page of owned purchases.
		Bundle ownedItems = _billingService.getPurchases(/*apiVersion*/3, getPackageName(), "inapp", null);
		responseCode = ownedItems.getInt("RESPONSE_CODE");
		if (responseCode == 0) {
			for (String purchaseData: ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				purchaseDatas.add(purchaseData);
			}
		}
		return responseCode;
	}

	/**
	 * Consumes each owned "inapp" purchase by its purchaseToken; a receipt that fails JSON parsing
	 * is skipped. The returned code reflects only the getPurchases call, not the individual
	 * consumePurchase results.
	 */
	public int consumeAllProducts() throws RemoteException {
		int responseCode;
		if (_billingService == null) {
			responseCode = 6;  // RESULT_ERROR
			return responseCode;
		}

		Bundle ownedItems = _billingService.getPurchases(/*apiVersion*/3, getPackageName(), "inapp", null);
		responseCode = ownedItems.getInt("RESPONSE_CODE");
		if (responseCode == 0) {
			for (String purchaseData: ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					_billingService.consumePurchase(/*apiVersion*/3, getPackageName(), jo.getString("purchaseToken"));
				}
				catch (JSONException e) {
				}
			}
		}
		return responseCode;
	}

	public void queryProductDetailsAsync(String[] productIds, BillingListener listener) {
		// Each async wrapper uses this pattern: the response code starts at 6 so that a
		// RemoteException reports an error, the synchronous query runs on a new thread, and the
		// listener is then called on the UI thread.
		final class Main
			implements Runnable
		{
			public Main(String[] productIds, BillingListener listener) {
				// The copy keeps later changes by the caller to its array from affecting the
				// query.
				_productIds = Arrays.copyOf(productIds, productIds.length);
				_listener = listener;
				_responseCode = 6;  // RESULT_ERROR
				_details = new ArrayList<String>();
			}

			@Override
			public void run() {
				try {
					// On RemoteException _responseCode stays 6 and _details stays empty, because
					// the query clears the list before its remote call.
					_responseCode = queryProductDetails(_productIds, _details);
				}
				catch (RemoteException e) {
				}
				// The worker has finished writing the fields before this is posted, so the
				// listener sees the final values.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_listener.onReceiveProductDetails(_responseCode, _details.toArray(new String[0]));
					}
				});
			}

			private String[] _productIds;
			private BillingListener _listener;
			private int _responseCode;
			private ArrayList<String> _details;
		}

		new Thread(new Main(productIds, listener)).start();
	}

	public void queryPurchasedProductsAsync(BillingListener listener) {
		final class Main
			implements Runnable
		{
			public Main(BillingListener listener) {
				_listener = listener;
				_responseCode = 6;  // RESULT_ERROR
				_purchaseDatas = new ArrayList<String>();
			}

			@Override
			public void run() {
				try {
					_responseCode = queryPurchasedProducts(_purchaseDatas);
				}
				catch (RemoteException e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_listener.onReceivePurchasedProducts(_responseCode, _purchaseDatas.toArray(new String[0]));
					}
				});
			}

			private BillingListener _listener;
			private int _responseCode;
			private ArrayList<String> _purchaseDatas;
		}
		new Thread(new Main(listener)).start();
	}

	public void consumeAllProductsAsync(BillingListener listener) {
		final class Main
			implements Runnable
		{
			public Main(BillingListener listener) {
				_listener = listener;
				_responseCode = 6;  // RESULT_ERROR
			}

			@Override
			public void run() {
				try {
					_responseCode = consumeAllProducts();
				}
				catch (RemoteException e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_listener.onConsumeCompleted(_responseCode);
					}
				});
			}

			private BillingListener _listener;
			private int _responseCode;
		}
		new Thread(new Main(listener)).start();
	}

	/**
	 * Requests a buy intent on a worker thread and launches the purchase UI; the result later
	 * arrives in onActivityResult under the chosen request code. If no intent is returned or an
	 * exception occurs, the listener gets onPurchaseCompleted with the code and null data on the
	 * UI thread.
	 */
	public void purchaseProduct(String productId, final BillingListener listener) {
		final class Main
			implements Runnable
		{
			public Main(String productId, BillingListener listener) {
				_productId = productId;
				_listener = listener;
				_responseCode = 6;  // RESULT_ERROR
			}

			@Override
			public void run() {
				// The local copy keeps one service reference for the whole call, even if the main
				// thread clears the field meanwhile.
				IInAppBillingService billingService = _billingService;
				if (billingService != null) {
					try {
						Bundle buyIntentBundle = billingService.getBuyIntent(/*apiVersion*/3, getPackageName(), _productId, "inapp", "");
						_responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						if (pendingIntent != null) {
							synchronized (_billingListeners) {
								// Picks the smallest free positive request code: with 1 and 2 in
								// use, the loop settles on 3. The launch happens after put, so
								// onActivityResult can find the listener.
								int key = 1;
								while (_billingListeners.get(key) != null)
									key++;
								_billingListeners.put(key, _listener);
								startIntentSenderForResult(pendingIntent.getIntentSender(), key, new Intent(), 0, 0, 0);
								// Skips the failure report below; the listener will instead be
								// called from onActivityResult.
								return;
							}
						}
					}
					catch (RemoteException e) {
					}
					catch (IntentSender.SendIntentException e) {
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_listener.onPurchaseCompleted(_responseCode, null);
					}
				});
			}

			private String _productId;
			private BillingListener _listener;
			private int _responseCode;
		}
		new Thread(new Main(productId, listener)).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BillingListener listener;
		// Results whose request code has no listener are ignored; removing the entry frees the
		// code for reuse.
		synchronized (_billingListeners) {
			listener = _billingListeners.get(requestCode);
			if (listener == null)
				return;
			_billingListeners.remove(requestCode);
		}
		// A missing RESPONSE_CODE extra counts as error 6.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 6);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		listener.onPurchaseCompleted(responseCode, purchaseData);
	}

	private static String getProductId(String productName) {
		Context ctx = getContext();
		// Product ids are the lowercased package name, a dot and the name, e.g. package
		// "com.Ex.Game" and name "gem10" give "com.ex.game.gem10".
		String packageName = ctx.getPackageName().toLowerCase();
		return packageName + "." + productName;
	}

	private static String getProductName(String productId) {
		Context ctx = getContext();
		String packageName = ctx.getPackageName();
		// Drops the package name length plus one for the dot, e.g. "com.ex.game.gem10" becomes
		// "gem10".
		return productId.substring(packageName.length() + 1);
	}

	/**
	 * value must be a Product, as in the array given to OnQueryProductsCompleted; the price prints
	 * as a plain decimal such as "1.99".
	 */
	public static String getPriceString(Object value) {
		Product product = (Product)value;
		return product.getPrice().toString();
	}

	/**
	 * A purchase starts with a detail query for the single id; BillingCallback in mode 0 then
	 * starts the buy flow.
	 */
	public static void purchaseProduct(long userdata, String productName) {
		String[] productIds = { getProductId(productName) };
		AppActivity activity = (AppActivity)getContext();
		activity.queryProductDetailsAsync(productIds, new BillingCallback(userdata));
	}

	public static void consumeAllProducts(long userdata) {
		AppActivity activity = (AppActivity)getContext();
		activity.consumeAllProductsAsync(new BillingCallback(userdata));
	}

	/**
	 * "Yes" (index 0) fetches and stores purchase receipts; any other choice completes at once,
	 * leaving the stored receipts unchanged.
	 */
	public static void restoreProducts(final long userdata) {
		alertDialogYesNo(new NativeAlert.Listener() {
			@Override
			public void onClick(int cur) {
				if (cur == 0) {
					AppActivity activity = (AppActivity)getContext();
					activity.queryPurchasedProductsAsync(new BillingCallback(userdata));
				}
				else
					OnRestoreProductsCompleted(userdata);
			}
		}, "Restore", "Would you like to restore the purchase history?");
	}

	public static boolean isPurchasedProduct(String productName) {
		// True only for a receipt stored by a purchase or restore and not since cleared by
		// onConsumeCompleted.
		String receipt = getStoreItems().getString(getProductId(productName), null);
		return receipt != null;
	}

	/**
	 * Mode 1 makes the callback report the parsed products instead of buying.
	 */
	public static void queryProducts(long userdata, String[] productNames) {
		ArrayList<String> productIds = new ArrayList<String>();
		for (int i = 0; i < productNames.length; i++) {
			productIds.add(getProductId(productNames[i]));
		}
		AppActivity activity = (AppActivity)getContext();
		activity.queryProductDetailsAsync(productIds.toArray(new String[0]), new BillingCallback(userdata, 1));
	}

	public static class Product {
		public Product(String json) throws JSONException {
			JSONObject jso = new JSONObject(json);
			_productId = jso.getString("productId");
			_type = jso.getString("type");
			_priceText = jso.getString("price");
			// price_amount_micros counts millionths of the currency unit, so scale 6 converts it:
			// "1990000" gives 1.990000, which strips to 1.99.
			_price = new BigDecimal(new BigInteger(jso.getString("price_amount_micros")), 6);
			_price = _price.stripTrailingZeros();
			// Whole amounts strip to a negative scale, e.g. 1000000000 micros gives 1000.000000,
			// then 1E+3; setScale(0) restores 1000 so toString prints no exponent.
			if (_price.scale() < 0) {
				_price = _price.setScale(0);
			}
			_currencyCode = jso.getString("price_currency_code");
			_title = jso.getString("title");
			_description = jso.getString("description");
		}

		public String getProductId() {
			return _productId;
		}

		public String getType() {
			return _type;
		}

		public String getPriceText() {
			return _priceText;
		}

		public BigDecimal getPrice() {
			return _price;
		}

		public String getCurrencyCode() {
			return _currencyCode;
		}

		public String getTitle() {
			return _title;
		}

		public String getDescription() {
			return _description;
		}

		private String _productId;
		private String _type;
		private String _priceText;
		private BigDecimal _price;
		private String _currencyCode;
		private String _title;
		private String _description;
	}

	/**
	 * Implemented in native code; each receives the userdata given by the native caller,
	 * unchanged.
	 */
	private static native void OnPurchaseProductCompleted(long userdata);
	private static native void OnRestoreProductsCompleted(long userdata);
	private static native void OnQueryProductsCompleted(long userdata, Object[] products);
	private static native void OnConsumeAllProductsCompleted(long userdata);

	private static native void OnPlacementShown(long userdata);
	private static native void OnPlacementFinished(long userdata);

	private static native void OnConsumeCurrencySuccess(long userdata, int point, int consumedPoint);
	private static native void OnConsumeCurrencyFailure(long userdata);
	private static native void OnAwardCurrencySuccess(long userdata, int point, int awardedPoint);
	private static native void OnAwardCurrencyFailure(long userdata);

	private static class PlacementCallback
		implements TJPlacementListener
	{
		PlacementCallback(long userdata) {
			_userdata = userdata;
		}

		@Override
		public void onRequestSuccess(final TJPlacement placement) {
			// When the request succeeds without content, the user is told and the placement
			// finishes; otherwise onContentReady shows the content.
			if (!placement.isContentAvailable() ) {
				alertDialogConfirm(new NativeAlert.Listener() {
					@Override
					public void onClick(int cur) {
						OnPlacementFinished(_userdata);
						_placement = null;
					}
				}, "Tapjoy", "No content available.");
			}
		}

		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {
			alertDialogConfirm(new NativeAlert.Listener() {
				@Override
				public void onClick(int cur) {
					OnPlacementFinished(_userdata);
					_placement = null;
				}
			}, "Tapjoy", error.message);
		}

		@Override
		public void onContentReady(TJPlacement placement) {
			// Shows the content as soon as it is ready, which leads to onContentShow and later
			// onContentDismiss.
			placement.showContent();
		}

		@Override
		public void onContentShow(TJPlacement placement) {
			OnPlacementShown(_userdata);
		}

		@Override
		public void onContentDismiss(TJPlacement placement) {
			OnPlacementFinished(_userdata);
			// Each finishing path both notifies native code and clears _placement.
			_placement = null;
		}

		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s) {

		}

		@Override
		public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

		}

		@Override
		public void onClick(TJPlacement placement) {

		}

		private long _userdata;
	}

	private static class ConsumeCurrencyCallback
		implements TJSpendCurrencyListener
	{
		ConsumeCurrencyCallback(long userdata, int amount) {
			_userdata = userdata;
			_amount = amount;
		}

		@Override
		public void onSpendCurrencyResponse(String name, int balance) {
			// The cache is updated before native code is notified, so getCurrency inside the
			// callback returns the new balance.
			_rewardPoints = balance;
			OnConsumeCurrencySuccess(_userdata, balance, _amount);
		}

		@Override
		public void onSpendCurrencyResponseFailure(String error) {
			// The error is shown to the user, and native code hears of the failure only after the
			// alert is dismissed.
			alertDialogConfirm(new NativeAlert.Listener() {
				@Override
				public void onClick(int cur) {
					OnConsumeCurrencyFailure(_userdata);
				}
			}, "Tapjoy", error);
		}

		private long _userdata;
		private int _amount;
	}

	private static class AwardCurrencyCallback
		implements TJAwardCurrencyListener
	{
		AwardCurrencyCallback(long userdata, int amount) {
			_userdata = userdata;
			_amount = amount;
		}

		@Override
		public void onAwardCurrencyResponse(String name, int balance) {
			_rewardPoints = balance;
			OnAwardCurrencySuccess(_userdata, balance, _amount);
		}

		@Override
		public void onAwardCurrencyResponseFailure(String error) {
			alertDialogConfirm(new NativeAlert.Listener() {
				@Override
				public void onClick(int cur) {
					OnAwardCurrencyFailure(_userdata);
				}
			}, "Tapjoy", error);
		}

		private long _userdata;
		private int _amount;
	}

	private static class BillingCallback
		implements BillingListener
	{
		// mode: 0 - purchaseProduct, 1 - queryProducts
		BillingCallback(long userdata) {
			this(userdata, 0);
		}

		BillingCallback(long userdata, int mode) {
			_userdata = userdata;
			_price = "Unknown";
			_mode = mode;
		}

		@Override
		public void onReceiveProductDetails(int responseCode, String[] details) {
			// Mode 1 turns each detail string into a Product; an unparsable entry stays as null,
			// so the array length matches details. A failed query passes a null array.
			if (_mode == 1) {
				if (responseCode == 0) {
					ArrayList<Product> products = new ArrayList<Product>();
					for (int i = 0; i < details.length; i++) {
						Product product;
						try {
							product = new Product(details[i]);
						}
						catch (JSONException e) {
							product = null;
						}
						products.add(product);
					}
					OnQueryProductsCompleted(_userdata, products.toArray());
				}
				else {
					OnQueryProductsCompleted(_userdata, null);
				}
				return;
			}

			if (responseCode == 0) {
				try {
					// Mode 0 uses only the first entry, since purchaseProduct(long, String)
					// queried a single id.
					Product product = new Product(details[0]);
					final String productId = product.getProductId();
					_productName = AppActivity.getProductName(productId);
					// Builds the tracking string, e.g. "gem10_USD_1.99", which IgawAdbrix.buy
					// receives once the purchase succeeds.
					_price = _productName + "_" + product.getCurrencyCode() + "_" + product.getPrice().toString();

					AppActivity activity = (AppActivity)getContext();
					// Passing this as the listener makes this same callback receive
					// onPurchaseCompleted.
					activity.purchaseProduct(productId, this);
				}
				catch (JSONException e) {
					alertDialogConfirm(new NativeAlert.Listener() {
						@Override
						public void onClick(int cur) {
							OnPurchaseProductCompleted(_userdata);
						}
					}, "Purchase", e.getMessage());
				}
			}
			else {
				String msg = "Failed.\nResponseCode = " + responseCode;
				alertDialogConfirm(new NativeAlert.Listener() {
					@Override
					public void onClick(int cur) {
						OnPurchaseProductCompleted(_userdata);
					}
				}, "Purchase", msg);
			}
		}

		@Override
		public void onReceivePurchasedProducts(int responseCode, String[] purchaseDatas) {
			String msg;
			if (responseCode == 0) {
				// Each receipt is stored under its productId, keeping entries for other products;
				// unparsable receipts are skipped.
				SharedPreferences pref = getStoreItems();
				SharedPreferences.Editor editor = pref.edit();
				msg = "Succeeded.";
				for (String purchaseData: purchaseDatas) {
					try {
						JSONObject jo = new JSONObject(purchaseData);
						editor.putString(jo.getString("productId"), purchaseData);
					}
					catch (JSONException e) {
					}
				}
				editor.apply();
			}
			else {
				msg = "Failed.\nResponseCode = " + responseCode;
			}

			alertDialogConfirm(new NativeAlert.Listener() {
				@Override
				public void onClick(int cur) {
					OnRestoreProductsCompleted(_userdata);
				}
			}, "Restore", msg);
		}

		@Override
		public void onPurchaseCompleted(int responseCode, String purchaseData) {
			String msg = null;
			// Code 0 stores the receipt and sends tracking events, code 1 finishes silently, and
			// code 7 or any other code first shows a message.
			switch (responseCode) {
			case 0:  // RESULT_OK
				SharedPreferences pref = getStoreItems();
				SharedPreferences.Editor editor = pref.edit();
				try {
					JSONObject jo = new JSONObject(purchaseData);
					editor.putString(jo.getString("productId"), purchaseData);
				}
				catch (JSONException e) {
				}
				editor.apply();

				IgawAdbrix.buy(_price);
				// The event name is "buy_" plus the product name, e.g. "buy_gem10".
				IgawAdbrix.firstTimeExperience("buy_" + _productName);
				break;
			case 1:  // RESULT_USER_CANCELED
				break;
			case 7:  // RESULT_ITEM_ALREADY_OWNED
				msg = "This item is already bought.";
				break;
			default:
				msg = "Failed.\nResponseCode = " + responseCode;
				break;
			}

			if (msg != null) {
				alertDialogConfirm(new NativeAlert.Listener() {
					@Override
					public void onClick(int cur) {
						OnPurchaseProductCompleted(_userdata);
					}
				}, "Purchase", msg);
			}
			else {
				OnPurchaseProductCompleted(_userdata);
			}
		}

		@Override
		public void onConsumeCompleted(int responseCode) {
			String msg = "Completed.\nResponseCode = " + responseCode;
			// All stored receipts are cleared whatever the response code, so isPurchasedProduct
			// then returns false for every product.
			getStoreItems().edit().clear().apply();
			alertDialogConfirm(new NativeAlert.Listener() {
				@Override
				public void onClick(int cur) {
					OnConsumeAllProductsCompleted(_userdata);
				}
			}, "Consume", msg);
		}

		private long _userdata;
		private String _productName;
		private String _price;
		private int _mode;
	}

}
