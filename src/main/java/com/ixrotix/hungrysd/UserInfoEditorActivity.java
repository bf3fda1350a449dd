/*
 * Lets the signed-in user edit one profile value (email, name, birthday, phone or a payment card)
 * on a screen whose visible section is chosen by the "EditorName" extra. onCreate reads the extras
 * and calls selectEditor, which reveals one layout and sets its isVisible flag. onResume then
 * fills only that section from the current ParseUser, and the flags also steer
 * onOptionsItemSelected. Each save method checks the network, writes the field on the ParseUser
 * and saves it in the background, wrapped by the progress spinner. The card path first gets a
 * Stripe token, passes it to the "SaveCard" cloud function, and only then stores the last four
 * digits and card type on the user; when started for a result, card number, expiry and CVC go back
 * to the caller through setResult.
 */
package com.ixrotix.hungrysd;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as the DatePickerDialog listener, so the date the user picks comes back through
 * onDateSet.
 */
public class UserInfoEditorActivity extends HungryBaseActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Toolbar title, taken from the "BarTitle" extra.
     */
    private String strBarTitle;
    /**
     * Section name from the "EditorName" extra; only five names reveal a section, and any other
     * leaves every section hidden and every flag false.
     */
    private String editor;
    /**
     * Masked number supplied by the caller; it is shown only when the user has no saved card and
     * the screen was started for a result.
     */
    private String secretCardNumber;
    /**
     * selectEditor sets at most one of these flags, and onResume loads data only for the section
     * whose flag is true.
     */
    private boolean isVisibleCreditCard = false;
    private boolean isVisibleNickname = false;
    private boolean isVisibleEmail = false;
    private boolean isVisiblePhone = false;
    private boolean isVisibleBirthday = false;
    /**
     * Set in onResume when getCallingActivity is non-null, which means the screen was started for
     * a result; it makes a successful card save return the card and finish.
     */
    private boolean cameFromCheckoutPage = false;
    /**
     * These card views are looked up only in the card branch of onResume, so they remain null for
     * the other editors; saveCreditCard and deleteCreditCard toggle forgetCardButton.
     */
    private Button forgetCardButton;
    private LinearLayout useCardOnceLayout;
    private LinearLayout saveCardLayout;
    private LinearLayout forgetCardLayout;
    private LinearLayout useDefaultCardLayout;
    private LinearLayout useNewCardLayout;
    /**
     * Kept as a field because the click listener, onResume and onDateSet all read or write it.
     */
    private EditText etBirthday;
    public static final int GET_CARD_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_editor);

        // The title, the section name and the optional masked card number all come from the
        // launching intent's extras.
        Bundle bundle = getIntent().getExtras();
        strBarTitle = bundle.getString("BarTitle");
        editor = bundle.getString("EditorName");
        secretCardNumber = bundle.getString("SecretCardNumber");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolBar(toolbar, strBarTitle, "");
        setHomeAsUpIndicator(R.drawable.ic_back);

        EditText etPhone = (EditText) findViewById(R.id.etPhone);
        // Formats the number as it is typed; savePhone still normalises whatever text ends up in
        // the field.
        etPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        etBirthday = (EditText) findViewById(R.id.etBirthday);
        etBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Opens the picker on the date already in the field, or on today when the field is
                // blank; non-blank text is expected in DATE_FORMAT because only onDateSet and
                // onResume fill it.
                if (!etBirthday.getText().toString().isEmpty()) {
                    try {
                        calendar.setTime(DATE_FORMAT.parse(etBirthday.getText().toString()));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    calendar.setTime(new Date());
                }

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        UserInfoEditorActivity.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

                // The year list comes first only for an empty field, so a first-time user picks
                // the year instead of paging back month by month from today.
                dpd.showYearPickerFirst(etBirthday.getText().toString().isEmpty());
                // Today is the latest date that can be picked, so no future birthday can be
                // chosen.
                dpd.setMaxDate(Calendar.getInstance());
                dpd.setAccentColor(Color.parseColor("#D0021B"));
                dpd.setTitle("PICK YOUR BIRTHDAY");
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        // Must follow setContentView because it looks up the section layouts, and its flags must
        // be set before onResume, which the system runs after onCreate.
        selectEditor(editor);
        // Keeps the soft keyboard closed when the screen opens, even if an EditText takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the visible section is refilled each time from
        // the current user's stored values.
        super.onResume();
        ParseUser user = ParseUser.getCurrentUser();
        // With no signed-in user, an invalid-session error is built and passed to
        // handleParseException instead of reading fields.
        if (user == null) {
            handleParseException(new com.parse.ParseException(com.parse.ParseException.INVALID_SESSION_TOKEN, ""));
        } else {
            if (isVisibleBirthday) {
                Date birthday = ParseUser.getCurrentUser().getDate("birthday");
                // A stored value is copied only when non-null; otherwise the field is left as it
                // is.
                if (birthday != null) {
                    etBirthday.setText(DATE_FORMAT.format(birthday));
                }
            }

            if (isVisiblePhone) {
                EditText etPhone = (EditText) findViewById(R.id.etPhone);
                String phone = ParseUser.getCurrentUser().getString("phone");
                if (phone != null) {
                    etPhone.setText(phone);
                }
            }

            if (isVisibleNickname) {
                EditText etName = (EditText) findViewById(R.id.etNickname);
                String name = ParseUser.getCurrentUser().getString("name");
                if (name != null) {
                    etName.setText(name);
                }
            }

            // The card section has four layouts: a saved card or none, each split by whether a
            // caller is waiting for a result.
            if (isVisibleCreditCard) {
                CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.CreditCard);
                String last4 = ParseUser.getCurrentUser().getString("creditCardLast4Digits");
                forgetCardButton = (Button) findViewById(R.id.buttonUnlink);

                useCardOnceLayout = (LinearLayout) findViewById(R.id.useCardOnceLayout);
                saveCardLayout = (LinearLayout) findViewById(R.id.rembmerCardLayout);
                forgetCardLayout = (LinearLayout) findViewById(R.id.forgetCardLayout);
                useDefaultCardLayout = (LinearLayout) findViewById(R.id.useDefaultCardLayout);
                useNewCardLayout = (LinearLayout) findViewById(R.id.useNewCardLayout);

                if (last4 != null) {
                    // The saved digits are padded to a masked number; for example, last4 "1234"
                    // gives twelve asterisks followed by 1234.
                    creditCardForm.setSecretCardNumber("************" + last4);
                    // Saved card with a waiting caller: hide the use-once, remember and forget
                    // controls, and offer the choice between the default card and a new one.
                    if (getCallingActivity() != null) {
                        cameFromCheckoutPage = true;
                        useCardOnceLayout.setVisibility(View.GONE);
                        saveCardLayout.setVisibility(View.GONE);
                        forgetCardButton.setVisibility(View.GONE);
                        useDefaultCardLayout.setVisibility(View.VISIBLE);
                        useNewCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Saved card opened directly: show the forget option with its button
                        // enabled, and hide the checkout choices.
                        useCardOnceLayout.setVisibility(View.GONE);
                        forgetCardLayout.setVisibility(View.VISIBLE);
                        useDefaultCardLayout.setVisibility(View.GONE);
                        useNewCardLayout.setVisibility(View.GONE);
                        forgetCardButton.setEnabled(true);
                    }
                } else {
                    // No saved card means there is no default to offer, so both checkout choices
                    // are hidden.
                    useDefaultCardLayout.setVisibility(View.GONE);
                    useNewCardLayout.setVisibility(View.GONE);
                    if (getCallingActivity() != null) {
                        cameFromCheckoutPage = true;
                        // With a waiting caller, offer one-time use and prefill the caller's
                        // masked number when one was passed.
                        useCardOnceLayout.setVisibility(View.VISIBLE);
                        forgetCardLayout.setVisibility(View.GONE);
                        if (secretCardNumber != null) {
                            creditCardForm.setSecretCardNumber(secretCardNumber);
                        }
                    } else {
                        // Opened directly with no saved card: nothing can be forgotten, so the
                        // forget button is disabled.
                        cameFromCheckoutPage = false;
                        useCardOnceLayout.setVisibility(View.GONE);
                        forgetCardButton.setEnabled(false);
                    }

                }
            }

            if (isVisibleEmail) {
                EditText etEmail = (EditText) findViewById(R.id.etEmail);
                String email = ParseUser.getCurrentUser().getString("email");
                if (email != null) {
                    etEmail.setText(email);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent data = new Intent();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the home button in the card section sets a result: RESULT_OK with the four
                // card extras when the form is valid, RESULT_CANCELED otherwise. The other editors
                // set none, and the result is set before super handles the item.
                if (isVisibleCreditCard) {
                    CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.CreditCard);
                    if (!creditCardForm.isCreditCardValid()) {
                        setResult(RESULT_CANCELED, data);
                    } else {
                        CreditCard card = creditCardForm.getCreditCard();
                        data.putExtra("cardNumber", card.getCardNumber());
                        data.putExtra("expMonth", card.getExpMonth());
                        data.putExtra("expYear", card.getExpYear());
                        data.putExtra("cvc", card.getSecurityCode());
                        setResult(RESULT_OK, data);
                    }
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void selectEditor(String editorName) {
        // Shows the layout for the given name and sets its flag; an unknown name falls to default
        // and nothing is shown.
        switch (editorName) {
            case "editorEmail":
                LinearLayout layoutEmail = (LinearLayout) findViewById(R.id.editorEmail);
                layoutEmail.setVisibility(View.VISIBLE);
                isVisibleEmail = true;
                break;

            case "editorNickname":
                LinearLayout layoutNickname = (LinearLayout) findViewById(R.id.editorNickname);
                layoutNickname.setVisibility(View.VISIBLE);
                isVisibleNickname = true;
                break;

            case "editorBirthday":
                LinearLayout layoutBirthday = (LinearLayout) findViewById(R.id.editorBirthday);
                layoutBirthday.setVisibility(View.VISIBLE);
                isVisibleBirthday = true;
                break;

            case "editorPhone":
                LinearLayout layoutPhone = (LinearLayout) findViewById(R.id.editorPhone);
                layoutPhone.setVisibility(View.VISIBLE);
                isVisiblePhone = true;
                break;

            case "editorCreditCard":
                LinearLayout layoutCreditCard = (LinearLayout) findViewById(R.id.editorCreditCard);
                layoutCreditCard.setVisibility(View.VISIBLE);
                isVisibleCreditCard = true;
                break;

            default:
                break;
        }
    }

    public void saveNickname(View v) {
        // Offline, the user is sent to the network error screen before anything is read or saved.
        if (!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
            return;
        }

        EditText etNickname = (EditText) findViewById(R.id.etNickname);
        // The text is stored under "name" with no checks, so an empty field saves an empty name.
        String strNickname = etNickname.getText().toString();
        ParseUser user = ParseUser.getCurrentUser();
        user.put("name", strNickname);
        showProgressSpinner();
        // The spinner shown above is hidden in the callback whatever the outcome; success shows a
        // toast and failure goes to handleParseException.
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                hideProgressSpinner();
                if (e == null) {
                    makeToast("Name Updated Successfully");
                } else {
                    handleParseException(e);
                }
            }
        });

    }

    public void saveBirthday(View v) {
        if (!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
            return;
        }

        EditText etBirthday = (EditText) findViewById(R.id.etBirthday);
        // The field text is parsed with DATE_FORMAT into a Date, which is stored under "birthday".
        String strBirthday = etBirthday.getText().toString();
        ParseUser user = ParseUser.getCurrentUser();
        try {
            // A blank or malformed field throws from DATE_FORMAT.parse before anything is sent.
            user.put("birthday", DATE_FORMAT.parse(strBirthday));
            showProgressSpinner();
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    hideProgressSpinner();
                    if (e == null) {
                        makeToast("Birthdate Updated Successfully");
                    } else {
                        handleParseException(e);
                    }
                }
            });
        } catch (ParseException e) {
            // A parse failure only shows a toast; nothing is saved and the spinner was never
            // shown.
            makeToast("Invalid Birthday");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based like Calendar.MONTH, so 1990, 4, 12 gives 12 May 1990. The
        // calendar starts at the current moment, so the time of day is now, and the field shows
        // whatever DATE_FORMAT prints for that instant.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DATE, dayOfMonth);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.YEAR, year);
        etBirthday.setText(DATE_FORMAT.format(cal.getTime()));
    }

    public void saveEmail(View v) {
        if (!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
            return;
        }

        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        String strEmail = etEmail.getText().toString();
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        if (strEmail.matches(EMAIL_PATTERN)) {
            ParseUser user = ParseUser.getCurrentUser();
            user.put("email", strEmail);
            showProgressSpinner();
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    hideProgressSpinner();
                    if (e == null) {
                        makeToast("Email Updated Successfully");
                    } else {
                        handleParseException(e);
                    }
                }
            });
        } else {
            // A rejected address shows a toast and sends nothing.
            makeToast("Invalid Email Address");
        }
    }

    public void savePhone(View v) {
        if (!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
            return;
        }

        EditText etPhone = (EditText) findViewById(R.id.etPhone);
        String strPhone = etPhone.getText().toString();
        // Text already shaped like "(619) 555-1234" is saved unchanged. Anything else is parsed as
        // a US number and rewritten in NATIONAL form, so "6195551234" becomes "(619) 555-1234" and
        // is also written back into the field.
        String PHONE_PATTERN = "^\\(\\d{3}\\)\\s\\d{3}-\\d{4}";

        if (!strPhone.matches(PHONE_PATTERN)) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber pn = pnu.parse(strPhone, "US");
                strPhone = pnu.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                etPhone.setText(strPhone);
            } catch (NumberParseException e) {
                // Unparseable input stops here, before any save.
                makeToast("Invalid Phone Number");
                return;
            }
        }

        ParseUser user = ParseUser.getCurrentUser();
        // The normalised string, not the raw input, is what gets stored under "phone".
        user.put("phone", strPhone);
        showProgressSpinner();
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                hideProgressSpinner();
                if (e == null) {
                    makeToast("Phone Number Updated Successfully");
                } else {
                    handleParseException(e);
                }
            }
        });
    }

    public void saveCreditCard(View v) {
        // Card flow: check the fields are filled, get a Stripe token, send it to the "SaveCard"
        // cloud function, then record the last four digits and type on the user.
        final CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.CreditCard);
        CreditCard card = creditCardForm.getCreditCard();

        // Only empty fields are rejected here, and this check comes before the network check, so
        // an empty form reports the card error even offline.
        if (card.getCardNumber().isEmpty() || card.getSecurityCode().isEmpty() || card.getExpDate().isEmpty()) {
            handleError("INVALID CARD", "Please provide a valid credt card");
            return;
        } else if (!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
            return;
        }

        final Card stripeCard = new Card(
                card.getCardNumber(),
                card.getExpMonth(),
                card.getExpYear(),
                card.getSecurityCode());

        // The spinner stays up across three async steps and is hidden on each way out: Stripe
        // error, cloud function error, or the end of the final user save.
        showProgressSpinner();

        Stripe stripe = new Stripe(this);
        stripe.createToken(
                stripeCard,
                getString(R.string.stripe_key),
                new TokenCallback() {
                    @Override
                    public void onError(Exception e) {
                        hideProgressSpinner();
                        handleError("Card Validation Error", e.getLocalizedMessage());
                    }

                    @Override
                    public void onSuccess(Token token) {
                        HashMap<String, Object> requestParams = new HashMap<>();
                        // Sends the token id together with the customerId stored on the user;
                        // neither the number nor the CVC is sent to the cloud function.
                        requestParams.put("customerId", ParseUser.getCurrentUser().getString("customerId"));
                        requestParams.put("token", token.getId());

                        ParseCloud.callFunctionInBackground("SaveCard", requestParams, new FunctionCallback<Boolean>() {
                            @Override
                            public void done(Boolean b, com.parse.ParseException e) {
                                if (e == null) {
                                    ParseUser user = ParseUser.getCurrentUser();
                                    // Only the last four digits and the card type are stored on
                                    // the user, and onResume builds the masked number from those
                                    // digits.
                                    user.put("creditCardLast4Digits", stripeCard.getLast4());
                                    user.put("creditCardType", stripeCard.getType());
                                    user.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(com.parse.ParseException e) {
                                            hideProgressSpinner();
                                            if (e == null) {
                                                makeToast("Credit Card Saved Successfully");
                                                // With a waiting caller, the entered card goes back
                                                // with RESULT_OK and the screen closes; otherwise it
                                                // stays open.
                                                if (cameFromCheckoutPage) {
                                                    Intent data = new Intent();
                                                    data.putExtra("cardNumber", stripeCard.getNumber());
                                                    data.putExtra("expMonth", stripeCard.getExpMonth());
                                                    data.putExtra("expYear", stripeCard.getExpYear());
                                                    data.putExtra("cvc", stripeCard.getCVC());
                                                    setResult(RESULT_OK, data);
                                                    finish();
                                                }
                                                // A card now exists, so forgetting it becomes
                                                // possible.
                                                forgetCardButton.setEnabled(true);
                                            } else {
                                                handleParseException(e);
                                            }
                                        }
                                    });
                                } else {
                                    hideProgressSpinner();
                                    // A cloud function failure shows its message as a toast and
                                    // leaves the user's card fields unchanged.
                                    makeToast(e.getMessage());
                                }
                            }
                        });
                    }
                }
        );
    }


    public void deleteCreditCard(View v) {
        // Reverses saveCreditCard: call "ForgetCard" with the user's customerId, then clear the
        // stored card details.
        if (!isNetworkAvailable()) {
            jumpToNetworkErrActivity();
            return;
        }

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            handleParseException(new com.parse.ParseException(com.parse.ParseException.INVALID_SESSION_TOKEN, ""));
        } else {
            String customerId = user.getString("customerId");
            HashMap<String, Object> requestParams = new HashMap<>();
            requestParams.put("customerId", customerId);

            showProgressSpinner();
            ParseCloud.callFunctionInBackground("ForgetCard", requestParams, new FunctionCallback<Boolean>() {
                @Override
                public void done(Boolean aBoolean, com.parse.ParseException e) {
                    if (e == null) {
                        ParseUser user = ParseUser.getCurrentUser();
                        // Writes JSON null over both card fields rather than leaving the old
                        // digits in place.
                        user.put("creditCardLast4Digits", JSONObject.NULL);
                        user.put("creditCardType", JSONObject.NULL);
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                hideProgressSpinner();
                                if (e == null) {
                                    // After the user save succeeds, the form is emptied and the
                                    // forget button disabled to match the now-cardless state.
                                    CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.CreditCard);
                                    creditCardForm.clearForm();
                                    forgetCardButton.setEnabled(false);
                                    makeToast("Card Deleted Successfully");
                                } else {
                                    handleParseException(e);
                                }

                            }
                        });
                    } else {
                        // If the cloud function fails, the user's stored card fields are left as
                        // they were.
                        hideProgressSpinner();
                        handleParseException(e);
                    }
                }
            });
        }
    }

    public void backToCheckout(View v) {
        // Returns the form's card to the caller when it is valid; unlike useNewCard, invalid input
        // stays in the form so it can be corrected.
        Intent data = new Intent();

        CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.CreditCard);
        if (creditCardForm.isCreditCardValid()) {
            CreditCard card = creditCardForm.getCreditCard();
            data.putExtra("cardNumber", card.getCardNumber());
            data.putExtra("expMonth", card.getExpMonth());
            data.putExtra("expYear", card.getExpYear());
            data.putExtra("cvc", card.getSecurityCode());
            setResult(RESULT_OK, data);
            finish();
        } else {
            handleError("INVALID CARD", "Please provide a valid credit card.");
        }
    }

    /**
     * No result is set, so the caller gets RESULT_CANCELED with no card extras.
     */
    public void useDefaultCard(View v) {
        // Default card is already saved, close the screen.
        finish();
    }

    public void useNewCard(View v) {
        // Same return path as backToCheckout, but invalid input clears the form so the user starts
        // again.
        Intent data = new Intent();

        CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.CreditCard);
        if (creditCardForm.isCreditCardValid()) {
            CreditCard card = creditCardForm.getCreditCard();
            data.putExtra("cardNumber", card.getCardNumber());
            data.putExtra("expMonth", card.getExpMonth());
            data.putExtra("expYear", card.getExpYear());
            data.putExtra("cvc", card.getSecurityCode());
            setResult(RESULT_OK, data);
            finish();
        } else {
            creditCardForm.clearForm();
            handleError("INVALID CARD", "Please provide a valid credit card.");
        }
    }
}
