package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.dts.LabelsProvider;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public interface XBRLNumber {

    /**
     * Grouped, up to four fraction digits, negatives in parentheses: -1234.5 formats as
     * "(1,234.5)", 0.123456 as "0.1235".
     */
    static final DecimalFormat bf = new DecimalFormat("#,##0.####;(#,##0.####)");
    static final int INF = -95876916;

    /**
     * The int codes 0 and 1 round-trip: parse(m.getOldIntValue()) returns m for both constants.
     */
    public enum ExactitudeMode {
        PRECISION(0), DECIMALS(1);

        private ExactitudeMode(int i) {
            this.enumValue = i;
        }

        private int enumValue = -1;

        @Override
        public String toString() {
            if (this.enumValue == 0) {
                return "precision";
            } else if (this.enumValue == 1) {
                return "decimals";
            } else {
                return "unset";
            }
        }

        public int getOldIntValue() {
            return this.enumValue;
        }

        /**
         * Any code other than 0 falls back to DECIMALS, so parse(-1) and parse(7) both give
         * DECIMALS.
         */
        public static ExactitudeMode parse(int i) {
            if (i == 0) {
                return PRECISION;
            } else if (i == 1) {
                return DECIMALS;
            } else {
                return DECIMALS;
            }
        }

        /**
         * Matching ignores case; null or any unknown string falls back to DECIMALS.
         */
        public static ExactitudeMode parse(String s) {
            if ("precision".equalsIgnoreCase(s)) {
                return PRECISION;
            } else if ("decimals".equalsIgnoreCase(s)) {
                return DECIMALS;
            } else {
                return DECIMALS;
            }
        }
    }

    /**
     * This is an overload taking XBRLNumber, not an override of Object.equals.
     */
    boolean equals(XBRLNumber that);

    BigDecimal getBigDecimal();

    String getFinancialString();

    String getFriendlyName(int maxLength, LabelsProvider labelsProvider);

    Number getValue();

    /**
     * true if the value is empty
     *
     * @return true if the value is empty
     */
    boolean isBlank();

    /**
     * returns the number of positions after the decimal point.
     *
     * @return the number of positions after the decimal point.
     */
    int getDecimalsRealOrInferred();

    /**
     * Returns the number of total digits used for the number.
     */
    int getPrecisionRealOrInferred();

    boolean isSameValue(XBRLNumber x);

    @Override
    int hashCode();

    /**
     * return true if the contents is a number.
     *
     * @return true if the contents is a number.
     */
    boolean isNumber();

    /**
     * @return true if the contents is a fraction.
     */
    boolean isFraction();

    /**
     * Rounds the numerical value as needed given the value for decimals and returns it.
     *
     * @return the rounded value.
     */
    XBRLNumber round();

    /**
     * Rounds the numerical value to the given number of decimals and returns it.
     *
     * @return the rounded value.
     */
    XBRLNumber roundTo(int decimals);

    XBRLNumber plus(XBRLNumber number);

    /**
     * multiplies this number with the given and returns the result.
     *
     * @param multiplier
     * @return this * multiplier
     */
    XBRLNumber multiply(double multiplier);

    boolean ne(XBRLNumber x);

    boolean eq(XBRLNumber e);

    void clear();
    
    /**
     * Clones the current instance and returns it.
     */
    XBRLNumber clone();

}
