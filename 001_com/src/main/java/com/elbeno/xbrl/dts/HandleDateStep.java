package com.elbeno.xbrl.dts;

/**
 * To handle the date step, number which is used as the 0-based index for
 * instances.
 */
public interface HandleDateStep {

    /**
     * Possible values of instant mode.
     */
     public enum InstantMode {

        BOP, EOP, EPY, ANY, UNKNOWN;

        /**
         * These codes match the FactUseItem use flags: 1 BEGINNING, 2 END, 8
         * CLOSING_BOOKS_PREVIOUS_YEAR and 0 NORMAL. Any other value, including 4, gives UNKNOWN.
         */
        public static InstantMode valueOf(int val) {

            switch (val) {

                case 1:
                    return BOP;

                case 2:
                    return EOP;

                case 8:
                    return EPY;

                case 0:
                    return ANY;

                default:
                    return UNKNOWN;
            }
        }
    }

    void setDateStep(int currentDateStep);

    /**
     * Get the date step
     *
     * @return
     */
    int getDateStep();

    InstantMode getInstantMode();

    /**
     * Sets the instant mode.
     *
     * @param mode NotNull.
     */
    void setInstantMode(InstantMode mode);
}
