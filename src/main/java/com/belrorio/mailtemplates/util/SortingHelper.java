/*
 * Skips past two disabled positions by stepping forward one at a time; for example, position 3
 * with 3 and 4 disabled returns 5.
 */
package com.belrorio.mailtemplates.util;

public class SortingHelper {

    public static long getNewPosition(long position, long disabledPosition1, long disabledPosition2) {
        if (position == disabledPosition1 || position == disabledPosition2) {
            return getNewPosition(position + 1, disabledPosition1, disabledPosition2);
        } else {
            return position;
        }
    }
}
