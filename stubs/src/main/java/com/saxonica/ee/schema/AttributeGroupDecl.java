/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.AttributeGroupDecl, written from the project's callers.
 * It groups the Xerces-J attribute uses of a complex type.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.z.IntHashMap;

/**
 * A set of attribute uses (the attributes of a complex type).
 */
public class AttributeGroupDecl implements SchemaComponent {

	private final List<AttributeUse> uses = new ArrayList<AttributeUse>();

	public AttributeGroupDecl(PreparedSchema schema, List<org.apache.xerces.xs.XSAttributeUse> xsUses) {
		for (org.apache.xerces.xs.XSAttributeUse u : xsUses) {
			uses.add(schema.wrapAttributeUse(u));
		}
	}

	@Override
	public int getValidationStatus() {
		return VALIDATED;
	}

	@Override
	public int getRedefinitionLevel() {
		return 0;
	}

	public List<AttributeUse> getAttributeUses() {
		return uses;
	}

	/**
	 * The attributes of this group: the global AttributeDecl for a use that refers to a global declaration,
	 * the AttributeUse itself for a locally declared attribute.
	 */
	public Collection<Object> getLocalAttributes() {
		List<Object> r = new ArrayList<Object>();
		for (AttributeUse u : uses) {
			AttributeDecl ad = u.getAttributeDeclaration();
			if (ad.isGlobal()) {
				r.add(ad);
			} else {
				r.add(u);
			}
		}
		return r;
	}

	/** The use of the attribute with this fingerprint, or null. */
	public AttributeUse getAttributeUse(int fingerprint) {
		for (AttributeUse u : uses) {
			if (u.getNameCode() == (fingerprint & net.sf.saxon.om.NamePool.FP_MASK)) {
				return u;
			}
		}
		return null;
	}

	/** The attribute uses keyed by the fingerprint of the attribute name. */
	public IntHashMap<AttributeUse> getDeclaredAttributes() {
		IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>();
		for (AttributeUse u : uses) {
			map.put(u.getNameCode(), u);
		}
		return map;
	}
}
