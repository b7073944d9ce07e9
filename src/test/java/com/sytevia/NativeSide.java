package com.sytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the native game does in the tests: calls through the bridge and reads what it sent. */
public final class NativeSide {
	private NativeSide() {
	}

	public static String call(String method, JSONObject params) throws Exception {
		// JSONObject.put with a null value stores no key, so null params reach the method as null
		// through optJSONObject.
		return AndroidNDKHelper.ReceiveCppMessage(
				new JSONObject().put("method", method).put("params", params));
	}

	/** What every start shows: the portrait that onCreate asks for and the engine's GL view. */
	public static void assertStarted(Activity activity) {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
	}

	/** Clicks a dialog's button as the user does and runs what the click posts. */
	public static void click(AlertDialog dialog, int whichButton) {
		dialog.getButton(whichButton).performClick();
		// Runs the work the click posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static int messageCount() {
		// Counts what the bridge stub logged under its tag. ShadowLog is reset between tests.
		return ShadowLog.getLogsForTag("AndroidNDKHelper").size();
	}

	public static JSONObject lastMessage() throws Exception {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AndroidNDKHelper");
		// Throws if nothing has been sent yet.
		return new JSONObject(logs.get(logs.size() - 1).msg);
	}

	/** Runs the UI thread's posted work until the condition holds, for up to ten seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Sleeps between rounds so the worker thread can progress.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if the condition still does not hold after ten seconds.
		assertTrue(condition.getAsBoolean());
	}
}
