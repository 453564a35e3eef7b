/*
 * Turns grid requests into DownloadItems and saves them one after another on a background thread.
 * Each response streams into the public Pictures or Movies folder while the caller's dialog shows
 * the item number and percentage. save is shared with ForegroundService, which passes a Progress
 * that never stops. The cancel button sets the cancelled flag on the main thread, and the worker
 * reads it through Progress, so a click stops the current file at its next buffer and holds back
 * the final report. While ForegroundService.isRunning, startDownload hands the items to the
 * service and reports onQueued instead.
 */
package vv.ddcc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.gallebex.MyApplication;
import com.gallebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the files of a list of requests into Pictures/ or Movies/ + dirname while the
 * caller's progress dialog shows, and tells the listener how it ended. While the background queue
 * of {@link ForegroundService} runs, the files join that queue instead.
 */
public class DownloadManager {

    /**
     * A startDownload ends in onQueued, onComplete or onError. onError(true) comes straight from
     * the cancel click, and onError(false) comes after an I/O or HTTP failure.
     */
    public interface DownloadListener {
        void onComplete();

        void onError(boolean cancelled);

        void onQueued();
    }

    /** Told the percentage of the file being saved; false stops the download. */
    interface Progress {
        boolean onProgress(int percent);
    }

    private final Activity activity;
    private final DownloadListener listener;
    private boolean singleFile;
    /**
     * volatile because the main thread sets it in the cancel click and the AsyncTask thread reads
     * it at every progress call.
     */
    private volatile boolean cancelled;

    public DownloadManager(Activity activity, DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Where saved files go: Pictures/ or Movies/ + dirname. */
    public static File folder(Context context, boolean video) {
        return new File(Environment.getExternalStoragePublicDirectory(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES),
                context.getString(R.string.dirname));
    }

    /** Makes the two download folders. */
    public void init() {
        // The results of mkdirs are ignored; save calls mkdirs again before each file, so a
        // missing folder is made at that point.
        folder(activity, false).mkdirs();
        folder(activity, true).mkdirs();
    }

    /** In single-file mode the manager also dismisses the dialog when the file is saved. */
    public void setSingleFile(boolean singleFile) {
        this.singleFile = singleFile;
    }

    /** The files of the requests: a video's video, each album entry, else the full image. */
    public static ArrayList<DownloadItem> items(List<DownloadRequest> requests) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        for (DownloadRequest request : requests) {
            // Type 8 becomes one item per album entry, each with its own URL, name and video flag;
            // an empty entry list adds nothing.
            if (request.type == 8) {
                for (AlbumPhoto photo : request.albumPhotos) {
                    items.add(new DownloadItem(photo.isVideo ? photo.videoUrl : photo.imageUrl, photo.fileName, photo.isVideo));
                }
            } else {
                // Every other type is one file: type 1 takes the video URL, and any other type, 0
                // included, takes the image URL.
                boolean video = request.type == 1;
                items.add(new DownloadItem(video ? request.videoUrl : request.imageUrl, request.fileName, video));
            }
        }
        return items;
    }

    /**
     * Saves the item under its file name and registers it with the media store; an existing file
     * is kept. Returns false when progress stopped it, after deleting the partial file.
     */
    static boolean save(Context context, DownloadItem item, Progress progress) throws IOException {
        File folder = folder(context, item.isVideo);
        folder.mkdirs();
        File file = new File(folder, item.fileName);
        // A file that already exists counts as saved and is not fetched again. That is why every
        // failed or stopped copy is deleted: a leftover partial file would be skipped on the next
        // try.
        if (file.exists()) {
            return true;
        }
        // Runs synchronously on the calling thread through the app's shared OkHttp client, so save
        // must not run on the main thread.
        Response response = MyApplication.getInstance().getHttpClient().newCall(new Request.Builder().url(item.url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an IOException before the file is created; the catch
                // below rethrows it.
                throw new IOException("HTTP " + response.code() + " for " + item.url);
            }
            // contentLength is -1 or 0 when no length is known, and then every report is 0%;
            // otherwise 40960 of 81920 bytes reports 50.
            long total = response.body().contentLength();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is asked after each buffer of up to 8192 bytes. false deletes the
                    // partial file and returns false without registering anything.
                    if (!progress.onProgress(total > 0 ? (int) (done * 100 / total) : 0)) {
                        // Closed before the delete; the second close in the finally block then
                        // does nothing more for a FileOutputStream.
                        out.close();
                        file.delete();
                        return false;
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed read, write or status check removes whatever was written and passes the
            // error up, so the caller counts the file as failed.
            file.delete();
            throw e;
        } finally {
            // Releases the connection on every path, the early false return included.
            response.close();
        }
        // Reached only after a complete copy; the mime is a wildcard for the kind.
        AppFonts.addToMediaStore(context, file, item.isVideo ? "video/*" : "image/*");
        return true;
    }

    /**
     * Shows the dialog and downloads the requests one file after another. adsHidden is the
     * caller's pro state; the manager shows no ads of its own.
     */
    public void startDownload(ArrayList<DownloadRequest> requests, boolean adsHidden, final Dialog dialog) {
        final ArrayList<DownloadItem> items = items(requests);
        // While the service runs, the list goes to it as a Serializable extra and the dialog is
        // never shown.
        if (ForegroundService.isRunning) {
            activity.startService(new Intent(activity, ForegroundService.class)
                    .setAction(ForegroundService.ACTION_START)
                    .putExtra("listSources", items));
            listener.onQueued();
            return;
        }
        final TextView totalView = dialog.findViewById(R.id.tvTotalItems);
        final TextView percentView = dialog.findViewById(R.id.tvDownloading);
        final View cancel = dialog.findViewById(R.id.btnCancel);
        // Reset so that a manager reused for a second download does not start out cancelled.
        cancelled = false;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set first so the worker stops at its next progress call, and the
                // listener hears now rather than when the task ends.
                cancelled = true;
                dialog.dismiss();
                listener.onError(true);
            }
        });
        dialog.show();
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... args) {
                try {
                    for (int i = 0; i < items.size(); i++) {
                        final int number = i + 1;
                        // Shows the new item at 0% before its first byte, for example 2/5
                        // Downloading... and 0%.
                        publishProgress(number, 0);
                        boolean saved = save(activity, items.get(i), new Progress() {
                            @Override
                            public boolean onProgress(int percent) {
                                publishProgress(number, percent);
                                return !cancelled;
                            }
                        });
                        // save returns false only after a cancel, so the remaining items are
                        // skipped.
                        if (!saved) {
                            return false;
                        }
                    }
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                totalView.setText(values[0] + "/" + items.size() + " Downloading...");
                percentView.setText(values[1] + "%");
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // After a cancel, the click has already dismissed the dialog and told the
                // listener, so nothing more is reported.
                if (cancelled) {
                    return;
                }
                if (!saved) {
                    dialog.dismiss();
                    listener.onError(false);
                    return;
                }
                // With several files, the dialog stays up after success.
                if (singleFile) {
                    dialog.dismiss();
                }
                listener.onComplete();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
