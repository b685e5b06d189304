/*
 * Collects, as a document streams through these callbacks, elements named IX11NonNumeric.sqnIX
 * that carry an id, with whether their escape attribute is set. Each started element pushes a
 * context onto validationTree and each end pops it, so attribute events update the innermost open
 * element. Popped matching contexts with an id go to toValidateNodes in end-tag order for
 * subclasses to check. startDocumentOnESEFRule must run first, since it creates both lists.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.util.XMLTools;

import java.util.LinkedList;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class ESEF_2_2_7_abstract extends ESEFIxRule {

	/**
	 * One per open element; escapeValue stays false unless an escape attribute is seen.
	 */
	protected class ValidationContext {
		String factId = null;
		Boolean escapeValue = false;
		boolean checkEscapeOnTag = false;

		public ValidationContext() {
		}
	}

	protected LinkedList<ValidationContext> validationTree = null;
	protected LinkedList<ValidationContext> toValidateNodes = null;

	@Override
	public void startElement(NodeName elemcode, SchemaType type, int locationId, int properties)
			throws XPathException {
		ValidationContext vc = new ValidationContext();
		validationTree.push(vc);
		final StructuredQName sqn = elemcode.getStructuredQName();
		// Only matching elements have attributes inspected or are kept at their end.
		vc.checkEscapeOnTag = (IX11NonNumeric.sqnIX.equals(sqn));

	}

	@Override
	public void attribute(NodeName attnameCode, SimpleType type, CharSequence value, int locationId, int properties)
			throws XPathException {
		final ValidationContext vc = validationTree.peek();
		final QName anx = XMLTools.javaxQName(attnameCode.getStructuredQName());
		if (vc.checkEscapeOnTag && XMLFragment.idQName.equals(anx))
			validationTree.peek().factId = value.toString().trim();
		if (vc.checkEscapeOnTag && IX10Attributes.qnIXEscape.equals(anx)) {
			String escapeText = value.toString().trim();
			// Boolean.parseBoolean ignores case, so "TRUE" and "1" give true, while "0" or "yes"
			// give false.
			validationTree.peek().escapeValue = Boolean.parseBoolean(escapeText) || "1".equals(escapeText);
		}
	}

	@Override
	public void endElement() throws XPathException {
		final ValidationContext vc = validationTree.pop();
		if (vc.checkEscapeOnTag) {
			if (vc.factId != null) {
				if (vc.escapeValue == null)
					vc.escapeValue = false;
				toValidateNodes.add(vc);
			}
		}
	}

	@Override
	public void startDocumentOnESEFRule(int locationId) throws XPathException {
		validationTree = new LinkedList<ValidationContext>();
		toValidateNodes = new LinkedList<ValidationContext>();
	}

}
