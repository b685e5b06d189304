/*
 * Interface for errors that export their details as a map keyed by ErrorValueKey; ErrorSeverity
 * lists levels from CRITICAL to NOTICE.
 */
package com.elbeno.xbrl.om.errors;

import java.util.EnumMap;

public interface XBRLValidationErrorReport {
  
  public enum ErrorValueKey {
    CODE, SUB_CODE, QNAME, MESSAGE1, MESSAGE2, STACKTRACE, PROCESSOR, SEVERITY_ENUM,
    PRINCIPAL_FACT, 
    OTHER_FACTS,
    CALCULATED_VALUE,
    RESULT_BOOLEAN,
    BIND_VARIABLES,
    EXPRESSION,
    RULE_REFERENCE,
    ROLE, ARCROLE, LABELROLE, 
    LANG,
    PRINCIPAL_CONCEPT,
    FROM_CONCEPT,
    TO_CONCEPT,
    FILE,
    CONTEXTID1,
    CONTEXTID2,
    DIMENSION,
    RESOURCEID,
    SECONDARY_FACT,
    FROM_RESOURCE

  }
  
  public enum ErrorSeverity {
    CRITICAL, ERROR, WARNING, INFO, NOTICE
  }

  /**
   * Returns an EnumMap, which iterates keys in declaration order; implementers such as
   * XBRLInconsistencyWithContributors add their own keys to the parent's map.
   */
  public EnumMap<ErrorValueKey, Object> getValidationReportData();
}
