package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.XBRLValidationReport;

/**
 * Takes the same XBRLValidationReport type used by showErrors.
 */
public interface XBRLValidationReportSerializer {

    /**
     * serialize and display XBRL Validation Report.
     */
    void serialize(XBRLValidationReport r);

}
