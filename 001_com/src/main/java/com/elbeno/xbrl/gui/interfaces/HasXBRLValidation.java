package com.elbeno.xbrl.gui.interfaces;

/**
 * Offers two validation entry points: validateXBRL reports whether it could run, validateReport
 * returns nothing.
 */
public interface HasXBRLValidation {

    /**
     * validates XBRL report. use in automatic mode or when forced in manual
     * mode.
     *
     * @return true if validated/is validating, false if not possible.
     */
    boolean validateXBRL();

    /**
     * validate report.
     *
     */
    void validateReport();

    /**
     * is automatically validate on load selected (on gui).
     *
     * @return true or false
     */
    boolean isAutomaticValidationMode();

    /**
     * is manually validate on load selected (on gui).
     *
     * @return true or false
     */
    boolean isManualValidationMode();
}
