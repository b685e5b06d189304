/*
 * Wraps a QName as an aspect and attaches an AspectCode bit. The predefined aspects in Aspects
 * live in their own namespace, while any QName passed to the single-argument constructor becomes a
 * dimension aspect with code DIMENSION. Equality is inherited from QName, so the namespace and
 * local part decide it and the prefix does not.
 */
package com.elbeno.xbrl.om.aspects;

import javax.xml.namespace.QName;

/*
 * Aspects for the dimensions represented as QNames.
 */
public class Aspect extends QName {

	private static final long serialVersionUID = -4058731858399111781L;

	private Aspects.AspectCode code;

	public Aspect(String namespaceURI, String localPart, Aspects.AspectCode code) {
		super(namespaceURI, localPart);
		this.code = code;
	}

	private Aspect(String namespaceURI, String localPart, String prefix) {
		super(namespaceURI, localPart, prefix);
		code = Aspects.AspectCode.DIMENSION;
	}

	public Aspect(QName qname) {
		this(qname.getNamespaceURI(), qname.getLocalPart(), qname.getPrefix());
	}

	public Aspects.AspectCode getCode() {
		return code;
	}

	public boolean isDimension() {
		return (!getNamespaceURI().equals(Aspects.ASPECTSNAMESPACE));
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// Aspects in the shared namespace print only their local part, for example "Period".
		// Others print as "{ns}ex:dim", and the "ex:" part is left out when the prefix is empty.
		if ((!Aspects.ASPECTSNAMESPACE.equals(getNamespaceURI()))) {
			s.append('{');
			s.append(getNamespaceURI());
			s.append('}');
			String prefix = getPrefix();
			if (prefix != null && !prefix.isEmpty()) {
				s.append(getPrefix());
				s.append(':');
			}
		}
		s.append(getLocalPart());
		return s.toString();
	}

	public int toFactsListAspect() {
		if (this.equals(Aspects.CONCEPT))
			return 1;
		else if (this.equals(Aspects.ENTITYIDENTIFIER))
			return 8;
		else if (this.equals(Aspects.PERIOD))
			return 16;
		else if (this.equals(Aspects.UNIT))
			return 4;
		else if (this.equals(Aspects.NONXDTSCENARIO))
			return 512;
		else if (this.equals(Aspects.NONXDTSEGMENT))
			return 128;
		else if (this.equals(Aspects.DIMENSION))
			return 32;
		else
			return -1;
	}
}
