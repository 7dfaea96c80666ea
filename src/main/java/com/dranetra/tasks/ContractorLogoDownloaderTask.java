package com.dranetra.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.dranetra.ETApplication.BitmapHelper;
import com.dranetra.exceptions.CancelAsyncTaskException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

/**
 * Downloads the contractor logo (the active event image) as a BitmapHelper, whose URL is the
 * contractor link, and shows the optional progress bar while it runs. execute needs a device id
 * and a size type, in that order.
 */
public class ContractorLogoDownloaderTask extends
        AsyncTask<String, Void, AsyncTaskResult<BitmapHelper>> {

    public interface Callback {

        public void onSuccess(BitmapHelper bitmap);

        public void onError(Exception exception);
    }

    private static final String TAG = "ContractorLogoDownloaderTask";
    private Activity activity;
    private Callback callback;
    private String deviceId;
    private ProgressBar progressBar;
    private String sizeType;

    public ContractorLogoDownloaderTask(Activity activity, ProgressBar progressBar,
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
        try {
            // Expects args in the order device id, size type. Any exception is returned as an
            // error result.
            deviceId = args[0];
            sizeType = args[1];
            // No cache: the caller reads the cached file itself, and a cache hit carries no URL.
            BitmapHelper result = NetworkClient.getActiveEventImage(activity, false, deviceId, sizeType);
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

        if (result.getError() != null) {
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(activity,
                        "Downloading contractor logo failed; error code: "
                                + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(activity,
                        "Downloading contractor logo failed; message:"
                                + result.getError().getMessage());
            }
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
