// Stand-in for Google Play services' MapView: Play services and their map renderer are not served here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/** Draws no map: a light green area with the camera target's coordinates in its middle. */
public class MapView extends View {

    private final GoogleMap mMap;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xDC, 0xED, 0xC8));
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        mMap = new GoogleMap(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LatLng target = mMap.getCameraPosition().target;
        canvas.drawText(String.format(Locale.US, "%.5f, %.5f", target.latitude, target.longitude),
                getWidth() / 2f, getHeight() / 2f, mTextPaint);
    }
}
