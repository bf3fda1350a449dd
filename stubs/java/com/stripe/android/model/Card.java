// Stand-in for the Stripe Android SDK's Card: billing is an outside service, not rebuilt here.
package com.stripe.android.model;

import java.util.Calendar;

/** A card's details with Stripe's own client-side checks. */
public class Card {

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;

    /** Spaces and dashes in the number are dropped. */
    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        mNumber = number == null ? null : number.replaceAll("[\\s-]", "");
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc == null ? null : cvc.trim();
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    /** Digits passing the Luhn check: 15 of them for American Express, 16 otherwise. */
    public boolean validateNumber() {
        if (mNumber == null || !mNumber.matches("\\d+")) {
            return false;
        }
        // Only 15 or 16 digits pass; the real Card also accepts 14-digit Diners Club numbers.
        int length = "American Express".equals(getType()) ? 15 : 16;
        if (mNumber.length() != length) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < mNumber.length(); i++) {
            int d = mNumber.charAt(mNumber.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Month 1-12, a two-digit year read as 20YY, and not before the current month. */
    public boolean validateExpiryDate() {
        if (mExpMonth == null || mExpYear == null || mExpMonth < 1 || mExpMonth > 12) {
            return false;
        }
        int year = mExpYear < 100 ? 2000 + mExpYear : mExpYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && mExpMonth >= now.get(Calendar.MONTH) + 1);
    }

    /** 4 digits for American Express, 3 otherwise. */
    public boolean validateCVC() {
        if (mCvc == null) {
            return false;
        }
        return mCvc.matches("American Express".equals(getType()) ? "\\d{4}" : "\\d{3}");
    }

    /** The number's last four digits; null when it is shorter. */
    public String getLast4() {
        return mNumber == null || mNumber.length() < 4 ? null : mNumber.substring(mNumber.length() - 4);
    }

    /** The brand from the number's prefix. */
    public String getType() {
        if (mNumber == null) return "Unknown";
        if (mNumber.matches("3[47].*")) return "American Express";
        if (mNumber.startsWith("4")) return "Visa";
        if (mNumber.matches("(5[1-5]|22[2-9]|2[3-6]|27[0-2]).*")) return "MasterCard";
        if (mNumber.matches("(6011|65|64[4-9]|622).*")) return "Discover";
        // JCB numbers give Unknown here, unlike the real Card.
        return "Unknown";
    }

    public String getNumber() {
        return mNumber;
    }

    public Integer getExpMonth() {
        return mExpMonth;
    }

    public Integer getExpYear() {
        return mExpYear;
    }

    public String getCVC() {
        return mCvc;
    }
}
