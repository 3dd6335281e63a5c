package com.drasavel.storage.utils;

public class TextLayoutUtils {

    /** The first word of a full name; "" when there is none. */
    public static String getFirstName(String fullName) {
        String[] parts = split(fullName);
        return parts.length > 0 ? parts[0] : "";
    }

    /** Everything after the first word; "" when there is nothing. */
    public static String getLastName(String fullName) {
        String[] parts = split(fullName);
        return parts.length > 1 ? parts[1] : "";
    }

    private static String[] split(String fullName) {
        String trimmed = fullName == null ? "" : fullName.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+", 2);
    }
}
