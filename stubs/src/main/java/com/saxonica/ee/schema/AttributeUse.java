/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.AttributeUse, written from the project's callers.
 * It wraps a Xerces-J XSAttributeUse.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.impl.xs.XSAttributeUseImpl;
import org.apache.xerces.impl.xs.SchemaSymbols;

import net.sf.saxon.type.SchemaComponent;

/**
 * The use of an attribute declaration within a complex type.
 */
public class AttributeUse implements SchemaComponent {

	private final PreparedSchema schema;
	private final org.apache.xerces.xs.XSAttributeUse use;

	public AttributeUse(PreparedSchema schema, org.apache.xerces.xs.XSAttributeUse use) {
		this.schema = schema;
		this.use = use;
	}

	@Override
	public int getValidationStatus() {
		return VALIDATED;
	}

	@Override
	public int getRedefinitionLevel() {
		return 0;
	}

	public AttributeDecl getAttributeDeclaration() {
		return schema.wrapAttribute(use.getAttrDeclaration());
	}

	public int getNameCode() {
		return getAttributeDeclaration().getFingerprint();
	}

	public boolean isProhibited() {
		return use instanceof XSAttributeUseImpl && ((XSAttributeUseImpl) use).fUse == SchemaSymbols.USE_PROHIBITED;
	}

	/** "required", "optional" or "prohibited". */
	public String getUse() {
		if (isProhibited()) {
			return "prohibited";
		}
		return use.getRequired() ? "required" : "optional";
	}

	public String getDisplayName() {
		return use.getAttrDeclaration().getName();
	}

	@Override
	public String toString() {
		return "attribute use " + getDisplayName();
	}
}
