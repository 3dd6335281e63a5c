/*
 * Sorts a card number into a brand: spaces are stripped, anything other than digits is rejected,
 * and then the length and the leading digits pick the brand, with UNKNOWN as the fallback.
 */
package com.drasavel.storage.utils;

/**
 * A card's brand from its number's prefix and length.
 */
public enum CreditCardType {
    AMERICAN_EXPRESS,
    DISCOVER,
    JCB,
    MASTERCARD,
    VISA,
    UNKNOWN;

    /** Spaces in the number are ignored; anything else that is no digit gives UNKNOWN. */
    public static CreditCardType detect(String number) {
        String digits = number == null ? "" : number.replace(" ", "");
        // A null number becomes "", which fails this match, so null and empty input both give
        // UNKNOWN.
        if (!digits.matches("\\d+")) return UNKNOWN;
        int length = digits.length();
        if (length == 15 && (digits.startsWith("34") || digits.startsWith("37"))) {
            return AMERICAN_EXPRESS;
        }
        if (length == 16) {
            // The Discover, JCB and Mastercard ranges do not overlap. For example, a number
            // starting 6440 has the 3-digit prefix 644 and is Discover.
            if (digits.startsWith("6011") || digits.startsWith("65") || inRange(digits, 3, 644, 649)) {
                return DISCOVER;
            }
            if (inRange(digits, 4, 3528, 3589)) return JCB;
            if (inRange(digits, 2, 51, 55) || inRange(digits, 4, 2221, 2720)) return MASTERCARD;
        }
        // A 16-digit number starting with 4 matches none of the ranges above and lands here as
        // Visa.
        if ((length == 13 || length == 16 || length == 19) && digits.startsWith("4")) {
            return VISA;
        }
        return UNKNOWN;
    }

    private static boolean inRange(String digits, int prefixLength, int low, int high) {
        // This is only reached for 16-digit numbers with a prefixLength of at most 4, so substring
        // stays in bounds. For example, "2221…" with 4 parses to 2221.
        int prefix = Integer.parseInt(digits.substring(0, prefixLength));
        return prefix >= low && prefix <= high;
    }
}
