/*
 * Tests the signed-in user's orders screen, session expiry and push handling under Robolectric.
 * Each order test first seeds Order records through Backend.request as the user created in signIn,
 * then drives OrderActivity and reads back the rows its list adapter builds. The backend is
 * reached off the main thread, so each check waits through Backend.waitFor instead of asserting at
 * once. Push tests send Parse push broadcasts to the app and check which screen starts next, or
 * that none does.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * My orders (current and history tabs, paging, refresh, pins) and push notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Signed in again before each test; its objectId becomes each seeded order's user field and
     * the only key in its ACL.
     */
    private ParseUser user;

    @Before
    public void signIn() throws Exception {
        user = Backend.signIn("{}");
    }

    /**
     * Builds an ISO-8601 UTC timestamp on one fixed day at the given hour, with %02d padding so
     * iso(6) ends in "T06:00:00.000Z"; a later hour therefore means a newer order.
     */
    private static String iso(int hour) {
        return String.format("2026-12-10T%02d:00:00.000Z", hour);
    }

    /**
     * Most values derive from hour, so each row can be checked by arithmetic. For hour 6 the first
     * dish's quantity is 6, the subtotal 6.25, the total 6.75 and the phone 619-555-0006. The ACL
     * lets only this user read the order.
     */
    private void order(String id, int hour, String status) throws Exception {
        String uid = user.getObjectId();
        Backend.request("POST", "classes/Order", new JSONObject().put("orderID", id)
                .put("orderTime", new JSONObject().put("__type", "Date").put("iso", iso(hour)))
                .put("orderStatus", status)
                .put("orderDetails", new JSONArray()
                        .put(new JSONObject().put("dishName", "Dish " + id).put("dishQty", hour).put("dishUnitPrice", 8.5))
                        .put(new JSONObject().put("dishName", "Tea").put("dishQty", 1).put("dishUnitPrice", 2)))
                .put("subtotal", hour + 0.25).put("tax", 0.5).put("total", hour + 0.75)
                .put("orderLocation", "Loc " + id).put("user", uid).put("driverPhone", "619-555-000" + hour)
                .put("ACL", new JSONObject().put(uid, new JSONObject().put("read", true))).toString());
    }

    /** The rows the list's adapter makes for its orders, and their IDs. */
    private static List<View> rows(ListView lv) {
        // The pull-to-refresh list wraps its adapter for its header and footer, so the wrapped
        // adapter is unwrapped to count and build only order rows.
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        List<View> rows = new ArrayList<>();
        // Passing a null convertView makes the adapter inflate a fresh row each time, so the rows
        // reflect its current data rather than recycled views.
        for (int i = 0; i < a.getCount(); i++) rows.add(a.getView(i, null, lv));
        return rows;
    }

    private static List<String> ids(ListView lv) {
        List<String> ids = new ArrayList<>();
        for (View row : rows(lv)) ids.add(text(row, R.id.tvOrderID));
        return ids;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns -1 when the local query fails, so a waitFor condition stays false and polling
     * continues instead of throwing.
     */
    private static int pinned(String label) {
        try {
            return ParseQuery.getQuery("Order").fromLocalDatastore().fromPin(label).find().size();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void currentTabPagesNewestFirst_historyTabHoldsFinished_leavingPinsBoth() throws Exception {
        String[] status = {"in delivery", "pending", "processing"};
        // status[h % 3] gives C1 pending, C2 processing, C3 in delivery and so on; C6 has 6 % 3 =
        // 0, so it is "in delivery", as checked on the first row.
        for (int h = 1; h <= 6; h++) order("C" + h, h, status[h % 3]);
        order("F7", 7, "complete");
        order("F8", 8, "rejected");
        ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class).setup();
        PullToRefreshListView ptr = c.get().findViewById(R.id.ptrlistView);
        ListView lv = ptr.getRefreshableView();
        // Eight orders exist, but the two finished ones belong to history. Of the six current ones
        // the first page holds five, C6 down to C2.
        Backend.waitFor(() -> rows(lv).size() == 5);
        assertEquals(List.of("C6", "C5", "C4", "C3", "C2"), ids(lv));

        View row = rows(lv).get(0);
        // The expected time comes from the same ISO string through the app's own formatter, so the
        // check does not depend on the device time zone.
        assertEquals(Globals.DATE_FORMATTER.format(Date.from(Instant.parse(iso(6)))), text(row, R.id.tvOrderTime));
        assertEquals("Loc C6", text(row, R.id.tvLocation));
        assertEquals("IN DELIVERY", text(row, R.id.tvStatus));
        ListAdapter details = ((ListView) row.findViewById(R.id.listViewDetails)).getAdapter();
        assertEquals(2, details.getCount());
        View dish = details.getView(0, null, lv);
        // The view named tvDishTotal shows the quantity (6), and tvDishPrice shows the unit price
        // 8.5.
        assertEquals("Dish C6 6 8.5", text(dish, R.id.tvDishName) + " " + text(dish, R.id.tvDishTotal) + " " + text(dish, R.id.tvDishPrice));
        // Subtotal 6 + 0.25 and total 6 + 0.75 appear with two decimals and a dollar sign, as does
        // the tax of 0.5.
        assertEquals("$6.25 $0.50 $6.75", text(row, R.id.tvSubtotalValue) + " " + text(row, R.id.tvTaxValue) + " " + text(row, R.id.tvTotalValue));
        assertEquals("Deliverer Phone#: 619-555-0006", text(row, R.id.driverPhoneNo));
        Bitmap qr = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivQRcode)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource expects. The QR image must decode back to the order ID.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("C6", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

        pull(ptr); // nothing newer: the empty answer leaves paging on
        Backend.waitFor(() -> !ptr.isRefreshing());
        // Scrolled to the last order (the footer is not selectable), the list settles: older ones load.
        lv.setSelection(lv.getCount() - 2);
        // Runs pending main-thread work so the selection is applied before the scroll state is
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the pull-to-refresh list's scroll listener directly with IDLE, standing in for the
        // list coming to rest at its end.
        ptr.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Backend.waitFor(() -> rows(lv).size() == 6);
        assertEquals("C1", ids(lv).get(5));

        ((TabHost) c.get().findViewById(R.id.tabhost)).setCurrentTab(1);
        Backend.waitFor(() -> rows(lv).size() == 2);
        assertEquals(List.of("F8", "F7"), ids(lv));

        // After pause and stop, all six current orders and both history orders must sit in the
        // local datastore under their own pin labels.
        c.pause().stop();
        Backend.waitFor(() -> pinned("CurrentOrders") == 6 && pinned("HistoryOrders") == 2);
    }

    /**
     * Presses at y 10 and then moves down in 40-pixel steps from 60 to 980 before releasing at
     * 1000. The long drag lets the list pass its refresh threshold.
     */
    private static void pull(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1000; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    @Test
    public void noOrdersShowsEmptyView_tapAndPullRefreshPutNewOrdersFirst() throws Exception {
        OrderActivity a = Robolectric.setupActivity(OrderActivity.class);
        View empty = a.findViewById(R.id.layoutNoOrder);
        PullToRefreshListView ptr = a.findViewById(R.id.ptrlistView);
        ListView lv = ptr.getRefreshableView();
        // With no orders seeded, the first load must end by showing the empty view.
        Backend.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(lv).size());

        order("N1", 1, "pending");
        // Tapping the empty view reloads, which picks up N1 and hides the empty view again.
        empty.performClick();
        Backend.waitFor(() -> rows(lv).size() == 1);
        assertEquals(View.GONE, empty.getVisibility());

        order("N2", 2, "processing");
        // Lets pending main-thread work finish before the pull starts.
        shadowOf(Looper.getMainLooper()).idle();
        pull(ptr);
        Backend.waitFor(() -> rows(lv).size() == 2);
        // N2 is newer and so goes above N1.
        assertEquals(List.of("N2", "N1"), ids(lv));
    }

    @Test
    public void expiredSessionSendsOrdersCheckoutAndMenuToSignIn() throws Exception {
        for (Class<? extends Activity> screen : List.of(OrderActivity.class, CheckoutActivity.class, MainActivity.class)) {
            // Each screen gets a fresh sign-in, because the previous pass ends with nobody signed
            // in.
            String token = Backend.signIn("{}").getSessionToken();
            // Looks up the server session by its token and deletes it. The app's stored token is
            // then no longer valid.
            Backend.request("DELETE", "sessions/" + Backend.find("sessions", "{\"sessionToken\":\"" + token + "\"}")
                    .getJSONObject(0).getString("objectId"), null);
            Activity a = Robolectric.setupActivity(screen);
            Backend.waitFor(() -> ParseUser.getCurrentUser() == null);
            // Each screen must start the sign-in screen for a result once the current user is
            // cleared.
            assertEquals(ParseLoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    /**
     * Sends a Parse push broadcast with the action suffix and an alert, limited to this app's
     * package. It returns the activity the app then starts, or null if none.
     */
    private static Intent push(String action, String alert) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // JSONObject.put with a null value leaves the key out, so push(..., null) sends data with
        // no alert at all.
        app.sendBroadcast(new Intent("com.parse.push.intent." + action).setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("alert", alert).toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openingNotificationShowsOrders() throws Exception {
        // Opening a notification starts the orders screen whatever the alert says.
        assertEquals(OrderActivity.class.getName(), push("OPEN", "Your order is ready").getComponent().getClassName());
    }

    @Test
    public void loggedInElsewhereLogsOut_otherAlertKeepsUser() throws Exception {
        assertNull(push("RECEIVE", null)); // no alert: ignored
        assertNull(push("RECEIVE", "Your order is on its way"));
        // Neither ignored push may sign the user out.
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());

        // Only this alert text triggers the forced logout, shown as a toast before the sign-in
        // screen starts.
        Intent next = push("RECEIVE", "You logged in on another device");
        assertEquals("You are logged in on another device. Logging you out...", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(ParseLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
