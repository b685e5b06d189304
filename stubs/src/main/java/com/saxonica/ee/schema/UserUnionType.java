/*
 * Stand-in for the user-defined union type of Saxon-EE (com.saxonica.ee.schema), written from the project's
 * callers and the Saxon-HE 9.6 UnionType interface. Xerces-J picks the member type that accepts the value.
 */
package com.saxonica.ee.schema;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceType;

/**
 * A user-defined union type.
 */
public class UserUnionType extends UserSimpleType implements UnionType {

	public UserUnionType(PreparedSchema schema, XSSimpleTypeDefinition t, String namespace, String localName) {
		super(schema, t, namespace, localName);
	}

	/** The member types as declared. */
	public SimpleType[] getMemberTypes() {
		XSObjectList mt = simpleType.getMemberTypes();
		SimpleType[] r = new SimpleType[mt.getLength()];
		for (int i = 0; i < r.length; i++) {
			r[i] = schema.wrapSimpleType((XSSimpleTypeDefinition) mt.item(i));
		}
		return r;
	}

	@Override
	public boolean containsListType() {
		for (SimpleType m : getMemberTypes()) {
			if (m.isListType() || (m instanceof UnionType && ((UnionType) m).containsListType())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<PlainType> getPlainMemberTypes() {
		Set<PlainType> r = new LinkedHashSet<PlainType>();
		for (SimpleType m : getMemberTypes()) {
			if (m instanceof UnionType) {
				r.addAll(((UnionType) m).getPlainMemberTypes());
			} else if (m instanceof PlainType) {
				r.add((PlainType) m);
			}
		}
		return r;
	}

	@Override
	public SequenceType getResultTypeOfCast() {
		return SequenceType.makeSequenceType(this, containsListType() ? StaticProperty.ALLOWS_ZERO_OR_MORE : StaticProperty.ALLOWS_ZERO_OR_ONE);
	}

	@Override
	public boolean isNamespaceSensitive() {
		for (SimpleType m : getMemberTypes()) {
			if (m.isNamespaceSensitive()) {
				return true;
			}
		}
		return false;
	}

	@Override
	AtomicSequence convert(ValidatedInfo info, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
		String v = info.getNormalizedValue() != null ? info.getNormalizedValue() : info.stringValue();
		XSSimpleTypeDefinition member = info.getMemberTypeDefinition();
		if (member != null) {
			return schema.wrapSimpleType(member).getTypedValue(v, resolver, rules);
		}
		ValidationException last = null;
		for (SimpleType m : getMemberTypes()) {
			try {
				return m.getTypedValue(v, resolver, rules);
			} catch (ValidationException e) {
				last = e;
			}
		}
		throw last != null ? last : new ValidationException("Value \"" + v + "\" is not valid for union type " + getDescription());
	}

	@Override
	public boolean isPlainType() {
		return !containsListType();
	}

	@Override
	public boolean matches(Item item, XPathContext context) {
		return matchesItem(item, false, context.getConfiguration());
	}

	@Override
	public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
		for (PlainType m : getPlainMemberTypes()) {
			if (m.matchesItem(item, allowURIPromotion, config)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ItemType getSuperType(TypeHierarchy th) {
		return BuiltInAtomicType.ANY_ATOMIC;
	}

	@Override
	public ItemType getPrimitiveItemType() {
		return BuiltInAtomicType.ANY_ATOMIC;
	}

	@Override
	public int getPrimitiveType() {
		return StandardNames.XS_ANY_ATOMIC_TYPE;
	}

	@Override
	public PlainType getAtomizedItemType() {
		return BuiltInAtomicType.ANY_ATOMIC;
	}

	@Override
	public boolean isAtomizable() {
		return true;
	}

	@Override
	public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
		visitor.visitSchemaComponent(this);
	}
}
