/*
 * Robolectric tests of DownloadManager against a MockWebServer. Each test starts a download with a
 * progress dialog, then checks the listener calls recorded in heard, the dialog's state and the
 * files written. The server serves enqueued responses in order. The static
 * ForegroundService.isRunning decides between downloading at once and queueing to the service, so
 * any test that sets it must leave it false for the next.
 */
package vv.ddcc;

import static com.gallebex.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.gallebex.DialogUtils;
import com.gallebex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity, server and
     * manager.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final MockWebServer server = new MockWebServer();
    /**
     * Listener calls in the order they came; the tests check both their kind and their count.
     */
    private final List<String> heard = new ArrayList<>();
    private final DownloadManager manager = new DownloadManager(act, new DownloadManager.DownloadListener() {
        @Override
        public void onComplete() {
            heard.add("complete");
        }

        @Override
        public void onError(boolean cancelled) {
            heard.add(cancelled ? "cancelled" : "error");
        }

        @Override
        public void onQueued() {
            heard.add("queued");
        }
    });

    @After
    public void stop() throws Exception {
        // Resets the static flag, so a test that set it does not send the next test's downloads to
        // the queue.
        ForegroundService.isRunning = false;
        server.shutdown();
    }

    private ArrayList<DownloadRequest> photo(String path, String name) {
        DownloadRequest request = new DownloadRequest(server.url(path).toString(), null, null);
        request.fileName = name;
        return new ArrayList<>(Arrays.asList(request));
    }

    @Test
    public void savesEveryFileOfTheRequests() throws Exception {
        // Responses are served in request order, and the first request must be the video, /v.mp4,
        // as checked at the end.
        server.enqueue(new MockResponse().setBody("v"));
        server.enqueue(new MockResponse().setBody("a1"));
        server.enqueue(new MockResponse().setBody("a2"));
        DownloadRequest video = new DownloadRequest("http://127.0.0.1:1/thumb.jpg", null, server.url("/v.mp4").toString());
        video.fileName = "u_v.mp4";
        DownloadRequest album = new DownloadRequest("http://127.0.0.1:1/t.jpg", null, null);
        album.type = 8;
        album.albumPhotos = new ArrayList<>();
        album.albumPhotos.add(new AlbumPhoto("http://127.0.0.1:1/s.jpg", server.url("/a1.jpg").toString(), false, "u_a_1.jpg"));
        AlbumPhoto clip = new AlbumPhoto("http://127.0.0.1:1/s.jpg", "http://127.0.0.1:1/l.jpg", true, "u_a_2.mp4");
        clip.videoUrl = server.url("/a2.mp4").toString();
        album.albumPhotos.add(clip);

        Dialog dialog = DialogUtils.createProgressDialog(act);
        manager.setSingleFile(true);
        // Both requests go in one list, and the first listener call must be complete.
        manager.startDownload(new ArrayList<>(Arrays.asList(video, album)), false, dialog);
        assertTrue(dialog.isShowing());
        waitFor(() -> !heard.isEmpty());
        assertEquals("complete", heard.get(0));
        assertFalse(dialog.isShowing());
        // The videos, including the album's clip, land in folder(act, true) and the photo in
        // folder(act, false).
        assertTrue(new File(DownloadManager.folder(act, true), "u_v.mp4").exists());
        assertTrue(new File(DownloadManager.folder(act, false), "u_a_1.jpg").exists());
        assertTrue(new File(DownloadManager.folder(act, true), "u_a_2.mp4").exists());
        assertEquals("/v.mp4", server.takeRequest().getPath());
    }

    @Test
    public void reportsCancelledWhenTheUserCancels() throws Exception {
        // 200000 bytes at 1024 bytes per 10 ms need about 196 × 10 ms, roughly 2 s, so the
        // download is still running when cancel is tapped.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200000])).throttleBody(1024, 10, TimeUnit.MILLISECONDS));
        Dialog dialog = DialogUtils.createProgressDialog(act);
        manager.startDownload(photo("/big.jpg", "big.jpg"), false, dialog);
        final File file = new File(DownloadManager.folder(act, false), "big.jpg");
        // The file exists once writing has begun, so the cancel comes mid-transfer.
        waitFor(file::exists);
        dialog.findViewById(R.id.btnCancel).performClick();
        // Cancel reports cancelled at once, during the click, before any wait.
        assertEquals(Arrays.asList("cancelled"), heard);
        assertFalse(dialog.isShowing());
        // The partly written file is deleted.
        waitFor(() -> !file.exists());
        // After a pause there is still only one call: the stopped transfer reports neither error
        // nor complete later.
        Thread.sleep(100);
        assertEquals(1, heard.size());
    }

    @Test
    public void reportsAConnectionErrorOtherwise() throws Exception {
        // A 500 response reports error, not cancelled, closes the dialog and leaves no file.
        server.enqueue(new MockResponse().setResponseCode(500));
        Dialog dialog = DialogUtils.createProgressDialog(act);
        manager.startDownload(photo("/broken.jpg", "broken.jpg"), false, dialog);
        waitFor(() -> !heard.isEmpty());
        assertEquals("error", heard.get(0));
        assertFalse(dialog.isShowing());
        assertFalse(new File(DownloadManager.folder(act, false), "broken.jpg").exists());
    }

    @Test
    public void joinsTheBackgroundQueueWhileItRuns() throws Exception {
        // With the service marked running, the manager queues instead of downloading: it reports
        // queued and starts the service with ACTION_START.
        ForegroundService.isRunning = true;
        manager.startDownload(photo("/q.jpg", "q.jpg"), false, DialogUtils.createProgressDialog(act));
        assertEquals(Arrays.asList("queued"), heard);
        Intent service = shadowOf(act).getNextStartedService();
        assertEquals(ForegroundService.ACTION_START, service.getAction());
        // The requests arrive as DownloadItems in the listSources extra and keep their file names.
        ArrayList<?> items = (ArrayList<?>) service.getSerializableExtra("listSources");
        assertEquals("q.jpg", ((DownloadItem) items.get(0)).fileName);

        // Cleared so that the created service must set the flag itself.
        ForegroundService.isRunning = false;
        server.enqueue(new MockResponse().setBody("q"));
        org.robolectric.android.controller.ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class, service).create();
        assertTrue(ForegroundService.isRunning);
        // startCommand runs the queued item; the service saves q.jpg and then stops itself.
        controller.startCommand(0, 1);
        waitFor(() -> new File(DownloadManager.folder(act, false), "q.jpg").exists());
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }
}
