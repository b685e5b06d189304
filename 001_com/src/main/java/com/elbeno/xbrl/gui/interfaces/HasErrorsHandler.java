package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;

/**
 * Combines display of validation reports with access to the user's current table selections.
 */
public interface HasErrorsHandler {
    /**
     * These strings serve as names; code matching on them breaks if a value changes.
     */
    String VALIDATIONRESULTSET = "ValidationResultSet";
    String SELECTED_ERROR_CHANGED_EVENT = "SELECTED_ERROR_CHANGED_EVENT";

    /**
     * show validation errors in this frame.
     */
    void showErrors(XBRLValidationReport results);

    /**
     * get the current validation report or null if not validated yet.
     *
     * @return {@link XBRLValidationReport} or null
     */
    XBRLValidationReport getValidationReport();

    /**
     * set an additional errors report.
     */
    void setExtraErrorsReport(XBRLValidationReport report);

    /**
     * validate all assertions.
     *
     * @return validation report
     */
    XBRLValidationReport validateDTS(XBRLInstance xbrlInstance);

    /**
     * get selected errors in tables.
     *
     * @return assertion result or null
     */
    XBRLAssertionResult getUserSelectedAssertionResult();

    /**
     * get selected errors in tables.
     *
     * @return inconsistency object or null
     */
    XBRLInconsistency getUserSelectedInconsistency();

    /**
     * get selected search result in table.
     *
     * @return {@link XBRLFact} or null
     */
    XBRLFact getUserSelectedSearchFact();

}
