/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.ElementDecl, written from the project's callers and
 * the Saxon-HE 9.6 SchemaDeclaration interface. It wraps a Xerces-J XSElementDeclaration.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;

import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.StringValue;

/**
 * An element declaration, global or local.
 */
public class ElementDecl implements SchemaDeclaration, SchemaComponent {

	private final PreparedSchema schema;
	private final XSElementDeclaration decl;

	public ElementDecl(PreparedSchema schema, XSElementDeclaration decl) {
		this.schema = schema;
		this.decl = decl;
	}

	@Override
	public int getValidationStatus() {
		return VALIDATED;
	}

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

	@Override
	public SchemaType getType() {
		return schema.wrapType(decl.getTypeDefinition());
	}

	public int getTypeFingerprint() {
		SchemaType t = getType();
		return t == null ? -1 : t.getFingerprint();
	}

	@Override
	public boolean isAbstract() {
		return decl.getAbstract();
	}

	@Override
	public boolean isNillable() {
		return decl.getNillable();
	}

	public boolean isGlobal() {
		return decl.getScope() == XSConstants.SCOPE_GLOBAL;
	}

	@Override
	public boolean hasTypeAlternatives() {
		return false;
	}

	/** The fixed value of the element, or null if it has none. */
	public AtomicSequence getFixedValue() {
		if (decl.getConstraintType() != XSConstants.VC_FIXED) {
			return null;
		}
		String v = decl.getValueConstraintValue() != null ? decl.getValueConstraintValue().getNormalizedValue() : decl.getConstraintValue();
		return typed(getType(), v, schema.getConfiguration().getConversionRules());
	}

	static AtomicSequence typed(SchemaType type, String v, ConversionRules rules) {
		if (v == null) {
			return null;
		}
		SimpleType st = null;
		if (type instanceof SimpleType) {
			st = (SimpleType) type;
		} else if (type instanceof UserComplexType) {
			st = ((UserComplexType) type).getSimpleContentType();
		}
		if (st != null) {
			try {
				return st.getTypedValue(v, null, rules);
			} catch (ValidationException e) {
				// fall back to the string
			} catch (RuntimeException e) {
				// fall back to the string
			}
		}
		return new StringValue(v);
	}

	/** The heads of this element's substitution group (in XSD 1.0, at most one). */
	public Set<ElementDecl> getSubstitutionGroupOwners() {
		Set<ElementDecl> r = new LinkedHashSet<ElementDecl>();
		if (decl.getSubstitutionGroupAffiliation() != null) {
			r.add(schema.wrapElement(decl.getSubstitutionGroupAffiliation()));
		}
		return r;
	}

	/** Adds the substitution group heads of this element, and theirs, to the set. */
	public void gatherSubstitutionGroupOwnersTransitively(Set<ElementDecl> owners) {
		if (owners == null) {
			return;
		}
		for (ElementDecl head : getSubstitutionGroupOwners()) {
			if (owners.add(head)) {
				head.gatherSubstitutionGroupOwnersTransitively(owners);
			}
		}
	}

	/** The elements that may substitute for this one (directly or through other members). */
	public Set<ElementDecl> getSubstitutionGroupMembers() {
		return schema.substitutionMembers(decl);
	}

	@Override
	public NodeTest makeSchemaNodeTest() {
		NamePool pool = schema.getNamePool();
		List<NodeTest> names = new ArrayList<NodeTest>();
		names.add(new NameTest(Type.ELEMENT, getFingerprint(), pool));
		for (ElementDecl m : getSubstitutionGroupMembers()) {
			if (!m.isAbstract()) {
				names.add(new NameTest(Type.ELEMENT, m.getFingerprint(), pool));
			}
		}
		return new CombinedNodeTest(union(names, 0, names.size()), Token.INTERSECT,
				new ContentTypeTest(Type.ELEMENT, getType(), schema.getConfiguration(), isNillable()));
	}

	/** The union of the name tests, as a balanced tree (substitution groups can be large). */
	private static NodeTest union(List<NodeTest> tests, int from, int to) {
		if (to - from == 1) {
			return tests.get(from);
		}
		int mid = (from + to) / 2;
		return new CombinedNodeTest(union(tests, from, mid), Token.UNION, union(tests, mid, to));
	}

	@Override
	public String toString() {
		return "element {" + getTargetNamespace() + "}" + getName();
	}
}
