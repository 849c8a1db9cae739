// Stand-in for the cocos2d-x engine's Cocos2dxActivity: a plain Activity whose static getContext()
// gives the running activity. The engine itself (renderer, GL view, native library) is not here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
