package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

// An alert dialog shown on the UI thread; the clicked button's index goes to the listener.
public class NativeAlert {

	public interface Listener {
		void onClick(int cur);
	}

	// Dialog buttons in the order given: positive, negative, neutral.
	private static final int[] BUTTONS = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

	public static void show(final Listener listener, final String title, final String message, final String[] buttons) {
		final Activity activity = (Activity)Cocos2dxActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.create();
				for (int i = 0; i < buttons.length; i++) {
					final int cur = i;
					dialog.setButton(BUTTONS[i], buttons[i], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							listener.onClick(cur);
						}
					});
				}
				dialog.show();
			}
		});
	}
}
