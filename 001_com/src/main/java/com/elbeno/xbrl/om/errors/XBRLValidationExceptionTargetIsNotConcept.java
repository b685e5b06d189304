package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import net.sf.saxon.om.NodeInfo;

/**
 * Raised when a reference in a taxonomy points to something that is not a concept.
 */
public class XBRLValidationExceptionTargetIsNotConcept extends XBRLValidationException{

	private static final long serialVersionUID = 1374165160464925029L;

	/**
	 * @param taxonomy
	 * @param href
	 * @param target
	 */
	public XBRLValidationExceptionTargetIsNotConcept(XBRLTaxonomy taxonomy, String href, NodeInfo target) {
		// Nodes from this object model give their friendly name. Any other Saxon node falls back
		// to its display name. A null target throws NullPointerException.
		super(
				563,
				String.format(
						Messages.getString("XBRLValidationExceptionTargetIsNotConcept"),
						taxonomy.getFriendlyName(),
						href,
						(target instanceof XMLFragment) ? ((XMLFragment)target).getFriendlyName() : target.getDisplayName()
					)
				);
	}

}
