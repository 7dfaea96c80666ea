package com.dranetra.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.activities.BaseActivity;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.entities.Event;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.tasks.EventLogoDownloaderTask;
import com.dranetra.utils.DateUtils;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

/**
 * Rows of the shows gallery: the event's logo, name, dates and location. The logo is read from
 * the cached image file; an event marked to reload its image downloads it first.
 */
public class ShowGalleryAdapter extends ArrayAdapter<Event> {

    private static final String TAG = "ShowGalleryAdapter";

    private static final String DATE_PATTERN = "MM/dd/yyyy";

    private final Activity activity;

    private final AdditionalDataBaseHelper additionalDataBaseHelper;

    /**
     * @param activity Activity showing the gallery.
     * @param events Events to show; the adapter works on this list.
     * @param additionalDataBaseHelper Helper used to clear an event's reload-image flag once its
     * logo is downloaded.
     */
    public ShowGalleryAdapter(Activity activity, List<Event> events,
                              AdditionalDataBaseHelper additionalDataBaseHelper) {
        super(activity, R.layout.show_gallery_item, events);
        this.activity = activity;
        this.additionalDataBaseHelper = additionalDataBaseHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.show_gallery_item, parent, false);
        }
        final Event event = getItem(position);

        ImageView logo = (ImageView) row.findViewById(R.id.show_gallery_item_logo);
        TextView name = (TextView) row.findViewById(R.id.show_gallery_item_name);
        TextView dates = (TextView) row.findViewById(R.id.show_gallery_item_dates);
        TextView location = (TextView) row.findViewById(R.id.show_gallery_item_location);

        name.setText(event.getName());
        dates.setText(DateUtils.format(event.getStartDate(), DATE_PATTERN) + " - "
                + DateUtils.format(event.getEndDate(), DATE_PATTERN));
        location.setText(event.getLocation());

        Bitmap image = IOUtils.findEventImageOnFileSystem(activity,
                event.getToken() + NetworkClient.EVENT_LOGO_TYPE);
        if (image != null) {
            logo.setImageBitmap(image);
        } else {
            logo.setImageResource(R.drawable.logo);
        }

        if (event.isReloadImage() && NetworkHelper.isNetworkReachable(activity)) {
            downloadLogo(event);
        }

        return row;
    }

    /**
     * Downloads the event's logo into the image cache and redraws the rows when it arrives. The
     * in-memory flag is cleared at once so the download starts only once.
     */
    private void downloadLogo(final Event event) {
        event.setReloadImage(false);
        new EventLogoDownloaderTask(activity, null, new EventLogoDownloaderTask.Callback() {
            @Override
            public void onSuccess(ETApplication.BitmapHelper bitmap) {
                additionalDataBaseHelper.updateReloadImage(event.getToken(), false);
                notifyDataSetChanged();
            }

            @Override
            public void onError(Exception exception) {
                LoggerFactory.obtainLogger(TAG).e("Event logo download failed for " + event.getToken(),
                        exception);
            }
        }).execute(((BaseActivity) activity).getUniqueDeviceId(), event.getToken(),
                String.valueOf(NetworkClient.EVENT_LOGO_TYPE));
    }
}
