/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.EnumerationFacetSet, written from the project's
 * callers. The values are the enumeration facet values Xerces-J reports for the type.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * All enumeration facets of one simple type, taken together.
 */
public class EnumerationFacetSet extends Facet {

	private final List<String> values;

	public EnumerationFacetSet(List<String> values) {
		super("enumeration", values.isEmpty() ? null : values.get(0));
		this.values = new ArrayList<String>(values);
	}

	/** Writes one xs:enumeration element, with its value attribute, per enumeration value. */
	@Override
	public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
		Receiver out = serializer.getReceiver();
		for (String v : values) {
			serializer.startFacetElement("enumeration");
			out.attribute(new NoNamespaceName("value"), BuiltInAtomicType.UNTYPED_ATOMIC, v, 0, 0);
			out.startContent();
			out.endElement();
		}
	}
}
