/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.UserComplexType, written from the project's callers
 * and the Saxon-HE 9.6 ComplexType interface. It wraps a Xerces-J XSComplexTypeDefinition.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xerces.impl.xs.XSAttributeGroupDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashSet;

/**
 * A user-defined complex type.
 */
public class UserComplexType extends UserDefinedType implements ComplexType {

	private final XSComplexTypeDefinition complexType;

	public UserComplexType(PreparedSchema schema, XSComplexTypeDefinition t, String namespace, String localName) {
		super(schema, t, namespace, localName);
		this.complexType = t;
	}

	@Override
	public boolean isComplexType() {
		return true;
	}

	@Override
	public int getVariety() {
		switch (complexType.getContentType()) {
		case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
			return VARIETY_EMPTY;
		case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
			return VARIETY_SIMPLE;
		case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
			return VARIETY_MIXED;
		default:
			return VARIETY_ELEMENT_ONLY;
		}
	}

	@Override
	public boolean isAbstract() {
		return complexType.getAbstract();
	}

	@Override
	public boolean isComplexContent() {
		int v = getVariety();
		return v == VARIETY_ELEMENT_ONLY || v == VARIETY_MIXED;
	}

	@Override
	public boolean isSimpleContent() {
		return getVariety() == VARIETY_SIMPLE;
	}

	@Override
	public boolean isAllContent() {
		XSParticle p = complexType.getParticle();
		return p != null && p.getTerm() instanceof XSModelGroup
				&& ((XSModelGroup) p.getTerm()).getCompositor() == XSModelGroup.COMPOSITOR_ALL;
	}

	@Override
	public SimpleType getSimpleContentType() {
		return complexType.getSimpleType() == null ? null : schema.wrapSimpleType(complexType.getSimpleType());
	}

	@Override
	public boolean isRestricted() {
		return complexType.getDerivationMethod() == XSConstants.DERIVATION_RESTRICTION;
	}

	@Override
	public boolean isEmptyContent() {
		return getVariety() == VARIETY_EMPTY;
	}

	@Override
	public boolean isEmptiable() throws SchemaException {
		switch (getVariety()) {
		case VARIETY_EMPTY:
			return true;
		case VARIETY_SIMPLE:
			return false;
		default:
			return minLength(complexType.getParticle()) == 0;
		}
	}

	private static int minLength(XSParticle p) {
		if (p == null) {
			return 0;
		}
		XSTerm t = p.getTerm();
		int inner;
		if (t instanceof XSModelGroup) {
			XSModelGroup g = (XSModelGroup) t;
			XSObjectList ps = g.getParticles();
			if (g.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE) {
				inner = ps.getLength() == 0 ? 0 : Integer.MAX_VALUE;
				for (int i = 0; i < ps.getLength(); i++) {
					inner = Math.min(inner, minLength((XSParticle) ps.item(i)));
				}
			} else {
				inner = 0;
				for (int i = 0; i < ps.getLength(); i++) {
					inner += minLength((XSParticle) ps.item(i));
				}
			}
		} else {
			inner = 1;
		}
		return p.getMinOccurs() * inner;
	}

	@Override
	public boolean isMixedContent() {
		return getVariety() == VARIETY_MIXED;
	}

	private void collectElementParticles(XSParticle p, List<XSElementDeclaration> out, boolean[] wildcard) {
		if (p == null) {
			return;
		}
		XSTerm t = p.getTerm();
		if (t instanceof XSModelGroup) {
			XSObjectList ps = ((XSModelGroup) t).getParticles();
			for (int i = 0; i < ps.getLength(); i++) {
				collectElementParticles((XSParticle) ps.item(i), out, wildcard);
			}
		} else if (t instanceof XSElementDeclaration) {
			out.add((XSElementDeclaration) t);
		} else if (t instanceof XSWildcard) {
			wildcard[0] = true;
		}
	}

	/** The element declarations allowed as children, substitution group members included. */
	private List<ElementDecl> permittedChildren(boolean[] wildcard) {
		List<XSElementDeclaration> decls = new ArrayList<XSElementDeclaration>();
		collectElementParticles(complexType.getParticle(), decls, wildcard);
		List<ElementDecl> r = new ArrayList<ElementDecl>();
		for (XSElementDeclaration d : decls) {
			ElementDecl ed = schema.wrapElement(d);
			r.add(ed);
			if (ed.isGlobal()) {
				r.addAll(ed.getSubstitutionGroupMembers());
			}
		}
		return r;
	}

	@Override
	public SchemaType getElementParticleType(int fingerprint, boolean considerExtensions) {
		// The considerExtensions argument is ignored here, and a name that no particle allows
		// gives xs:anyType, whereas Saxon-EE's ComplexType returns null when there is no such
		// particle.
		boolean[] wc = new boolean[1];
		for (ElementDecl ed : permittedChildren(wc)) {
			if (ed.getFingerprint() == fingerprint) {
				return ed.getType();
			}
		}
		// Unknown children are left to the validator; for static typing they may be of any type.
		return AnyType.getInstance();
	}

	@Override
	public int getElementParticleCardinality(int fingerprint, boolean considerExtensions) {
		// Always zero-or-more in this stub, whatever the content model says and whatever
		// considerExtensions is, unlike Saxon-EE, which derives the cardinality from the particles
		// of the type.
		return StaticProperty.ALLOWS_ZERO_OR_MORE;
	}

	private List<XSAttributeUse> allUses() {
		List<XSAttributeUse> r = new ArrayList<XSAttributeUse>();
		XSObjectList uses = complexType.getAttributeUses();
		for (int i = 0; i < uses.getLength(); i++) {
			r.add((XSAttributeUse) uses.item(i));
		}
		return r;
	}

