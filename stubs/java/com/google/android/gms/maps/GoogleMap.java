// Stand-in for Google Play services' GoogleMap: Play services and their map renderer are not served here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Holds the camera; its MapView redraws after each move. */
public class GoogleMap {

    private final Runnable mOnCameraMove;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0));

    GoogleMap(Runnable onCameraMove) {
        mOnCameraMove = onCameraMove;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = new CameraPosition(update.target);
        mOnCameraMove.run();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
