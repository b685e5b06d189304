/*
 * Reports numeric inconsistent duplicate facts as ESEF inconsistencies. validate asks the
 * processor's duplicates analyzer for each set of type INCONSISTENT and builds a fresh report. It
 * looks at the element definition of each set's first fact and adds one ESEF_2_2_4_Error for each
 * set whose item is numeric. The nested error class keeps the set so that the report data can list
 * each fact item's id, a sign field and its trimmed value. Its message names the facts as a comma
 * list ending in "and".
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.duplicates.DuplicateType;
import com.elbeno.xbrl.om.instance.duplicates.DuplicatesSet;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.EnumMap;

import org.apache.log4j.Logger;

public class ESEF_2_2_4 extends ESEFRule {

  public static final String RULE_CODE = "RTS Annex IV Par 12; G2.2.4";

  private static final Logger log = Logger.getLogger(ESEF_2_2_4.class);

  @Override
  public String getRuleCode() {
    return RULE_CODE;
  }

  @Override
  public String getRuleName() {
    return "Reject inconsistent duplicates";
  }

  @Override
  public String getRuleDescription() {
    String s = "Annex IV of the RTS on ESEF sets out that issuers shall not use numeric taxonomy elements to mark up different "
        + "values for a given context unless the difference is a result of rounding related to presentation of the same information "
        + "with different scale in more than one place in the same annual financial report. Based on the above definitions, it is "
        + "required that issuers shall not report inconsistent duplicates within the content of an inline XBRL document.";
    return s;
  }

  @Override
  public XBRLValidationReport validate(ESEFProcessor processor) {
    DTSContainer dtsContainer = processor.getContainer();
    // A new report is built on each call and bound to the processor's container, so each run
    // returns only its own findings.
    XBRLValidationReport report = new XBRLValidationReport(dtsContainer);

    for (DuplicatesSet inconsistent : processor.getDuplicatesAnalyzer().getDuplicateSetsOfType(DuplicateType.INCONSISTENT)) {
      try {
        // Only the first fact of the set is inspected, so its element alone decides whether the
        // whole set is reported.
        XBRLFact fact = inconsistent.iterator().next();
        // If the definition is not an XBRLItem the cast throws ClassCastException, and an empty
        // set makes next() throw NoSuchElementException; both end in the catch below.
        XBRLItem item = (XBRLItem) fact.getElementDefinition();
        if (item.isNumeric()) {
          ESEF_2_2_4_Error error = new ESEF_2_2_4_Error(inconsistent, this);
          report.addInconsistency(error);
        }
      } catch (Exception e) {
        // Failures are only logged, so a set that cannot be checked is left out of the report and
        // the loop moves on to the next set.
        log.error("Internal error checking duplicates " + e.getMessage());
      }
    }
    return report;
  }

  public static class ESEF_2_2_4_Error extends ESEFValidationInconsistency {
    /**
     * The duplicate set behind this error, read again by getValidationReportData.
     */
    DuplicatesSet dups;

    public ESEF_2_2_4_Error(DuplicatesSet duplicates, ESEF_2_2_4 validationRule) {
      super(ESEFValidationInconsistency.ESEFErrorMessage.inconsistentDuplicateNumericFactInInlineXbrlDocument, getMessage(duplicates), validationRule);
      this.dups = duplicates;
    }

    /**
     * Joins the facts' friendly names after a fixed prefix and the lower-cased duplicate type. The
     * loop holds back the first name and the last, and writes each held name only when a later
     * middle fact arrives; the tail then writes the held name, " and " and the last name. For
     * facts A, B, C: A is held, B writes "A" and holds B, C becomes the last, and the tail adds ",
     * B and C", giving "A, B and C". Two facts give "A and B"; one fact gives "A".
     */
    private static String getMessage(DuplicatesSet duplicates) {
      StringBuilder sb = new StringBuilder();
      sb.append("The following facts are ");
      sb.append(duplicates.getType().toString().toLowerCase());
      sb.append("duplicates: ");
      String firstFriendlyName = null;
      String lastFriendlyName = null;
      int i = 0;
      // Index of the last fact; with one fact it is 0, so that fact is taken as both first and
      // last, and only the last copy is printed.
      int sz = duplicates.size()-1;
      for (XBRLFact dup : duplicates) {
        boolean showIt = true;
        if (firstFriendlyName == null) {
          firstFriendlyName = dup.getFriendlyName();
          showIt = false;
        }
        if (i==sz) {
          lastFriendlyName = dup.getFriendlyName();
          showIt = false;
        }
        if (showIt) {
          // No separator is written before the first name: at i == 1 the held first name is
          // appended bare.
          if (i>1) {
            sb.append(", ");
          }
          if (firstFriendlyName != null) {
            sb.append(firstFriendlyName);
          }
          firstFriendlyName = dup.getFriendlyName();
        }
        i += 1;
      }
      if (i>2 && firstFriendlyName != null) {
        sb.append(", ");
      }
      if (i>=2 && firstFriendlyName != null) {
        sb.append(firstFriendlyName);
      }
      if (i>1 && lastFriendlyName != null) {
        sb.append(" and ");
      }
      if (lastFriendlyName != null) {
        sb.append(lastFriendlyName);
      }

      return sb.toString();
    }

    /**
     * Adds to the parent's data an OTHER_FACTS entry that lists each fact item of the set as
     * "id;sign;value", with commas between entries. The sign is always computed from 1.0. Facts
     * that are not XBRLFactItem instances are skipped, so a set with none of them yields an empty
     * string.
     */
    @Override
    public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
      EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> result = super.getValidationReportData();
      StringBuilder sb = new StringBuilder();
      for (XBRLFact fact : dups) {
        //Only facts item are considered. No sense to consider tuples or fragments
        if (fact instanceof XBRLFactItem) {
          XBRLFactItem factItem = (XBRLFactItem) fact;
          // The comma goes before every entry but the first.
          if (sb.length() != 0) {
            sb.append(",");
          }
          sb.append(XBRLValidationReportTools.getFactItemId(factItem));
          sb.append(';');
          sb.append(XBRLValidationReportTools.getSign(1.0));
          sb.append(';');
          sb.append(factItem.getStringValue().trim());
        }
      }
      result.put(XBRLValidationErrorReport.ErrorValueKey.OTHER_FACTS, sb.toString());
      return result;
    }
  }

}
