/*
 * Downloads one media file from a URL in a background task while a modal progress dialog with a
 * cancel button is shown, then reports the outcome to a listener. download() starts an AsyncTask
 * on the thread pool. onPreExecute builds and shows the dialog on the UI thread, and
 * doInBackground streams the file into a pictures or movies subfolder chosen by the file
 * extension, publishing percent progress as it goes. onPostExecute dismisses the dialog and calls
 * the listener. The cancel button and the background loop share the cancelled flag, and the repost
 * flag set through setRepost changes only the progress text.
 */
package com.elvaren.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.gallebex.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import vv.ddcc.AppFonts;

public class DownloadDialog {

    DownloadDialogListener listener;
    Activity activity;
    /**
     * Read on every progress update, so its value when an update runs decides the dialog text.
     */
    private boolean repost;

    public DownloadDialog(Activity activity, DownloadDialogListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    public void download(final String url, final String filename)
    {
        new AsyncTask<Void, Integer[], TaskResult>(){

            TextView tvTotalItems;
            TextView tvDownload;
            View v_cancel;
            Dialog mProgressDialog;
            // Set together with cancelled by the cancel button, so onPostExecute does not call the
            // listener a second time after onClick has already reported the failure.
            boolean userCancelled;
            // Written by the button on the UI thread and checked by the background loop after each
            // chunk.
            boolean cancelled;

            @Override
            protected TaskResult doInBackground(Void... args) {

                File imageFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + activity.getString(R.string.dirname));
                if (!imageFolder.exists()) imageFolder.mkdirs();
                File videoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+ "/" + activity.getString(R.string.dirname));
                if (!videoFolder.exists()) videoFolder.mkdirs();

                int total_progress = 0;

                // The loop body runs once with i = 0, so the counter always shows 1 of 1.
                for (int i = 0; i < 1; i++)
                {
                    File file = null;
                    InputStream input = null;
                    OutputStream output = null;
                    try {

                        // strip the cache key query from the media URL
                        String download_url = url;
                        int pos = download_url.indexOf("?ig_cache_key");
                        if (pos != -1) download_url = download_url.substring(0, pos);

                        URL download_url_link = new URL(download_url);
                        URLConnection conection = download_url_link.openConnection();
                        conection.connect();
                        // getContentLength returns -1 when the server sends no length. The
                        // fileSize > 0 guard then keeps the percent at 0 for the whole download.
                        int fileSize = conection.getContentLength();

                        // The bytes come from a second stream opened by openStream. The connection
                        // above only supplies the length.
                        input = new BufferedInputStream(download_url_link.openStream(), 8192);
                        File folder = null;
                        if (filename.endsWith(".jpg"))
                            folder = imageFolder;
                        else if (filename.endsWith(".mp4"))
                            folder = videoFolder;

                        file = new File(folder + "/" + filename);
                        // A file that already exists is not downloaded again. It reports 100% and
                        // the task ends as SUCCEEDED.
                        if (!file.exists()) {

                            output = new FileOutputStream(file);

                            byte data[] = new byte[1024];

                            long lastTotal = 0;
                            // Shows 0% before the first read so the dialog has text at once.
                            publishProgress(new Integer[][]{{i + 1, 1, total_progress}});

                            int count;
                            while ((count = input.read(data)) != -1) {

                                // lastTotal is a long, so lastTotal * 100 cannot overflow before
                                // the division. For example, 512000 bytes read of 1024000 gives
                                // 51200000 / 1024000 = 50%.
                                lastTotal += count;

                                // publishing the progress....
                                if (fileSize > 0) total_progress = (int)(lastTotal * 100 / fileSize);
                                publishProgress(new Integer[][]{{i + 1, 1, total_progress}});
                                output.write(data, 0, count);

                                // Cancellation is seen only after a whole chunk has been written.
                                // The partial file is then deleted and the loop stops.
                                if (cancelled)
                                {
                                    file.delete();
                                    break;
                                }
                            }

                            // Returning here still runs the finally block, which closes both
                            // streams.
                            if (cancelled) return TaskResult.CANCELLED;

                            // Registers the finished file with the media store, using a MIME type
                            // chosen by the same extension test that picked the folder.
                            if (filename.endsWith(".jpg"))
                            {
                                AppFonts.addToMediaStore(activity, file, "image/*");
                            }
                            else if (filename.endsWith(".mp4"))
                            {
                                AppFonts.addToMediaStore(activity, file, "video/*");
                            }

                            output.flush();
                            output.close();
                            input.close();
                        }
                        else
                        {
                            // Because i is 0, this always gives 100.
                            int temp_progress = i % 2 == 0 ? 100 : 0;
                            publishProgress(new Integer[][]{{i + 1, 1, temp_progress}});
                        }

                    } catch(Exception e)
                    {
                        // Any error, including a bad URL or a failed write, ends the task as
                        // FAILED and deletes the partial file, so a later try downloads it again.
                        if (output != null) file.delete();
                        return TaskResult.FAILED;
                    } finally {
                        // Runs on every exit path, including the early returns. Streams already
                        // closed above are closed again without harm.
                        closeQuietly(input);
                        closeQuietly(output);
                    }
                }

                return TaskResult.SUCCEEDED;
            }

            @Override
            protected void onPreExecute() {

                // The dialog is not cancelable, so the cancel button is the only way the user can
                // close it while the download runs.
                mProgressDialog = new Dialog(activity, R.style.CustomDialogTheme);
                View view = activity.getLayoutInflater().inflate(R.layout.d_progress_down, null);

                v_cancel = view.findViewById(R.id.btnCancel);
                v_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener hears onFailure(true) at once, before the background thread
                        // has noticed the flag. The file may still be deleted a moment later.
                        mProgressDialog.dismiss();
                        listener.onFailure(true);
                        userCancelled = true;
                        cancelled = true;
                    }
                });

                tvTotalItems = (TextView) view.findViewById(R.id.tvTotalItems);
                tvDownload = (TextView) view.findViewById(R.id.tvDownloading);

                mProgressDialog.setContentView(view);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Integer[]... values) {

                // Each update carries one array of three values: item number, item count and
                // percent.
                int counter = values[0][0];
                int total = values[0][1];
                int progress_total = values[0][2];

                // With repost false this gives "1/1 Downloading..."; with repost true it gives
                // "Downloading and Repost..".
                String msg = (!repost ? counter + "/" + total : "") + (repost ? "Downloading and Repost.." : " Downloading...");
                tvTotalItems.setText(msg);
                tvDownload.setText(progress_total + "%");
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(TaskResult result) {

                try {
                    // The isShowing check skips the listener call if the dialog has already gone,
                    // and userCancelled skips it after a cancel.
                    if (!userCancelled && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();

                        if (result == TaskResult.SUCCEEDED)
                            listener.onSuccess();
                        else
                            listener.onFailure(result == TaskResult.CANCELLED);
                    }

                } catch (Exception e) {

                }

                super.onPostExecute(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ignores a null stream and swallows the IOException from close, so the finally block can
     * always call it.
     */
    private static void closeQuietly(Closeable stream)
    {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
        }
    }

    private enum TaskResult{
        FAILED,SUCCEEDED,CANCELLED
    }

    public void setRepost(boolean repost)
    {
        this.repost = repost;
    }

    /**
     * onFailure receives true for a cancel and false for an error.
     */
    public interface DownloadDialogListener
    {
        void onSuccess();
        void onFailure(boolean cancelled);
    }
}