	@Override
	public SimpleType getAttributeUseType(int fingerprint) {
		for (XSAttributeUse u : allUses()) {
			AttributeDecl ad = schema.wrapAttribute(u.getAttrDeclaration());
			if (ad.getFingerprint() == fingerprint) {
				return ad.getType();
			}
		}
		return AnySimpleType.getInstance();
	}

	@Override
	public int getAttributeUseCardinality(int fingerprint) {
		for (XSAttributeUse u : allUses()) {
			AttributeDecl ad = schema.wrapAttribute(u.getAttrDeclaration());
			if (ad.getFingerprint() == fingerprint) {
				return u.getRequired() ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_ZERO_OR_ONE;
			}
		}
		return StaticProperty.ALLOWS_ZERO_OR_ONE;
	}

	@Override
	public boolean allowsAttributes() {
		return complexType.getAttributeUses().getLength() > 0 || complexType.getAttributeWildcard() != null;
	}

	@Override
	public void gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) throws SchemaException {
		boolean[] wc = new boolean[1];
		for (ElementDecl ed : permittedChildren(wc)) {
			children.add(ed.getFingerprint());
		}
		if (wc[0] && !ignoreWildcards) {
			children.add(-1);
		}
	}

	@Override
	public void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException {
		gatherDescendants(descendants, new HashSet<Object>());
	}

	private void gatherDescendants(IntHashSet descendants, Set<Object> seen) throws SchemaException {
		if (!seen.add(this)) {
			return;
		}
		boolean[] wc = new boolean[1];
		for (ElementDecl ed : permittedChildren(wc)) {
			descendants.add(ed.getFingerprint());
			SchemaType t = ed.getType();
			if (t instanceof UserComplexType) {
				((UserComplexType) t).gatherDescendants(descendants, seen);
			} else if (t instanceof AnyType) {
				descendants.add(-1);
			}
		}
		if (wc[0]) {
			descendants.add(-1);
		}
	}

	@Override
	public SchemaType getDescendantElementType(int fingerprint) {
		// Always xs:anyType in this stub, unlike Saxon-EE, which works out the type from the
		// declarations reachable through the content model.
		return AnyType.getInstance();
	}

	@Override
	public int getDescendantElementCardinality(int fingerprint) {
		// Always zero-or-more in this stub, unlike Saxon-EE, which computes the cardinality from
		// the content model.
		return StaticProperty.ALLOWS_ZERO_OR_MORE;
	}

	@Override
	public boolean containsElementWildcard() {
		boolean[] wc = new boolean[1];
		collectElementParticles(complexType.getParticle(), new ArrayList<XSElementDeclaration>(), wc);
		return wc[0];
	}

	@Override
	public boolean hasAssertions() {
		// Always false in this stub, since Xerces compiles XSD 1.0 only, unlike Saxon-EE, which
		// reports XSD 1.1 assertions declared on the type.
		return false;
	}

	@Override
	public AtomicSequence atomize(NodeInfo node) throws XPathException {
		switch (getVariety()) {
		case VARIETY_SIMPLE:
			return getSimpleContentType().atomize(node);
		case VARIETY_MIXED:
			return new UntypedAtomicValue(node.getStringValueCS());
		case VARIETY_EMPTY:
			return EmptyAtomicSequence.getInstance();
		default:
			XPathException e = new XPathException("The typed value of an element with element-only content (type "
					+ getDescription() + ") is undefined");
			e.setErrorCode("FOTY0012");
			throw e;
		}
	}

	@Override
	public boolean isIdType() {
		SimpleType st = getSimpleContentType();
		return isSimpleContent() && st != null && st.isIdType();
	}

	@Override
	public boolean isIdRefType() {
		SimpleType st = getSimpleContentType();
		return isSimpleContent() && st != null && st.isIdRefType();
	}

	/** The content model of this type, or null if it has none (empty or simple content). */
	public Particle getParticle() {
		return schema.wrapParticle(complexType.getParticle());
	}

	/** Attribute uses declared on this type itself (those not taken over unchanged from the base type). */
	public AttributeGroupDecl getAttributeGroup() {
		Set<XSAttributeUse> inherited = new HashSet<XSAttributeUse>();
		XSTypeDefinition base = complexType.getBaseType();
		if (base instanceof XSComplexTypeDefinition && base != complexType) {
			XSObjectList bu = ((XSComplexTypeDefinition) base).getAttributeUses();
			for (int i = 0; i < bu.getLength(); i++) {
				inherited.add((XSAttributeUse) bu.item(i));
			}
		}
		List<XSAttributeUse> local = new ArrayList<XSAttributeUse>();
		for (XSAttributeUse u : usesWithProhibited()) {
			if (!inherited.contains(u)) {
				local.add(u);
			}
		}
		return new AttributeGroupDecl(schema, local);
	}

	/** All attribute uses of this type, inherited ones included. */
	public AttributeGroupDecl getCombinedAttributeGroup() {
		return new AttributeGroupDecl(schema, allUses());
	}

	private List<XSAttributeUse> usesWithProhibited() {
		if (complexType instanceof XSComplexTypeDecl) {
			XSAttributeGroupDecl grp = ((XSComplexTypeDecl) complexType).getAttrGrp();
			if (grp != null) {
				List<XSAttributeUse> r = new ArrayList<XSAttributeUse>();
				XSObjectList uses = grp.getAttributeUses();
				for (int i = 0; i < uses.getLength(); i++) {
					r.add((XSAttributeUse) uses.item(i));
				}
				return r;
			}
		}
		return allUses();
	}

	public XSComplexTypeDefinition getXercesComplexType() {
		return complexType;
	}
}
