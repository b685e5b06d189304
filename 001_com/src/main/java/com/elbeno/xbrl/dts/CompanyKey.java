/*
 * Identifies a reporting entity by its identifier and scheme, taken from a fact, a context or an
 * entity, for use as a map key or a sort key. toEntity turns a key back into an entity for a given
 * DTS. The two fields are set only in the constructor, which lets the hash be computed once and
 * then cached.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

public class CompanyKey implements Comparable<CompanyKey>{
	private String identifier;
	private String scheme;
	private Integer cachedHash = null;

	public String getScheme() { return scheme; }
	public String getIdentifier() { return identifier; }

	public CompanyKey(XBRLFactItem x) { this(x.getContext()); }
	public CompanyKey(XBRLContext c) { this(c.getEntity()); }
	public CompanyKey(XBRLEntity e) { this(e.getIdentifier(), e.getScheme()); }
	public CompanyKey(String i, String s) { identifier=i; scheme=s; }

	public XBRLEntity toEntity(DTSContainer dts) { return new XBRLEntity(dts, scheme, identifier, null); }

	@Override public int hashCode() {
		// The cached value stays valid because identifier and scheme have no setters.
		if(cachedHash!=null) return cachedHash;
		final int prime = 31;
		cachedHash = 1;
		cachedHash = prime * cachedHash + (identifier==null? 0 : identifier.hashCode());
		cachedHash = prime * cachedHash + (scheme==null? 0 : scheme.hashCode());
		return cachedHash;
	}

	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof CompanyKey)) return false;
		final CompanyKey x = (CompanyKey) obj;
		if (identifier==null) { if (x.identifier!=null) return false; }
		else if (!identifier.equals(x.identifier)) return false;
		if (scheme==null) { if (x.scheme!=null) return false; }
		else if (!scheme.equals(x.scheme)) return false;
		return true;
	}

	@Override
	public int compareTo(CompanyKey o) {
		// Unlike equals and hashCode, which accept null fields, this needs identifier and scheme
		// to be non-null on both keys, or a NullPointerException follows. Example: comparing
		// ("A","x") with ("A","y") finds equal identifiers, so the result comes from comparing "x"
		// with "y", which is negative.
		if(identifier.equals(o.identifier) && scheme.equals(o.scheme)) return 0;
		// Ordering uses the identifier first, then the scheme to separate keys with equal identifiers.
		final int c = identifier.compareTo(o.identifier);
		if(c!=0) return c;
		return scheme.compareTo(o.scheme);
	}

	@Override public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("CompanyKey: scheme='"); sb.append(scheme==null? "null": scheme); sb.append("' identifier='"); sb.append(identifier==null? "null": identifier); sb.append("'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return sb.toString();
	}
}
