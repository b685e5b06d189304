/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.Facet, written from the project's callers. The facet
 * data comes from Xerces-J (XSFacet / XSMultiValueFacet).
 */
package com.saxonica.ee.schema;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * A constraining facet declared on a simple type.
 */
public class Facet {

	private final String name;
	private final String value;

	public Facet(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** Writes the facet as an xs:NAME element with a value attribute. */
	public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
		Receiver out = serializer.getReceiver();
		serializer.startFacetElement(name);
		out.attribute(new NoNamespaceName("value"), BuiltInAtomicType.UNTYPED_ATOMIC, value, 0, 0);
		out.startContent();
		out.endElement();
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
