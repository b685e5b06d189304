/*
 * Stand-in for Saxon-EE's complex content validator (com.saxonica.ee.validate), written from the project's
 * callers: it checks the sequence of child elements against the content model of a complex type with the
 * Xerces-J content-model automaton (XSCMValidator), substitution groups included, and makes a validator for
 * the content of each child.
 */
package com.saxonica.ee.validate;

import java.util.Vector;

import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.impl.xs.XSWildcardDecl;
import org.apache.xerces.impl.xs.models.XSCMValidator;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xs.XSWildcard;

import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.schema.PreparedSchema;
import com.saxonica.ee.schema.UserComplexType;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * Validates element-only, mixed or empty content.
 */
public class ComplexContentValidator extends ContentValidator {

	private final XSCMValidator contentModel;
	private final PreparedSchema schema;
	private int[] state;
	private ContentValidator childValidator;
	private boolean failed = false;

	public ComplexContentValidator(ElementDecl declaration, SchemaType type, PipelineConfiguration pipe, Receiver next) {
		super(declaration, type, pipe, next);
		XSCMValidator cm = null;
		PreparedSchema ps = null;
		if (type instanceof UserComplexType) {
			UserComplexType uct = (UserComplexType) type;
			ps = uct.getSchema();
			if (uct.getXercesComplexType() instanceof XSComplexTypeDecl && ps.getCMBuilder() != null) {
				cm = ((XSComplexTypeDecl) uct.getXercesComplexType()).getContentModel(ps.getCMBuilder());
			}
		}
		this.schema = ps;
		this.contentModel = cm;
		this.state = cm == null ? null : cm.startContentModel();
	}

	/** The validator for the content of the child element most recently started. */
	@SuppressWarnings("unused")
	private ContentValidator getChildValidator() {
		return childValidator;
	}

	private boolean isEmptyContent() {
		return type instanceof ComplexType && ((ComplexType) type).isEmptyContent();
	}

	@Override
	public void startElement(NodeName elemName, SchemaType childType, int locationId, int properties) throws XPathException {
		String uri = elemName.getURI();
		String local = elemName.getLocalPart();
		childValidator = null;
		// With no Xerces content model, which happens whenever the type is not a UserComplexType
		// or the schema has no content-model builder, the order of the children is not checked at
		// all, only the empty-content rule; Saxon-EE always checks the children against the
		// content model.
		if (contentModel == null) {
			if (isEmptyContent()) {
				reportValidationError("Element " + elemName.getDisplayName() + " is not allowed in the content of "
						+ getElementDisplayName() + ": its type " + type.getDescription() + " has empty content");
			}
			childValidator = lenientValidator(elemName, childType);
			return;
		}
		if (failed) {
			childValidator = lenientValidator(elemName, childType);
			return;
		}
		QName q = new QName(null, local.intern(), local.intern(), uri.length() == 0 ? null : uri.intern());
		Vector<?> expected = contentModel.whatCanGoHere(state);
		Object matched = contentModel.oneTransition(q, state, schema.getSubstitutionGroupHandler());
		if (matched == null || state[0] == XSCMValidator.FIRST_ERROR) {
			failed = true;
			reportValidationError("In content of element " + getElementDisplayName() + ": The content model does not allow element "
					+ elemName.getDisplayName() + " to appear here. " + describeExpected(expected));
			childValidator = lenientValidator(elemName, childType);
			return;
		}
		Configuration config = getPipelineConfiguration().getConfiguration();
		ElementDecl childDecl = null;
		if (matched instanceof XSElementDecl) {
			XSElementDecl xd = (XSElementDecl) matched;
			if (local.equals(xd.getName()) && uri.equals(xd.getNamespace() == null ? "" : xd.getNamespace())) {
				childDecl = schema.wrapElement(xd);
			} else {
				SchemaDeclaration sd = config.getElementDeclaration(elemName.allocateNameCode(config.getNamePool()) & NamePool.FP_MASK);
				childDecl = sd instanceof ElementDecl ? (ElementDecl) sd : schema.wrapElement(xd);
			}
		} else if (matched instanceof XSWildcardDecl) {
			if (((XSWildcardDecl) matched).getProcessContents() != XSWildcard.PC_SKIP) {
				SchemaDeclaration sd = config.getElementDeclaration(elemName.allocateNameCode(config.getNamePool()) & NamePool.FP_MASK);
				if (sd instanceof ElementDecl) {
					childDecl = (ElementDecl) sd;
				} else if (((XSWildcardDecl) matched).getProcessContents() == XSWildcard.PC_STRICT) {
					reportValidationError("In content of element " + getElementDisplayName() + ": no declaration is available for element "
							+ elemName.getDisplayName() + ", which a strict wildcard requires");
				}
			}
		}
		SchemaType t = childType != null ? childType : (childDecl != null ? childDecl.getType() : null);
		if (t == null) {
			childValidator = lenientValidator(elemName, childType);
		} else {
			childValidator = makeValidatorForType(childDecl, t, getPipelineConfiguration(), getUnderlyingReceiver());
			setUp(childValidator, elemName);
		}
	}

	private ContentValidator lenientValidator(NodeName elemName, SchemaType childType) throws ValidationException {
		ContentValidator v = makeValidatorForType(null, childType != null ? childType : AnyType.getInstance(), getPipelineConfiguration(), getUnderlyingReceiver());
		setUp(v, elemName);
		return v;
	}

	private void setUp(ContentValidator v, NodeName elemName) {
		v.setValidationContext(validationContext);
		v.setStartTagBuffer(startTagBuffer);
		v.setContainingElement(elemName.allocateNameCode(getPipelineConfiguration().getConfiguration().getNamePool()) & NamePool.FP_MASK, 0);
	}

	private static String describeExpected(Vector<?> expected) {
		if (expected == null || expected.isEmpty()) {
			return "No further elements are allowed.";
		}
		StringBuilder sb = new StringBuilder("Expected: ");
		for (int i = 0; i < expected.size(); i++) {
			Object o = expected.get(i);
			if (i > 0) {
				sb.append(", ");
			}
			if (o instanceof XSElementDecl) {
				XSElementDecl d = (XSElementDecl) o;
				sb.append(d.getNamespace() == null ? "" : "{" + d.getNamespace() + "}").append(d.getName());
			} else {
				sb.append("any element");
			}
		}
		return sb.toString();
	}

	@Override
	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
		if (chars == null || Whitespace.isWhite(chars)) {
			return;
		}
		if (type instanceof ComplexType && !((ComplexType) type).isMixedContent() && !(type instanceof AnyType)) {
			reportValidationError("Text is not allowed in the content of element " + getElementDisplayName()
					+ ", whose type " + type.getDescription() + " has element-only content");
		}
	}

	@Override
	public void endElement() throws XPathException {
		if (contentModel != null && !failed && !contentModel.endContentModel(state)) {
			Vector<?> expected = contentModel.whatCanGoHere(state);
			reportValidationError("In content of element " + getElementDisplayName() + ": The content model is incomplete: "
					+ "a required child element is missing. " + describeExpected(expected));
		}
		if (contentModel != null) {
			state = contentModel.startContentModel();
		}
		failed = false;
		childValidator = null;
	}
}
