/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.validate.SimpleContentValidator, written from the project's
 * callers: it collects the text of an element with a simple type (or simple content) and checks it against
 * that type when the element ends; user types are checked by Xerces-J with all their facets.
 */
package com.saxonica.ee.validate;

import com.saxonica.ee.schema.ElementDecl;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Validates simple content.
 */
public class SimpleContentValidator extends ContentValidator {

	private final FastStringBuffer buffer = new FastStringBuffer(64);

	public SimpleContentValidator(ElementDecl declaration, SchemaType type, PipelineConfiguration pipe, Receiver next) {
		super(declaration, type, pipe, next);
	}

	/** The simple type the content must conform to. */
	public SimpleType getContentType() {
		if (type instanceof SimpleType) {
			return (SimpleType) type;
		}
		return ((ComplexType) type).getSimpleContentType();
	}

	@Override
	public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException {
		reportValidationError("Element " + elemName.getDisplayName() + " is not allowed in the content of "
				+ getElementDisplayName() + ", whose type " + type.getDescription() + " has simple content");
	}

	@Override
	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
		if (chars != null) {
			buffer.append(chars);
		}
	}

	@Override
	public void endElement() throws XPathException {
		String value = buffer.toString();
		buffer.setLength(0);
		SimpleType st = getContentType();
		if (st == null) {
			return;
		}
		ValidationFailure failure = st.validateContent(value, startTagBuffer, getConversionRules());
		if (failure != null) {
			reportValidationError("The content \"" + value + "\" of element " + getElementDisplayName()
					+ " does not match the required simple type " + st.getDescription() + ". " + failure.getMessage());
		}
	}
}
