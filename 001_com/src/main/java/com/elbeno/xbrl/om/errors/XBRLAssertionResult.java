/*
 * Records the outcome of evaluating one formula assertion: its id, boolean result, cycle number,
 * input and post-formula instances, and a message, severity and optional custom code, all worked
 * out once in the constructor from relationships in the assertion's DTS container. The constructor
 * reads container properties to decide whether to keep the assertion resource and whether to
 * evaluate linked message resources through processArt. It then calls setSeverity and falls back
 * to a generated message. Trace variables and the expression are set afterwards through setters,
 * and getLinkableMessage uses them to build an HTML report with a message tree that is built once
 * and cached. Results sort by severity, numeric custom code, id, result and message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.dts.LangsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.assertions.HasAssertionId;
import com.elbeno.xbrl.om.customcodes.CustomCode;
import com.elbeno.xbrl.om.customcodes.CustomCodesProcessor;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.TraceVariablesBind;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.errors.XBRLMessageContext;
import com.elbeno.xbrl.om.formula.errors.XBRLResultMessage;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.XMLTools;

import java.net.URI;
import java.text.Collator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;

public class XBRLAssertionResult implements LinkableErrorMessage, Comparable<XBRLAssertionResult>,
				XBRLValidationErrorReport {
	/**
	 * The declaration order ERROR, WARNING, OK is the order compareTo uses, so errors sort before
	 * warnings and warnings before OK results.
	 */
	public static enum Severity {
		ERROR, WARNING, OK
	}

	/**
	 * Severity element <code>ok</code> of the assertion severity namespace
	 */
	public static final QName SeverityOK = new QName(
			"http://xbrl.org/2016/assertion-severity", "ok"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Severity element <code>warning</code> of the assertion severity namespace
	 */
	public static final QName SeverityWarning = new QName(
			"http://xbrl.org/2016/assertion-severity", "warning"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Severity element <code>error</code> of the assertion severity namespace
	 */
	public static final QName SeverityError = new QName(
			"http://xbrl.org/2016/assertion-severity", "error"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Arcrole leading from an assertion to the severity assigned when the
	 * assertion is not satisfied
	 */
	public static final String assertionUnsatisfiedSeverityArcroleURI = "http://xbrl.org/arcrole/2016/assertion-unsatisfied-severity";

	/**
	 * Holds "CannotBeObtained" when the assertion does not implement HasAssertionId; compareTo
	 * dereferences it directly.
	 */
	private String assertionID;
	private String customErrorCode = null;
	private boolean result;
	private String message = null;
	private XBRLInstance inputInstance = null;
	private XBRLInstance afterFormulaInstance = null;
	/**
	 * Kept only when the KeepAssertionResources property parses as true; otherwise it stays null
	 * and getEvaluatedResources returns null.
	 */
	private XBRLFormulaResource assertion = null;
	private TraceVariablesBind traceVariables = null;
	/**
	 * Takes part in equals and hashCode but not in compareTo.
	 */
	private int cycle;
	/**
	 * setSeverity assigns this on every path, so it is non-null once the constructor returns,
	 * which compareTo relies on.
	 */
	private Severity severity;
	private String expression = null;

	public XBRLAssertionResult(XBRLFormulaResource assertion, boolean result, int cycle, XBRLInstance inputInstance,
					XBRLInstance afterFormulaInstance) throws XFValidationException {
		String assertionId;
		if (assertion instanceof HasAssertionId) {
			HasAssertionId ha = (HasAssertionId) assertion;
			assertionId = ha.getAssertionID();
		} else {
			assertionId = "CannotBeObtained";
		}
		this.assertionID = assertionId;
		this.result = result;
		this.inputInstance = inputInstance;
		this.afterFormulaInstance = afterFormulaInstance;
		this.cycle = cycle;
		DTSContainer container = assertion.getContainer();
		// Boolean.parseBoolean yields false for a missing property or any text other than "true"
		// (ignoring case), so by default the resource is not retained.
		if (Boolean.parseBoolean(container.getProperties().getProperty(
						"http://www.reportingstandard.com/FormulaProcessor/KeepAssertionResources"))) {
			this.assertion = assertion;
		}
		// Custom rule code linked to the assertion, if any
		CustomCodesProcessor customRuleProcessor = (CustomCodesProcessor) container
						.getProcessor("RSCustomCodes");
		// A custom code is found only if the RSCustomCodes processor is registered, the custom
		// codes taxonomy is loaded and its arcrole is defined; only the first relationship from
		// the assertion is read, and its target must be a CustomCode, otherwise customErrorCode
		// stays null.
		if (customRuleProcessor != null) {
			XBRLTaxonomy rsCustomRuleCodes = container
							.getTaxonomyByURI(URI.create("http://www.reportingstandard.com/2016/RSCustomRuleCodes.xsd"));
			if (rsCustomRuleCodes != null) {
				XBRLArcroleType rrid = rsCustomRuleCodes
								.getArcroleTypeByURI(
												"http://reportingstandard.com/arcrole/2016/assertion-code");
				if (rrid != null) {
					Iterator<XBRLRelationship> irr = assertion
									.getFromRelationships(rrid);
					if (irr.hasNext()) {
						XBRLRelationship rs = irr.next();
						XMLFragment f = rs.getTo();
						if (f instanceof CustomCode) {
							customErrorCode = ((CustomCode) f).getCustomCode();
						}
					}
				}
			}
		}
		// The satisfied or unsatisfied message arcrole is chosen by result; role and lang are
		// passed as null, so processArt falls back to the default-role property and the language
		// list when it has to choose.
		if (Boolean
						.parseBoolean(
										container
														.getProperties()
														.getProperty(
																		"http://www.reportingstandard.com/FormulaProcessor/EnableMessageExtensions"))) {
			if (result) {
				processArt(assertion.getProcessor()
								.getAssertionSatisfiedMessageArcroleType(),
								assertion, null, null);
			} else {
				processArt(assertion.getProcessor()
								.getAssertionUnsatisfiedMessageArcroleType(),
								assertion, null, null);
			}

		}

		// Runs after any message evaluation; the generated text below is used only when no message
		// resource set one, e.g. id "a1" unsatisfied gives "Assertion a1 evaluated NOT OK".
		setSeverity(assertion);
		if (this.message == null) {
			this.message = "Assertion " + assertionID + " evaluated "
							+ (result ? "OK" : "NOT OK");
		}
	}

	/**
	 * Only an unsatisfied assertion in a DTS that reports the severity arcrole as loaded consults
	 * the taxonomy; the first relationship's target element name is compared with the three
	 * severity QNames. A satisfied assertion is always OK, and an unsatisfied one with no link or
	 * an unrecognised target name defaults to WARNING.
	 */
	private void setSeverity(XBRLFormulaResource assertion) {
		DTSContainer container = assertion.getContainer();
		boolean setDefaultSeverity = true;
		// Figure out Assertion severity
		if (!result && container.isAssertionSeverityLoadedInDTS()) {
			// Relies on the severity arcrole being defined whenever isAssertionSeverityLoadedInDTS
			// is true; the first definition returned is the one used.
			XBRLArcroleType art = container
							.getArcroleType(assertionUnsatisfiedSeverityArcroleURI)
							.get(0);
			Iterator<XBRLRelationship> iterRels = assertion
							.getFromRelationships(art);
			if (iterRels.hasNext()) {
				XBRLRelationship rel = iterRels.next();
				QName sev = rel.getTo().getNodeName();
				if (SeverityError.equals(sev)) {
					severity = XBRLAssertionResult.Severity.ERROR;
					setDefaultSeverity = false;
				}
				if (SeverityWarning.equals(sev)) {
					severity = XBRLAssertionResult.Severity.WARNING;
					setDefaultSeverity = false;
				}
				if (SeverityOK.equals(sev)) {
					severity = XBRLAssertionResult.Severity.OK;
					setDefaultSeverity = false;
				}
			}
		}
		if (setDefaultSeverity) {
			// Taxonomy did not define severity
			if (result) {
				severity = XBRLAssertionResult.Severity.OK;
			} else {
				severity = XBRLAssertionResult.Severity.WARNING;
			}
		}
	}

	public Severity getSeverity() {
		return severity;
	}

	public XBRLFormulaResource getEvaluatedResources() {
		return this.assertion;
	}

	/**
	 * Picks a message resource linked to the assertion by the given arcrole and stores its
	 * evaluation, with the assertion as XBRLMessageContext, in this.message; a null arcrole or no
	 * usable message leaves message unchanged. Only the first relationship is examined.
	 */
	private void processArt(XBRLArcroleType art,
					XBRLFormulaResource assertion, XBRLRoleType role, String lang)
					throws XFValidationException {
		if (art != null) {
			List<XBRLResultMessage> found = new LinkedList<XBRLResultMessage>();
			Iterator<XBRLRelationship> iterRels = assertion
							.getFromRelationships(art);
			if (iterRels.hasNext()) {
				XBRLRelationship rel = iterRels.next();
				XMLFragment f = rel.getTo();
				// A plain resource is accepted only when its element is the message schema
				// element, in which case it is wrapped as an XBRLResultMessage; any other resource
				// is ignored.
				if (!(f instanceof XBRLResultMessage) && f instanceof XBRLResource) {
					// Make sure resource is message
					if (f.getXPath().evaluateBoolean("self::schema-element(_rs__msg:message)")) {
						f = new XBRLResultMessage(assertion.getProcessor(),
										(XBRLResource) f);
					}
				}
				if (f instanceof XBRLResultMessage) {
					// we found a message
					if (assertion instanceof XBRLMessageContext) {
						found.add((XBRLResultMessage) f);
					} // else do nothing as we cannot evaluate...
				}
			}
			if (found.isEmpty()) {
				// we did not find a message, so we quit
				return;
			}
			if (found.size() == 1) {
				this.message = found.get(0)
								.evaluateMessage((XBRLMessageContext) assertion);
				return;
			}
			// When several candidates exist, a unique exact match on lang wins; if none matched,
			// languages from LangsProviderInstance are tried in the order it yields them, and if
			// still none match, every candidate is kept.
			List<XBRLResultMessage> langMatch = new LinkedList<XBRLResultMessage>();
			// we need to find a best match, lets collect matching languages
			if (lang != null) {
				for (XBRLResultMessage msg : found) {
					if (lang.equals(msg.getLang())) {
						langMatch.add(msg);
					}
				}
			}
			if (langMatch.size() == 1) {
				this.message = langMatch.get(0)
								.evaluateMessage((XBRLMessageContext) assertion);
				return;
			}
			if (langMatch.isEmpty()) {
				// lang was not found
				Iterator<?> langIter = LangsProviderInstance
								.getLangsProviderInstance().getLangs();
				while (langIter.hasNext()) {
					String tmplang = (String) langIter.next();
					for (XBRLResultMessage msg : found) {
						if (tmplang.equals(msg.getLang())) {
							langMatch.add(msg);
						}
					}
				}
			}
			if (langMatch.isEmpty()) {
				// we are still empty, assume someone set wrong lang attribute
				langMatch.addAll(found);
			}
			if (langMatch.isEmpty()) {
				return;
			}
			// we have several alternatives, pick one by role
			if (role == null) {
				// we did not get role, so we try to find one
				try {
					// The default role URI comes from the DefaultMessageRole property; an empty
					// role list makes get(0) throw, which is caught and treated as no role, and
					// then the first candidate is used.
					role = assertion
									.getContainer()
									.getRoleType(
													assertion
																	.getContainer()
																	.getProperties()
																	.getProperty(
																					"http://www.reportingstandard.com/FormulaProcessor/DefaultMessageRole"))
									.get(0);
				} catch (IndexOutOfBoundsException ab) {
					// roles do not exist
					role = null;
				}
			}
			if (role == null) {
				this.message = langMatch.get(0)
								.evaluateMessage((XBRLMessageContext) assertion);
				return;
			}
			// roles do exist, lets do the best match
			for (XBRLResultMessage msg : langMatch) {
				// The first candidate whose role type equals the chosen role wins; if none does,
				// the first language candidate is used.
				if (role.equals(msg.getRoleType())) {
					this.message = msg.evaluateMessage((XBRLMessageContext) assertion);
					return;
				}
			}
			// role was not found
			this.message = langMatch.get(0).evaluateMessage(
							(XBRLMessageContext) assertion);
		} // else no art
	}

	/**
	 * @return the assertionID
	 */
	public String getAssertionID() {
		return assertionID;
	}

	/**
	 * @return the result
	 */
	public boolean isOK() {
		// An unsatisfied assertion linked to the ok severity also counts as OK; e.g. result false
		// with severity OK returns true, while result false with WARNING returns false.
		return this.result || (severity == XBRLAssertionResult.Severity.OK);
	}

	/**
	 * @return the result
	 */
	public boolean isNotOk() {
		return !isOK();
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return getMessage();
	}

	/**
	 * @return the customErrorCode
	 */
	public String getCustomCode() {
		return customErrorCode;
	}

	/**
	 * @return the inputInstance
	 */
	public XBRLInstance getInputInstance() {
		return inputInstance;
	}

	public void setTraceVariablesInformation(TraceVariablesBind tvib) {
		traceVariables = tvib;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return this.expression;
	}

	public TraceVariablesBind getTraceVariables() {
		return traceVariables;
	}

	/**
	 * @return the afterFormulaInstance
	 */
	public XBRLInstance getAfterFormulaInstance() {
		return afterFormulaInstance;
	}

	/**
	 * Hashes id, message, result and cycle; equals compares these plus traceVariables, so equal
	 * objects always produce equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
						+ ((assertionID == null) ? 0 : assertionID.hashCode());
		result = prime * result
						+ ((message == null) ? 0 : message.hashCode());
		result = prime * result + (this.result ? 1231 : 1237);
		result = prime * result + cycle;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass, so an instance of a subclass never equals an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		XBRLAssertionResult other = (XBRLAssertionResult) obj;
		if (assertionID == null) {
			if (other.assertionID != null)
				return false;
		} else if (!assertionID.equals(other.assertionID))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (this.result != other.result)
			return false;
		if (cycle != other.cycle)
			return false;
		if (traceVariables == null) {
			if (other.traceVariables != null)
				return false;
		} else if (!traceVariables.equals(other.traceVariables))
			return false;
		return true;
	}

	/**
	 * Built on the first makeBranch call and reused afterwards, so later calls with other
	 * providers, or after setExpression or setTraceVariablesInformation, still return the first
	 * tree.
	 */
	private AssertionResultMessageTree amt = null;

	@Override
	public String getLinkableMessage(KeysForFactsProvider kffp,
					LabelsProvider labpr) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>"); //$NON-NLS-1$
		sb.append(TextTools.getStyles());
		sb.append("</head><body link=#000080 vlink=#000080>"); //$NON-NLS-1$
		sb.append("<p class=\"space\">"); //$NON-NLS-1$
		sb.append(getMessage());
		// The expression tree is appended only after setExpression has stored a non-null
		// expression; otherwise the page holds just the message.
		if (getExpression() != null) {
			sb.append("<br/>");
			sb.append(LinkableErrorMessageHelpers.getHierarchicalMessage(
							makeBranch(kffp, labpr), this, kffp, true));
		}
		sb.append("</p></body></html>"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * The tree's heading is the custom code when one was found, else the assertion id.
	 */
	private MessageTree makeBranch(KeysForFactsProvider kffp,
					LabelsProvider labpr) {
		if (amt == null) {
			String code = getCustomCode();
			if (code == null) {
				code = getAssertionID();
			}
			amt = new AssertionResultMessageTree(code, expression,
							getTraceVariables(), kffp, labpr);
		}
		return amt;
	}

	/**
	 * A list holding a single non-leaf branch, collapsed at first, whose detailed description is
	 * the HTML built in the constructor.
	 */
	private static class AssertionResultMessageTree extends
					LinkedList<Branch> implements MessageTree {

		private static final long serialVersionUID = 4408348847867894002L;

		public AssertionResultMessageTree(String code, String expr,
						TraceVariablesBind traceVariables, KeysForFactsProvider kffp,
						LabelsProvider labpr) {
			StringBuilder sb = new StringBuilder();
			if (code != null) {
				sb.append("<b>");
				sb.append(code);
				sb.append("</b><br/>");
			}
			// The expression text is rendered as HTML with variable references replaced by the
			// values bound in the trace, with facts keyed and labelled by the given providers.
			sb.append(XMLTools.replaceExpressionsWithVariableValuesInHTML(expr,
							traceVariables, kffp, labpr));
			final String errorMessage = sb.toString();
			add(new Branch() {
				boolean expanded = false;

				public void setExpanded(boolean b) {
					expanded = b;
				}

				public boolean isLeaf() {
					return false;
				}

				public boolean isExpanded() {
					return expanded;
				}

				public String getTitle() {
					return Messages.getString("AssertionResultMessageTree.title"); //$NON-NLS-1$
				};

				public String getDetailedDescription() {
					return errorMessage;
				}
			});
		}

	}

	/**
	 * Orders by severity, then by custom codes compared as numbers when both are all digits ("9"
	 * before "10", where string order would put "10" first), then by assertion id, then
	 * unsatisfied before satisfied, then by message using the default-locale Collator.
	 */
	@Override
	public int compareTo(XBRLAssertionResult o) {
		if (this == o)
			return 0;
		int sc = this.severity.compareTo(o.severity);
		if (sc != 0) {
			return sc;
		}
		if (StringUtils.isNumeric(customErrorCode)
						&& StringUtils.isNumeric(o.customErrorCode)) {
			try {
				// isNumeric is false for null, empty text or a decimal point, so such codes skip
				// straight to the id; it accepts any Unicode digit, which Double.valueOf may
				// reject, hence the caught exception also falls through to the id.
				Double v1 = Double.valueOf(customErrorCode);
				Double v2 = Double.valueOf(o.customErrorCode);
				sc = v1.compareTo(v2);
				if (sc != 0) {
					return sc;
				}
			} catch (NumberFormatException nfe) {

			}
		}
		sc = this.assertionID.compareTo(o.assertionID);
		if (sc != 0) {
			return sc;
		}
		sc = Boolean.compare(this.result, o.result);
		if (sc != 0) {
			return sc;
		}
		return Collator.getInstance().compare(this.getMessage(), o.getMessage());
	}

	/**
	 * RESULT_BOOLEAN holds isOK(), so an unsatisfied assertion with ok severity is reported as
	 * true.
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<ErrorValueKey, Object> evm = new EnumMap<>(
						ErrorValueKey.class);
		evm.put(ErrorValueKey.EXPRESSION, getExpression());
		evm.put(ErrorValueKey.SEVERITY_ENUM,
						XBRLValidationReportTools.getSeverity(getSeverity()));
		evm.put(ErrorValueKey.MESSAGE1, getMessage());
		evm.put(ErrorValueKey.RESULT_BOOLEAN, Boolean.valueOf(isOK()));
		evm.put(ErrorValueKey.PROCESSOR, "XBRLFormula");
		evm.put(ErrorValueKey.RULE_REFERENCE, getAssertionID());
		evm.put(ErrorValueKey.BIND_VARIABLES,
						XBRLValidationReportTools.getVariables(getTraceVariables()));
		return evm;
	}

}
