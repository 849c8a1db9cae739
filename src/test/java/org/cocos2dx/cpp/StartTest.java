/*
 * Tests AppActivity's startup effects and lifecycle: the billing binding, the Tapjoy connection
 * and balance, and the IGAWorks session that follows pause and resume. They also test the static
 * app-info helpers and the folder paths. Each test calls start() itself, so it can set state such
 * as the Tapjoy balance beforehand.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.igaworks.IgawCommon;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

// The start (README: mvn -B test -Dtest=StartTest), the app facts and the folders.
public class StartTest extends AppTestCase {

	@Test
	public void startBindsBillingConnectsTapjoyAndFollowsTheSession() throws Exception {
		// Set before start because the expected currency of 7 must be read during startup.
		Tapjoy.setBalance(7);
		start();
		// 0 is the expected OK code from querying purchases with nothing owned, which shows the
		// billing service is bound.
		assertEquals(0, activity.queryPurchasedProducts(new ArrayList<String>()));
		assertEquals("tapjoy-sdk-key-placeholder", Tapjoy.getSdkKey());
		assertEquals("gcm-sender-id-placeholder", Tapjoy.getGcmSender());
		assertEquals(7, AppActivity.getCurrency());
		assertTrue(IgawCommon.isStarted());
		assertTrue(IgawCommon.isInSession());
		controller.pause();
		assertFalse(IgawCommon.isInSession());
		controller.resume();
		assertTrue(IgawCommon.isInSession());
		controller.pause().stop().destroy();
		// After destroy, exactly one connection, the billing binding, has been unbound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void appFacts() {
		start();
		assertEquals("1.0", AppActivity.getAppVersion());
		assertEquals("Cocos Game", AppActivity.getAppTitle());
		assertEquals("tapjoy-sdk-key-placeholder", AppActivity.getMetadata("tapjoy_sdk_key"));
		assertTrue(AppActivity.isTestVersion());
		String url = AppActivity.getLoginURL("app7", "user9");
		// Expects a nonempty device value, the app version, secure mode and a numeric rk, with the
		// app and user ids passed through.
		assertTrue(url, url.matches("http://portal\\.example/dvlp/app_checkuser\\.php\\?a=app7&m=3&u=user9&do=Android&dv=[^&]+&av=1\\.0&sk=secure&rk=\\d+"));
	}

	@Test
	public void folders() {
		start();
		String files = activity.getFilesDir().getAbsolutePath() + File.separator;
		assertEquals(files + "Documents" + File.separator, AppActivity.getDocumentDir());
		assertEquals(files + "Caches" + File.separator, AppActivity.getCachesDir());
		// The getters are expected to have created both folders, not just named them.
		assertTrue(new File(files, "Documents").isDirectory());
		assertTrue(new File(files, "Caches").isDirectory());
		assertEquals(activity.getCacheDir().getAbsolutePath() + File.separator, AppActivity.getTemporaryDir());
	}
}
