// Stand-in for the Tapjoy SDK's Tapjoy class: connecting always succeeds, and one in-memory
// virtual-currency balance, starting at 0, serves balance, award and spend requests.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
	private static final String CURRENCY = "points";

	private static String sdkKey;
	private static String gcmSender;
	private static int balance;

	public static void connect(Context context, String key, Hashtable<String, ?> flags, TJConnectListener listener) {
		sdkKey = key;
		listener.onConnectSuccess();
	}

	public static String getSdkKey() {
		return sdkKey;
	}

	public static void setGcmSender(String senderId) {
		gcmSender = senderId;
	}

	public static String getGcmSender() {
		return gcmSender;
	}

	// Plays the currency server in tests.
	public static void setBalance(int points) {
		balance = points;
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
	}

	public static void awardCurrency(int amount, TJAwardCurrencyListener listener) {
		balance += amount;
		listener.onAwardCurrencyResponse(CURRENCY, balance);
	}

	public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
		if (amount > balance) {
			listener.onSpendCurrencyResponseFailure("Balance too low: " + balance + " " + CURRENCY + ", " + amount + " asked.");
			return;
		}
		balance -= amount;
		listener.onSpendCurrencyResponse(CURRENCY, balance);
	}
}
