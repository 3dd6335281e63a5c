/*
 * Card details used for paying: createFromStripeCard copies a Stripe card's last four digits,
 * brand, number, expiry, CVC and postal code. isValid gates whether a card may be saved. Gson
 * turns the card into JSON for encrypted storage, leaving out the transient cvc.
 * formattedExpiration and parameters give the forms the server receives.
 */
package com.drasavel.storage.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Card {
    /**
     * -1 marks an unset month or year, and isValid accepts only values above it.
     */
    public Integer expirationMonth = -1;
    public Integer expirationYear = -1;
    public String lastFourDigits;
    public String brand;
    public String name;
    public String number;
    // Gson skips a transient field, so a stored card never keeps its security code.
    public transient String cvc;
    public String postalCode;

    public static Card createFromStripeCard(com.stripe.android.model.Card stripeCard) {
        Card card = new Card();
        card.lastFourDigits = stripeCard.getLast4();
        // Any code not listed below leaves brand null, which makes isValid return false.
        String code = stripeCard.getBrand().getCode();
        if (code.equals("amex")) {
            card.brand = "amex";
        } else if (code.equals("discover")) {
            card.brand = "discover";
        } else if (code.equals("visa")) {
            card.brand = "visa";
        } else if (code.equals("jcb")) {
            card.brand = "jcb";
        } else if (code.equals("mastercard")) {
            // Stripe's mastercard code is stored as master.
            card.brand = "master";
        } else if (code.equals("diners")) {
            card.brand = "diners";
        }
        card.number = stripeCard.getNumber();
        card.expirationMonth = stripeCard.getExpMonth();
        card.expirationYear = stripeCard.getExpYear();
        card.cvc = stripeCard.getCvc();
        card.postalCode = stripeCard.getAddressZip();
        return card;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(lastFourDigits)
                && !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(brand)
                && !TextUtils.isEmpty(number)
                && !TextUtils.isEmpty(cvc)
                && expirationMonth > -1
                && expirationYear > -1;
    }

    public String formattedExpiration() {
        // The month is padded to two digits after the year and a dash, so month 7 becomes 07.
        return String.format("%s-%02d", expirationYear, expirationMonth);
    }

    public JSONObject parameters() throws JSONException {
        JSONObject parameters = new JSONObject();

        // The limit of 2 keeps everything after the first space as the last name: Ann Lee Smith
        // gives Ann and Lee Smith.
        String[] names = name.split(" ", 2);

        // A name with no space adds neither f_name nor l_name.
        if (names.length > 1) {
            parameters.put("f_name", names[0]);
            parameters.put("l_name", names[1]);
        }

        parameters.put("cc_number", number);
        // Unlike formattedExpiration, the month is not padded here, so month 7 is written as 7.
        parameters.put("expiration_date", expirationYear + "-" + expirationMonth);
        parameters.put("cvv", cvc);
        parameters.put("cc_type", brand);
        parameters.put("cc_zip", postalCode);

        return parameters;
    }
}
