/*
 * Main menu screen: each resume checks the network, then asks Parse Cloud functions whether an app
 * update is due and whether today is a holiday. On a normal day it fetches the menu day, server
 * time, open state, message and note, then queries that day's Dish objects into the Menu singleton
 * and redraws the list adapter. Row plus and minus buttons change the ShoppingCart singleton, and
 * setShoppingCartIcon redraws the toolbar cart icon and count from it afterwards. Checkout first
 * asks the server for its time and continues only inside business hours. Drawer buttons open other
 * screens or log the user out.
 */
package com.ixrotix.hungrysd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the dish-type segmented group's listener in onCreate, so onCheckedChanged receives
 * every selection change made after startup.
 */
public class MainActivity extends HungryBaseActivity implements RadioGroup.OnCheckedChangeListener {
    private MenuAdapter mMenuAdapter = null;
    private ListView mMenuListView;
    private DrawerLayout mDrawer;
    private SegmentedGroup mDishTypeGroup;
    private ImageButton mImageButtonShoppingCart;
    /**
     * One of "rice", "noodle", "drink" or "other"; it starts as "rice" to match the button checked
     * in onCreate and is handed to getMenu on each resume.
     */
    private String mSelectedDishType;
    private TextView mItemCountTextView;
    /**
     * This field and the four after it are refilled from the getDayForMenuQuery result on every
     * resume and then passed straight to getMenu.
     */
    private String mAvailableDay;
    /**
     * Server clock parsed with Globals.DATE_FORMATTER, so menu timing follows the server rather
     * than the device clock.
     */
    private Date mServerTime;
    private Boolean mIsOpen;
    private String mMessage;
    private String mNote;

