/*
 * Renders XBRL facts and message trees as HTML fragments for a rich error view. Facts become
 * anchors of class factLink that point at a reference registered by the KeysForFactsProvider.
 * Branches of a MessageTree become plus or minus icons, titles and optional detail blocks. When no
 * provider is given, or it returns no reference, plain text is written instead of a link.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.c11.C11ValueInterval;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.TextTools;

import org.apache.log4j.Logger;

public class LinkableErrorMessageHelpers {
	private static final Logger log = Logger.getLogger(LinkableErrorMessageHelpers.class);

	/**
	 * Format the representation of a fact element with a link that references the
	 * fact. When the provider gives no reference, the plain name is returned.
	 */
	public static String getLinkForFact(XBRLFact fact, XBRLRoleType role, KeysForFactsProvider propertyProvider) {
		StringBuilder sb = new StringBuilder();
		// Uses the element definition's friendly name with flag 16, not the fact's own name.
		String fullRepr = fact.getElementDefinition().getFriendlyName(16, null);
		String factRef = null;
		if (propertyProvider != null) {
			factRef = propertyProvider.addFactRef(new KeysForFactsProvider.ReferenciableFact(fact, role));
		}
		if (factRef == null) {
			sb.append(fullRepr);
		} else {
			sb.append("<a class=\"factLink\" href=\""); //$NON-NLS-1$
			sb.append(factRef);
			sb.append("\">"); //$NON-NLS-1$
			sb.append(fullRepr);
			sb.append("</a>");
		}
		return sb.toString();
	}
	
	/**
	 * Differs from the other overload in two ways: it names the fact itself using the caller's
	 * flags and labels provider, and it treats a NullPointerException from the provider as no
	 * reference.
	 */
	public static String getLinkForFact(XBRLFact fact, XBRLRoleType role, KeysForFactsProvider propertyProvider, int friendlyNameFlags, LabelsProvider labelsProvider) {
		StringBuilder sb = new StringBuilder();
		String factRef = null;
		if (propertyProvider != null) {
		    try {
		        factRef = propertyProvider.addFactRef(new KeysForFactsProvider.ReferenciableFact(fact, role));
		    } catch (NullPointerException e) {
		        log.debug("NullPointerException: Fix Me!");
		    }
		}
		if (factRef == null) {
			sb.append(fact.getFriendlyName(friendlyNameFlags,  labelsProvider));
		} else {
			sb.append("<a class=\"factLink\" href=\""); //$NON-NLS-1$
			sb.append(factRef);
			sb.append("\">"); //$NON-NLS-1$
			sb.append(fact.getFriendlyName(friendlyNameFlags,  labelsProvider));
			sb.append("</a>");
		}
		return sb.toString();
	}
	
	/**
	 * Walks the tree in its iteration order and writes one line per branch, each ending in a br
	 * tag, all inside one outer div.
	 */
	public static String getHierarchicalMessage(MessageTree treeRoot, Object toggleContext, KeysForFactsProvider propertyProvider, boolean useDiv) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div>");
		for (Branch b: treeRoot) {
			String toggleRef = null;
			if (propertyProvider != null) {
			    try {
			        toggleRef = propertyProvider.addToggleBranchRef(b,toggleContext);
			    } catch (NullPointerException e) {
			        log.debug("NullPointerException: Fix Me!");
			    }
			}
			// Without a toggle reference the icon is not clickable, and an expanded branch shows
			// its escaped description in a pre block.
			if (toggleRef == null) {
				if (!b.isExpanded()) {
					sb.append("<img border=\"0\" src=\"localresource://plus.svg\"/>");
				} else {
					sb.append("<img border=\"0\" src=\"localresource://minus.svg\"/>");
				}
				sb.append(TextTools.textToHTML(b.getTitle()));
				if (b.isExpanded()) {
					sb.append("<pre>\n");
					sb.append(TextTools.textToHTML(b.getDetailedDescription()));
					sb.append("</pre>");
				}
				sb.append("<br/>");
			} else {
				// A leaf has nothing to toggle, so only non-leaf branches get their icon wrapped
				// in the link.
				if (!b.isLeaf()) {
					sb.append("<a class=\"factLink\" href=\""); //$NON-NLS-1$
					sb.append(toggleRef);
					sb.append("\">"); //$NON-NLS-1$
				}
				if (!b.isExpanded()) {
					sb.append("<img border=\"0\" src=\"localresource://plus.svg\"/>");
				} else {
					sb.append("<img border=\"0\" src=\"localresource://minus.svg\"/>");
				}
				if (!b.isLeaf()) {
					sb.append("</a>");
				}
				sb.append(TextTools.textToHTML(b.getTitle()));
				if (b.isExpanded()) {
					// With useDiv the description is inserted as it is, so it must already be
					// HTML. The pre form escapes plain text instead.
					if (useDiv) {
						sb.append("<div>");
						sb.append(b.getDetailedDescription());
						sb.append("</div>");
					} else {
						sb.append("<pre>\n");
						sb.append(TextTools.textToHTML(b.getDetailedDescription()));
						sb.append("</pre>");
					}
				}
				sb.append("<br/>");
			}
		}
		sb.append("</div>");
		return sb.toString();

	}

	/**
	 * The returned text is the localized message alone, and the parameters do not change it.
	 */
	public static String getLinkForFixReplaceReportedValueWithCalculatedValue(XBRLFactNumeric fact,
			XBRLNumber calculated, KeysForFactsProvider propertyProvider) {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("LinkableErrorMessageHelpers.FixReplaceValue")); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Same link for a calculation 1.1 inconsistency, whose computed value is an interval.
	 */
	public static String getLinkForFixReplaceReportedValueWithCalculatedValue(XBRLFactNumeric fact,
			C11ValueInterval calculated, KeysForFactsProvider propertyProvider) {
		return Messages.getString("LinkableErrorMessageHelpers.FixReplaceValue"); //$NON-NLS-1$
	}
}
