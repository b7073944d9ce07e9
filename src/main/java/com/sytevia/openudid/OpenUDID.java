package com.sytevia.openudid;

import android.provider.Settings;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OpenUDID {
	/**
	 * Returns this device's id for one corp: the SHA-1, as 40 lower-case hex digits, of the corp
	 * name followed by the device's ANDROID_ID, read through the running activity.
	 */
	public static String getCorpUDID(String corp) {
		String androidId = Settings.Secure.getString(
				Cocos2dxActivity.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			// The corp name comes first, so different corps give different ids for the same
			// device.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					(corp + androidId).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps leading zeros and prints a negative byte unsigned (-1 gives ff), so
				// 20 bytes always give 40 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1.
			throw new IllegalStateException(e);
		}
	}
}
