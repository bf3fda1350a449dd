// Stand-in for the CreditCardEntry library's CreditCardForm, which no registry here serves.
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

/** A row of three fields: card number, expiry (MM/YY) and CVC. */
public class CreditCardForm extends LinearLayout {

    private static final String NUMBER_HINT = "Card number";

    private EditText mCardNumber;
    private EditText mExpDate;
    private EditText mSecurityCode;

    public CreditCardForm(Context context) {
        super(context);
        init();
    }

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        mCardNumber = addField("cardNumber", NUMBER_HINT, InputType.TYPE_CLASS_NUMBER, 3);
        mExpDate = addField("expDate", "MM/YY", InputType.TYPE_CLASS_DATETIME, 1);
        mSecurityCode = addField("securityCode", "CVC", InputType.TYPE_CLASS_NUMBER, 1);
    }

    private EditText addField(String tag, String hint, int inputType, float weight) {
        EditText field = new EditText(getContext());
        field.setTag(tag);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine();
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    /** Shows a masked number (e.g. of the saved card) as the number field's hint. */
    public void setSecretCardNumber(String secretCardNumber) {
        mCardNumber.setHint(secretCardNumber);
    }

    /** Luhn and 13-19 digits, a month 1-12 not in the past, and a 3 or 4 digit CVC. */
    public boolean isCreditCardValid() {
        CreditCard card = getCreditCard();
        String number = card.getCardNumber();
        if (number.length() < 13 || number.length() > 19 || !passesLuhn(number)) {
            return false;
        }
        int month = card.getExpMonth();
        int year = card.getExpYear();
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) {
            return false;
        }
        return card.getSecurityCode().matches("\\d{3,4}");
    }

    public CreditCard getCreditCard() {
        return new CreditCard(mCardNumber.getText().toString(), mExpDate.getText().toString(),
                mSecurityCode.getText().toString());
    }

    /** Also drops a masked number shown by setSecretCardNumber. */
    public void clearForm() {
        mCardNumber.setText("");
        mCardNumber.setHint(NUMBER_HINT);
        mExpDate.setText("");
        mSecurityCode.setText("");
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
