/*
 * Runs MainActivity in Robolectric against the backend with the server time set through
 * Backend.clock. It checks the menu for each time: the update dialog, the day's dishes under each
 * type button, the sold-out and closed overlays, the holiday screen, drawer navigation with
 * logout, and the redirect when no network is active. The Menu and ShoppingCart singletons are
 * cleared before each test and the clock is reset after it. Screens started by MainActivity are
 * read back from the shadow's started intents; only the network error screen is built and run.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Main menu (update dialog, dishes by type, sold out, closed, holiday), drawer, no network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // all rows of a type on screen
public class MainMenuTest {
    /**
     * A Monday at 9:30, inside ordering hours, used wherever the menu must be open.
     */
    private static final String MONDAY_MORNING = "2026-12-14T09:30:00";

    @Before
    public void clear() {
        Menu.getInstance().clearMenu();
        ShoppingCart.getInstance().clearItems();
    }

    @After
    public void reset() throws Exception {
        // Runs even when a test fails, so a closed or holiday time does not carry into the next
        // test.
        Backend.clock(null);
    }

    /** MainActivity at this server time, its menu loaded. */
    private static MainActivity menuAt(String time) throws Exception {
        Backend.clock(time);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.menuListView);
        // Waits on the adapter count; the visible rows are read later, after idling.
        Backend.waitFor(() -> list.getAdapter().getCount() > 0);
        return main;
    }

    private static List<View> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.menuListView);
        // Idles 100 ms so a type switch has redrawn the rows; the h1000dp qualifier keeps every
        // row of a type attached, so getChildCount covers them all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (View row : rows(main)) names.add(text(row, R.id.dishNameTextView));
        return names;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsUpdateDialogAndTheDaysDishesByType() throws Exception {
        MainActivity main = menuAt(MONDAY_MORNING);
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Important Update".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("MONDAY'S MENU", main.getActionBar().getTitle());
        assertEquals(List.of("Kung Pao Chicken Rice", "Mapo Tofu Rice", "BBQ Pork Rice"), names(main));

        main.findViewById(R.id.noodle_btn).performClick();
        assertEquals(List.of("Beef Noodle Soup", "Dan Dan Noodles", "Shrimp Chow Mein"), names(main));
        main.findViewById(R.id.drink_btn).performClick();
        assertEquals(List.of("Boba Milk Tea", "Iced Lemon Tea"), names(main));
        main.findViewById(R.id.other_btn).performClick(); // Spring Rolls are Tuesday/Thursday only
        assertEquals(List.of("Pork Dumplings"), names(main));
        main.findViewById(R.id.rice_btn).performClick();

        // Open: a dish in stock can be ordered, the sold-out one cannot.
        List<View> rice = rows(main);
        for (View row : rice) {
            // Only BBQ Pork Rice is sold out: its overlay shows and its buttons are disabled,
            // while the status overlay stays gone on every row during open hours.
            boolean soldOut = text(row, R.id.dishNameTextView).equals("BBQ Pork Rice");
            assertEquals(soldOut ? View.VISIBLE : View.GONE, row.findViewById(R.id.overlaySoldout).getVisibility());
            assertEquals(!soldOut, row.findViewById(R.id.incrementButton).isEnabled());
            assertEquals(!soldOut, row.findViewById(R.id.decrementButton).isEnabled());
            assertEquals(View.GONE, row.findViewById(R.id.overlayItemStatus).getVisibility());
        }

        // The dish image comes from the backend file through ImageLoader.
        ImageView image = rice.get(0).findViewById(R.id.dishImageView);
        // The wait ends when the decoded bitmap is 16 pixels wide, the size the test expects of
        // the stored image.
        Backend.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16);
        String url = Menu.getInstance().getDish("Kung Pao Chicken Rice").getParseFile("image").getUrl();
        assertTrue(url.startsWith(Backend.URL));
        // The URL must point at the backend and the file must be in ImageLoader's disk cache, so
        // the image was fetched through that loader.
        assertTrue(ImageLoader.getInstance().getDiskCache().get(url).exists());
    }

    @Test
    public void closedHoursShowRowsViewOnlyWithServersMessage() throws Exception {
        // 12:30 on the same Monday, inside the weekday closed window.
        MainActivity main = menuAt("2026-12-14T12:30:00");
        // Each row must show the message getDayForMenuQuery returns for this time; isOpen false
        // confirms that the server also treats this time as closed.
        JSONObject day = (JSONObject) Backend.run("getDayForMenuQuery", "{}");
        assertFalse(day.getBoolean("isOpen"));
        List<View> rows = rows(main);
        assertEquals(3, rows.size());
        for (View row : rows) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.overlayItemStatus).getVisibility());
            assertEquals(day.getString("message"), text(row, R.id.itemStatusContent));
            assertFalse(row.findViewById(R.id.incrementButton).isEnabled());
            assertFalse(row.findViewById(R.id.decrementButton).isEnabled());
        }
    }

    @Test
    public void dayWithoutDishesLeavesNoSpinner() throws Exception {
        JSONArray fridays = Backend.find("classes/Dish", "{\"available_days\":\"Friday\"}");
        // Friday is removed from every dish served that day with the REST Remove op and restored
        // with AddUnique in finally, so the seeded data comes back even if the test fails.
        servedFriday(fridays, "Remove");
        try {
            Backend.clock("2026-12-18T09:30:00");
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            Backend.waitFor(() -> "FRIDAY'S MENU".equals(main.getActionBar().getTitle()));
            // Polls for 1.5 s of real time, idling the main looper every 20 ms; on every pass the
            // loading spinner must be hidden, so the empty answer must not leave it showing.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle(); // the empty answer arrives
                assertFalse(Backend.spinnerShown());
            }
        } finally {
            servedFriday(fridays, "AddUnique");
        }
    }

    private static void servedFriday(JSONArray dishes, String op) throws Exception {
        for (int i = 0; i < dishes.length(); i++)
            Backend.request("PUT", "classes/Dish/" + dishes.getJSONObject(i).getString("objectId"),
                    "{\"available_days\":{\"__op\":\"" + op + "\",\"objects\":[\"Friday\"]}}");
    }

    @Test
    public void holidayShowsNoteInsteadOfMenuAndCart() throws Exception {
        // A holiday morning; the asserted note names the holiday.
        Backend.clock("2026-12-25T09:30:00");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TextView note = main.findViewById(R.id.holidayMsg);
        Backend.waitFor(() -> note.getText().length() > 0);
        assertEquals("Merry Christmas! HungrySD is closed today.", note.getText().toString());
        Spanned spanned = (Spanned) note.getText();
        // The note carries exactly one TypefaceSpan, so its text is a styled Spanned rather than a
        // plain string.
        assertEquals(1, spanned.getSpans(0, spanned.length(), TypefaceSpan.class).length);
        assertEquals(View.VISIBLE, main.findViewById(R.id.holidayBgView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mainWindow).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.shoppingCartImageButton).getVisibility());
        assertEquals("HAPPY HOLIDAY", main.getActionBar().getTitle());
    }

    @Test
    public void drawerOpensEachScreenAndLogsOut() throws Exception {
        Backend.signIn("{}");
        MainActivity main = menuAt(MONDAY_MORNING);
        View drawer = main.findViewById(R.id.nav_view);
        // buttons and screens are parallel arrays: each drawer button must start the activity at
        // the same index.
        int[] buttons = {R.id.iborders, R.id.iblocations, R.id.ibhours, R.id.ibmessages, R.id.ibuser};
        Class<?>[] screens = {OrderActivity.class, ServiceLocationsActivity.class, HoursActivity.class,
                ContactActivity.class, UserActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each click must close the drawer again, since it is checked as gone before the next
            // home press opens it.
            assertEquals(View.GONE, drawer.getVisibility());
            assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
            assertEquals(View.VISIBLE, drawer.getVisibility());
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(View.GONE, drawer.getVisibility());

        // One item is added first so that logout can be seen emptying the cart and hiding the
        // count badge.
        rows(main).get(0).findViewById(R.id.incrementButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvItemCount).getVisibility());
        shadowOf(main).clickMenuItem(android.R.id.home);
        main.findViewById(R.id.iblogout).performClick();
        assertTrue(ShoppingCart.getInstance().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.tvItemCount).getVisibility());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(ParseLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void noNetworkOpensErrorScreenAndReconnectClosesIt() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setup alone makes MainActivity start NetworkErrorActivity, with
        // no wait needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkErrorActivity.class.getName(), next.getComponent().getClassName());
        Activity error = Robolectric.buildActivity(NetworkErrorActivity.class, next).setup().get();
        // RECONNECT, after the chef
        ((ViewGroup) error.findViewById(R.id.ivSadChef).getParent()).getChildAt(1).performClick();
        assertTrue(error.isFinishing());
    }
}
