/*
 * Stand-in for the user-defined list type of Saxon-EE (com.saxonica.ee.schema), written from the project's
 * callers and the Saxon-HE 9.6 ListType interface. Xerces-J checks the value; each token is then typed by
 * the item type.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.xs.XSSimpleTypeDefinition;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined list type.
 */
public class UserListType extends UserSimpleType implements ListType {

	public UserListType(PreparedSchema schema, XSSimpleTypeDefinition t, String namespace, String localName) {
		super(schema, t, namespace, localName);
	}

	@Override
	public SimpleType getItemType() {
		XSSimpleTypeDefinition it = simpleType.getItemType();
		return it == null ? BuiltInAtomicType.ANY_ATOMIC : schema.wrapSimpleType(it);
	}

	@Override
	public boolean isNamespaceSensitive() {
		return getItemType().isNamespaceSensitive();
	}

	@Override
	public int getWhitespaceAction() {
		return Whitespace.COLLAPSE;
	}

	@Override
	AtomicSequence convert(ValidatedInfo info, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
		SimpleType item = getItemType();
		String v = info.getNormalizedValue() != null ? info.getNormalizedValue() : info.stringValue();
		List<AtomicValue> values = new ArrayList<AtomicValue>();
		for (String token : Whitespace.trim(v).split("\\s+")) {
			if (token.length() == 0) {
				continue;
			}
			AtomicSequence s = item.getTypedValue(token, resolver, rules);
			for (int i = 0; i < s.getLength(); i++) {
				values.add(s.itemAt(i));
			}
		}
		return new AtomicArray(values);
	}
}
