/*
 * Drives the service location, hours, contact and network error screens in Robolectric and checks
 * them against what the backend returns. Seeded locations are read over REST, then compared with
 * the list rows by description and with the map camera by geo point. The hours text is compared
 * with the fields of the getOrderInf function. Contact messages are found again by their body, and
 * the error screen is timed by the main looper's fake clock.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service locations with the map, hours, contact and the network error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Returns -1 while the local datastore query throws, so waitFor keeps polling instead of
     * failing.
     */
    private static int pinnedLocations() {
        try {
            return ParseQuery.getQuery("ServiceLocation").fromLocalDatastore().count();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void locationsPinnedAtStartAreListed_tapMovesMapToThem() throws Exception {
        Map<String, JSONObject> seeded = new HashMap<>();
        JSONArray results = Backend.request("GET", "classes/ServiceLocation", null).getJSONArray("results");
        for (int i = 0; i < results.length(); i++)
            seeded.put(results.getJSONObject(i).getString("description"), results.getJSONObject(i).getJSONObject("geo_point"));
        assertEquals(3, seeded.size());
        // The test expects the screen to list the pinned copies, so it waits until all three are
        // pinned.
        Backend.waitFor(() -> pinnedLocations() == 3);

        ServiceLocationsActivity activity = Robolectric.setupActivity(ServiceLocationsActivity.class);
        ListView list = activity.findViewById(R.id.listViewLocations);
        Backend.waitFor(() -> list.getChildCount() == 3);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tvServicelocationName)).getText().toString());
        // Row order is not asserted, so the seeded names and the shown names are both sorted
        // before comparing.
        List<String> expected = new ArrayList<>(seeded.keySet());
        Collections.sort(expected);
        List<String> sorted = new ArrayList<>(shown);
        Collections.sort(sorted);
        assertEquals(expected, sorted);

        MapView map = (MapView) activity.getFragmentManager().findFragmentById(R.id.map_frame).getView();
        // Taps the third row and then the first, so a camera that stayed on the earlier target
        // fails the second check; shown maps each row index to its description, and seeded maps
        // that description to its point.
        for (int i : new int[] {2, 0}) {
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            LatLng target = map.getMap().getCameraPosition().target;
            JSONObject point = seeded.get(shown.get(i));
            assertEquals(point.getDouble("latitude"), target.latitude, 1e-9);
            assertEquals(point.getDouble("longitude"), target.longitude, 1e-9);
        }
    }

    @Test
    public void hoursShowOrderAndPickupTimesFromServer() throws Exception {
        // The expected strings come from calling getOrderInf directly; each TextView must show the
        // time, a newline, then the date.
        JSONObject inf = (JSONObject) Backend.run("getOrderInf", "{}");
        HoursActivity activity = Robolectric.setupActivity(HoursActivity.class);
        TextView order = activity.findViewById(R.id.orderTimeTextView);
        TextView pickup = activity.findViewById(R.id.pickupTimeTextView);
        // The wait is on the pickup text, so the assertions run only after it is filled.
        Backend.waitFor(() -> pickup.getText().length() > 0);
        assertEquals(inf.getString("placeTime") + "\n" + inf.getString("placeDate"), order.getText().toString());
        assertEquals(inf.getString("pickTime") + "\n" + inf.getString("pickDate"), pickup.getText().toString());
        assertTrue(order.getText().toString().contains("11:00"));
        assertTrue(pickup.getText().toString().contains("11:00"));
    }

    @Test
    public void sendMessageRecordsMessageWithPhone_signedOutGoesToSignIn() throws Exception {
        ParseUser user = Backend.signIn("{\"phone\":\"6195550142\"}");
        ContactActivity activity = Robolectric.setupActivity(ContactActivity.class);
        EditText box = activity.findViewById(R.id.etLeaveMessage);
        // The send button is found as the third child of the message box's parent, not by id.
        View send = ((ViewGroup) box.getParent()).getChildAt(2);
        for (int n = 0; n < 2; n++) {
            // A random suffix makes each body unique, so the query returns exactly the message
            // just sent, whatever earlier runs stored.
            String text = "Where is my lunch? " + UUID.randomUUID();
            box.setText(text);
            ShadowToast.reset();
            send.performClick();
            Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Thank you for your message.", ShadowToast.getTextOfLatestToast());
            assertEquals("", box.getText().toString());
            // The stored body is the typed text, a newline and the signed-in user's phone; the
            // whole string is the where clause.
            String where = URLEncoder.encode(new JSONObject().put("body", text + "\n6195550142").toString(), "UTF-8");
            JSONArray found = Backend.request("GET", "classes/Message?where=" + where, null).getJSONArray("results");
            assertEquals(1, found.length());
            assertEquals(user.getObjectId(), found.getJSONObject(0).getString("user"));
        }

        // With no user signed in, sending opens the Parse login screen instead.
        ParseUser.logOut();
        box.setText("Anyone there?");
        send.performClick();
        assertEquals(ParseLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sadChefAppearsAfterASecond_wobbles_reconnectCloses() {
        NetworkErrorActivity activity = Robolectric.setupActivity(NetworkErrorActivity.class);
        View chef = activity.findViewById(R.id.ivSadChef);
        // At 900 ms of fake time the chef is still invisible and at 1000 ms it is visible, so its
        // delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.INVISIBLE, chef.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, chef.getVisibility());
        // performClick returns true only when a click listener is set.
        assertTrue(chef.performClick()); // wobbleHim

        ((ViewGroup) chef.getParent()).getChildAt(1).performClick();
        // The chef parent's second child is the reconnect button; clicking it must finish the
        // activity.
        assertTrue(activity.isFinishing());
    }
}
