/*
 * Stand-in for the cocos2d-x engine's PSNative helper, which is not rebuilt here: it only keeps
 * the activity that init hands it.
 */
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNative {
	private static Activity sActivity;

	public static void init(Activity activity) {
		sActivity = activity;
	}
}
