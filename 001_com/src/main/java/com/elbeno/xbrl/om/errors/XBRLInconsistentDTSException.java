/*
 * Checked exception carrying a numeric code taken from the constants below. The code selects a
 * localized message template under the key "XBRLInconsistentDTSException." plus the code. The
 * varargs fill that template's placeholders through String.format. getMessage puts the cause's
 * message in front when a cause exists, so callers see both texts in one string.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLInconsistentDTSException extends Exception {
  private static final long serialVersionUID = 2403941366942584271L;
  /**
   * The codes run from 0 to 29 and are appended to the message key. Each value therefore needs a
   * matching message entry, and renumbering a constant changes which text is shown.
   */
  public static final int MISTMATCHED_BASE_SET_FOR_EXTENDED_LINK = 0;
  public static final int CANNOT_REMOVE_RELATIONSHIP_FROM_BASE_SET = 1;
  public static final int SETTING_DOCUMENT_ROOT_NODE_PROBLEMS_READING_ARCROLEREFS = 2;
  public static final int SETTING_DOCUMENT_ROOT_NODE_PROBLEMS_READING_ROLEREFS = 3;
  public static final int CANNOT_CHANGE_ID_OF_ELEMENT_BECAUSE_COLLIDES_WITH_OTHER_ELEMENT_ID = 4;
  public static final int CANNOT_REMOVE_RELATIONSHIP_FROM_EXTENDED_LINK = 5;
  public static final int CANNOT_ADD_RELATIONSHIP_TO_EXTENDED_LINK = 6;
  public static final int CANNOT_CREATE_FACT_ELEMENT_IS_NOT_AN_XBRL_CONCEPT = 7;
  public static final int CANNOT_ADD_CONTEXT_TO_REPORT = 8;
  public static final int CANNOT_REMOVE_CONTEXT_FROM_REPORT = 9;
  public static final int CANNOT_REMOVE_UNIT_FROM_REPORT = 10;
  public static final int SETTING_DOCUMENT_ROOT_NODE_PROBLEMS_READING_INFOSET = 11;
  public static final int CANNOT_ADD_UNIT_TO_THE_REPORT = 12;
  public static final int CANNOT_ADD_IMPORT_TO_TAXONOMY = 13;
  public static final int SETTING_DOCUMENT_ROOT_NODE_PROBLEMS_READING_LINKBASES = 14;
  public static final int SETTING_DOCUMENT_ROOT_NODE_PROBLEMS_READING_IMPORTS = 15;
  public static final int SETTING_DOCUMENT_ROOT_NODE_PROBLEMS_READING_ROLES = 16;
  public static final int SETTING_DOCUMENT_ROOT_NODE_PROBLEMS_READING_ARCROLES = 17;
  public static final int LEXICOGRAPHICALY_INVALID_ID = 18;
  public static final int CANNOT_ADD_RELATIONSHIP_FROM_TO_FRAGMENT = 19;
  public static final int CANNOT_ADD_RELATIONSHIP_TO_TO_FRAGMENT = 20;
  public static final int CANNOT_REMOVE_RELATIONSHIP_FROM_TO_FRAGMENT = 21;
  public static final int CANNOT_REMOVE_RELATIONSHIP_FROM_FROM_FRAGMENT = 22;
  public static final int INVALID_ATTRIBUTE_DEFINITION_REF_AND_NAME_FOUND = 23;
  public static final int INVALID_ATTRIBUTE_DEFINITION_REF_OR_NAME_REQUIRED = 24;
  public static final int INVALID_ATTRIBUTE_DEFINITION_FIXED_AND_DEFAULT_ARE_NOT_COMPATIBLE = 25;
  public static final int INVALID_ATTRIBUTE_DEFINITION_FORM_NOT_LEGAL_FOR_REF = 26;
  public static final int INVALID_ATTRIBUTE_DEFINITION_TYPE_NOT_LEGAL_FOR_REF = 27;
  public static final int CANNOT_ADD_FACT_TO_REPORT_DUE_TO_XBRLVALIDATIONEXCEPTION = 28;
  public static final int CANNOT_REMOVE_ID_BECAUSE_FRAGMENT_CONTAINS_RELATIONSHIPS = 29;
  
  /**
   * Kept so getCode returns the reason apart from the localized text.
   */
  private int code;
  public XBRLInconsistentDTSException(int code, Object ... objects) {
    super(String.format(Messages.getString("XBRLInconsistentDTSException." + code), objects));
    this.code = code;
  }
  /**
   * Formats the message the same way but also chains the cause, which getMessage then puts in
   * front.
   */
  public XBRLInconsistentDTSException(int code, Throwable throwable, Object ... objects) {
    super(String.format(Messages.getString("XBRLInconsistentDTSException." + code), objects), throwable);
    this.code = code;
  }
  public int getCode() {
    return code;
  }
  /**
   * With a cause whose message is "bad ref", the result is "bad ref. " followed by the formatted
   * text. A cause whose message is null contributes "null. ", because StringBuilder appends null
   * as that word. The final trim removes leading and trailing spaces.
   */
  @Override
  public String getMessage() {
    StringBuilder sb = new StringBuilder();
    if (this.getCause() != null) {
      sb.append(this.getCause().getMessage());
      sb.append(". ");
    }
    sb.append(super.getMessage());
    return sb.toString().trim();
  }  
}
