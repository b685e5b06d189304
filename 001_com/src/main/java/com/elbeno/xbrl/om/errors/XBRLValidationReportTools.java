package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult.Severity;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorSeverity;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.TraceVariablesBind;
import com.elbeno.xbrl.om.formula.TraceVariablesBind.TraceVariable;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Map;

/**
 * Validation report tools.
 *
 */
public class XBRLValidationReportTools {

	/**
	 * No instances; every member is static.
	 */
	private XBRLValidationReportTools() {
	}

	/**
	 * Returns {@link XBRLFact#getId()} of the specified <b>factItem</b>. If <b>factItem</b>'s id is <code>null</code> then a report id is generated in form: <b>items'
	 * friendly name</b> ( + <b>item's context id</b>, only for {@link XBRLFactItem}).
	 *
	 * @param factItem Subject fact instance.
	 * @return The report id, or <code>null</code> when <b>factItem</b> is <code>null</code>.
	 *
	 * @see XBRLFact#getFriendlyName()
	 */
	public static String getFactItemId(XBRLFact factItem) {
		// Stays null when factItem is null, so callers must handle a null report id.
		String reportId = null;
		if(factItem != null) {
			reportId = factItem.getId();
			// The fact's own id wins; a name is built only when that id is null.
			if(reportId == null) {
				StringBuilder factItemKey = new StringBuilder();
				factItemKey.append(factItem.getFriendlyName());
				// Only item facts append their context id, so an item named "Assets" in context
				// "c1" gives "Assets(c1)", while any other fact gives just its friendly name.
				if(factItem instanceof XBRLFactItem) {
					factItemKey.append('(');
					factItemKey.append(((XBRLFactItem)factItem).getContext().getId());
					factItemKey.append(')');
				}
				reportId = factItemKey.toString();
			}
		}
		return reportId;
	}

	/**
	 * Translates specified <b>sign</b> to the value stored as sign in error values.
	 *
	 * @param sign number 1.0 or -1.0, generally.
	 * @return A non-null value.
	 */
	public static Object getSign(double sign) {
		String _sign;
		// Exact comparisons: 1.0 gives "+" and -1.0 gives "-". Any other value falls through to
		// Double.toString, so 0.5 gives "0.5", and NaN and -0.0 give "NaN" and "-0.0".
		if(sign == 1.0) {
			_sign = "+"; //$NON-NLS-1$
		} else if(sign == -1.0) {
			_sign = "-"; //$NON-NLS-1$
		} else {
			_sign = Double.toString(sign);
		}
		return _sign;
	}

	/**
	 * Translates a {@link Severity} instance into corresponding {@link ErrorSeverity} instance.
	 *
	 * @param severity Severity enum instance.
	 * @return An {@link ErrorSeverity} instance.
	 *
	 * @see Severity
	 * @see ErrorSeverity
	 */
	public static ErrorSeverity getSeverity(Severity severity) {
		// OK is reported as INFO rather than dropped. Null and any other unmatched severity become
		// NOTICE.
		if(severity == Severity.ERROR) {
			return ErrorSeverity.ERROR;
		} else if(severity == Severity.WARNING) {
			return ErrorSeverity.WARNING;
		} else if(severity == Severity.OK) {
			return ErrorSeverity.INFO;
		} else {
			return ErrorSeverity.NOTICE;
		}
	}

	/**
	 * Converts a {@link TraceVariablesBind} instance into a string.
	 *
	 * @param variables A TraceVariablesBind instance.
	 * @return A String containing the variables' string forms, comma separated.
	 */
	public static String getVariables(TraceVariablesBind variables) {
		// variables must not be null. An empty bind gives an empty string.
		StringBuilder sb = new StringBuilder();
		for(TraceVariable v : variables) {
			// The separator goes before every element but the first, so two variables give "a, b"
			// with no trailing comma.
			if(sb.length() > 0) {
				sb.append(", "); //$NON-NLS-1$
			}
			sb.append(v.toString());
		}
		return sb.toString();
	}

	/**
	 * Stores into <b>specitics</b> all relationship details that are possible.
	 *
	 * @param relationship Subject relationship.
	 * @param specitics For storing relationship's info.
	 */
	public static void addRelationshipInfo(XBRLRelationship relationship, Map<ErrorValueKey, Object> specitics) {
		// A null relationship leaves specitics unchanged. Keys already present are overwritten by
		// put.
		if(relationship != null) {
			XBRLExtendedLink container = relationship.getParentXBRL();
			// The role is recorded only when the relationship has a parent extended link.
			if(container != null) {
				addRoleInfo(container.getRoleType(), specitics);
			}
			// An end that is not an element definition, such as a locator, adds no FROM_CONCEPT or
			// TO_CONCEPT entry.
			addConceptInfoLocal(ErrorValueKey.FROM_CONCEPT, relationship.getFrom(), specitics);
			addConceptInfoLocal(ErrorValueKey.TO_CONCEPT, relationship.getTo(), specitics);
			addArcroleInfo(relationship.getArcroleType(), specitics);
		}
	}

