package com.fenrofen.utils;

import android.text.TextUtils;

public final class Strings {

    /**
     * Returns -2 when no string is empty, -1 when all are, else the index of the first non-empty
     * one. For two strings: 0 means only the first is set, 1 only the second.
     */
    public static int emptyString(String... strings) {
        int firstSet = -1;
        boolean anyEmpty = false;
        for (int i = 0; i < strings.length; i++) {
            if (TextUtils.isEmpty(strings[i])) {
                anyEmpty = true;
            } else if (firstSet == -1) {
                firstSet = i;
            }
        }
        return anyEmpty ? firstSet : -2;
    }
}
