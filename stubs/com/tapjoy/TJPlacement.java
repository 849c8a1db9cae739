// Stand-in for the Tapjoy SDK's TJPlacement (an offer-wall / ad placement). No placement has content,
// and none fails, unless a test says so with setContentAvailable or setFailure; showing content ends at once.
package com.tapjoy;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TJPlacement {
	private static final Map<String, Boolean> contents = new HashMap<String, Boolean>();
	private static final Map<String, String> failures = new HashMap<String, String>();

	private final String name;
	private final TJPlacementListener listener;

	public TJPlacement(Context context, String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public static void setContentAvailable(String name, boolean available) {
		contents.put(name, available);
	}

	public static void setFailure(String name, String message) {
		failures.put(name, message);
	}

	public boolean isContentAvailable() {
		return Boolean.TRUE.equals(contents.get(name));
	}

	public void requestContent() {
		String failure = failures.get(name);
		if (failure != null) {
			listener.onRequestFailure(this, new TJError(failure));
			return;
		}
		listener.onRequestSuccess(this);
		if (isContentAvailable())
			listener.onContentReady(this);
	}

	public void showContent() {
		listener.onContentShow(this);
		listener.onContentDismiss(this);
	}
}
