/*
 * Lets callers give a validation errors dialog a message and an XBRLValidationReport.
 */
package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.XBRLValidationReport;

public interface DlgValidationErrorsInterface {
    void setMessage(String msg);

    void setReport(XBRLValidationReport r);
}
