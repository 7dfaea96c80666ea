/*
 * Downloads an event image as a BitmapHelper through NetworkClient.getEventImage, showing an
 * optional ProgressBar while the download runs. The bar is made visible before the work and hidden
 * again on both completion and cancellation. Either path ends in the callback, with onSuccess
 * receiving the bitmap and onError receiving the exception. Nothing is logged and no dialog is
 * shown.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.dranetra.ETApplication.BitmapHelper;
import com.dranetra.exceptions.CancelAsyncTaskException;
import com.dranetra.network.NetworkClient;

public class EventLogoDownloaderTask extends
        AsyncTask<String, Void, AsyncTaskResult<BitmapHelper>> {

    public interface Callback {

        public void onSuccess(BitmapHelper bitmap);

        public void onError(Exception exception);
    }

    private Activity activity;
    private Callback callback;
    private String deviceId;
    /**
     * May be null; every use checks for this before changing visibility.
     */
    private ProgressBar progressBar;
    private String token;
    private String type;

    public EventLogoDownloaderTask(Activity activity, ProgressBar progressBar,
                                   Callback callback) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected AsyncTaskResult<BitmapHelper> doInBackground(String... args) {
        // Arguments are read by position: device id, token, then image type.
        try {
            deviceId = args[0];
            token = args[1];
            type = args[2];
            BitmapHelper result = NetworkClient.getEventImage(activity, false, deviceId, token, type);
            return new AsyncTaskResult<BitmapHelper>(result);
        } catch (Exception exception) {
            return new AsyncTaskResult<BitmapHelper>(exception);
        }
    }

    /**
     * On cancel the progress bar is hidden as on completion, and onError receives the error the
     * result carries, or a CancelAsyncTaskException when there is none.
     */
    @Override
    protected void onCancelled(AsyncTaskResult<BitmapHelper> result) {
        super.onCancelled(result);

        if (this.progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (callback != null) {
            callback.onError(result != null && result.getError() != null ? result.getError() : new CancelAsyncTaskException());
        }

    }

    @Override
    protected void onPostExecute(AsyncTaskResult<BitmapHelper> result) {
        super.onPostExecute(result);
        if (this.progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // Success is decided by the error alone, so a null bitmap from a normal return still goes
        // to onSuccess.
        if (result.getError() != null) {
            if (callback != null) {
                callback.onError(result.getError());
            }
        } else {
            if (callback != null) {
                callback.onSuccess(result.getResult());
            }
        }
    }
}
