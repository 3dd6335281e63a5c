package com.drasavel.storage.utils;

public class Constants {
    /** Request code for choosing a unit in SelectUnitActivity. */
    public static final int SELECT_UNIT_RESULT = 1001;
}
