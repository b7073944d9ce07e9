/*
 * Small replacement for EasyNDK's bridge between the native game and Java. Native code calls a
 * method of the registered receiver by name through ReceiveCppMessage; SendMessageWithParameters
 * would hand a message to the native side, which is not built here, so it logs the message under
 * the tag AndroidNDKHelper instead.
 */
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNDKHelper {
	private static final String TAG = "AndroidNDKHelper";
	private static Object sReceiver;

	public static void SetNDKReciever(Object receiver) {
		sReceiver = receiver;
	}

	/**
	 * Entry for native code, on the UI thread: the message names the receiver's method under
	 * "method" and holds its JSONObject argument under "params". Returns that method's String.
	 */
	public static String ReceiveCppMessage(JSONObject message) throws Exception {
		String method = message.getString("method");
		JSONObject params = message.optJSONObject("params");
		return (String) sReceiver.getClass().getMethod(method, JSONObject.class)
				.invoke(sReceiver, params);
	}

	public static void SendMessageWithParameters(String callbackName, JSONObject params) {
		try {
			Log.i(TAG, new JSONObject().put("callback", callbackName).put("params", params)
					.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
