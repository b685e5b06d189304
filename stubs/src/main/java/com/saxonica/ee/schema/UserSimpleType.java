/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.UserSimpleType, written from the project's callers
 * and the Saxon-HE 9.6 SimpleType interface. Values are checked by Xerces-J (XSSimpleType.validate, which
 * applies every facet) and converted to Saxon values through the built-in base type.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSFacet;
import org.apache.xerces.xs.XSMultiValueFacet;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined simple type (atomic, list or union).
 */
public abstract class UserSimpleType extends UserDefinedType implements SimpleType {

	protected final XSSimpleTypeDefinition simpleType;

	protected UserSimpleType(PreparedSchema schema, XSSimpleTypeDefinition t, String namespace, String localName) {
		super(schema, t, namespace, localName);
		this.simpleType = t;
	}

	@Override
	public boolean isSimpleType() {
		return true;
	}

	@Override
	public boolean isAtomicType() {
		return simpleType.getVariety() == XSSimpleTypeDefinition.VARIETY_ATOMIC;
	}

	@Override
	public boolean isListType() {
		return simpleType.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST;
	}

	@Override
	public boolean isUnionType() {
		return simpleType.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION;
	}

	@Override
	public boolean isExternalType() {
		return false;
	}

	@Override
	public boolean isBuiltInType() {
		return false;
	}

	@Override
	public SchemaType getBuiltInBaseType() {
		SchemaType t = this;
		while (t instanceof UserDefinedType) {
			t = t.getBaseType();
		}
		return t;
	}

	@Override
	public boolean isIdType() {
		return derivesFromBuiltIn("ID");
	}

	@Override
	public boolean isIdRefType() {
		return derivesFromBuiltIn("IDREF") || derivesFromBuiltIn("IDREFS");
	}

	@Override
	public int getWhitespaceAction() {
		try {
			switch (((XSSimpleType) simpleType).getWhitespace()) {
			case XSSimpleType.WS_PRESERVE:
				return Whitespace.PRESERVE;
			case XSSimpleType.WS_REPLACE:
				return Whitespace.REPLACE;
			default:
				return Whitespace.COLLAPSE;
			}
		} catch (Exception e) {
			return Whitespace.COLLAPSE;
		}
	}

	/**
	 * Returns the input unchanged, so a saxon:preprocess facet, which Saxon-EE applies to the
	 * value before validation, has no effect here.
	 */
	@Override
	public CharSequence preprocess(CharSequence input) throws ValidationException {
		return input;
	}

	/**
	 * Returns the input unchanged, so a saxon:postprocess facet, which Saxon-EE applies when the
	 * typed value is turned back into a string, has no effect here.
	 */
	@Override
	public CharSequence postprocess(CharSequence input) throws ValidationException {
		return input;
	}

	/**
	 * Checks the value against this type with Xerces (lexical form and all facets).
	 * @return the Xerces validation result (normalized value, actual member type of a union)
	 */
	ValidatedInfo xercesValidate(CharSequence value, final NamespaceResolver resolver) throws ValidationException {
		ValidationState vs = new ValidationState() {
			@Override
			public String getURI(String prefix) {
				if (resolver == null) {
					return null;
				}
				String uri = resolver.getURIForPrefix(prefix == null ? "" : prefix, true);
				if (uri == null || (uri.length() == 0 && prefix != null && prefix.length() > 0)) {
					return null;
				}
				return uri.length() == 0 ? null : uri.intern();
			}
		};
		vs.setExtraChecking(false);
		vs.setFacetChecking(true);
		vs.setNormalizationRequired(true);
		vs.setUsingNamespaces(true);
		ValidatedInfo info = new ValidatedInfo();
		try {
			((XSSimpleType) simpleType).validate(value.toString(), vs, info);
		} catch (InvalidDatatypeValueException e) {
			ValidationException ve = new ValidationException(e.getMessage());
			ve.setErrorCode("FORG0001");
			ve.setSchemaType(this);
			throw ve;
		}
		return info;
	}

	/** Converts a value that Xerces has accepted into Saxon atomic values. */
	abstract AtomicSequence convert(ValidatedInfo info, NamespaceResolver resolver, ConversionRules rules) throws ValidationException;

