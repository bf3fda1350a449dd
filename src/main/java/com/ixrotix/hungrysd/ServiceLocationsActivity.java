/*
 * Shows the stored service locations in a list beside a map, and pans the map to whichever entry
 * is tapped. onCreate builds the toolbar, the map fragment and an empty adapter. Each onResume
 * reads the "ServiceLocation" objects from the Parse local datastore and hands the same list both
 * to the adapter and to mLocations, which the click handler indexes by row position.
 */
package com.ixrotix.hungrysd;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class ServiceLocationsActivity extends HungryBaseActivity {

    private ListView mServiceLocationsListView;
    private MapFragment mMapView;
    private ServiceLocationAdapter mLocationAdapter;
    /**
     * This is the list the adapter displays, so a row position indexes the matching object here;
     * it stays null until the first query returns.
     */
    private List<ParseObject> mLocations = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_locations);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_serviceLocations_activity);
        setupToolBar(toolbar, "SERVICE LOCATIONS", "");
        setHomeAsUpIndicator(R.drawable.ic_back);

        mServiceLocationsListView = (ListView) findViewById(R.id.listViewLocations);

        // The map fragment is added on the first onCreate; after recreation the restored one is
        // used.
        FragmentManager fm = getFragmentManager();
        mMapView = (MapFragment) fm.findFragmentById(R.id.map_frame);
        if (mMapView == null) {
            mMapView = new MapFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.map_frame, mMapView);
            ft.commit();
        }

        mLocationAdapter = new ServiceLocationAdapter(this);
        mServiceLocationsListView.setAdapter(mLocationAdapter);

        mServiceLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row i maps to mLocations.get(i) because the adapter was given this exact list,
                // and the object's "geo_point" supplies the coordinates.
                ParseGeoPoint geoPoint = mLocations.get(i).getParseGeoPoint("geo_point");
                LatLng coord = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                mMapView.moveCamera(coord);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ServiceLocation");
        // Reads only objects already stored in the device's local datastore, not the server.
        query.fromLocalDatastore();

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> locations, ParseException e) {
                // A failed query is rethrown from the callback as an unchecked exception, and
                // neither the adapter nor mLocations is updated.
                if (e != null) {
                    // There was an error
                    throw new RuntimeException(e);
                } else {
                    // Both references are set together, so click positions and displayed rows
                    // refer to the same objects.
                    mLocations = locations;
                    mLocationAdapter.setLocations(locations);
                }
            }
        });
    }
}
