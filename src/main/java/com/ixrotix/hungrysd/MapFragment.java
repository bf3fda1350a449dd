/*
 * Wraps one MapView, created in onCreateView and returned as the fragment's view; moveCamera
 * recentres that map on a coordinate and keeps the current zoom.
 */
package com.ixrotix.hungrysd;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

/**
 * Fragment holding one map view whose camera can be moved to a location.
 */
public class MapFragment extends Fragment {

    private MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        return mMapView;
    }

    /**
     * Needs onCreateView to have run first, since mMapView is set only there and is null before
     * it.
     */
    public void moveCamera(LatLng coord) {
        mMapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(coord));
    }
}