	@Override
	public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
		ValidatedInfo info = xercesValidate(value, resolver);
		return convert(info, resolver, rules == null ? schema.getConfiguration().getConversionRules() : rules);
	}

	@Override
	public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
		try {
			getTypedValue(value, nsResolver, rules);
			return null;
		} catch (ValidationException e) {
			ValidationFailure f = new ValidationFailure(e.getMessage());
			f.setErrorCode(e.getErrorCodeLocalPart() == null ? "FORG0001" : e.getErrorCodeLocalPart());
			return f;
		}
	}

	@Override
	public AtomicSequence atomize(NodeInfo node) throws XPathException {
		return getTypedValue(node.getStringValueCS(), new InscopeNamespaceResolver(node), node.getConfiguration().getConversionRules());
	}

	/**
	 * The facets declared on this type itself (not inherited from its base type): one Facet per
	 * constraining facet, and one EnumerationFacetSet holding all enumeration values.
	 */
	public List<Facet> getLocalFacetList() {
		List<Facet> list = new ArrayList<Facet>();
		XSTypeDefinition bt = simpleType.getBaseType();
		XSSimpleTypeDefinition base = bt instanceof XSSimpleTypeDefinition ? (XSSimpleTypeDefinition) bt : null;
		XSObjectList facets = simpleType.getFacets();
		for (int i = 0; i < facets.getLength(); i++) {
			XSFacet f = (XSFacet) facets.item(i);
			String baseValue = null;
			if (base != null) {
				XSObjectList bf = base.getFacets();
				for (int j = 0; j < bf.getLength(); j++) {
					XSFacet b = (XSFacet) bf.item(j);
					if (b.getFacetKind() == f.getFacetKind()) {
						baseValue = b.getLexicalFacetValue();
					}
				}
			}
			// A facet kept from the base type with the same lexical value is left out, so
			// restating a base facet unchanged drops it from this list; Saxon-EE lists each facet
			// written in the type's own restriction.
			if (baseValue == null || !baseValue.equals(f.getLexicalFacetValue())) {
				list.add(new Facet(facetName(f.getFacetKind()), f.getLexicalFacetValue()));
			}
		}
		XSObjectList multi = simpleType.getMultiValueFacets();
		for (int i = 0; i < multi.getLength(); i++) {
			XSMultiValueFacet f = (XSMultiValueFacet) multi.item(i);
			List<String> values = toList(f.getLexicalFacetValues());
			List<String> baseValues = null;
			if (base != null) {
				XSObjectList bm = base.getMultiValueFacets();
				for (int j = 0; j < bm.getLength(); j++) {
					XSMultiValueFacet b = (XSMultiValueFacet) bm.item(j);
					if (b.getFacetKind() == f.getFacetKind()) {
						baseValues = toList(b.getLexicalFacetValues());
					}
				}
			}
			if (baseValues != null && baseValues.equals(values)) {
				continue;
			}
			if (f.getFacetKind() == XSSimpleTypeDefinition.FACET_ENUMERATION) {
				list.add(new EnumerationFacetSet(values));
			} else {
				for (String v : values) {
					list.add(new Facet(facetName(f.getFacetKind()), v));
				}
			}
		}
		return list;
	}

	private static List<String> toList(StringList sl) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < sl.getLength(); i++) {
			r.add(sl.item(i));
		}
		return r;
	}

	static String facetName(short kind) {
		switch (kind) {
		case XSSimpleTypeDefinition.FACET_LENGTH:
			return "length";
		case XSSimpleTypeDefinition.FACET_MINLENGTH:
			return "minLength";
		case XSSimpleTypeDefinition.FACET_MAXLENGTH:
			return "maxLength";
		case XSSimpleTypeDefinition.FACET_PATTERN:
			return "pattern";
		case XSSimpleTypeDefinition.FACET_WHITESPACE:
			return "whiteSpace";
		case XSSimpleTypeDefinition.FACET_MAXINCLUSIVE:
			return "maxInclusive";
		case XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE:
			return "maxExclusive";
		case XSSimpleTypeDefinition.FACET_MININCLUSIVE:
			return "minInclusive";
		case XSSimpleTypeDefinition.FACET_MINEXCLUSIVE:
			return "minExclusive";
		case XSSimpleTypeDefinition.FACET_TOTALDIGITS:
			return "totalDigits";
		case XSSimpleTypeDefinition.FACET_FRACTIONDIGITS:
			return "fractionDigits";
		case XSSimpleTypeDefinition.FACET_ENUMERATION:
			return "enumeration";
		default:
			return "facet";
		}
	}
}
