/*
 * Runs DownloadDialog under Robolectric against a local MockWebServer. Each test checks what lands
 * in the emulated public Pictures and Movies folders and what the listener hears. Every listener
 * call appends a word to results, so a test can check both the outcome and that it was reported
 * only once. Callbacks reach the listener through the main looper, which the tests idle while
 * polling. Each download here is given a pair of server responses, queued before the server
 * starts.
 */
package com.elvaren.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import com.gallebex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    /**
     * JUnit builds a new instance for each test, so the activity, server and results are never
     * shared between tests.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final MockWebServer server = new MockWebServer();
    private final List<String> results = new ArrayList<>();
    private final DownloadDialog.DownloadDialogListener listener = new DownloadDialog.DownloadDialogListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure(boolean cancelled) {
            results.add(cancelled ? "cancelled" : "failed");
        }
    };

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private File saved(String dir, String name) {
        // Mirrors DownloadManager.folder: the public directory, then the dirname string, then the
        // file name.
        return new File(Environment.getExternalStoragePublicDirectory(dir), act.getString(R.string.dirname) + "/" + name);
    }

    /** Runs the main looper until the listener has heard once. */
    private void awaitResult() throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about 5 seconds; an assertion on results.get(0) then
        // fails on the empty list.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            // Runs whatever was posted to the main looper, which is where the listener gets
            // called.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savesByExtensionAndRegistersTheFile() throws Exception {
        byte[] image = {1, 2, 3, 4, 5};
        // Two identical responses per download: the first pair for the .jpg, the second for the
        // .mp4.
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
        server.enqueue(new MockResponse().setBody("video"));
        server.enqueue(new MockResponse().setBody("video"));
        server.start();

        // The URL carries a query, but the assertion below expects the recorded path without it.
        new DownloadDialog(act, listener).download(server.url("/p.jpg?ig_cache_key=abc").toString(), "p.jpg");
        awaitResult();
        assertEquals("success", results.get(0));
        File file = saved(Environment.DIRECTORY_PICTURES, "p.jpg");
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
        // takeRequest returns the first request the server received, so the query was dropped
        // before the first fetch.
        assertEquals("/p.jpg", server.takeRequest().getPath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // A single-file download closes its dialog on success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        results.clear();
        new DownloadDialog(act, listener).download(server.url("/v.mp4").toString(), "v.mp4");
        awaitResult();
        // The .mp4 name lands in Movies and the .jpg in Pictures, which is the extension rule the
        // test name refers to.
        assertEquals("video", new String(Files.readAllBytes(saved(Environment.DIRECTORY_MOVIES, "v.mp4").toPath())));
    }

    @Test
    public void cancelMidwayDeletesThePartialFile() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100000])));
        // Trickles 1024 bytes every 20 ms, about two seconds for 100000 bytes, which leaves time
        // to cancel while the file is only partly written.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100000])).throttleBody(1024, 20, TimeUnit.MILLISECONDS));
        server.start();
        new DownloadDialog(act, listener).download(server.url("/big.jpg").toString(), "big.jpg");
        File file = saved(Environment.DIRECTORY_PICTURES, "big.jpg");
        // Waits up to about 5 s for the file to appear, which shows that bytes are being written.
        for (int i = 0; i < 500 && !file.exists(); i++) {
            Thread.sleep(10);
        }
        assertTrue(file.exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        // The click reports cancelled at once, before the main looper is idled.
        assertEquals("cancelled", results.get(0));
        // Idles the looper while the worker notices the cancel and deletes the partial file.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        // Nothing more is reported after the cancel, neither success nor failure.
        assertEquals(1, results.size());
    }

    @Test
    public void anExistingFileIsKept() throws Exception {
        File file = saved(Environment.DIRECTORY_PICTURES, "old.jpg");
        file.getParentFile().mkdirs();
        // Writes content the server never sends, so a kept file can be told apart from a replaced
        // one.
        Files.write(file.toPath(), "old".getBytes());
        server.enqueue(new MockResponse().setBody("new"));
        server.enqueue(new MockResponse().setBody("new"));
        server.start();
        new DownloadDialog(act, listener).download(server.url("/old.jpg").toString(), "old.jpg");
        awaitResult();
        assertEquals("success", results.get(0));
        // The old bytes remain, and success is still reported.
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aFailedFetchReportsFailure() throws Exception {
        // Both responses of the pair are 404; the download must report failure and leave no file
        // behind.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        new DownloadDialog(act, listener).download(server.url("/gone.jpg").toString(), "gone.jpg");
        awaitResult();
        assertEquals("failed", results.get(0));
        assertFalse(saved(Environment.DIRECTORY_PICTURES, "gone.jpg").exists());

        // A transfer cut midway leaves no partial file, so the next try downloads it whole.
        results.clear();
        byte[] body = new byte[100000];
        // A non-zero last byte, so a truncated copy cannot match the full body.
        body[body.length - 1] = 7;
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // Sent in 1024-byte chunks, with the socket closed partway through the body, so the copy
        // ends in an I/O error after some bytes are written.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(body), 1024).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // This download takes the whole first response and the cut second one, and it must fail.
        new DownloadDialog(act, listener).download(server.url("/cut.jpg").toString(), "cut.jpg");
        awaitResult();
        assertEquals("failed", results.get(0));
        assertFalse(saved(Environment.DIRECTORY_PICTURES, "cut.jpg").exists());
        results.clear();
        // The retry gets the last two full responses and must save the body byte for byte.
        new DownloadDialog(act, listener).download(server.url("/cut.jpg").toString(), "cut.jpg");
        awaitResult();
        assertEquals("success", results.get(0));
        assertArrayEquals(body, Files.readAllBytes(saved(Environment.DIRECTORY_PICTURES, "cut.jpg").toPath()));
    }
}
