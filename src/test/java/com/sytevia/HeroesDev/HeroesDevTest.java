/*
 * Runs, in one pass, the checks that Heroes2Test spreads over several tests, against the Heroes2
 * activity and R of this package. It confirms that startup, orientation callbacks, the device id,
 * alerts with input and the update notice all go through the same bridge. Each test gets a new
 * activity from @Before.
 */
package com.sytevia.HeroesDev;

import static com.sytevia.NativeSide.assertStarted;
import static com.sytevia.NativeSide.call;
import static com.sytevia.NativeSide.click;
import static com.sytevia.NativeSide.lastMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HeroesDevTest {
	/**
	 * Kept so the test can deliver a configuration change for the rotation callback.
	 */
	private ActivityController<Heroes2> controller;
	private Heroes2 activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Heroes2.class).setup();
		activity = controller.get();
	}

	@Test
	public void startsInPortraitShowingItsGlView() {
		assertStarted(activity);
	}

	@Test
	public void runsItsJobsThroughTheBridge() throws Exception {
		// As in the other package, type "2" requests landscape and a landscape rotation is
		// reported as "1".
		call("changeOrientation", new JSONObject().put("type", "2").put("to_be_called", "rotated"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		assertEquals("rotated", lastMessage().getString("callback"));
		assertEquals("1", lastMessage().getJSONObject("params").getString("orientation"));

		// Only the 40-hex-digit shape is checked, since ANDROID_ID is left at the test default.
		assertTrue(call("getOpenUDID", null).matches("[0-9a-f]{40}"));

		call("createAlert", new JSONObject().put("inputText", "Mage").put("to_be_called", "first"));
		call("addAlertButton", new JSONObject().put("to_be_called", "second"));
		call("showAlert", null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("first", lastMessage().getString("callback"));
		assertEquals("Mage", lastMessage().getJSONObject("params").getString("inputText"));
		// Shown a second time, the alert still returns the input text it was created with.
		call("showAlert", null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Mage", lastMessage().getJSONObject("params").getString("inputText"));

		// Nothing is clicked, so no connection to this address is attempted; only the notice's
		// title is checked.
		Heroes2.showUpdate("http://127.0.0.1:1/heroes2.apk");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(activity.getString(R.string.soft_update_title),
				shadowOf(notice).getTitle().toString());
	}
}
