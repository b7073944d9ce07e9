/*
 * Drives a fresh Heroes2 activity as the native game would. NativeSide.call invokes the activity's
 * bridge methods by name, and lastMessage and messageCount read the callbacks it logged back.
 * @Before builds and sets up a new activity for every test, so no orientation callback or alert
 * carries over between tests. The tests cover startup, orientation requests and their rotation
 * callbacks, the alert built in steps and shown, and the per-corp device id.
 */
package com.sytevia.Heroes2;

import static com.sytevia.NativeSide.assertStarted;
import static com.sytevia.NativeSide.call;
import static com.sytevia.NativeSide.click;
import static com.sytevia.NativeSide.lastMessage;
import static com.sytevia.NativeSide.messageCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import com.sytevia.openudid.OpenUDID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Heroes2Test {
	/**
	 * Kept so rotateTo can push configuration changes into the running activity.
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

	/**
	 * Copies the current configuration so that only the orientation differs when the change is
	 * delivered.
	 */
	private void rotateTo(int orientation) {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = orientation;
		controller.configurationChange(config);
	}

	@Test
	public void changeOrientationSetsTheOrientationAndReportsRotations() throws Exception {
		// Type "2" requests landscape, and to_be_called names the callback. In the rotation
		// notices, landscape is reported as "1" and portrait as "2".
		call("changeOrientation", new JSONObject().put("type", "2").put("to_be_called", "rotated"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		rotateTo(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals("rotated", lastMessage().getString("callback"));
		assertEquals("1", lastMessage().getJSONObject("params").getString("orientation"));
		rotateTo(Configuration.ORIENTATION_PORTRAIT);
		assertEquals("2", lastMessage().getJSONObject("params").getString("orientation"));

		// A call without to_be_called stops the notices.
		call("changeOrientation", new JSONObject().put("type", "3"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
				activity.getRequestedOrientation());
		// Taken after the type "3" call, so the equal count shows the following rotation sent
		// nothing.
		int sent = messageCount();
		rotateTo(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(sent, messageCount());

		// After an unrecognised type, the requested orientation is still full sensor.
		call("changeOrientation", new JSONObject().put("type", "9"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
				activity.getRequestedOrientation());
	}

	@Test
	public void alertSendsTheClickedButtonAndTheInput() throws Exception {
		// Before any createAlert there is no dialog to show, so no AlertDialog exists yet.
		call("showAlert", null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		call("createAlert", new JSONObject().put("title", "Quit?").put("message", "Sure")
				.put("inputText", "Knight").put("btnTitle", "Yes").put("to_be_called", "first"));
		call("addAlertButton", new JSONObject().put("btnTitle", "No").put("to_be_called", "second"));
		call("showAlert", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// createAlert's button goes on the negative slot and addAlertButton's on the positive
		// slot. Clicking negative therefore reports btnIdx "0" with the first callback name.
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("first", lastMessage().getString("callback"));
		assertEquals("0", lastMessage().getJSONObject("params").getString("btnIdx"));
		assertEquals("Knight", lastMessage().getJSONObject("params").getString("inputText"));

		// Shown again, cancelled and shown once more, the alert still has its input field.
		call("showAlert", null);
		// Cancel hides the alert without discarding it, so the next showAlert brings back the same
		// input text.
		call("cancelAlert", null);
		call("showAlert", null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Knight", lastMessage().getJSONObject("params").getString("inputText"));

		// A new alert replaces the old one with its buttons.
		call("createAlert", new JSONObject().put("to_be_called", "first"));
		call("addAlertButton", new JSONObject().put("to_be_called", "second"));
		call("showAlert", null);
		// Clicking the added button reports btnIdx "1" with its own callback "second", so both
		// buttons follow the new alert and not the old one.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("second", lastMessage().getString("callback"));
		assertEquals("1", lastMessage().getJSONObject("params").getString("btnIdx"));

		call("showAlert", null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checked on the same dialog object, so cancelAlert closes the one showAlert opened.
		call("cancelAlert", null);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void openUdidIsTheDevicesIdForOneCorp() throws Exception {
		// ANDROID_ID is written through Robolectric's settings so the id has a known input.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
				"9774d56d682e549c");
		String udid = call("getOpenUDID", null);
		// 40 hex digits is the length of a SHA-1 digest; the second call shows the id is stable
		// for the same device and corp.
		assertTrue(udid, udid.matches("[0-9a-f]{40}"));
		assertEquals(udid, call("getOpenUDID", null));
		// A different corp name gives a different id for the same device.
		assertNotEquals(udid, OpenUDID.getCorpUDID("com.example"));

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
				"5e2b4a1c00d3f7aa");
		// Changing ANDROID_ID changes the result, so getOpenUDID reads the setting on each call.
		assertNotEquals(udid, call("getOpenUDID", null));
	}
}
