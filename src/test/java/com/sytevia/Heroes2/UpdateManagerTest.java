/*
 * Tests the update flow against a real HTTP server on loopback. The server returns 5000 seeded
 * random bytes at one path and 404 everywhere else. Each test starts at Heroes2.showUpdate and
 * clicks through the dialogs with NativeSide.click. Because the download runs on a worker thread,
 * the tests pump the main looper with idleUntil until the worker's final post has run. They then
 * check whether an installer intent was started and what file it points at.
 */
package com.sytevia.Heroes2;

import static com.sytevia.NativeSide.click;
import static com.sytevia.NativeSide.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * 5000 bytes, so 1000 of them is exactly 20 percent on the progress bar.
	 */
	private final byte[] apk = new byte[5000];
	private HttpServer server;
	private Heroes2 activity;

	@Before
	public void start() throws Exception {
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(apk);
		// Port 0 lets the system choose a free port, which showUpdate reads back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/files/heroes2-1.1.apk");
			// A length of -1 tells HttpServer the 404 has no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) {
					out.write(apk);
				}
			}
		});
		server.start();
		activity = Robolectric.buildActivity(Heroes2.class).setup().get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private AlertDialog showUpdate(String path) {
		Heroes2.showUpdate("http://127.0.0.1:" + server.getAddress().getPort() + path);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(activity.getString(R.string.soft_update_title),
				shadowOf(notice).getTitle().toString());
		return notice;
	}

	private AlertDialog download(String path) throws Exception {
		AlertDialog notice = showUpdate(path);
		click(notice, DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(notice, progress);
		// Waits until the worker's final post has dismissed the progress dialog, which happens
		// whether the download succeeded or failed.
		idleUntil(() -> !progress.isShowing());
		return progress;
	}

	@Test
	public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
		AlertDialog progress = download("/files/heroes2-1.1.apk");
		// All 5000 of 5000 bytes read gives 5000 * 100 / 5000 = 100.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());

		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		File file = new File(installer.getData().getPath());
		// The file is named after the URL's last path segment and placed in the external cache
		// dir.
		assertEquals(new File(activity.getExternalCacheDir(), "heroes2-1.1.apk"), file);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void laterStartsNothing() {
		AlertDialog notice = showUpdate("/files/heroes2-1.1.apk");
		click(notice, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(notice.isShowing());
		// No second dialog appeared, so choosing later never reached the download step.
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFailedDownloadInstallsNothing() throws Exception {
		// This path gets a 404, so the worker fails and only dismisses the dialog.
		download("/files/missing.apk");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cancelStopsTheDownloadAndInstallsNothing() throws Exception {
		// Holds the server after the first 1000 bytes, so the worker is mid-download when cancel
		// is clicked.
		CountDownLatch rest = new CountDownLatch(1);
		server.createContext("/files/slow.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk, 0, 1000);
				out.flush();
				rest.await();
				out.write(apk, 1000, apk.length - 1000);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		click(showUpdate("/files/slow.apk"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = progress.findViewById(R.id.update_progress);
		// 1000 * 100 / 5000 = 20, so the first chunk has arrived and the worker is blocked waiting
		// for the rest.
		idleUntil(() -> bar.getProgress() == 20);
		// Finds the worker thread by a downloadApk frame on its stack, so the test can wait for it
		// to end.
		Thread worker = Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> Arrays.stream(e.getValue())
						.anyMatch(frame -> frame.getMethodName().endsWith("downloadApk")))
				.findFirst().get().getKey();

		click(progress, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(progress.isShowing());
		// Releases the rest of the body so the worker's blocked read returns and it then sees the
		// cancel flag.
		rest.countDown();
		worker.join(10000);
		// Runs the worker's final post, which must dismiss without starting an installer.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
