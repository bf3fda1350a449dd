package com.ixrotix.hungrysd;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Sets up Parse (with the local datastore), push, the image loader, and keeps a local copy of the
 * service locations for ServiceLocationsActivity.
 */
public class HungryApplication extends Application {

    /**
     * All service locations are pinned under this label, so unpinAll removes this set and no other
     * pinned objects.
     */
    private static final String SERVICE_LOCATIONS_LABEL = "ServiceLocations";

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize(Configuration) sets the local datastore flag from the configuration alone,
        // so it is turned on there rather than through Parse.enableLocalDatastore.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        // register this device for push notifications
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Every displayImage call caches in memory and on disk unless it passes its own options.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);

        // This runs after Parse.initialize because the query needs the configured client.
        pinServiceLocations();
    }

    /**
     * Replaces the pinned service locations with the server's; offline, the last pinned ones stay.
     */
    private void pinServiceLocations() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ServiceLocation");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> locations, ParseException e) {
                // A failed query unpins nothing, so the last pinned copy stays in use while
                // offline.
                if (e != null)
                    return;

                // Unpinning first keeps locations deleted on the server out of the pinned set.
                ParseObject.unpinAllInBackground(SERVICE_LOCATIONS_LABEL, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        // This runs only after the unpin has finished, so the unpin cannot remove
                        // the new list.
                        ParseObject.pinAllInBackground(SERVICE_LOCATIONS_LABEL, locations);
                    }
                });
            }
        });
    }
}
