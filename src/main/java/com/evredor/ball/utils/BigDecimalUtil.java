/*
 * Holds the scale constants for stored money and rates, plus double helpers that multiply, divide
 * and format. Each helper converts to BigDecimal, does one operation, then converts back or
 * prints.
 */
package com.evredor.ball.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic on doubles, done through BigDecimal built from each value's shortest
 * decimal form, so 0.1 * 3 gives 0.3.
 */
public class BigDecimalUtil {

    /**
     * Money is stored as a Long in hundredths: 12.5 is stored as 1250.
     */
    public static final Long PLAYER_MONEY_UNIT = 100L;

    /**
     * Decimal places of an amount in display units, matching PLAYER_MONEY_UNIT.
     */
    public static final int PLAYER_MONEY_UNIT_SCALE = 2;

    /**
     * Rates are configured as percentages: a rate of 5 means 5 / PER_UNIT = 0.05.
     */
    public static final Long PER_UNIT = 100L;

    /**
     * Scale of a quotient when the caller names none.
     */
    private static final int DEF_DIV_SCALE = 10;

    public static double mul(double v1, double v2) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is taken as exactly 0.1 rather
        // than its binary value.
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
    }

    /**
     * As mul(double, double), with the second factor given as decimal text (a configured rate).
     */
    public static double mul(double v1, String v2) {
        // The text is trimmed so configured values with spaces still parse; null or non-numeric
        // text throws.
        return BigDecimal.valueOf(v1).multiply(new BigDecimal(v2.trim())).doubleValue();
    }

    public static double div(double v1, double v2) {
        // Ten decimal places: div(1, 3) gives 0.3333333333.
        return div(v1, v2, DEF_DIV_SCALE);
    }

    /**
     * The quotient rounded half up to scale decimal places.
     */
    public static double div(double v1, double v2, int scale) {
        // A zero divisor throws ArithmeticException instead of giving infinity; div(2, 3, 2) gives
        // 0.67.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Two decimal places, rounded half up, no grouping: 12.5 gives "12.50".
     */
    public static String format2(double v) {
        // Rounding happens here, so 12.345 gives "12.35"; toPlainString avoids exponent notation.
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Four decimal places, rounded half up, no grouping: 12.5 gives "12.5000".
     */
    public static String format4(double v) {
        return BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * At most PLAYER_MONEY_UNIT_SCALE decimals, rounded half up, without trailing zeros or
     * grouping: 100.0 gives "100" and 12.50 gives "12.5".
     */
    public static String formatNumber(double v) {
        BigDecimal d = BigDecimal.valueOf(v).setScale(PLAYER_MONEY_UNIT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros turns 100.00 into 1E+2, which toPlainString prints as "100". Anything
        // that rounds to zero, such as 0.004, is answered as "0".
        return d.signum() == 0 ? "0" : d.toPlainString();
    }

    /**
     * null counts as 0.
     */
    public static int objToInt(Integer value) {
        return value == null ? 0 : value;
    }
}
