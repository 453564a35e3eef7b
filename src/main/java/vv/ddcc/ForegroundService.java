/*
 * A started service that downloads the DownloadItems sent with ACTION_START, one at a time on a
 * single worker thread. It calls DownloadManager.save with a progress callback that never stops.
 * pending counts the files not yet finished; it rises in onStartCommand and falls in done, and
 * both run on the main thread because each task posts done to the main looper. The notification is
 * refreshed with the count after each file, and the last file removes it and stops the service.
 * The static isRunning tells DownloadManager to send new batches here.
 */
package vv.ddcc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a queue of files in the background under a notification. A start while it runs adds
 * to the queue; it stops when the queue is empty.
 */
public class ForegroundService extends Service {

    public static final String ACTION_START = "com.gallebex.foregroundservice.action.startforeground";
    private static final String CHANNEL = "downloads";

    /**
     * True from onCreate to onDestroy, not only while files are pending.
     */
    public static boolean isRunning;

    /**
     * A single thread keeps files in arrival order and downloads them one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int pending;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // Channels exist only from API 26; below that, NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            ArrayList<DownloadItem> items = (ArrayList<DownloadItem>) intent.getSerializableExtra("listSources");
            // Each item becomes its own task, so a second start during a download simply lines up
            // behind the files already queued.
            for (final DownloadItem item : items) {
                pending++;
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DownloadManager.save(ForegroundService.this, item, new DownloadManager.Progress() {
                                @Override
                                public boolean onProgress(int percent) {
                                    return true;
                                }
                            });
                        } catch (IOException e) {
                            // A failed file is left out; the queue goes on.
                        }
                        // Posting done to the main looper keeps every change to pending on one
                        // thread.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                done();
                            }
                        });
                    }
                });
            }
            // Re-posts the notification with the new count, for example 5 files left after 3 are
            // added to 2.
            notifyProgress();
        }
        // A null intent, another action or an empty list leaves pending at 0 and stops the service
        // at once.
        if (pending == 0) {
            stopSelf();
        }
        // If the process is killed, the service is not restarted, so files still queued are not
        // fetched.
        return START_NOT_STICKY;
    }

    private void notifyProgress() {
        // Id 1 is reused, so each call updates the same notification.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading")
                .setContentText(pending + " files left")
                .build());
    }

    private void done() {
        pending--;
        if (pending > 0) {
            notifyProgress();
        } else {
            // true removes the notification along with the foreground state.
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // shutdownNow drops tasks not yet started and interrupts the running one.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
