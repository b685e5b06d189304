/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.validate.ContentValidator, written from the project's
 * callers and the Saxon-HE 9.6 Receiver interface. It checks the content of one element against its type:
 * simple values through the type (Xerces-J facets for user types), child sequences through the Xerces-J
 * content model of the complex type.
 */
package com.saxonica.ee.validate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import com.saxonica.ee.schema.ElementDecl;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Validates the content of an element. Errors go to the pipeline's error listener.
 */
public abstract class ContentValidator extends ProxyReceiver {

	protected final ElementDecl declaration;
	protected final SchemaType type;
	protected int containingElement = -1;
	protected int containingLocation = 0;
	protected ValidationContext validationContext;
	protected StartTagBufferEE startTagBuffer;

	protected ContentValidator(ElementDecl declaration, SchemaType type, PipelineConfiguration pipe, Receiver next) {
		super(next);
		this.declaration = declaration;
		this.type = type;
		setPipelineConfiguration(pipe);
	}

	/**
	 * Makes the validator for the content of an element of this declaration and type: a SimpleContentValidator
	 * for a simple type or simple content, a ComplexContentValidator otherwise.
	 */
	public static ContentValidator makeValidatorForType(ElementDecl declaration, SchemaType type, PipelineConfiguration pipe, Receiver next) throws ValidationException {
		if (type == null && declaration != null) {
			type = declaration.getType();
		}
		if (type == null) {
			throw new ValidationException("No type is available for the element to validate");
		}
		if (type instanceof SimpleType || (type instanceof ComplexType && ((ComplexType) type).isSimpleContent())) {
			return new SimpleContentValidator(declaration, type, pipe, next);
		}
		return new ComplexContentValidator(declaration, type, pipe, next);
	}

	/** The element whose content is validated (its fingerprint), and its location. */
	public void setContainingElement(int fingerprint, int locationId) {
		this.containingElement = fingerprint;
		this.containingLocation = locationId;
	}

	public void setValidationContext(ValidationContext context) {
		this.validationContext = context;
	}

	public void setStartTagBuffer(StartTagBufferEE buffer) {
		this.startTagBuffer = buffer;
	}

	protected ConversionRules getConversionRules() {
		if (validationContext != null && validationContext.getConversionRules() != null) {
			return validationContext.getConversionRules();
		}
		return getPipelineConfiguration().getConfiguration().getConversionRules();
	}

	/** The display name of the validated element, for messages. */
	protected String getElementDisplayName() {
		if (containingElement >= 0) {
			NamePool pool = getPipelineConfiguration().getConfiguration().getNamePool();
			try {
				return pool.getClarkName(containingElement & NamePool.FP_MASK);
			} catch (RuntimeException e) {
				// fall through
			}
		}
		if (declaration != null) {
			return declaration.getName();
		}
		return "element";
	}

	/** Sends a validation error to the error listener (which may stop the validation by throwing). */
	protected void reportValidationError(String message) throws XPathException {
		ValidationException err = new ValidationException(message);
		err.setErrorCode("FORG0001");
		err.setSchemaType(type);
		ErrorListener listener = getPipelineConfiguration().getErrorListener();
		if (listener == null) {
			throw err;
		}
		try {
			listener.error(err);
		} catch (TransformerException e) {
			throw XPathException.makeXPathException(e);
		}
	}

	@Override
	public abstract void characters(CharSequence chars, int locationId, int properties) throws XPathException;

	@Override
	public abstract void endElement() throws XPathException;
}
