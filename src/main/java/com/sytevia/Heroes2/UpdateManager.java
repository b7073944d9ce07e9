/*
 * Offers an update and, if the user accepts, downloads and installs it, in three steps that run in
 * order. showNoticeDialog's update button opens showDownloadDialog. That dialog starts a worker
 * thread running downloadApk. The worker streams apkUrl into a file and posts progress and the
 * final dismiss to mHandler, so every view change happens on the UI thread. The cancel button and
 * the worker share only the volatile cancelUpdate flag. installApk runs only when the whole body
 * was read without cancel or IOException.
 */
package com.sytevia.Heroes2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The in-app update: a notice, then the download of apkUrl with a progress dialog that can be
 * cancelled, then the installer for the downloaded file.
 */
public class UpdateManager {
	/**
	 * Must be set before the update button is clicked, because the worker thread reads it both to
	 * connect and to name the file. For example, .../files/heroes2-1.1.apk is saved as
	 * heroes2-1.1.apk in the external cache dir.
	 */
	public String apkUrl;

	private final Context mContext;
	/**
	 * Bound to the main looper, so runnables posted from the download thread can touch the dialog
	 * and progress bar.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	// Set by the cancel button; the worker thread stops reading and installs nothing.
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The worker checks this flag before each read, so it stops after at most
						// one more blocking read; its final post dismisses the dialog again and
						// skips the install.
						cancelUpdate = true;
					}
				});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// The download runs off the UI thread because Android refuses network access on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	// Runs on the worker thread and posts the progress and the outcome to the UI thread.
	private void downloadApk() {
		File apkFile = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			long length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			File file = new File(mContext.getExternalCacheDir(),
					Uri.parse(apkUrl).getLastPathSegment());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				long count = 0;
				byte[] buf = new byte[1024];
				int numread;
				// Ends when read returns -1 at the end of the stream, or when the flag is seen
				// before the next read.
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// count is a long, so count * 100 does not overflow an int. With 1000 of 5000
					// bytes read, the bar shows 20.
					final int progress = (int) (count * 100 / length);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgress.setProgress(progress);
						}
					});
				}
				// A cancelled download leaves apkFile null even though the partial file stays on
				// disk.
				if (!cancelUpdate) {
					apkFile = file;
				}
			} finally {
				// Runs whether the loop finishes, is cancelled or throws, so the file and
				// connection are always released.
				fos.close();
				is.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			// An error status such as 404 makes getInputStream throw, so apkFile stays null and
			// nothing is installed.
			e.printStackTrace();
		}
		final File downloaded = apkFile;
		// Posted in every outcome, so the progress dialog always closes; install happens only for
		// a complete file.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDownloadDialog.dismiss();
				if (downloaded != null) {
					installApk(downloaded);
				}
			}
		});
	}

	private void installApk(File apkFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type routes the file to the system installer; NEW_TASK allows
		// starting it from a Context that need not be an activity.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
