/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.UserDefinedType, written from the project's callers
 * and the Saxon-HE 9.6 SchemaType interface. It wraps a Xerces-J type definition (XSTypeDefinition).
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A user-defined (schema-declared) type, simple or complex.
 */
public abstract class UserDefinedType implements SchemaType {

	protected final PreparedSchema schema;
	protected final XSTypeDefinition xsType;
	private final String namespace;
	private final String localName;
	private NamePool fpPool;
	private int fp = -1;

	protected UserDefinedType(PreparedSchema schema, XSTypeDefinition xsType, String namespace, String localName) {
		this.schema = schema;
		this.xsType = xsType;
		this.namespace = namespace;
		this.localName = localName;
	}

	public PreparedSchema getSchema() {
		return schema;
	}

	@Override
	public int getValidationStatus() {
		return SchemaComponent.VALIDATED;
	}

	/**
	 * Always 0 here, so a type that comes in through xs:redefine is not told apart from the type
	 * it redefines; in Saxon-EE the level counts how many times the component has been redefined.
	 */
	@Override
	public int getRedefinitionLevel() {
		return 0;
	}

	@Override
	public String getName() {
		return localName;
	}

	@Override
	public String getTargetNamespace() {
		return namespace;
	}

	public StructuredQName getStructuredQName() {
		return new StructuredQName("", namespace, localName);
	}

	@Override
	public synchronized int getFingerprint() {
		NamePool pool = schema.getNamePool();
		if (pool != fpPool) {
			fp = pool.allocate("", namespace, localName) & NamePool.FP_MASK;
			fpPool = pool;
		}
		return fp;
	}

	@Override
	public int getNameCode() {
		return getFingerprint();
	}

	@Override
	public String getDisplayName() {
		return localName;
	}

	@Override
	public String getEQName() {
		return "Q{" + namespace + "}" + localName;
	}

	@Override
	public boolean isComplexType() {
		return false;
	}

	@Override
	public boolean isSimpleType() {
		return false;
	}

	@Override
	public boolean isAtomicType() {
		return false;
	}

	@Override
	public boolean isAnonymousType() {
		return xsType.getAnonymous();
	}

	static int toSaxonDerivation(int x) {
		int r = 0;
		if ((x & XSConstants.DERIVATION_EXTENSION) != 0) {
			r |= DERIVATION_EXTENSION;
		}
		if ((x & XSConstants.DERIVATION_RESTRICTION) != 0) {
			r |= DERIVATION_RESTRICTION;
		}
		if ((x & XSConstants.DERIVATION_SUBSTITUTION) != 0) {
			r |= DERIVE_BY_SUBSTITUTION;
		}
		if ((x & XSConstants.DERIVATION_LIST) != 0) {
			r |= DERIVATION_LIST;
		}
		if ((x & XSConstants.DERIVATION_UNION) != 0) {
			r |= DERIVATION_UNION;
		}
		return r;
	}

	@Override
	public int getBlock() {
		if (xsType instanceof XSComplexTypeDefinition) {
			return toSaxonDerivation(((XSComplexTypeDefinition) xsType).getProhibitedSubstitutions());
		}
		return 0;
	}

	@Override
	public SchemaType getBaseType() {
		XSTypeDefinition base = xsType.getBaseType();
		if (base == null || base == xsType) {
			return null;
		}
		return schema.wrapType(base);
	}

	/** The reference to the base type; with Xerces every reference is resolved when the schema is compiled. */
	public TypeReference getBaseTypeReference() {
		return new TypeReference(getBaseType());
	}

	@Override
	public int getDerivationMethod() {
		if (xsType instanceof XSComplexTypeDefinition) {
			return toSaxonDerivation(((XSComplexTypeDefinition) xsType).getDerivationMethod());
		}
		XSSimpleTypeDefinition s = (XSSimpleTypeDefinition) xsType;
		XSTypeDefinition base = s.getBaseType();
		boolean fromAnySimple = base != null && PreparedSchema.XS_NAMESPACE.equals(base.getNamespace()) && "anySimpleType".equals(base.getName());
		if (fromAnySimple && s.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST) {
			return DERIVATION_LIST;
		}
		if (fromAnySimple && s.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
			return DERIVATION_UNION;
		}
		return DERIVATION_RESTRICTION;
	}

	@Override
	public int getFinalProhibitions() {
		return toSaxonDerivation(xsType.getFinal());
	}

	@Override
	public boolean allowsDerivation(int derivation) {
		return (getFinalProhibitions() & derivation) == 0;
	}

	/**
	 * The empty body means content built by a constructor is never checked against this type when
	 * a stylesheet or query is compiled, whereas Saxon-EE can raise a static type error here.
	 */
	@Override
	public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
		// no static checks of constructed content
	}

	@Override
	public boolean isSameType(SchemaType other) {
		if (other == this) {
			return true;
		}
		return other instanceof UserDefinedType && ((UserDefinedType) other).xsType == xsType;
	}

	@Override
	public String getDescription() {
		return isAnonymousType() ? "anonymous type" : getDisplayName();
	}

	@Override
	public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
		SchemaType t = this;
		int methods = 0;
		while (t != null) {
			if (t == base || t.isSameType(base)) {
				if ((methods & block) != 0) {
					throw new SchemaException("Derivation of type " + getDescription() + " from "
							+ base.getDescription() + " uses a blocked derivation method");
				}
				return;
			}
			methods |= t.getDerivationMethod();
			SchemaType next = t.getBaseType();
			if (next == t) {
				break;
			}
			t = next;
		}
		throw new SchemaException("Type " + getDescription() + " is not validly derived from type " + base.getDescription());
	}

	@Override
	public String getSystemId() {
		if (xsType.getNamespaceItem() != null && xsType.getNamespaceItem().getDocumentLocations().getLength() > 0) {
			return xsType.getNamespaceItem().getDocumentLocations().item(0);
		}
		return null;
	}

	@Override
	public boolean isIdType() {
		return false;
	}

	@Override
	public boolean isIdRefType() {
		return false;
	}

	/** True if this type is, or is derived from, the built-in type of that local name in the XML Schema namespace. */
	boolean derivesFromBuiltIn(String name) {
		XSTypeDefinition t = xsType;
		while (t != null) {
			if (PreparedSchema.XS_NAMESPACE.equals(t.getNamespace()) && name.equals(t.getName())) {
				return true;
			}
			XSTypeDefinition b = t.getBaseType();
			if (b == t) {
				break;
			}
			t = b;
		}
		return false;
	}

	@Override
	public String toString() {
		return getEQName();
	}
}
