package org.cocos2dx.cpp;

// Receives the results of AppActivity's in-app billing requests.
public interface BillingListener {
	void onReceiveProductDetails(int responseCode, String[] details);
	void onReceivePurchasedProducts(int responseCode, String[] purchaseDatas);
	void onPurchaseCompleted(int responseCode, String purchaseData);
	void onConsumeCompleted(int responseCode);
}
