// Stand-in for the Stripe Android SDK's Stripe: billing is an outside service, not rebuilt here.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

/**
 * Turns a card into a token, answering on the main thread. No payment is ever made: a card that
 * fails its own checks gets the reason, any other card is declined, unless a test has set a paid
 * token with setPaidTokenForTest.
 */
public class Stripe {

    private static volatile String sPaidTokenId;

    public Stripe(Context context) {
    }

    /** Makes createToken answer onSuccess with this token id; null makes it decline again. */
    public static void setPaidTokenForTest(String tokenId) {
        sPaidTokenId = tokenId;
    }

    /**
     * The key is ignored and nothing is sent; the real SDK asks Stripe's servers for the token.
     */
    public void createToken(final Card card, String publishableKey, final TokenCallback callback) {
        final String paidTokenId = sPaidTokenId;
        final String error;
        if (card == null) {
            error = "Required Parameter: 'card' is required to create a token";
        } else if (!card.validateNumber()) {
            error = "Your card's number is invalid.";
        } else if (!card.validateExpiryDate()) {
            error = "Your card's expiration date is invalid.";
        } else if (!card.validateCVC()) {
            error = "Your card's security code is invalid.";
        } else if (paidTokenId == null) {
            error = "Your card was declined.";
        } else {
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(new Exception(error));
                } else {
                    callback.onSuccess(new Token(paidTokenId));
                }
            }
        });
    }
}
