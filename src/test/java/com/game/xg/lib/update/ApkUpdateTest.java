/*
 * Tests the in-app APK update against a local HTTP server that serves a 64 KiB file in two halves
 * and holds back the second half until the test releases a latch. The success test waits for the
 * progress dialog to reach 50%, releases the rest, then checks the install intent and the saved
 * file. The failure test requests a path the server does not serve and checks the toast, the
 * dismissed dialog and the deletion of an older APK. The download runs in the background, so both
 * tests idle the main looper by hand to let its updates reach the dialog.
 */
package com.game.xg.lib.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.game.xg.lib.XGAndroidHelper;
import com.game.xg.sanguo.XGAppActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

    /**
     * 64 KiB, so each half is 32768 bytes and the pause falls at exactly 50% progress.
     */
    private static final int SIZE = 64 * 1024;

    private HttpServer server;
    private String base;
    private String savePath;
    /**
     * Released by the test once 50% is seen, and again in tearDown, so a test that fails early
     * never leaves the handler waiting.
     */
    private final CountDownLatch secondHalf = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            // The declared length is the full size, so the client can compute progress while only
            // half has arrived.
            exchange.sendResponseHeaders(200, SIZE);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[SIZE / 2]);
            out.flush();
            try {
                // The 10 second cap lets the handler finish on its own if the latch is never
                // released.
                secondHalf.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(new byte[SIZE / 2]);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // External storage must read as mounted before the save directory is looked up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(XGAppActivity.class).setup();
        savePath = XGAndroidHelper.getExternalStorateDir();
    }

    @After
    public void tearDown() {
        secondHalf.countDown();
        // Zero delay: stop at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds, idling the main looper each
     * round so posted download work runs; the final assert fails the test if the condition never
     * held.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void updateApk_showsProgress_thenStartsInstallThroughFileProvider() throws Exception {
        XGAndroidHelper.updateApk(base + "/game.apk", savePath);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // 32768 of 65536 bytes have arrived and the server is blocked, so progress must read 50
        // before the rest is released.
        idleUntil(() -> dialog.getProgress() == 50);
        secondHalf.countDown();
        idleUntil(() -> !dialog.isShowing());

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install goes through a content URI with a read grant, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.uc.gamesdk.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // All 65536 bytes ended up in game.apk under the save path.
        assertEquals(SIZE, new File(savePath, "game.apk").length());
    }

    @Test
    public void failedDownload_toastsDismissesAndClearsCachedApks() throws Exception {
        // A leftover APK that the failed update is expected to delete.
        File stale = new File(savePath, "old.apk");
        assertTrue(stale.createNewFile());

        // No context serves this path, so the server answers 404.
        XGAndroidHelper.updateApk(base + "/missing.apk", savePath);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("update failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertFalse(stale.exists());
        // A failed download starts no install.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