    /*
     *  Events when Activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main_activity);
        setupToolBar(toolbar, "", "");
        setHomeAsUpIndicator(R.drawable.ic_menu);
        mImageButtonShoppingCart = (ImageButton) toolbar.findViewById(R.id.shoppingCartImageButton);
        mItemCountTextView = (TextView) toolbar.findViewById(R.id.tvItemCount);
        mImageButtonShoppingCart.setImageResource(R.mipmap.cart_empty);

        // Initialize the Dish Type Button Group
        mDishTypeGroup = (SegmentedGroup) findViewById(R.id.dish_type_segmented_btns);
        // The button is checked before the listener is attached, so onCheckedChanged does not fire
        // for this first selection and the field is set by hand below.
        mDishTypeGroup.check(R.id.rice_btn);
        mDishTypeGroup.setOnCheckedChangeListener(this);
        mSelectedDishType = "rice";

        // Initialize the side drawer menu
        mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
        // findViewById returns null when the layout has no nav_view, and then the drawer listener
        // is simply not installed.
        if (nv != null) {
            setupDrawerContent(nv);
        }

        mMenuListView = (ListView) findViewById(R.id.menuListView);

        // The adapter is created once here; later resumes only feed it new data and ask it to
        // redraw.
        mMenuAdapter = new MenuAdapter(this);
        mMenuListView.setAdapter(mMenuAdapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Without a network the update, holiday and menu calls are all skipped; reconnect below
        // runs this method again.
        if(!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
        } else {

            /*
             * Check if an update is required
             */
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int verCode = pInfo.versionCode;
                // Sent as versionName, a dot, then versionCode, e.g. name 1.2 with code 7 gives
                // "1.2.7".
                String version = pInfo.versionName + "." + String.valueOf(verCode);
                HashMap<String, Object> params = new HashMap<>();
                params.put("version", version);
                // Runs at the same time as the holiday check started below; the two callbacks are
                // independent and either may finish first.
                ParseCloud.callFunctionInBackground("updateRequired", params, new FunctionCallback<HashMap<String, Boolean>>() {
                    public void done(HashMap<String, Boolean> result, ParseException e) {
                        if (e == null) {
                            boolean forceUpdate = true;
                            // Unboxing means the result map must contain recommendUpdate, because
                            // a missing value throws NullPointerException.
                            boolean recommendUpdate = result.get("recommendUpdate");
                            if (forceUpdate || recommendUpdate) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                if (forceUpdate) {
                                    builder.setTitle("Important Update");
                                    builder.setMessage("Please install the new HungrySD app which has tons of new features!");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the store listing through a market: URI; this
                                            // dialog has no negative button and cannot be
                                            // cancelled, so OK is its only exit.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixrotix.hungrysd17")));
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    // Recommended-update reminders are throttled through the
                                    // LAST_REMINDER_DATE preference, which the Cancel button below
                                    // writes.
                                    SharedPreferences sharedPrefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                                    String last_reminder = sharedPrefs.getString("LAST_REMINDER_DATE", "");
                                    boolean need_reminder = true;
                                    Date today = new Date();
                                    if(!last_reminder.isEmpty()) {
                                        try {
                                            Date last = Globals.DATE_FORMATTER.parse(last_reminder);
                                            // Milliseconds divided by 86,400,000 give whole days,
                                            // e.g. 6.9 days counts as 6 and suppresses the
                                            // reminder while 7.0 shows it; a future or unparsable
                                            // stored date leaves it on.
                                            if(last.before(today) && ((today.getTime() - last.getTime())/(1000*60*60*24) < 7)){
                                                need_reminder = false;
                                            }
                                        } catch (java.text.ParseException ignored) {}
                                    }
                                    if(need_reminder) {
                                        builder.setTitle("Recommended Update");
                                        builder.setMessage("A newer version is available");
                                        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixrotix.hungrysd")));
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings.edit();
                                                // Stored with the same Globals.DATE_FORMATTER the
                                                // check above parses with; commit writes
                                                // synchronously before the dialog closes.
                                                editor.putString("LAST_REMINDER_DATE", Globals.DATE_FORMATTER.format(today));
                                                editor.commit();
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                                // Back presses and outside taps cannot dismiss the dialog, so only
                                // its buttons close it.
                                builder.setCancelable(false);
                                builder.show();
                            }
                        } else {
                            handleParseException(e);
                        }
                    }
                });
            } catch (PackageManager.NameNotFoundException ignored) {}
            // Cleared in the holiday branch, in the getDayForMenuQuery callback, or in the generic
            // error branch below.
            showProgressSpinner();
            // Looked up before the call so the callback can use it as a captured final local.
            final TextView holidayMsgTv = (TextView) this.findViewById(R.id.holidayMsg);
            ParseCloud.callFunctionInBackground("isHoliday", new HashMap<String, Object>(), new FunctionCallback<HashMap<String, Object>>() {
                @SuppressWarnings("unchecked")
                public void done(HashMap<String, Object> result, ParseException e) {
                    if (e == null) {
                        // The cast unboxes the value, so the result must carry an isHoliday key.
                        boolean isHoliday = (boolean)result.get("isHoliday");
                        if (isHoliday) {
                            hideProgressSpinner();
                            changeTitle("HAPPY HOLIDAY");
                            LinearLayout holiday_bg = (LinearLayout)findViewById(R.id.holidayBgView);
                            RelativeLayout main_window = (RelativeLayout) findViewById(R.id.mainWindow);
                            // Holiday mode hides the menu window and the cart button and shows the
                            // holiday background in their place.
                            main_window.setVisibility(View.GONE);
                            mImageButtonShoppingCart.setVisibility(View.GONE);
                            holiday_bg.setVisibility(View.VISIBLE);
                            String note = (String)result.get("note");
                            SpannableString spstr_title = new SpannableString(note);
                            // The span runs from 0 to the note's length, so the whole message is
                            // drawn with arial.ttf.
                            spstr_title.setSpan(new TypefaceSpan(MainActivity.this, "arial.ttf"), 0, note.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holidayMsgTv.setText(spstr_title);
                        } else {
                            // Refreshed here so the badge reflects items the ShoppingCart
                            // singleton kept from earlier visits.
                            setShoppingCartIcon();
                            // Nested inside the holiday callback, so the menu day is only
                            // requested once the day is known not to be a holiday.
                            ParseCloud.callFunctionInBackground("getDayForMenuQuery", new HashMap<String, Object>(), new FunctionCallback<HashMap<String, Object>>() {
                                public void done(HashMap<String, Object> result, ParseException e) {
                                    // The spinner is hidden before branching, so success and
                                    // error paths all clear it.
                                    hideProgressSpinner();
                                    if (e == null) {
                                        try {
                                            mAvailableDay = (String)result.get("day");
                                            mNote = (String)result.get("note");
                                            // The timestamp string must match
                                            // Globals.DATE_FORMATTER; a mismatch is rethrown as
                                            // RuntimeException rather than handled.
                                            mServerTime = Globals.DATE_FORMATTER.parse((String)result.get("timestamp"));
                                            mIsOpen = (Boolean)result.get("isOpen");
                                            mMessage = (String)result.get("message");
                                            // The menu is loaded with the dish type selected at
                                            // this moment; later type changes only update the
                                            // adapter.
                                            getMenu(mAvailableDay, mSelectedDishType, mIsOpen, mMessage, mNote, mServerTime);
                                        } catch (java.text.ParseException parseEx) {
                                            throw new RuntimeException(parseEx);
                                        }
                                    } else {
                                        handleParseException(e);
                                    }
                                }
                            });
                        }
                    } else if(e.getCode() == ParseException.CONNECTION_FAILED) {
                        jumpToNetworkErrActivity();
                    } else {
                        hideProgressSpinner();
                        handleParseException(e);
                    }
                }
            });
        }
    }

    // Several buttons in the Navigation Drawer share this click callback;
    // the clicked view's id tells them apart.
    public void naviTo(View v) {
        selectItem(v.getId());
        mDrawer.closeDrawers();
    }

    /**
     * Maps a drawer button id to the screen it opens; unknown ids do nothing.
     */
    private void selectItem(int id) {
        switch(id){
            case R.id.iborders:
                Intent i_ordersActivity = new Intent(this, OrderActivity.class);
                startActivity(i_ordersActivity);
                break;
            case R.id.iblocations:
                Intent i_locationsActivity = new Intent(this, ServiceLocationsActivity.class);
                startActivity(i_locationsActivity);
                break;
            case R.id.ibhours:
                Intent i_hoursActivity = new Intent(this, HoursActivity.class);
                startActivity(i_hoursActivity);
                break;
            case R.id.ibmessages:
                Intent i_contactActivity = new Intent(this, ContactActivity.class);
                startActivity(i_contactActivity);
                break;
            case R.id.ibuser:
                Intent i_userActivity = new Intent(this, UserActivity.class);
                startActivity(i_userActivity);
                break;
            case R.id.iblogout:
                // Need to clear the shopping cart before logging out
                if (!ShoppingCart.getInstance().isEmpty()) {
                    ShoppingCart.getInstance().clearItems();
                    setShoppingCartIcon();
                }
                ParseUser.logOut();
                Intent intent = new Intent(this, ParseLoginActivity.class);
                // Started for a result so onActivityResult can close the drawer; only the result
                // code is checked there, not request code 0.
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the change of selection in Dish Type toggle button
     * Note: implementation of OnCheckedChangeListener interface
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id keeps the previous dish type but still refreshes the adapter below.
        switch(checkedId){
            case R.id.rice_btn:
                mSelectedDishType = "rice";
                break;
            case R.id.noodle_btn:
                mSelectedDishType = "noodle";
                break;
            case R.id.drink_btn:
                mSelectedDishType = "drink";
                break;
            case R.id.other_btn:
                mSelectedDishType = "other";
                break;
            default:
                break;
        }

        // Update the adapter with the new selection and redraw the MenuListView
        mMenuAdapter.setDishType(mSelectedDishType);
        // No server query follows a type change, because the query in getMenu filters Dish rows
        // only by day, not by type.
        mMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the reconnect button click
     */
    public void reconnect(View v) {
        // Re-runs the whole resume sequence: network check, update check, holiday check and menu
        // load.
        onResume();
    }

    /*
     * Opens the side nav drawer from the home button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The home button shows the ic_menu indicator set in onCreate, so it opens the drawer
            // instead of navigating up.
            case android.R.id.home:
                mDrawer.openDrawer(Gravity.LEFT);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back launches the home screen instead of calling super, so this activity is not finished
        // by a back press.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode ==RESULT_OK) {
            // User has logged in or signed up
            // Close the "user settings" drawer
            if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
                mDrawer.closeDrawer(Gravity.LEFT);
            }
        }
    }

    /*
     *  Adds a dish to the shopping cart
     */
    public void incrementOrder(View v) {
        final ListView menuListView =  (ListView) findViewById(R.id.menuListView);
        // Finds the list row holding the tapped button; INVALID_POSITION means the view is not
        // inside the list, and then only the cart icon is refreshed.
        int pos = menuListView.getPositionForView(v);
        if (pos != ListView.INVALID_POSITION) {
            String name = mMenuAdapter.getDishName(pos);
            ShoppingCart.getInstance().addItem(name);
            // Only that row's label is rewritten, using the quantity the cart reports after
            // adding.
            updateOrderQuantityLabel(menuListView, pos, ShoppingCart.getInstance().getQuantityForDish(name));
        }
        setShoppingCartIcon();
    }

    /*
     *  Decrements the quantity of a dish in the shopping cart
     */
    public void decrementOrder(View v) {
        final ListView menuListView =  (ListView) findViewById(R.id.menuListView);
        int pos = menuListView.getPositionForView(v);
        if (pos != ListView.INVALID_POSITION) {
            String name = mMenuAdapter.getDishName(pos);
            ShoppingCart.getInstance().removeItem(name);
            // The label shows whatever quantity ShoppingCart reports after removeItem, so its
            // handling of a dish already at zero decides what appears.
            updateOrderQuantityLabel(menuListView, pos, ShoppingCart.getInstance().getQuantityForDish(name));
        }
        setShoppingCartIcon();
    }

    public void startCheckOut(View v) {
        // Check if network is available
        if(!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
        } else {
            // An empty cart stops here with a toast, before the spinner or any network call.
            if(ShoppingCart.getInstance().isEmpty()) {
                makeShortToast("Your shopping cart is now empty.");
                return;
            }
            showProgressSpinner();
            // Business hours are judged on the server's time from getServerTime, so the device
            // clock setting does not matter.
            ParseCloud.callFunctionInBackground("getServerTime", new HashMap<String, Object>(), new FunctionCallback<String>() {
                public void done(String s, ParseException e) {
                    hideProgressSpinner();
                    if (e == null) {
                        try {
                            Date currentTime = Globals.DATE_FORMATTER.parse(s);
                            if (!Globals.inBusinessHour(currentTime)) {
                                Toast toast = Toast.makeText(MainActivity.this, "Sorry. We are closed now.", Toast.LENGTH_LONG);
                                toast.show();
                                // Outside hours the cart is emptied, the list redrawn and the cart
                                // icon reset before returning.
                                ShoppingCart.getInstance().clearItems();
                                mMenuAdapter.notifyDataSetChanged();
                                setShoppingCartIcon();
                                return;
                            } else {
                                Intent i_checkOutActivity = new Intent(MainActivity.this, CheckoutActivity.class);
                                startActivity(i_checkOutActivity);
                            }
                        } catch (java.text.ParseException parseEx) {
                            throw new RuntimeException(parseEx);
                        }
                    } else {
                        handleParseException(e);
                    }
                }
            });
        }
    }

    /*
     *  Helper function to update the quantity number of a dish in shopping cart
     */
    private void updateOrderQuantityLabel(ListView menuListView, int pos, int number) {
        // getChildAt takes an index among visible rows, so the adapter position is shifted by the
        // first visible one, e.g. position 12 with first visible 10 gives child 2; an off-screen
        // row gives null and is skipped.
        View row = menuListView.getChildAt(pos - menuListView.getFirstVisiblePosition());
        if(row != null) {
            TextView quantity = (TextView) row.findViewById(R.id.orderNumTextView);
            quantity.setText(Integer.toString(number));
            View viewCart = findViewById(R.id.viewCart);
            // The one-second Tada animation on viewCart runs only when a visible row was updated.
            YoYo.with(Techniques.Tada)
                    .duration(1000)
                    .playOn(viewCart);
        }
    }

    /*
     *  Resets the quantity numbers to zero for all menu items and clear items from ShoppingCart singleton class
     */
    private void clearShoppingCart() {
        final ListView menuListView =  (ListView) findViewById(R.id.menuListView);
        // Only rows that currently exist as list children are reset; the cart itself is then
        // cleared in full.
        for(int i = 0; i < menuListView.getChildCount(); i++) {
            TextView quantity =  (TextView) menuListView.getChildAt(i).findViewById(R.id.orderNumTextView);
            if(!quantity.getText().equals("0")) {
                quantity.setText("0");
            }
        }
        ShoppingCart.getInstance().clearItems();
        setShoppingCartIcon();
    }

    /*
     * Sets the response of Navigation Drawer
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Returning true tells NavigationView the selection was handled; screen changes
                // come from naviTo, not this listener.
                menuItem.setChecked(true);
                mDrawer.closeDrawers();
                return true;
            }
        });
    }

    /*
     * helper method to show correct shopping cart icon which indicates empty cart
     * vs cart with items
     */
    private void setShoppingCartIcon() {
        if(ShoppingCart.getInstance().isEmpty()) {
            mImageButtonShoppingCart.setImageResource(R.mipmap.cart_empty);
            // The count badge is hidden for an empty cart rather than showing 0.
            mItemCountTextView.setVisibility(View.GONE);
        } else {
            mImageButtonShoppingCart.setImageResource(R.mipmap.cart_full);
            mItemCountTextView.setText(String.valueOf(ShoppingCart.getInstance().numItems()));
            mItemCountTextView.setVisibility(View.VISIBLE);
        }
    }

    private void getMenu(String availableDay, String type, boolean isOpen, String message, String note, Date currentTime) {
        // The server's note becomes the toolbar title.
        changeTitle(note);

        mMenuAdapter.setCurrentTime(currentTime);
        mMenuAdapter.setMessage(message);
        // Flips view-only only when it disagrees with isOpen, e.g. closed while the adapter is
        // editable sets view-only true and redraws; when they already agree nothing is redrawn.
        if(isOpen && mMenuAdapter.inViewOnlyMode() || !isOpen && !mMenuAdapter.inViewOnlyMode()) {
            mMenuAdapter.setViewOnly(!isOpen);
            mMenuAdapter.notifyDataSetChanged();
        }
        ParseQuery<ParseObject> menuQuery = ParseQuery.getQuery("Dish");
        // Keeps Dish rows whose available_days matches the server's day string, sorted by Ranking
        // ascending so list order follows rank.
        menuQuery.whereEqualTo("available_days", availableDay);
        menuQuery.orderByAscending("Ranking");
        getMenuHelper(menuQuery, true, currentTime, true);
    }

    // Checks if menu should be fetched from the server instead of the cache
    private boolean fetchMenuFromServer(Date currentTime) {
        SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String lastUpdated = settings.getString("MENU_LAST_UPDATED", null);
        boolean updateMenu = false;
        // A missing stored timestamp or an empty Menu forces a fetch no matter how recent the last
        // one was.
        if (lastUpdated == null || Menu.getInstance().numberOfDishes() == 0) {
            updateMenu = true;
        } else {
            Date lastUpdatedTime;
            try {
                lastUpdatedTime = Globals.DATE_FORMATTER.parse(lastUpdated);
            } catch (java.text.ParseException e) {
                // An unparsable stored timestamp is rethrown unchecked instead of forcing a fetch.
                throw new RuntimeException(e);
            }
            Calendar pastCal = new GregorianCalendar();
            pastCal.setTime(lastUpdatedTime);
            Calendar curCal = new GregorianCalendar();
            curCal.setTime(currentTime);
            // After 24 hours or more, update unless the last update was on a Friday at or after 11am
            // and no more than 72 hours ago
            long hourDiff = TimeUnit.HOURS.convert(currentTime.getTime() - lastUpdatedTime.getTime(), TimeUnit.MILLISECONDS);
            if(hourDiff >= 24) {
                // A Friday update at or after 11:00 stays valid up to 72 hours, e.g. Friday 12:00
                // to Monday 12:00.
                if(pastCal.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY || pastCal.get(Calendar.HOUR_OF_DAY) < 11 || hourDiff > 72) {
                    updateMenu = true;
                }
            } else {
                // check whether we are still in the same time interval
                int lastUpdatedHour = pastCal.get(Calendar.HOUR_OF_DAY);
                int currentHour = curCal.get(Calendar.HOUR_OF_DAY);
                int lastUpdatedDay = pastCal.get(Calendar.DAY_OF_WEEK);
                int currentDay = curCal.get(Calendar.DAY_OF_WEEK);
                // Under 24 hours apart, e.g. Tuesday 10:00 to Tuesday 12:00 crosses from the
                // before-11 band into 11 to 13 and needs a fetch, while Tuesday 23:00 to Wednesday
                // 09:00 is skipped since the last update was after 11 and now is before it.
                if(lastUpdatedDay == currentDay) {
                    // On Sunday and Saturday, a same-day update is never repeated.
                    if(currentDay != Calendar.SUNDAY && currentDay != Calendar.SATURDAY && !inSameTimeInterval(lastUpdatedHour, currentHour)) {
                        updateMenu = true;
                    }
                } else {
                    if (lastUpdatedHour < 11 || currentHour >= 11) {
                        // On a new day, skip the update only when the last update was at or after 11am and it is now before 11am
                        updateMenu = true;
                    }
                }
            }
        }
        return updateMenu;
    }

    private void getMenuHelper(ParseQuery<ParseObject> menuQuery, final boolean updateMenu, final Date updateTime, final boolean useNetwork) {
        // Runs the query in the background; results replace the Menu singleton's contents in query
        // order and the adapter is then told to redraw.
        menuQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> dishes, ParseException e) {
                if (e == null) {
                    // An empty result leaves the previously loaded Menu in place.
                    if(dishes.isEmpty()) {
                        hideProgressSpinner();
                    } else {
                        // replace the menu with the fetched dishes and update the UI
                        Menu.getInstance().clearMenu();
                        for (int i = 0; i < dishes.size(); i++) {
                            Menu.getInstance().addDish(dishes.get(i));
                        }
                        mMenuAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A connection failure only shows a toast, keeping whatever menu was already
                    // loaded.
                    if(e.getCode() == ParseException.CONNECTION_FAILED) {
                        makeToast("Failed to update menu from network!");
                    } else {
                        handleParseException(e);
                    }
                }
            }
        });
    }

    /**
     * Splits the day into three hour bands, before 11, 11 to 13, and 14 onward, and is true when
     * both hours share one, e.g. 12 and 13 match while 13 and 14 do not.
     */
    private boolean inSameTimeInterval(int lastUpdatedHour, int currentHour) {
        return (lastUpdatedHour < 11 && currentHour < 11) ||
                (lastUpdatedHour >= 14 && currentHour >= 14) ||
                (lastUpdatedHour >=11 && lastUpdatedHour < 14 && currentHour >= 11 && currentHour < 14);
    }
}
