/*
 * Links a cocos2d-x game in the native "game" library to Android features: orientation changes, a
 * device identifier, alert dialogs and an update prompt built with UpdateManager from the
 * com.sytevia.Heroes2 package. Each native-facing method takes a JSONObject of options and returns
 * a String, empty except for getOpenUDID. User actions go back as a JSONObject sent to the name
 * given in "to_be_called". A dialog must be built by createAlert, may get a second button from
 * addAlertButton, is shown by showAlert and can be closed by cancelAlert.
 */
package com.sytevia.HeroesDev;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;

import com.easyndk.classes.AndroidNDKHelper;
import com.sytevia.Heroes2.UpdateManager;
import com.sytevia.openudid.OpenUDID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.utils.PSNative;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InlinedApi", "NewApi" })
public class Heroes2 extends Cocos2dxActivity {
	static {
		// Runs once when the class loads, before onCreate, so the native library is loaded before
		// the game view starts.
		System.loadLibrary("game");
	}

	private static Heroes2 s_instance;
	private AlertDialog dialog = null;
	private AlertDialog.Builder dialogBuilder;
	private EditText dialogInput;
	// An empty name means a click on that button sends no message; createAlert and addAlertButton
	// reset these names on each call.
	private String dialogCallback1 = "";
	private String dialogCallback2 = "";

	private String OrientationChangeCallback = "";



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_instance = this;
		// Registers this activity with AndroidNDKHelper as its receiver. The screen stays in
		// portrait until changeOrientation requests otherwise.
		AndroidNDKHelper.SetNDKReciever(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		PSNative.init(this);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The bit counts passed below give a 565 colour buffer, no alpha, 16 depth bits and 8
		// stencil bits.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Heroes2 should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!OrientationChangeCallback.equals("")) {
			JSONObject returnValue = new JSONObject();
			try {
				// A portrait configuration sends "2"; landscape or any other value sends "1".
				returnValue.put("orientation",
						(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? "2"
								: "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AndroidNDKHelper.SendMessageWithParameters(
					OrientationChangeCallback, returnValue);
		}
		// Logged on every configuration change, whether or not a callback is set.
		Log.v("MyOrientationDetector ", "onOrientationChanged:"
				+ newConfig.orientation);
	}

	// 改变当前的放置方向

	// 第一个参数： type '1' means portrait; '2' means landscape; '3' means
	// rotating with the sensor
	// 第二个参数： to_be_called

	public String changeOrientation(JSONObject values) {
		// Reset before parsing, so only the latest call's "to_be_called" receives reports.
		OrientationChangeCallback = "";
		String type = "1";
		if (values != null) {
			try {
				if (values.has("type")) {
					type = values.getString("type");
				}
				if (values.has("to_be_called")) {
					OrientationChangeCallback = values
							.getString("to_be_called");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Only "1", "2" and "3" change the request. If getString throws partway, fields read
		// before the failure keep their new values.
		if (type.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (type.equals("2")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (type.equals("3")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		return "";
	}

	public String getOpenUDID(JSONObject values) {
		return OpenUDID.getCorpUDID("com.sytevia");
	}

	public String createAlert(JSONObject values) {
		String title = "123";
		String message = "123";
		String inputText = null;
		String btnTitle = "123";
		// Kept in dialogInput so showAlert can detach it from an earlier dialog before showing a
		// new one.
		final EditText input = new EditText(this);
		dialogInput = input;
		dialogCallback1 = "";
		if (values != null) {
			try {
				if (values.has("to_be_called")) {
					dialogCallback1 = values.getString("to_be_called");
				}
				if (values.has("title")) {
					title = values.getString("title");
				}
				if (values.has("message")) {
					message = values.getString("message");
				}
				if (values.has("inputText")) {
					inputText = values.getString("inputText");
				}
				if (values.has("btnTitle")) {
					btnTitle = values.getString("btnTitle");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		// An explicit empty "message" leaves out the message area; a missing key keeps the
		// default.
		if (!message.equals("")) {
			dialogBuilder.setMessage(message);
		}
		dialogBuilder.setNegativeButton(btnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Read when the button is clicked, not when it was created, so a later
						// createAlert redirects clicks on a dialog still open.
						if (!dialogCallback1.equals("")) {
							JSONObject returnValue = new JSONObject();
							try {
								returnValue.put("btnIdx", "0");
								// The input has a parent only if inputText was supplied and the
								// view was attached to the dialog, so only then is the typed text
								// sent with btnIdx "0".
								if (input != null && input.getParent() != null) {
									returnValue
											.put("inputText", input.getText());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							AndroidNDKHelper.SendMessageWithParameters(
									dialogCallback1, returnValue);
						}
						return;
					}
				});
		if (inputText != null) {
			input.setText(inputText);
			dialogBuilder.setView(input);
		}
		return "";
	}

	public String addAlertButton(JSONObject values) {
		String btnTitle = "123";
		dialogCallback2 = "";
		if (values != null) {
			try {
				if (values.has("btnTitle")) {
					btnTitle = values.getString("btnTitle");
				}
				if (values.has("to_be_called")) {
					dialogCallback2 = values.getString("to_be_called");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Without a prior createAlert nothing is added; a second call replaces the first positive
		// button.
		if (dialogBuilder != null) {
			dialogBuilder.setPositiveButton(btnTitle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (!dialogCallback2.equals("")) {
								JSONObject returnValue = new JSONObject();
								try {
									returnValue.put("btnIdx", "1");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								AndroidNDKHelper.SendMessageWithParameters(
										dialogCallback2, returnValue);
							}
							return;
						}
					});
		}
		return "";
	}

	public String showAlert(JSONObject values) {
		// createAlert sets dialogBuilder and dialogInput together, so dialogInput is non-null
		// here.
		if (dialogBuilder != null) {
			// The input field still sits in the last dialog built from this builder; free it so
			// the new dialog can take it.
			if (dialogInput.getParent() != null) {
				((ViewGroup) dialogInput.getParent()).removeView(dialogInput);
			}
			// Only the most recent dialog is kept for cancelAlert.
			dialog = dialogBuilder.show();
			dialog.show();
		}
		return "";
	}

	public String cancelAlert(JSONObject values) {
		// Cleared after dismissal, so a repeat call does nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		return "";
	}
	
	public static void showUpdate(final String url) {
		// Relies on onCreate having set s_instance; the Runnable builds the update prompt on the
		// UI thread.
		s_instance.runOnUiThread(new Runnable() {
			@Override
            public void run() {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				
				UpdateManager updateManager = new UpdateManager(s_instance);
				updateManager.apkUrl = url;
				updateManager.showNoticeDialog();
            }
		});
	}
}
