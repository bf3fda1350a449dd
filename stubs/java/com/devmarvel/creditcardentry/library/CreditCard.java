// Stand-in for the CreditCardEntry library's CreditCard, which no registry here serves.
package com.devmarvel.creditcardentry.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The form's entries: the number as digits, the expiry as typed ("MM/YY") and the CVC. */
public class CreditCard {

    private static final Pattern EXPIRY = Pattern.compile("(\\d{1,2})\\s*/?\\s*(\\d{2})");

    private final String mCardNumber;
    private final String mExpDate;
    private final String mSecurityCode;

    CreditCard(String cardNumber, String expDate, String securityCode) {
        mCardNumber = cardNumber.replaceAll("\\D", "");
        mExpDate = expDate.trim();
        mSecurityCode = securityCode.trim();
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public String getExpDate() {
        return mExpDate;
    }

    /** 0 when the expiry is not in the MM/YY form. */
    public int getExpMonth() {
        Matcher m = EXPIRY.matcher(mExpDate);
        return m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Four-digit year (2000 + YY); 0 when the expiry is not in the MM/YY form. */
    public int getExpYear() {
        Matcher m = EXPIRY.matcher(mExpDate);
        return m.matches() ? 2000 + Integer.parseInt(m.group(2)) : 0;
    }

    public String getSecurityCode() {
        return mSecurityCode;
    }
}
