/*
 * Rebuilds the whole text from its digits after every change, inserts spaces, and moves the cursor
 * to the end. Its own replace call fires afterTextChanged again, and the formatting flag makes
 * that nested call return at once.
 */
package com.drasavel.storage.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a card number field grouped in fours as it is typed: "4242424242" shows "4242 4242 42";
 * an American Express number is grouped 4-6-5: "3782 822463 10005".
 * Anything that is no digit is dropped.
 */
public class CreditCardTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean formatting;

    public CreditCardTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String formatted = format(s.toString());
        // Returning when the text is already formatted ends the cycle and leaves the cursor where
        // the user put it.
        if (formatted.equals(s.toString())) return;
        formatting = true;
        s.replace(0, s.length(), formatted);
        // After any reformat the cursor moves to the end, even if the user edited in the middle.
        editText.setSelection(s.length());
        formatting = false;
    }

    private static String format(String text) {
        StringBuilder grouped = new StringBuilder();
        int digits = 0;
        // The card type is detected from the digits alone, before any spaces are added.
        boolean amex = CreditCardType.detect(text.replaceAll("\\D", "")) == CreditCardType.AMERICAN_EXPRESS;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') continue;
            // American Express gets a space before its 5th and 11th digits. Other cards get a
            // space before every digit once a multiple of four has been placed, so 16 digits form
            // four groups of four.
            if (amex ? digits == 4 || digits == 10 : digits > 0 && digits % 4 == 0) grouped.append(' ');
            grouped.append(c);
            digits++;
        }
        return grouped.toString();
    }
}
