/*
 * Declares a callback that decides from an error handler and a validation report whether
 * processing continues, with three integer answer codes.
 */
package com.elbeno.xbrl.store;

import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.om.XBRLValidationReport;

public interface HasStoreUserQuestions {
    static public final int YES = 0;
    static public final int NO = 1;
    static public final int SEE_WARINGS = 2;
    public boolean continueProcessing(HasErrorsHandler handler, XBRLValidationReport logContent);

}