	/**
	 * Stores into <b>specitics</b> all XML concept definition details that are possible.
	 *
	 * @param conceptDefinition Subject concept definition.
	 * @param specitics For storing concept's info.
	 */
	public static void addConceptInfo(XMLElementDefinition conceptDefinition, Map<ErrorValueKey, Object> specitics) {
		addConceptInfoLocal(ErrorValueKey.PRINCIPAL_CONCEPT, conceptDefinition, specitics);
	}

	private static void addConceptInfoLocal(ErrorValueKey key, XMLFragment conceptOrLocator, Map<ErrorValueKey, Object> specitics) {
		// instanceof is false for null, so a null fragment stores nothing.
		if(conceptOrLocator instanceof XMLElementDefinition) {
			specitics.put(key, XMLTools.jClarkNoPrefix(((XMLElementDefinition)conceptOrLocator).getQName()));
		}
	}

	/**
	 * Stores into specifics <b>role</b>'s details, if it is not <code>null</code>.
	 *
	 * @param role A role or <code>null</code>.
	 * @param specifics For storing subject info.
	 *
	 * @see #addArcroleInfo(XBRLArcroleType, Map)
	 * @see #addConceptInfo(XMLElementDefinition, Map)
	 * @see #addFactInfo(XBRLFact, Map)
	 * @see #addLangInfo(String, Map)
	 * @see #addRelationshipInfo(XBRLRelationship, Map)
	 */
	public static void addRoleInfo(XBRLRoleType role, Map<ErrorValueKey, Object> specifics) {
		if(role != null) {
			specifics.put(ErrorValueKey.ROLE, role.getRoleAndArcroleURI());
		}
	}

	/**
	 * Stores into specifics <b>arcrole</b>'s details, if it is not <code>null</code>.
	 *
	 * @param arcrole An arcrole or <code>null</code>.
	 * @param specifics For storing subject info.
	 *
	 * @see #addLangInfo(String, Map)
	 * @see #addConceptInfo(XMLElementDefinition, Map)
	 * @see #addFactInfo(XBRLFact, Map)
	 * @see #addRoleInfo(XBRLRoleType, Map)
	 * @see #addRelationshipInfo(XBRLRelationship, Map)
	 */
	public static void addArcroleInfo(XBRLArcroleType arcrole, Map<ErrorValueKey, Object> specifics) {
		if(arcrole != null) {
			specifics.put(ErrorValueKey.ARCROLE, arcrole.getRoleAndArcroleURI());
		}
	}

	/**
	 * Stores into specifics <b>lang</b>, if it is not <code>null</code>.
	 *
	 * @param lang A language or <code>null</code>.
	 * @param specifics For storing subject info.
	 *
	 * @see #addArcroleInfo(XBRLArcroleType, Map)
	 * @see #addConceptInfo(XMLElementDefinition, Map)
	 * @see #addFactInfo(XBRLFact, Map)
	 * @see #addRoleInfo(XBRLRoleType, Map)
	 * @see #addRelationshipInfo(XBRLRelationship, Map)
	 */
	public static void addLangInfo(String lang, Map<ErrorValueKey, Object> specifics) {
		if(lang != null) {
			specifics.put(ErrorValueKey.LANG, lang);
		}
	}

	/**
	 * Stores into specifics <b>factItem</b>'s details, if it is not <code>null</code>.
	 *
	 * @param factItem A fact item or null.
	 * @param specifics For storing subject info.
	 *
	 * @see #addArcroleInfo(XBRLArcroleType, Map)
	 * @see #addConceptInfo(XMLElementDefinition, Map)
	 * @see #addLangInfo(String, Map)
	 * @see #addRoleInfo(XBRLRoleType, Map)
	 * @see #addRelationshipInfo(XBRLRelationship, Map)
	 */
	public static void addFactInfo(XBRLFact factItem, Map<ErrorValueKey, Object> specifics) {
		if(factItem != null) {
			// PRINCIPAL_FACT gets either the fact's id or the generated name form from
			// getFactItemId.
			specifics.put(ErrorValueKey.PRINCIPAL_FACT, getFactItemId(factItem));
		}
	}
}
