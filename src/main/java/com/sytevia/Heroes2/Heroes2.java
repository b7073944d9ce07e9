/*
 * Connects a cocos2d-x game, whose code sits in the native "game" library, to Android UI services:
 * screen orientation, a device identifier, alert dialogs and an update prompt. Methods called from
 * the native side take a JSONObject of options and return a String, empty except for getOpenUDID.
 * They report user actions by sending a JSONObject to the callback name given in "to_be_called".
 * Alerts need a set order: createAlert builds a new builder, addAlertButton may add a second
 * button, showAlert displays it and cancelAlert dismisses it.
 */
package com.sytevia.Heroes2;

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
import com.sytevia.openudid.OpenUDID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.utils.PSNative;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InlinedApi", "NewApi" })
public class Heroes2 extends Cocos2dxActivity {
	static {
		System.loadLibrary("game");
	}

	// Set in onCreate and read by the static showUpdate, which has no other reference to the
	// activity.
	private static Heroes2 s_instance;
	private AlertDialog dialog = null;
	private AlertDialog.Builder dialogBuilder;
	private EditText dialogInput;
	// Callback names for the negative and positive alert buttons; while a name is empty, clicking
	// that button sends nothing.
	private String dialogCallback1 = "";
	private String dialogCallback2 = "";

	// Set only by changeOrientation; while it is empty, onConfigurationChanged sends no report.
	private String OrientationChangeCallback = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_instance = this;
		AndroidNDKHelper.SetNDKReciever(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		PSNative.init(this);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The chooser arguments are red, green, blue, alpha, depth and stencil bit counts: a 565
		// colour buffer with no alpha, a 16-bit depth buffer and 8 stencil bits.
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
				// Portrait is reported as "2" and every other orientation as "1"; if put throws,
				// the callback still receives an empty object.
				returnValue.put("orientation",
						(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? "2"
								: "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AndroidNDKHelper.SendMessageWithParameters(
					OrientationChangeCallback, returnValue);
		}
		Log.v("MyOrientationDetector ", "onOrientationChanged:"
				+ newConfig.orientation);
	}

	// 改变当前的放置方向

	// 第一个参数： type '1' means portrait; '2' means landscape; '3' means
	// rotating with the sensor
	// 第二个参数： to_be_called

	public String changeOrientation(JSONObject values) {
		// Cleared first, so a call without "to_be_called" stops orientation reports.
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
		// A missing type defaults to portrait; a type such as "4" leaves the orientation
		// unchanged, but the callback is still replaced.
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
		// A new input view is made on every call and kept in dialogInput, so dialogBuilder and
		// dialogInput are always set together.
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
		if (!message.equals("")) {
			dialogBuilder.setMessage(message);
		}
		dialogBuilder.setNegativeButton(btnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The field is read at click time, so the callback that fires is the one
						// stored by the latest createAlert.
						if (!dialogCallback1.equals("")) {
							JSONObject returnValue = new JSONObject();
							try {
								returnValue.put("btnIdx", "0");
								// The input has a parent only when inputText was given and the
								// view was attached. With "inputText":"abc" the callback gets
								// btnIdx "0" and the edited text; without it, only btnIdx "0".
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
		// Reset even when no builder exists, so a call before createAlert only clears the
		// positive-button callback.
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
		// A non-null builder means createAlert has run and set dialogInput, so the getParent call
		// below has a view to act on.
		if (dialogBuilder != null) {
			// The input field still sits in the last dialog built from this builder; free it so
			// the new dialog can take it.
			if (dialogInput.getParent() != null) {
				((ViewGroup) dialogInput.getParent()).removeView(dialogInput);
			}
			// Overwrites the stored dialog, so an earlier dialog left open can no longer be closed
			// by cancelAlert.
			dialog = dialogBuilder.show();
			dialog.show();
		}
		return "";
	}

	public String cancelAlert(JSONObject values) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		return "";
	}
	
	public static void showUpdate(final String url) {
		// onCreate must already have set s_instance; the update prompt is then built on the UI
		// thread.
		s_instance.runOnUiThread(new Runnable() {
			@Override
            public void run() {
				// Lifts StrictMode limits on the UI thread, so UpdateManager's work there runs
				// without policy penalties.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				
				UpdateManager updateManager = new UpdateManager(s_instance);
				updateManager.apkUrl = url;
				updateManager.showNoticeDialog();
            }
		});
	}
}
