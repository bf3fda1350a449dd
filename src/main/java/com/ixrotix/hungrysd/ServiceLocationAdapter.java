/*
 * Feeds a ListView with one row per location object, and each row shows that object's
 * "description" string. The list stays empty until setLocations supplies a list, and that call
 * also asks the attached view to redraw. getView reuses a recycled row when it is given one and
 * inflates a new row otherwise.
 */
package com.ixrotix.hungrysd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.List;

public class ServiceLocationAdapter extends BaseAdapter {

    private Context mContext;
    private List<ParseObject> mLocations = null;

    public ServiceLocationAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // Before setLocations runs the list is null, so the count is zero and no row or item is
        // ever requested.
        return mLocations == null ? 0 : mLocations.size();
    }

    @Override
    public String getItem(int i) {
        return mLocations.get(i).getString("description");
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setLocations(List<ParseObject> locations) {
        mLocations = locations;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.service_location_item, viewGroup, false);
        }

        String locationName = getItem(position);
        TextView tvServicelocationName = (TextView) view.findViewById(R.id.tvServicelocationName);
        tvServicelocationName.setText(locationName);

        return view;
    }
}
