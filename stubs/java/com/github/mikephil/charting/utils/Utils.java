package com.github.mikephil.charting.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Stand-in for the chart library, which no registry here serves: formats a number with a fixed
 * count of decimals and, if asked, thousands separators.
 */
public class Utils {

    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setGroupingUsed(separateThousands);
        format.setMinimumFractionDigits(digitCount);
        format.setMaximumFractionDigits(digitCount);
        return format.format(number);
    }
}
