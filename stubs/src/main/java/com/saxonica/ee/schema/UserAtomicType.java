/*
 * Stand-in for the user-defined atomic type of Saxon-EE (com.saxonica.ee.schema), written from the
 * project's callers and the Saxon-HE 9.6 AtomicType interface. Facets are checked by Xerces-J; the value
 * itself is built by the built-in base type and labelled with this type.
 */
package com.saxonica.ee.schema;

import java.util.Collections;
import java.util.Set;

import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.xs.XSSimpleTypeDefinition;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * A user-defined atomic type: a restriction of a built-in (or another user-defined) atomic type.
 */
public class UserAtomicType extends UserSimpleType implements AtomicType {

	public UserAtomicType(PreparedSchema schema, XSSimpleTypeDefinition t, String namespace, String localName) {
		super(schema, t, namespace, localName);
	}

	@Override
	public boolean isAtomicType() {
		return true;
	}

	@Override
	public boolean isPlainType() {
		return true;
	}

	/** The nearest built-in atomic type in the base-type chain. */
	public BuiltInAtomicType getBuiltInAtomicBase() {
		SchemaType t = getBuiltInBaseType();
		return t instanceof BuiltInAtomicType ? (BuiltInAtomicType) t : BuiltInAtomicType.ANY_ATOMIC;
	}

	@Override
	public boolean isNamespaceSensitive() {
		int p = getPrimitiveType();
		return p == StandardNames.XS_QNAME || p == StandardNames.XS_NOTATION;
	}

	@Override
	AtomicSequence convert(ValidatedInfo info, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
		BuiltInAtomicType b = getBuiltInAtomicBase();
		StringConverter conv = b.getStringConverter(rules);
		if (resolver != null && isNamespaceSensitive()) {
			conv = (StringConverter) conv.setNamespaceResolver(resolver);
		}
		String v = info.getNormalizedValue() != null ? info.getNormalizedValue() : info.stringValue();
		AtomicValue av = conv.convertString(v).asAtomic();
		return av.copyAsSubType(this);
	}

	@Override
	public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules) {
		CharSequence v = lexicalValue != null ? lexicalValue : primValue.getStringValueCS();
		try {
			xercesValidate(v, null);
			return null;
		} catch (ValidationException e) {
			return new ValidationFailure(e.getMessage());
		}
	}

	@Override
	public boolean isOrdered(boolean optimistic) {
		return getBuiltInAtomicBase().isOrdered(optimistic);
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public boolean isPrimitiveType() {
		return false;
	}

	@Override
	public StructuredQName getTypeName() {
		return getStructuredQName();
	}

	@Override
	public StringConverter getStringConverter(final ConversionRules rules) {
		return new StringConverter(rules) {
			@Override
			public ConversionResult convertString(CharSequence input) {
				try {
					return getTypedValue(input, getNamespaceResolver(), rules).head();
				} catch (ValidationException e) {
					return new ValidationFailure(e.getMessage());
				}
			}
		};
	}

	@Override
	public boolean matches(Item item, XPathContext context) {
		return matchesItem(item, false, context.getConfiguration());
	}

	@Override
	public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
		if (!(item instanceof AtomicValue)) {
			return false;
		}
		SchemaType t = ((AtomicValue) item).getItemType();
		while (t != null) {
			if (t == this || isSameType(t)) {
				return true;
			}
			SchemaType b = t.getBaseType();
			if (b == t) {
				break;
			}
			t = b;
		}
		return false;
	}

	@Override
	public ItemType getSuperType(TypeHierarchy th) {
		SchemaType b = getBaseType();
		return b instanceof AtomicType ? (AtomicType) b : BuiltInAtomicType.ANY_ATOMIC;
	}

	@Override
	public ItemType getPrimitiveItemType() {
		return getBuiltInAtomicBase().getPrimitiveItemType();
	}

	@Override
	public int getPrimitiveType() {
		return getBuiltInAtomicBase().getPrimitiveType();
	}

	@Override
	public PlainType getAtomizedItemType() {
		return this;
	}

	@Override
	public boolean isAtomizable() {
		return true;
	}

	@Override
	public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
		visitor.visitSchemaComponent(this);
	}

	@Override
	public Set<? extends PlainType> getPlainMemberTypes() {
		return Collections.singleton(this);
	}
}
