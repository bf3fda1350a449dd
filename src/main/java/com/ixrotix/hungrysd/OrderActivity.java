/*
 * Shows the current user's orders in two tabs, current and history, each backed by a list in
 * dataSource that is kept newest first by orderTime. Pull-to-refresh, tab changes and onResume
 * fetch orders newer than a tab's newest entry and prepend them. Reaching the end of the list
 * fetches orders older than its oldest entry and appends them. Each query returns at most five
 * orders, and a result is applied only while the inherited mInCurrentActivity flag is set.
 * Current-order rows include a QR code built from the order ID, and onStop replaces the locally
 * pinned copy of each tab's list.
 */
package com.ixrotix.hungrysd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class OrderActivity extends HungryBaseActivity {

    /**
     * Upper bound on the orders returned by each query, for both newer and older fetches.
     */
    private static final int NUM_ORDERS_PER_BATCH = 5;

    /**
     * Index 0 holds current orders and index 1 holds history, matching the tab index from
     * getCurrentTab. Each list is ordered by descending orderTime, so getFirst is the newest order
     * and getLast the oldest.
     */
    private LinkedList<ParseObject> dataSource[] = new LinkedList[2];
    private LinearLayout layoutNoOrder;
    private TabHost tabHost;
    private ListView mActualListView;
    /**
     * Both adapters are created at field initialization and read dataSource directly rather than
     * holding copies.
     */
    private CurrentAdapter mCurrentAdapter = new CurrentAdapter(this);
    private HistoryAdapter mHistoryAdapter = new HistoryAdapter(this);
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Size in pixels of the QR bitmap; the pixel buffer needs QR_WIDTH * QR_HEIGHT = 360000
     * entries.
     */
    private int QR_WIDTH = 600;
    private int QR_HEIGHT = 600;
    /**
     * Set when either fetch starts and cleared in its callback; only the last-item listener checks
     * it, to avoid stacking older-order queries.
     */
    private boolean fetchingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both lists are allocated before super.onCreate and before any adapter is bound, because
        // each adapter's getCount reads them.
        dataSource[0] = new LinkedList<ParseObject>();
        dataSource[1] = new LinkedList<ParseObject>();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        // Set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolBar(toolbar, "MY ORDERS", "");
        setHomeAsUpIndicator(R.drawable.ic_back);

        layoutNoOrder = (LinearLayout)findViewById(R.id.layoutNoOrder);

        tabHost = (TabHost) findViewById(R.id.tabhost);

        View tabItem1 = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        TextView tvTabTitle1 = (TextView)tabItem1.findViewById(R.id.tvTabTitle);
        tvTabTitle1.setText("CURRENT");

        View tabItem2 = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        TextView tvTabTitle2 = (TextView)tabItem2.findViewById(R.id.tvTabTitle);
        tvTabTitle2.setText("HISTORY");

        // A TabHost obtained by findViewById must be set up before tabs are added.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabItem1).setContent(R.id.view1));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabItem2).setContent(R.id.view2));
        // On a tab switch, the empty-state layout is hidden, the matching adapter is bound, and
        // newer orders are fetched for the newly selected tab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                layoutNoOrder.setVisibility(View.GONE);
                if (tabHost.getCurrentTab() == 0){
                    mActualListView.setAdapter(mCurrentAdapter);
                    mCurrentAdapter.notifyDataSetChanged();
                }
                else{
                    mActualListView.setAdapter(mHistoryAdapter);
                    mHistoryAdapter.notifyDataSetChanged();
                }
                getLatestOrders();
            }
        });

        // Enable PullToRefresh
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.ptrlistView);
        // A pull stamps the refresh time on the loading label and then fetches orders newer than
        // the tab's newest entry.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getLatestOrders();
            }
        });
        // Enable load-more feature
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Skips the load-more request while another query is still outstanding.
                if (!fetchingData){
                    getOlderOrders();
                }
            }
        });

        // The inner ListView is assigned here, after the tab listener that uses it is registered;
        // the listener only runs on later tab changes.
        mActualListView = mPullRefreshListView.getRefreshableView();
        mActualListView.setAdapter(mCurrentAdapter);
        registerForContextMenu(mActualListView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the activity comes back, for example after the network error screen
        // finishes.
        getOrdersFromCacheThenNetwork();
    }

    @Override
    protected void onStop() {
        // For each tab, the objects pinned under its label are removed, and then the tab's list is
        // pinned under that label once removal completes. Because data refers to the live list, it
        // pins whatever the list holds at that moment.
        String labels[] = {"CurrentOrders", "HistoryOrders"};
        for (int i = 0; i < 2; ++i) {
            final List<ParseObject> data = dataSource[i];
            final String tag = labels[i];
            ParseObject.unpinAllInBackground(tag, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    ParseObject.pinAllInBackground(tag, data);
                }
            });
        }
        super.onStop();
    }

    /**
     * Encodes the text as UTF-8 with no margin into a 600 by 600 module matrix. Set modules become
     * opaque black and clear ones opaque white, stored row-major at y * QR_WIDTH + x; for example,
     * x = 10 and y = 2 gives index 1210. Null or empty text, or an encoding failure, leaves the
     * image view unchanged.
     */
    public void createQRImage(String qrCodeData, ImageView ivQR)
    {
        try {
            if (qrCodeData != null && !"".equals(qrCodeData) && qrCodeData.length() >= 1) {
                //设置二维码相关配置
                Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
                hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hst.put(EncodeHintType.MARGIN, 0);//设置白边
                BitMatrix matrix = new QRCodeWriter().encode(qrCodeData,
                        BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT,hst);
                int[] pixels = new int[QR_WIDTH*QR_HEIGHT];

                for (int y = 0; y < QR_HEIGHT; y++) {
                    for (int x = 0; x < QR_WIDTH; x++) {
                        if (matrix.get(x, y)) {
                            pixels[y * QR_WIDTH + x] = 0xff000000;
                        }
                        else {
                            pixels[y*QR_WIDTH+x] = 0xffffffff;
                        }
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
                ivQR.setImageBitmap(bitmap);

            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler with the View parameter that layout onClick attributes require.
     */
    public void refresh(View v){
        getLatestOrders();
    }

    private void getLatestOrders(){
        // With no network, the pull spinner is stopped and the error screen opened, with no query
        // sent.
        if (!isNetworkAvailable()){
            mPullRefreshListView.onRefreshComplete();
            jumpToNetworkErrActivity();
            return;
        }

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            // No logged-in user: report an invalid session
            mPullRefreshListView.onRefreshComplete();
            // A missing user is reported as an invalid-session error, so it goes through the same
            // handler as server errors.
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
            return;
        }

        fetchingData = true;

        ParseQuery<ParseObject> order_query = ParseQuery.getQuery("Order");
        order_query.whereEqualTo("user", user.getObjectId());
        order_query.orderByDescending("orderTime");
        final ArrayList<String> status = new ArrayList<String>();

        // The tab is captured now, so the callback updates this tab's list even if the user
        // switches tabs before the results arrive.
        final int curTab = tabHost.getCurrentTab();
        // The history tab shows complete and rejected orders; the current tab shows pending,
        // processing and in delivery.
        if (curTab == 1){
            status.add("complete");
            status.add("rejected");
        }
        else{
            status.add("pending");
            status.add("processing");
            status.add("in delivery");
        }
        order_query.whereContainedIn("orderStatus", status);

        // if not empty, we will mark the latest timestamp and get newer stuff
        if (!dataSource[curTab].isEmpty()){
            order_query.whereGreaterThan("orderTime", dataSource[curTab].getFirst().getDate("orderTime"));
        }

        // Sorted newest first and limited, the query returns at most the five newest orders that
        // match.
        order_query.setLimit(NUM_ORDERS_PER_BATCH);

        order_query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> orders, ParseException e) {

                // The pull-to-refresh spinner and the busy flag are cleared on every outcome,
                // before checking whether the activity is still shown.
                mPullRefreshListView.onRefreshComplete();
                fetchingData = false;
                if (mInCurrentActivity){
                    if (e == null) {
                        // Success!
                        if (orders.isEmpty()){
                            // An empty result shows the no-orders layout only when the tab also
                            // has nothing loaded.
                            if (dataSource[curTab].isEmpty())
                                layoutNoOrder.setVisibility(View.VISIBLE);
                        }
                        else{
                            layoutNoOrder.setVisibility(View.GONE);

                            // New orders are inserted at the front in their descending order. For
                            // example, a list [t5, t4] with results [t7, t6] becomes [t7, t6, t5,
                            // t4].
                            dataSource[curTab].addAll(0, orders);
                            if (curTab == 1)
                                mHistoryAdapter.notifyDataSetChanged();
                            else
                                mCurrentAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // A connection failure only shows a toast; any other query error goes
                        // through handleParseException.
                        if (e.getCode() != ParseException.CONNECTION_FAILED) {
                            handleParseException(e);
                        } else if (mInCurrentActivity) {
                            // If offline just show a toast
                            makeShortToast("Cannot retrieve orders. Please check your network.");
                        }

                    }
                }
            }
        });
    }

    /**
     * Started from the end of the list rather than a pull, so this method has no refresh spinner
     * to stop.
     */
    private void getOlderOrders(){
        if (!isNetworkAvailable()){
            jumpToNetworkErrActivity();
            return;
        }

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
            return;
        }

        fetchingData = true;

        ParseQuery<ParseObject> order_query = ParseQuery.getQuery("Order");
        order_query.whereEqualTo("user", user.getObjectId());
        order_query.orderByDescending("orderTime");
        final int curTab = tabHost.getCurrentTab();

        final ArrayList<String> status = new ArrayList<String>();
        if (curTab == 1){
            status.add("complete");
            status.add("rejected");
        }
        else{
            status.add("pending");
            status.add("processing");
            status.add("in delivery");
        }
        order_query.whereContainedIn("orderStatus", status);

        // filter 'created before' the oldest entry
        if (!dataSource[curTab].isEmpty()){
            // With an empty list there is no lower bound, and the query returns the newest orders
            // instead.
            order_query.whereLessThan("orderTime", dataSource[curTab].getLast().getDate("orderTime"));
        }

        order_query.setLimit(NUM_ORDERS_PER_BATCH);

        order_query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> orders, ParseException e) {
                // The flag is cleared before the activity check, so a result that arrives after
                // leaving still allows the next load-more.
                fetchingData = false;
                if (mInCurrentActivity){
                    if (e == null) {
                        // Success!
                        if (orders.isEmpty()){
                            if (dataSource[curTab].isEmpty())
                                layoutNoOrder.setVisibility(View.VISIBLE);
                        }
                        else{
                            layoutNoOrder.setVisibility(View.GONE);
                            
                            // Older orders are appended at the end. For example, [t7, t6] with
                            // results [t3, t2] becomes [t7, t6, t3, t2].
                            dataSource[curTab].addAll(orders);
                            if (curTab == 1)
                                mHistoryAdapter.notifyDataSetChanged();
                            else
                                mCurrentAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // As with newer orders, a connection failure only shows a toast, and any
                        // other error goes to handleParseException.
                        if (e.getCode() != ParseException.CONNECTION_FAILED) {
                            handleParseException(e);
                        } else if (mInCurrentActivity) {
                            // If offline just show a toast
                            makeShortToast("Cannot retrieve orders. Please check your network.");
                        }

                    }
                }

            }
        });
    }

    /**
     * Currently it only runs the network fetch of newer orders.
     */
    private void getOrdersFromCacheThenNetwork(){
        getLatestOrders();
    }

    /**
     * Binds history rows from dataSource[1] with no status or QR code. Each row has an inner list
     * of order details and the price totals.
     */
    private class HistoryAdapter extends BaseAdapter {
        private Context mContext;

        public HistoryAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            return dataSource[1].size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource[1].get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.orderlist_history_item, parent, false);
            }

            // The position indexes the shared history list, which fetches change in place before
            // notifying this adapter.
            ParseObject order = dataSource[1].get(position);
            TextView tvOrderID = (TextView) convertView.findViewById(R.id.tvOrderID);
            tvOrderID.setText(order.getString("orderID"));

            TextView tvOrderTime = (TextView) convertView.findViewById(R.id.tvOrderTime);
            tvOrderTime.setText(Globals.DATE_FORMATTER.format(order.getDate("orderTime")));

            TextView tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
            tvLocation.setText(order.getString("orderLocation"));

            // Find the ListView resource.
            ListView listViewOrderDetail = (ListView) convertView.findViewById(R.id.listViewDetails);
            // Bind the order details to the rows of the ListView
            SimpleAdapter adapter = new SimpleAdapter(listViewOrderDetail.getContext(),
                    (ArrayList) order.get("orderDetails"), /* the data source */
                    R.layout.orderlist_item_detail, /* The XML layout */
                    new String[]{"dishName", "dishQty", "dishUnitPrice"}, /* keys in the maps */
                    /*
                     * views defined in the XML layout; keys corresponding to these views are defined in the keys
                     * parameter, two arrays are "zipped" together
                     */
                    new int[]{R.id.tvDishName, R.id.tvDishTotal, R.id.tvDishPrice}
            );

            // Initialize the already created ListView
            listViewOrderDetail.setAdapter(adapter);

            TextView tvSubtotal = (TextView) convertView.findViewById(R.id.tvSubtotalValue);
            tvSubtotal.setText(Globals.PRICE_FORMATTER.format(order.getDouble("subtotal")));

            TextView tvTax = (TextView) convertView.findViewById(R.id.tvTaxValue);
            tvTax.setText(Globals.PRICE_FORMATTER.format(order.getDouble("tax")));

            TextView tvTotal = (TextView) convertView.findViewById(R.id.tvTotalValue);
            tvTotal.setText(Globals.PRICE_FORMATTER.format(order.getDouble("total")));

            // Runs after the detail adapter is set, so the height is computed with the detail rows
            // bound.
            CheckoutActivity.setListViewHeightBasedOnChildren(listViewOrderDetail);

            return convertView;
        }
    }

    /**
     * Binds current-order rows from dataSource[0]. Besides the history fields, each row shows the
     * uppercased status, a QR code of the order ID and the deliverer's phone number.
     */
    private class CurrentAdapter extends BaseAdapter {
        private Context mContext;

        public CurrentAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            return dataSource[0].size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource[0].get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.orderlist_current_item, parent, false);
            }

            ParseObject order = dataSource[0].get(position);
            TextView tvOrderID = (TextView) convertView.findViewById(R.id.tvOrderID);
            tvOrderID.setText(order.getString("orderID"));

            TextView tvOrderTime = (TextView) convertView.findViewById(R.id.tvOrderTime);
            tvOrderTime.setText(Globals.DATE_FORMATTER.format(order.getDate("orderTime")));

            TextView tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
            tvLocation.setText(order.getString("orderLocation"));

            TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            // Status text is uppercased for display, so "in delivery" shows as "IN DELIVERY".
            tvStatus.setText(order.getString("orderStatus").toUpperCase());


            // Find the ListView resource.
            ListView listViewDetails = (ListView) convertView.findViewById(R.id.listViewDetails);
            // Bind the order details to the rows of the ListView
            SimpleAdapter adapter = new SimpleAdapter(listViewDetails.getContext(),
                    (ArrayList) order.get("orderDetails"), /* the data source */
                    R.layout.orderlist_item_detail, /* The XML layout */
                    new String[]{"dishName", "dishQty", "dishUnitPrice"}, /* keys in the maps */
					/*
					 * views defined in the XML layout; keys corresponding to these views are defined in the keys
					 * parameter, two arrays are "zipped" together
					 */
                    new int[]{R.id.tvDishName, R.id.tvDishTotal, R.id.tvDishPrice}
            );

            // Initialize the already created ListView
            listViewDetails.setAdapter(adapter);

            TextView tvSubtotal = (TextView) convertView.findViewById(R.id.tvSubtotalValue);
            tvSubtotal.setText(Globals.PRICE_FORMATTER.format(order.getDouble("subtotal")));

            TextView tvTax = (TextView) convertView.findViewById(R.id.tvTaxValue);
            tvTax.setText(Globals.PRICE_FORMATTER.format(order.getDouble("tax")));

            TextView tvTotal = (TextView) convertView.findViewById(R.id.tvTotalValue);
            tvTotal.setText(Globals.PRICE_FORMATTER.format(order.getDouble("total")));

            CheckoutActivity.setListViewHeightBasedOnChildren(listViewDetails);

            ImageView ivQRImage = (ImageView)convertView.findViewById(R.id.ivQRcode);
            // The QR bitmap is regenerated from the order ID each time the row is bound.
            String qrcodeData = order.get("orderID").toString();
            createQRImage(qrcodeData, ivQRImage);

            TextView driverPhoneNo = (TextView) convertView.findViewById(R.id.driverPhoneNo);
            // The phone value is concatenated as is, so a missing field shows as the text "null".
            driverPhoneNo.setText("Deliverer Phone#: " + order.getString("driverPhone"));

            return convertView;
        }
    }
}
