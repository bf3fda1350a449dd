/*
 * Robolectric tests of the account screens against the local backend behind Backend. Each test
 * signs up a fresh user, opens UserActivity, UserInfoEditorActivity or UserPortraitActivity, and
 * drives it by clicks or direct handler calls. It then checks what the server stored, the toasts
 * and dialog titles shown, and the intents started or returned. Saves finish in background
 * callbacks, so checks that follow them wait on the main looper through Backend.waitFor. Stripe's
 * test hook decides whether card saves succeed, and the @After method clears it, so one test's
 * setting never reaches the next.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.*;

/** My account: the account screen, its editors, the portrait, the web pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A user with name, phone, card digits and birthday set, in Parse's REST date form. Noon UTC
     * keeps the calendar day at 07/04/1990 for zone offsets from -11 to +11 hours.
     */
    static final String FULL = "{\"name\":\"Ann\",\"phone\":\"(555) 555-1234\",\"creditCardLast4Digits\":\"4242\","
            + "\"birthday\":{\"__type\":\"Date\",\"iso\":\"1990-07-04T12:00:00.000Z\"}}";
    /**
     * VISA passes the Luhn check, unlike the number ending 4241 used below. CARD is the EditorName
     * that opens the card editor.
     */
    static final String VISA = "4242424242424242", CARD = "editorCreditCard";

    @After
    public void resetStripe() {
        Stripe.setPaidTokenForTest(null);
    }

    /**
     * Every call signs up a brand-new user, so no test sees another test's account fields.
     */
    static UserActivity account(String fields) throws Exception {
        Backend.signIn(fields);
        return Robolectric.setupActivity(UserActivity.class);
    }

    /** Row texts or hints, then the password button's and the e-mail arrow's visibility. */
    static String rows(Activity a, boolean hints) {
        // Joins the five row TextViews in order, each followed by "|", then appends the two
        // visibility ints with no separator. For example, VISIBLE (0) then GONE (8) ends the
        // string in "|08".
        String s = "";
        for (int id : new int[]{R.id.tvUserName, R.id.tvUserBirthday, R.id.tvUserPhone, R.id.tvUserEmail, R.id.tvUserCreditCard}) {
            TextView v = a.findViewById(id);
            s += (hints ? v.getHint() : v.getText()) + "|";
        }
        return s + a.findViewById(R.id.buttonChangePassword).getVisibility() + a.findViewById(R.id.ic_go_forEmail).getVisibility();
    }

    /**
     * Answers the intent the click started, or null when it started none, which the e-mail row
     * check relies on.
     */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Reads the user back from the server with the master key, so assertions see what was saved,
     * not the client's copy.
     */
    static JSONObject stored() throws Exception {
        return Backend.request("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null);
    }

    /**
     * Polls rather than reading once, because the toast appears only after a background save calls
     * back.
     */
    static void toast(String t) {
        Backend.waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String title() {
        // Prefixing "" makes the CharSequence title a String for equals, and makes a null title
        // the text "null".
        return "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    static UserInfoEditorActivity editor(String fields, String name, boolean fromCheckout) throws Exception {
        Backend.signIn(fields);
        var c = Robolectric.buildActivity(UserInfoEditorActivity.class,
                new Intent().putExtra("BarTitle", "EDIT").putExtra("EditorName", name));
        // The caller is set before setup, so the editor already sees CheckoutActivity as its
        // caller when it is created.
        if (fromCheckout) shadowOf(c.get()).setCallingActivity(new ComponentName(c.get(), CheckoutActivity.class));
        return c.setup().get();
    }

    static UserInfoEditorActivity type(UserInfoEditorActivity e, int field, String text) {
        ((EditText) e.findViewById(field)).setText(text);
        return e;
    }

    static UserInfoEditorActivity card(UserInfoEditorActivity e, String number) {
        String[] tags = {"cardNumber", number, "expDate", "12/30", "securityCode", "123"};
        // The tags array holds tag and text pairs, so i steps by 2 over three pairs, and each
        // field is found by tag inside the CreditCard view.
        for (int i = 0; i < 6; i += 2) ((EditText) e.findViewById(R.id.CreditCard).findViewWithTag(tags[i])).setText(tags[i + 1]);
        return e;
    }

    static void assertCardBack(Activity a) {
        var d = shadowOf(a).getResultIntent();
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == Activity.RESULT_OK);
        // The "12/30" typed by card() must come back as month 12 and year 2030, beside the
        // unchanged number and cvc.
        assertEquals(VISA + " 12 2030 123", d.getStringExtra("cardNumber") + " " + d.getIntExtra("expMonth", 0)
                + " " + d.getIntExtra("expYear", 0) + " " + d.getStringExtra("cvc"));
    }

    static void assertSignedOut(Activity a) {
        assertNull(ParseUser.getCurrentUser());
        // Signing out must both clear the current user and start the Parse login screen.
        assertEquals(ParseLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static void assertWebPage(Activity a, int button, String title, int url) {
        // Builds the web viewer from the intent the button started, then checks its title and that
        // it loaded the given url string resource.
        var w = Robolectric.buildActivity(WebViewerActivity.class, click(a, button)).setup().get();
        assertEquals(title, w.getActionBar().getTitle());
        assertEquals(a.getString(url), shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void accountShowsFieldsOrHints_nativeOrSocial() throws Exception {
        var a = account(FULL);
        // A username not starting with social_ shows in the e-mail row. The password button is
        // visible, and the e-mail arrow is gone, so clicking that row starts nothing.
        assertEquals("Ann|07/04/1990|(555) 555-1234|" + ParseUser.getCurrentUser().getUsername() + "|************4242|"
                + View.VISIBLE + View.GONE, rows(a, false));
        assertNull(click(a, R.id.btnUserEmail));
        // A social_ username flips both visibilities, shows only hints, and routes the e-mail row
        // to the e-mail editor. nanoTime keeps each such username unique on the shared server.
        a = account("{\"username\":\"social_xyz" + System.nanoTime() + "\"}");
        assertEquals("Name Not Set|Birthday Not Set|Phone# Not Set|Email Not Set|Credit Card Not Set|"
                + View.GONE + View.VISIBLE, rows(a, true));
        assertEquals("editorEmail", click(a, R.id.btnUserEmail).getStringExtra("EditorName"));
        var mail = "s" + System.nanoTime() + "@mail.example";
        // A social user who has an e-mail sees that address in the row.
        a = account("{\"username\":\"social_" + System.nanoTime() + "\",\"email\":\"" + mail + "\"}");
        assertEquals(mail, ((TextView) a.findViewById(R.id.tvUserEmail)).getText().toString());
    }

    @Test
    public void rowsOpenTheirEditorsAndWebPages() throws Exception {
        // Opening rows needs no stored fields, so an empty user is enough.
        var a = account("{}");
        assertEquals(UserPortraitActivity.class.getName(), click(a, R.id.ivUserPortrait).getComponent().getClassName());
        var opened = "";
        for (int row : new int[]{R.id.btnUserNickname, R.id.btnUserBirthday, R.id.btnUserPhone, R.id.btnUserCreditCard})
            opened += click(a, row).getStringExtra("EditorName") + " ";
        assertEquals("editorNickname editorBirthday editorPhone editorCreditCard ", opened);
        assertWebPage(a, R.id.buttonTermsOfService, "TERMS OF SERVICE", R.string.url_terms_of_service);
        assertWebPage(a, R.id.buttonDisclaimer, "DISCLAIMER", R.string.url_disclaimer);
    }

    @Test
    public void changePasswordSendsResetThenSignsOut_asLogoutDoes() throws Exception {
        var a = account("{}");
        click(a, R.id.buttonChangePassword);
        toast("Password reset instructions have been sent to your email");
        assertSignedOut(a);
        (a = account("{}")).logout(null);
        assertSignedOut(a);
    }

    @Test
    public void nicknameIsSaved() throws Exception {
        type(editor("{}", "editorNickname", false), R.id.etNickname, "Bob").saveNickname(null);
        toast("Name Updated Successfully");
        assertEquals("Bob", stored().getString("name"));
    }

    @Test
    public void birthdayIsPickedAndSaved() throws Exception {
        var e = editor("{}", "editorBirthday", false);
        // Saving before any date is picked is refused with a toast that is already shown, so no
        // wait is needed.
        e.saveBirthday(null);
        assertEquals("Invalid Birthday", ShadowToast.getTextOfLatestToast());
        click(e, R.id.etBirthday);
        // Idling lets the dialog fragment's transaction commit, so it can be found by its tag.
        ShadowLooper.idleMainLooper();
        var d = (DatePickerDialog) ((DialogFragment) e.getFragmentManager().findFragmentByTag("Datepickerdialog")).getDialog();
        // DatePicker months count from 0, so 6 is July and the stored date must read 07/04/1990.
        d.updateDate(1990, 6, 4);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        e.saveBirthday(null);
        toast("Birthdate Updated Successfully");
        var iso = stored().getJSONObject("birthday").getString("iso");
        // Parses the stored ISO instant and formats it with the app's birthday pattern in the
        // default zone.
        assertEquals("07/04/1990", HungryBaseActivity.DATE_FORMAT.format(Date.from(Instant.parse(iso))));
    }

    @Test
    public void emailIsCheckedAndSaved() throws Exception {
        // "ann@mail" must fail the editor's check at once, shown by the toast without waiting.
        var e = type(editor("{}", "editorEmail", false), R.id.etEmail, "ann@mail");
        e.saveEmail(null);
        assertEquals("Invalid Email Address", ShadowToast.getTextOfLatestToast());
        // A unique address keeps it from clashing with an e-mail that another test user already
        // holds.
        var good = "ann" + System.nanoTime() + "@mail.example";
        type(e, R.id.etEmail, good).saveEmail(null);
        toast("Email Updated Successfully");
        assertEquals(good, stored().getString("email"));
    }

    @Test
    public void phoneIsNormalisedAndSaved_unparsableIsRejected() throws Exception {
        var e = type(editor("{}", "editorPhone", false), R.id.etPhone, "phone?");
        e.savePhone(null);
        assertEquals("Invalid Phone Number", ShadowToast.getTextOfLatestToast());
        // Ten bare digits must be stored in the "(555) 555-1234" form.
        type(e, R.id.etPhone, "5555551234").savePhone(null);
        toast("Phone Number Updated Successfully");
        assertEquals("(555) 555-1234", stored().getString("phone"));
    }

    @Test
    public void cardIsDeclinedUnpaid_savedWhenPaid_thenForgotten() throws Exception {
        // With no paid token set, the card save must end in the "Card Validation Error" dialog.
        var e = card(editor("{}", CARD, false), VISA);
        e.saveCreditCard(null);
        Backend.waitFor(() -> "Card Validation Error".equals(title()));
        // Setting a paid test token lets the second save reach the server and store the card.
        Stripe.setPaidTokenForTest("tok_x");
        e.saveCreditCard(null);
        toast("Credit Card Saved Successfully");
        var user = stored();
        // The server keeps the last four digits and the brand, plus a customer id starting with
        // "cus_".
        assertEquals("4242 Visa", user.getString("creditCardLast4Digits") + " " + user.getString("creditCardType"));
        assertTrue(user.getString("customerId").startsWith("cus_"));
        // Unlinking must clear both card fields on the server.
        click(e, R.id.buttonUnlink);
        toast("Card Deleted Successfully");
        user = stored();
        assertTrue(user.isNull("creditCardLast4Digits") && user.isNull("creditCardType"));
    }

    @Test
    public void checkoutGetsTheCardBack() throws Exception {
        // The number ending 4241 fails the check digit, so backToCheckout shows "INVALID CARD"
        // instead of returning a card.
        var e = card(editor("{}", CARD, true), "4242424242424241");
        e.backToCheckout(null);
        assertEquals("INVALID CARD", title());
        card(e, VISA).backToCheckout(null);
        assertCardBack(e);
        (e = editor(FULL, CARD, true)).useDefaultCard(null);
        assertTrue(e.isFinishing() && shadowOf(e).getResultCode() == Activity.RESULT_CANCELED);
        (e = card(editor(FULL, CARD, true), VISA)).useNewCard(null);
        assertCardBack(e);
        (e = card(editor(FULL, CARD, true), VISA)).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertCardBack(e);
    }

    @Test
    public void pickedPortraitIsSavedAndShown() throws Exception {
        Backend.signIn("{}");
        var p = Robolectric.setupActivity(UserPortraitActivity.class);
        p.choosePortrait(null);
        var pick = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        var uri = Uri.parse("content://photos/1");
        // The shadow content resolver serves these decoded bytes at the uri that the delivered
        // result carries.
        shadowOf(p.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")));
        // Delivers the picker's answer to onActivityResult, as if the user had chosen the uri.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        toast("Portrait Updated Successfully");
        String url = stored().getJSONObject("picture").getString("url");
        ImageView iv = Robolectric.setupActivity(UserActivity.class).findViewById(R.id.ivUserPortrait);
        // Passes only when the account screen's portrait bitmap is one the image loader cached
        // under the stored file's url. This ties the displayed image to the saved file.
        Backend.waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
                ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) iv.getDrawable()).getBitmap())); // shown
    }
}
