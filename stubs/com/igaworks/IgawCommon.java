// Stand-in for the IGAWorks SDK's IgawCommon: keeps the start, the session state and the deferred-link
// listener, so that a test, playing the attribution server, can hand that listener a link.
package com.igaworks;

import android.app.Activity;
import android.content.Context;

import com.igaworks.interfaces.DeferredLinkListener;

public class IgawCommon {
	private static boolean started;
	private static boolean inSession;
	private static DeferredLinkListener deferredLinkListener;

	public static void startApplication(Context context) {
		started = true;
	}

	public static boolean isStarted() {
		return started;
	}

	public static void setDeferredLinkListener(Context context, DeferredLinkListener listener) {
		deferredLinkListener = listener;
	}

	public static DeferredLinkListener getDeferredLinkListener() {
		return deferredLinkListener;
	}

	public static void startSession(Activity activity) {
		inSession = true;
	}

	public static void endSession() {
		inSession = false;
	}

	public static boolean isInSession() {
		return inSession;
	}
}
