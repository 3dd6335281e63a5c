package com.drasavel.storage.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateDisplayUtils {
    /** e.g. 07/31/2024. A SimpleDateFormat is not thread-safe: use it on the main thread. */
    public static final SimpleDateFormat MONTH_YEAR_DAY_DISPLAY_PATTERN = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
}
