/*
 * Runs the checkout screen. It shows the cart rows with plus and minus controls, the subtotal, tax
 * and total, a pickup-location spinner filled from Parse "ServiceLocation" objects, a phone field
 * and a masked card number. onResume reloads the locations and refreshes the phone and card from
 * the current user, and onActivityResult builds a Stripe Card from what the card editor returns. A
 * checkout first checks business hours against server time, then asks for confirmation.
 * checkOrderInfo validates the order, submitOrder builds the request parameters, and processOrder
 * sends them to a Cloud function. mStripeCard and mCurrentLocationId are shared between these
 * lifecycle callbacks and the order path.
 */
package com.ixrotix.hungrysd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends HungryBaseActivity
{
    /**
     * Shows the card as twelve asterisks plus its last four digits. When it has text, that text is
     * handed to the card editor.
     */
    private TextView mCardNumberView;
    private Button   mConfirmButton;
    private Button   mCancelButton;
    private Spinner  mLocationSpinner;
    /**
     * Holds object ids parallel to the spinner entries, so spinner position i maps to
     * mLocationIds.get(i). The list is rebuilt on every onResume query.
     */
    private ArrayList<String> mLocationIds = new ArrayList<String>();
    /**
     * First loaded from preferences in onResume, then overwritten by the spinner listener.
     * submitOrder saves it as the last order location.
     */
    private String   mCurrentLocationId;

    /**
     * Key into the activity-private preferences returned by getPreferences.
     */
    private final String LAST_ORDER_LOCATION = "last_order_location";

    /**
     * Stays null until the card editor returns RESULT_OK. While set, it takes priority over the
     * stored last four digits when showing the card and when choosing whether to create a Stripe
     * token.
     */
    private Card    mStripeCard = null;

   /**
    * Wires the views and the cart adapter, then fills the price labels from the current cart.
    * Locations, phone and card are filled later in onResume.
    */
   @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_checkout_activity);
        setupToolBar(toolbar, "CHECKOUT", "");

        setHomeAsUpIndicator(R.drawable.ic_back);

        // Initialize the text view for credit card
        mCardNumberView = (TextView) findViewById(R.id.secreteCardNumber);

        LinearLayout cardLayout = (LinearLayout) findViewById(R.id.cardLayout);
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CheckoutActivity.this, UserInfoEditorActivity.class);
                Bundle b = new Bundle();
                b.putString("BarTitle", "CHANGE CREDIT CARD");
                b.putString("EditorName", "editorCreditCard");
                // Passes the masked number only when one is shown, so the editor can tell an
                // existing card from none.
                if (mCardNumberView.getText().length() > 0)
                        b.putString("SecretCardNumber", mCardNumberView.getText().toString());

                intent.putExtras(b);
                // GET_CARD_REQUEST is what onActivityResult checks to read the returned card fields.
                CheckoutActivity.this.startActivityForResult(intent, UserInfoEditorActivity.GET_CARD_REQUEST);
            }
        });

        mLocationSpinner = (Spinner)findViewById(R.id.locationSpinner);
        mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mLocationIds directly, which relies on the adapter and the
                // id list being built in the same loop.
                mCurrentLocationId = mLocationIds.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ListView orderView = (ListView) findViewById(R.id.orderListView);
        orderView.setAdapter(new ShoppingCartAdapter(this));

        // fix the height of the ListView so that it doesn't scroll
        setListViewHeightBasedOnChildren(orderView);

        EditText phoneEdit = (EditText) findViewById(R.id.phoneEditText);
        // Reformats digits as the user types. checkOrderInfo accepts the resulting "(ddd)
        // ddd-dddd" form as is and reparses anything else.
        phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mConfirmButton = (Button) findViewById(R.id.checkoutButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);

        showPrice();
    }

    /**
     * Sizes the ListView to the full height of all its rows, so it can sit inside a scrolling
     * parent without scrolling itself. For example, 3 rows of 60px with 2px dividers gives 3*60 +
     * 2*2 = 184px. An empty adapter yields 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)    // pre-condition
            return;

        int totalHeight = 0;
        // Rows are measured with the list's current width and an UNSPECIFIED mode, so each row
        // reports its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            // Passes the previous row back as the convert view, so the adapter may reuse one view
            // for every measurement.
            listItem = listAdapter.getView(i, listItem, listView);
            // Layout params are set only on the first row, because a reused view keeps them for
            // the later iterations.
            if (i == 0)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n-1 dividers between them. Math.max keeps the count at zero rather than -1
        // for an empty adapter.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Runs each time the screen comes back, including after the card editor closes. The location
     * list loads asynchronously, while the phone and card fields are refreshed immediately.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // merge the same dishes
        ShoppingCart.getInstance().compact();

        // update locations
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // Defaults to an empty string, so the equals check against object ids below never sees
        // null.
        mCurrentLocationId = settings.getString(LAST_ORDER_LOCATION, "");

        // query all of the service location descriptions
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ServiceLocation");
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("description");
        // Only the description is fetched, because the object id comes with every result anyway.
        query.selectKeys(keys);
        query.findInBackground(new FindCallback<ParseObject>(){
            @Override
            public void done(List<ParseObject> locations, ParseException e)
            {
                if (e != null)
                {
                    // On a failed query the spinner keeps whatever adapter it already had.
                    handleParseException(e);
                    return;
                }

                // build the list
                ArrayList<String> buildings = new ArrayList<String>();
                // Cleared and refilled in the same order as buildings, which keeps spinner
                // positions aligned with ids.
                mLocationIds.clear();
                int selectedIdx = -1;

                for (int i = 0; i < locations.size(); i ++)
                {
                    ParseObject obj = locations.get(i);
                    String id = obj.getObjectId();
                    mLocationIds.add(id);
                    buildings.add(obj.getString("description"));

                    // For example, if the saved id belongs to the third object returned,
                    // selectedIdx becomes 2 and that entry is preselected.
                    if (mCurrentLocationId.equals(id))
                        selectedIdx = i;
                }

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                        CheckoutActivity.this, R.layout.simple_spinner_item, buildings);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Once the new adapter and selection are applied, the selection listener replaces
                // mCurrentLocationId with the id at the chosen position.
                mLocationSpinner.setAdapter(spinnerAdapter);

                // set the latest selected item
                if (selectedIdx != -1)
                    mLocationSpinner.setSelection(selectedIdx);
                else
                    mLocationSpinner.setSelection(0);
            }
        });

        // update the phone text if it exists
        EditText phoneEdit = (EditText) findViewById(R.id.phoneEditText);

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
        {
            // A missing current user is reported through the shared handler as an invalid session.
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
        }
        else
        {
            String phone = user.getString("phone");
            if (phone != null && !phone.isEmpty())
                phoneEdit.setText(phone);

            // update user credit card
            String last4 = user.getString("creditCardLast4Digits");
            // A card entered this session wins over the stored digits. With neither, only a hint
            // is shown.
            if (mStripeCard != null)
                mCardNumberView.setText("************" + mStripeCard.getLast4());
            else if (last4 != null)
                mCardNumberView.setText("************" + last4);
            else
                mCardNumberView.setHint("Credit Card Not Set");
        }
    }

    /**
     * Only the card-editor result is handled. Missing month or year extras default to 1. Because
     * onResume runs after this callback, the blank set on cancel is then replaced by the masked
     * number from mStripeCard or the stored digits, if either exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == UserInfoEditorActivity.GET_CARD_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                String cardNumber = data.getStringExtra("cardNumber");
                int expMonth      = data.getIntExtra("expMonth", 1);
                int expYear       = data.getIntExtra("expYear", 1);
                String cvc        = data.getStringExtra("cvc");
                mStripeCard = new Card(cardNumber, expMonth, expYear, cvc);
                mCardNumberView.setText("************" + mStripeCard.getLast4());
            }
            else
            {
                mCardNumberView.setText("");
            }
        }
    }

    /**
     * Click handler for the confirm button. callFunction is synchronous, so it blocks the calling
     * thread until the server time arrives. Business hours are checked against server time, not
     * the device clock. When closed, the cart is emptied and the user is sent back to the menu.
     */
    public void checkOut(View v)
    {
        // check the store business hour
        try
        {
            String timestamp = ParseCloud.callFunction("getServerTime", new HashMap<String, String>());
            try
            {
                // The timestamp must match Globals.DATE_FORMATTER. A mismatch is rethrown as an
                // unchecked exception.
                Date currentTime = Globals.DATE_FORMATTER.parse(timestamp);
                if (!Globals.inBusinessHour(currentTime))
                {
                    Toast toast = Toast.makeText(CheckoutActivity.this, "Sorry. We are closed now.", Toast.LENGTH_LONG);
                    toast.show();
                    ShoppingCart.getInstance().clearItems();
                    backToMenu();
                    return;
                }
            }
            catch (java.text.ParseException e)
            {
                throw new RuntimeException(e);
            }
        }
        catch (ParseException e)
        {
            handleParseException(e);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Place order now?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // checkOrderInfo returns true when it found an error, so the order is
                        // submitted only on false.
                        if (!checkOrderInfo())  // no error
                        {
                            submitOrder();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        builder.create().show();
    }

    /**
     * Requires a network connection. The buttons are disabled and the progress spinner is shown
     * before the card step, and they are restored only by the Stripe error callback or by
     * processOrder's callback.
     */
    private void submitOrder()
    {
        if (!isNetworkAvailable()) {
            showNetworkErrorDialog();
            return;
        }

        JSONArray details = new JSONArray();
        // create the order detail information
        try
        {
            // Compacting first makes each dish name appear once, so quantity looked up by name
            // matches the row being built.
            ShoppingCart.getInstance().compact();
            for (int i = 0; i < ShoppingCart.getInstance().numDishes(); i ++)
            {
                JSONObject dish = new JSONObject();
                String dishName = ShoppingCart.getInstance().getDishName(i);
                int quantity = ShoppingCart.getInstance().getQuantityForDish(dishName);

                dish.put("dishName", dishName);
                dish.put("dishQty", quantity);
                // Each entry looks like {"dishName", "dishQty", "dishUnitPrice", "providedBy",
                // "chineseName"}, with price and names taken from the Menu singleton.
                dish.put("dishUnitPrice", Menu.getInstance().getPrice(dishName));
                dish.put("providedBy", Menu.getInstance().getRestaurantName(dishName));
                dish.put("chineseName", Menu.getInstance().getChineseName(dishName));

                details.put(dish);
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e.getMessage());
        }

        // update the last order location
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        String last_location = settings.getString(LAST_ORDER_LOCATION, "");
        // if it is the first order or if the location is changed, just update the last order location
        if ( last_location.equals("")                        ||
             ( !last_location.equals(mCurrentLocationId))    )
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(LAST_ORDER_LOCATION, mCurrentLocationId);
            // commit writes synchronously before the order request is built.
            editor.commit();
        }

        final BigDecimal total = ShoppingCart.getInstance().getTotalPrice();
        final HashMap<String, Object> params = new HashMap<String, Object>();
        final ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
        {
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
        }
        else
        {
            params.put("orderDetails", details.toString());
            params.put("user", user.getObjectId());
            params.put("phone", user.getString("phone"));
            // subtotal is sent as the BigDecimal, while tax and total are converted to doubles.
            params.put("subtotal", total);
            // Float.toString turns the rate into the decimal text "0.0775", so the BigDecimal
            // multiply is exact. A 20.00 subtotal gives tax 1.55 and total 21.55.
            params.put("tax", total.multiply(new BigDecimal(Float.toString(0.0775f))).doubleValue() );
            params.put("total", total.multiply(new BigDecimal(Float.toString(1.0775f))).doubleValue() );
            // Sends the spinner's visible description text, not the location object id.
            params.put("orderLocation", mLocationSpinner.getSelectedItem().toString());
            params.put("name", user.getString("name"));

            // Now check the credit card information, first put the credit card information
            // into the parameter if the information has not been specified before
            showProgressSpinner();
            setConfirmCancelButtonsEnabled(false);

            String last4 = user.getString("creditCardLast4Digits");

            // A new Stripe token is made when the user has no stored last-4 digits, or when a card
            // entered here has last four digits that do not match them. Otherwise the stored
            // customerId is used.
            if (last4 == null ||
                (mStripeCard != null && mStripeCard.getLast4() != last4))
            {
                Stripe stripe = new Stripe(this);
                // Tokenizing is asynchronous. On success the token id is added to the same params
                // map before processOrder runs. On error the UI is unlocked.
                stripe.createToken(
                        mStripeCard,
                        this.getString(R.string.stripe_key),
                        new TokenCallback() {
                            public void onSuccess(Token token) {
                                // Send token to your server
                                params.put("token", token.getId());
                                processOrder(params);
                            }

                            public void onError(Exception error) {
                                // Show localized error message
                                handleError("Card Validation Error", error.getLocalizedMessage());
                                hideProgressSpinner();
                                setConfirmCancelButtonsEnabled(true);
                            } } );
            }
            else
            {
                // Reuses the stored Stripe customer, and no token is sent.
                params.put("customerId",  user.getString("customerId"));
                processOrder(params);
            }
        }
    }

    /**
     * Calls the "processOrder_android" Cloud function in the background. The callback always hides
     * the progress spinner and re-enables the buttons first. A connection failure shows the
     * network dialog with no toast. Any other error becomes either an out-of-stock message or a
     * card message. Success clears the cart and opens the order screen.
     */
    private void processOrder(HashMap<String, Object> params)
    {
        ParseCloud.callFunctionInBackground("processOrder_android", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean success, ParseException e) {
                hideProgressSpinner();
                setConfirmCancelButtonsEnabled(true);

                String msg;
                if (e != null)
                {
                    if (e.getCode() == ParseException.CONNECTION_FAILED)
                    {
                        showNetworkErrorDialog();
                        return;
                    }

                    Pattern error_pattern = Pattern.compile("\\[.*\".*\".*\\]");
                    Matcher error_matcher = error_pattern.matcher(e.getMessage());
                    // An error message made entirely of a bracketed list holding dish names in
                    // double quotes is treated as the out-of-stock list.
                    if (error_matcher.matches())  //  out of stock exception
                    {
                        // Pulls out each double-quoted substring. For ["A","B","C"], the loop adds
                        // ", B" and the tail adds " and C", giving "Sorry! A, B and C are out of
                        // stock."
                        final Pattern pattern = Pattern.compile("\"([^\"]*)\"");
                        final Matcher matcher = pattern.matcher(e.getMessage());
                        ArrayList<String> out_of_stock_dishes = new ArrayList<String>();

                        while (matcher.find())
                        {
                            // group() includes the surrounding quotes, which the next line strips.
                            String dish = matcher.group();
                            dish = dish.replace("\"", "");
                            out_of_stock_dishes.add(dish);
                        }

                        // build a string for this information
                        msg = "Sorry! " + out_of_stock_dishes.get(0);
                        for (int i = 1; i < out_of_stock_dishes.size() - 1; i ++)
                        {
                            msg += ", " + out_of_stock_dishes.get(i);
                        }
                        if (out_of_stock_dishes.size() > 1)
                            msg += " and " + out_of_stock_dishes.get(out_of_stock_dishes.size() - 1);

                        msg += " are out of stock.";
                    }
                    else
                    {
                        // something wrong with either the user account or the credit card info
                        msg = "Please check your credit card information";
                    }
                }
                else
                {
                    msg = "Thank you for your order!";
                    // The cart is cleared only after the server confirms the order.
                    ShoppingCart.getInstance().clearItems();
                    showNewOrder();
                }

                Toast toast = Toast.makeText(CheckoutActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    private void showNewOrder() {
        Intent intent = new Intent(this, OrderActivity.class);
        startActivity(intent);
    }

    private void backToMenu()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Display-only prices computed with float rates. A 20.00 subtotal shows tax 1.55 and total
     * 21.55 after the formatter rounds. The amounts actually sent are computed separately in
     * submitOrder.
     */
    private void showPrice()
    {
        TextView tvSubtotalValue = (TextView) findViewById(R.id.tvSubtotalValue);
        TextView tvTaxValue = (TextView) findViewById(R.id.tvTaxValue);
        TextView tvTotalValue = (TextView) findViewById(R.id.tvTotalValue);

        double total = ShoppingCart.getInstance().getTotalPrice().doubleValue();

        // use the local amount currency representation in the United States
        tvSubtotalValue.setText(Globals.PRICE_FORMATTER.format(total));
        // here we use the 7.75% tax rate
        tvTaxValue.setText(Globals.PRICE_FORMATTER.format(total * (0.0775f) ) );
        tvTotalValue.setText(Globals.PRICE_FORMATTER.format(total * (1.0775f) ) );
    }

    /**
     * The child index is relative to the first visible row. When the row is not currently a child,
     * neither the label nor the prices are updated.
     */
    private void updateOrderLabels(ListView orderListView, int pos, int number)
    {
        View row = orderListView.getChildAt(pos - orderListView.getFirstVisiblePosition());
        if (row != null)
        {
            TextView quantity = (TextView) row.findViewById(R.id.itemQty);
            quantity.setText(Integer.toString(number));

            showPrice();
        }
    }

    /**
     * Click handler for a row's plus button. getPositionForView maps the button to its row, and
     * that row position is used as the cart index, so cart order must match adapter order.
     */
    public void incrementOrder(View v)
    {
        ListView orderListView = (ListView) findViewById(R.id.orderListView);
        int pos = orderListView.getPositionForView(v);

        if (pos != ListView.INVALID_POSITION)
        {
            String name = ShoppingCart.getInstance().getDishName(pos);
            ShoppingCart.getInstance().addItem(name);
            updateOrderLabels(orderListView, pos, ShoppingCart.getInstance().getQuantityForDish(name));
        }
    }

    public void decrementOrder(View v)
    {
        ListView orderListView = (ListView) findViewById(R.id.orderListView);
        int pos = orderListView.getPositionForView(v);

        if (pos != ListView.INVALID_POSITION)
        {
            String name = ShoppingCart.getInstance().getDishName(pos);
            // The row stays in the list and its label shows whatever quantity the cart now
            // reports.
            ShoppingCart.getInstance().removeItem(name);

            updateOrderLabels(orderListView, pos, ShoppingCart.getInstance().getQuantityForDish(name));
        }
    }

    public void cancelOrder(View v) {
        // Display a dialog box to double check with the user
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("CANCELLATION");
        builder.setMessage("Are you sure to cancel this order?");
        // The positive slot is labelled NO and only dismisses. The negative slot, labelled YES,
        // empties the cart and returns to the menu.
        builder.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShoppingCart.getInstance().clearItems();

                backToMenu();
            }
        });

        builder.create().show();
    }

    /**
     * Returns true when any check fails. All checks run, and each failure overwrites title and
     * message, so the dialog shows the text of the last failing check. On success, the phone is
     * saved to the user if it changed. With no current user, it reports an invalid session and
     * returns true.
     */
    private boolean checkOrderInfo()
    {
        boolean err = false;
        String title = "";
        String message = "";

        // check the shopping cart
        if (ShoppingCart.getInstance().isEmpty())
        {
            title = "EMPTY ORDER";
            message = "You don't have anyting in your shopping cart.";
            err = true;
        }

        // check the credit card
        if (ParseUser.getCurrentUser() != null &&
            ParseUser.getCurrentUser().getString("creditCardLast4Digits") == null &&
            (mStripeCard == null || !mStripeCard.validateCard())
           )
        {
            title = "INVALID CREDIT CARD";

            if      (mStripeCard == null)               message = "You entered an empty card";
            else if (!mStripeCard.validateNumber())     message = "The card number that you entered is invalid";
            else if (!mStripeCard.validateExpiryDate()) message = "The expiration date that you entered is invalid";
            else if (!mStripeCard.validateCVC())        message = "The CVC code that you entered is invalid";
            else
                message = "The card details that you entered are invalid";

            err = true;
        }

        // check the pickup location
        if (mLocationSpinner.getSelectedItem() == null)
        {
            title = "NO PICKUP LOCATION";
            message = "Please choose a pickup location.";
            err = true;
        }

        // check the phone number
        EditText phone = (EditText) findViewById(R.id.phoneEditText);
        String phoneNumber = phone.getText().toString().trim();
        // Numbers already in "(ddd) ddd-dddd" form skip parsing. Others are parsed as US numbers
        // and rewritten in national format, for example "5551234567" becomes "(555) 123-4567".
        if (phoneNumber.length() == 0 || !phoneNumber.matches("^\\(\\d{3}\\)\\s\\d{3}-\\d{4}"))
        {
            try
            {
                PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber pn = pnu.parse(phoneNumber, "US");
                phoneNumber = pnu.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                phone.setText(phoneNumber);
            }
            catch (NumberParseException e)
            {
                title = "INVALID PHONE NUMBER";
                message = "Please provide a valid phone number.";
                err = true;
            }
        }

        if (err)
        {
            handleError(title, message);
        }
        else
        {
            // update the phone number in the parse account
            ParseUser user = ParseUser.getCurrentUser();
            if (user == null)
            {
                handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
                return true;
            }

            String phoneInDB = user.getString("phone");
            if (phoneInDB == null ||
                !phoneInDB.equals(phoneNumber))
            {
                user.put("phone", phoneNumber);
                // Saved in the background without waiting, so the order proceeds regardless of the
                // save result.
                user.saveInBackground();
            }
        }

        return err;
    }

    /**
     * Both buttons are locked together while payment is in flight, so neither a second submit nor
     * a cancel can start.
     */
    private void setConfirmCancelButtonsEnabled(boolean enable)
    {
        mConfirmButton.setEnabled(enable);
        mCancelButton.setEnabled(enable);
    }
}
