/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.AttributeDecl, written from the project's callers and
 * the Saxon-HE 9.6 SchemaDeclaration interface. It wraps a Xerces-J XSAttributeDeclaration.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSAttributeDeclaration;

import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * An attribute declaration, global or local.
 */
public class AttributeDecl implements SchemaDeclaration, SchemaComponent {

	private final PreparedSchema schema;
	private final XSAttributeDeclaration decl;

	public AttributeDecl(PreparedSchema schema, XSAttributeDeclaration decl) {
		this.schema = schema;
		this.decl = decl;
	}

	/**
	 * Always VALIDATED in this stub, whereas Saxon-EE keeps a status that changes as the component
	 * is checked, and that status can also be INVALID or INCOMPLETE.
	 */
	@Override
	public int getValidationStatus() {
		return VALIDATED;
	}

	/**
	 * Always 0 in this stub, whereas Saxon-EE gives a higher level to a component that xs:redefine
	 * has replaced.
	 */
	@Override
	public int getRedefinitionLevel() {
		return 0;
	}

	public String getName() {
		return decl.getName();
	}

	public String getTargetNamespace() {
		return decl.getNamespace() == null ? "" : decl.getNamespace();
	}

	@Override
	public int getFingerprint() {
		return schema.getNamePool().allocate("", getTargetNamespace(), getName()) & NamePool.FP_MASK;
	}

	public int getNameCode() {
		return getFingerprint();
	}

	@Override
	public SimpleType getType() {
		return schema.wrapSimpleType(decl.getTypeDefinition());
	}

	public SimpleType getSimpleType() {
		return getType();
	}

	/** The default value, or null if the declaration has none. */
	public String getDefaultValue() {
		if (decl.getConstraintType() != XSConstants.VC_DEFAULT) {
			return null;
		}
		return decl.getValueConstraintValue() != null ? decl.getValueConstraintValue().getNormalizedValue() : decl.getConstraintValue();
	}

	/** The fixed value, or null if the declaration has none. */
	public AtomicSequence getFixedValue() {
		if (decl.getConstraintType() != XSConstants.VC_FIXED) {
			return null;
		}
		String v = decl.getValueConstraintValue() != null ? decl.getValueConstraintValue().getNormalizedValue() : decl.getConstraintValue();
		return ElementDecl.typed(getType(), v, schema.getConfiguration().getConversionRules());
	}

	public boolean isGlobal() {
		return decl.getScope() == XSConstants.SCOPE_GLOBAL;
	}

	/** The complex type a local declaration belongs to; null for a global one. */
	public UserComplexType getContainingComplexType() {
		if (decl.getEnclosingCTDefinition() == null) {
			return null;
		}
		return (UserComplexType) schema.wrapType(decl.getEnclosingCTDefinition());
	}

	@Override
	public NodeTest makeSchemaNodeTest() {
		return new CombinedNodeTest(new NameTest(Type.ATTRIBUTE, getFingerprint(), schema.getNamePool()), Token.INTERSECT,
				new ContentTypeTest(Type.ATTRIBUTE, getType(), schema.getConfiguration(), false));
	}

	@Override
	public boolean isNillable() {
		return false;
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public boolean hasTypeAlternatives() {
		return false;
	}

	@Override
	public String toString() {
		return "attribute {" + getTargetNamespace() + "}" + getName();
	}
}
