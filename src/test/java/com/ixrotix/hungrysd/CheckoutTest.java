/*
 * Runs the cart and checkout flow end to end in Robolectric against the backend. Presses on the
 * menu fill the ShoppingCart, the cart button opens CheckoutActivity, and checkout checks the card
 * and phone, charges through Stripe and stores an Order. Each test starts with an empty, compacted
 * cart, a signed-in user with a phone, and the clock at an open Monday morning. tearDown clears
 * the Stripe test token, sets billing back to unpaid, clears the clock and puts every dish whose
 * stock was changed back to 100.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.stripe.android.Stripe;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** Cart, checkout and placing an order, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private static final String KP = "Kung Pao Chicken Rice", MAPO = "Mapo Tofu Rice", BEEF = "Beef Noodle Soup";
    private final ShoppingCart cart = ShoppingCart.getInstance();
    /**
     * Object ids of dishes whose stock a test changed, so that tearDown can restore them; an id
     * can appear more than once when stock is called repeatedly.
     */
    private final List<String> stocked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cart.clearItems();
        cart.compact();
        Backend.signIn("{\"phone\":\"(858) 555-0123\"}");
        Backend.clock("2026-12-14T09:30:00"); // Monday, open
    }

    @After
    public void tearDown() throws Exception {
        Stripe.setPaidTokenForTest(null);
        Backend.run("setBillingPaid", "{\"paid\":false}");
        Backend.clock(null);
        for (String id : stocked) Backend.request("PUT", "classes/Dish/" + id, "{\"remaining\":100}"); // as seeded
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Rows are looked up by position among the ListView's attached children, so the row must be on
     * screen.
     */
    private static void click(ListView list, int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
    }

    /** The menu; presses + plus[i] times on rice row i (0 Kung Pao, 1 Mapo Tofu). */
    private static MainActivity menu(int... plus) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = m.findViewById(R.id.menuListView);
        // More than one attached row means the menu has loaded; pressing earlier would hit a
        // missing child.
        Backend.waitFor(() -> list.getChildCount() > 1);
        for (int i = 0; i < plus.length; i++)
            for (int k = 0; k < plus[i]; k++) click(list, i, R.id.incrementButton);
        return m;
    }

    private static int cartIcon(MainActivity m) {
        return shadowOf(((ImageView) m.findViewById(R.id.shoppingCartImageButton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The click only records the intent, so a CheckoutActivity is built from it by hand. The
     * method then waits until the location spinner has entries from the backend.
     */
    private static CheckoutActivity checkout(MainActivity m) {
        m.findViewById(R.id.viewCart).performClick();
        Backend.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        CheckoutActivity c = Robolectric.buildActivity(CheckoutActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        Backend.waitFor(() -> ((Spinner) c.findViewById(R.id.locationSpinner)).getCount() > 0);
        return c;
    }

    /**
     * The card is entered through UserInfoEditorActivity with request code 1. Its result is faked
     * with RESULT_OK and the card extras the editor would return.
     */
    private static void card(CheckoutActivity c, String number) {
        c.findViewById(R.id.cardLayout).performClick();
        ShadowActivity.IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
        assertEquals("1 " + UserInfoEditorActivity.class.getName(), r.requestCode + " " + r.intent.getComponent().getClassName());
        shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("cardNumber", number)
                .putExtra("expMonth", 12).putExtra("expYear", 2030).putExtra("cvc", "123"));
    }

    /** Checkout, OK to confirm; answers the latest dialog. */
    private static String order(CheckoutActivity c) {
        // Toasts are reset first so that toastAfterOrder sees only this order's toast. After OK,
        // the looper is idled and the newest dialog's title and message are returned as "title:
        // message".
        ShadowToast.reset();
        c.findViewById(R.id.checkoutButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return d.getTitle() + ": " + d.getMessage();
    }

    private static String toastAfterOrder(CheckoutActivity c) {
        order(c);
        // Waits for a toast because the reply to the placed order arrives asynchronously.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void stock(int remaining, String... names) throws Exception {
        JSONArray ds = Backend.find("classes/Dish", "{\"name\":{\"$in\":" + new JSONArray(Arrays.asList(names)) + "}}");
        for (int i = 0; i < ds.length(); i++) {
            // Each id is recorded before its PUT, so tearDown restores the stock even if a later
            // request fails.
            stocked.add(ds.getJSONObject(i).getString("objectId"));
            Backend.request("PUT", "classes/Dish/" + stocked.get(stocked.size() - 1), "{\"remaining\":" + remaining + "}");
        }
    }

    @Test
    public void menuPlusMinusCountDishAndSetCartIcon() {
        MainActivity m = menu(2, 1);
        ListView list = m.findViewById(R.id.menuListView);
        assertEquals(2, cart.getQuantityForDish(KP));
        assertEquals("2", text(list.getChildAt(0), R.id.orderNumTextView));
        assertEquals(R.mipmap.cart_full, cartIcon(m));
        // Two Kung Pao and one Mapo give a badge count of 3 and the full cart icon.
        assertEquals("3", text(m, R.id.tvItemCount));

        click(list, 0, R.id.decrementButton);
        click(list, 0, R.id.decrementButton);
        assertEquals(0, cart.getQuantityForDish(KP));
        assertEquals("0", text(list.getChildAt(0), R.id.orderNumTextView));
        click(list, 1, R.id.decrementButton);
        // With both dishes at zero, the icon is empty again and the badge is hidden.
        assertEquals(R.mipmap.cart_empty, cartIcon(m));
        assertEquals(View.GONE, m.findViewById(R.id.tvItemCount).getVisibility());
    }

    @Test
    public void startCheckOut_emptyAndClosedRefused_openStartsCheckout() throws Exception {
        MainActivity m = menu();
        ListView list = m.findViewById(R.id.menuListView);
        m.findViewById(R.id.viewCart).performClick();
        // With an empty cart, the button only shows this toast and opens no checkout.
        assertEquals("Your shopping cart is now empty.", ShadowToast.getTextOfLatestToast());

        click(list, 0, R.id.incrementButton);
        // 12:30 on a weekday falls in the closed window: the cart is refused and emptied, the
        // spinner stays hidden and no activity is started.
        Backend.clock("2026-12-14T12:30:00");
        m.findViewById(R.id.viewCart).performClick();
        Backend.waitFor(() -> "Sorry. We are closed now.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cart.isEmpty());
        assertFalse(Backend.spinnerShown());
        assertNull(shadowOf(m).getNextStartedActivity());

        Backend.clock("2026-12-14T09:30:00");
        // The item is added again because the closed refusal emptied the cart.
        click(list, 0, R.id.incrementButton);
        checkout(m);
    }

    @Test
    public void checkoutRowsPricesPlacesPhoneCard_cancelEmptiesCart() throws Exception {
        JSONArray places = Backend.find("classes/ServiceLocation", "{}");
        JSONObject last = places.getJSONObject(1);
        MainActivity m = menu(2, 1);
        // Stores the second location's id as last_order_location, so the spinner must preselect
        // that location's description.
        m.getSharedPreferences("CheckoutActivity", 0).edit().putString("last_order_location", last.getString("objectId")).commit();
        CheckoutActivity c = checkout(m);
        ListView rows = c.findViewById(R.id.orderListView);
        ViewGroup kp = (ViewGroup) rows.getChildAt(0), mapo = (ViewGroup) rows.getChildAt(1);
        assertEquals(KP + " 2 1", text(kp, R.id.cartDishName) + " " + text(kp, R.id.itemQty) + " " + text(mapo, R.id.itemQty));
        // 2 × 9.99 + 8.99 = 28.97; tax is 28.97 × 0.0775 = 2.245, which rounds to 2.25; the total
        // is 31.22. The rate matches the 1.0775 factor checked on the stored order.
        assertEquals("$28.97 $2.25 $31.22", prices(c));
        mapo.getChildAt(4).performClick(); // +
        assertEquals("2", text(mapo, R.id.itemQty));
        // 19.98 + 2 × 8.99 = 37.96; tax 2.9419 rounds to 2.94; the total is 40.90.
        assertEquals("$37.96 $2.94 $40.90", prices(c));
        kp.getChildAt(2).performClick(); // -
        kp.getChildAt(2).performClick();
        assertEquals(0, cart.getQuantityForDish(KP));
        assertEquals("0", text(kp, R.id.itemQty));
        // The Kung Pao row stays with quantity 0 while the sums drop to 17.98, tax 1.39 and total
        // 19.37.
        assertEquals("$17.98 $1.39 $19.37", prices(c));

        Spinner s = c.findViewById(R.id.locationSpinner);
        assertEquals(3, s.getCount());
        // Each spinner entry must appear as a quoted string in the backend's location JSON.
        for (int i = 0; i < 3; i++) assertTrue(places.toString().contains("\"" + s.getItemAtPosition(i) + "\""));
        assertEquals(last.getString("description"), s.getSelectedItem());
        assertEquals("(858) 555-0123", text(c, R.id.phoneEditText));
        card(c, "4000 0566 5566 5556");
        // Only the last four digits of the card are shown.
        assertEquals("************5556", text(c, R.id.secreteCardNumber));

        c.findViewById(R.id.cancelButton).performClick();
        // The negative button of the cancel dialog empties the cart and returns to MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cart.isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    private static String prices(Activity c) {
        return text(c, R.id.tvSubtotalValue) + " " + text(c, R.id.tvTaxValue) + " " + text(c, R.id.tvTotalValue);
    }

    @Test
    public void placeOrder_errorsAndDeclinesStop_paidOrderIsStored() throws Exception {
        // Both dishes are stocked, so this order can be refused only for the card, the phone or
        // billing.
        stock(100, KP, MAPO);
        CheckoutActivity c = checkout(menu(2, 1));
        // The checks fail one by one: first no card, then a number the test expects to be invalid,
        // then a bad phone. None of them submits the order.
        assertEquals("INVALID CREDIT CARD: You entered an empty card", order(c));
        card(c, "4242424242424241");
        assertEquals("INVALID CREDIT CARD: The card number that you entered is invalid", order(c));
        card(c, "4242424242424242");
        TextView phone = c.findViewById(R.id.phoneEditText);
        phone.setText("abc");
        assertEquals("INVALID PHONE NUMBER: Please provide a valid phone number.", order(c));
        assertTrue(c.findViewById(R.id.checkoutButton).isEnabled()); // not submitted

        phone.setText("(858) 555-0123");
        // With a valid number but no Stripe test token, the card is declined.
        assertEquals("Card Validation Error: Your card was declined.", order(c));
        Stripe.setPaidTokenForTest("tok_test");
        // With a token but billing not yet marked paid, the order is refused with this toast.
        assertEquals("Please check your credit card information", toastAfterOrder(c));

        Backend.run("setBillingPaid", "{\"paid\":true}");
        assertEquals("Thank you for your order!", toastAfterOrder(c));
        assertTrue(cart.isEmpty());
        assertEquals(OrderActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        JSONObject o = Backend.find("classes/Order", "{\"user\":\"" + com.parse.ParseUser.getCurrentUser().getObjectId() + "\"}").getJSONObject(0);
        // The stored total is the subtotal times 1.0775, unrounded.
        assertEquals(28.97 * 1.0775, o.getDouble("total"), 1e-9);
        // The order details list each dish with its quantity, name and unit price, in cart order.
        assertEquals("[{\"dishQty\":2,\"dishName\":\"" + KP + "\",\"dishUnitPrice\":9.99},{\"dishQty\":1,\"dishName\":\""
                + MAPO + "\",\"dishUnitPrice\":8.99}]", o.getJSONArray("orderDetails").toString());
    }

    @Test
    public void outOfStockDishesAreNamed() throws Exception {
        // The token is set up front so that only stock can refuse this order.
        Stripe.setPaidTokenForTest("tok_test");
        MainActivity m = menu(1, 1);
        m.findViewById(R.id.noodle_btn).performClick();
        ListView list = m.findViewById(R.id.menuListView);
        // Switching to noodles reloads the list; the test waits until Beef Noodle Soup fills the
        // first row before pressing +.
        Backend.waitFor(() -> BEEF.equals(text(list.getChildAt(0), R.id.dishNameTextView)));
        click(list, 0, R.id.incrementButton);
        CheckoutActivity c = checkout(m);
        card(c, "4242424242424242");

        stock(0, KP, MAPO);
        // Two names are joined by "and"; three are joined by a comma and then "and". Each call
        // places the order again, so stock changes between calls take effect.
        assertEquals("Sorry! " + KP + " and " + MAPO + " are out of stock.", toastAfterOrder(c));
        stock(0, BEEF);
        assertEquals("Sorry! " + KP + ", " + MAPO + " and " + BEEF + " are out of stock.", toastAfterOrder(c));
    }
}
