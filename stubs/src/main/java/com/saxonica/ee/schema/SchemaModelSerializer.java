/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.SchemaModelSerializer, written from the project's
 * callers: only facet serialization is used, which writes the facets as XML Schema elements to a Receiver.
 */
package com.saxonica.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Untyped;

/**
 * Writes schema components as XML events.
 */
public class SchemaModelSerializer {

	private final Receiver receiver;

	public SchemaModelSerializer(Configuration config, Receiver receiver) {
		this.receiver = receiver;
	}

	public Receiver getReceiver() {
		return receiver;
	}

	void startFacetElement(String name) throws XPathException {
		receiver.startElement(new FingerprintedQName("xs", PreparedSchema.XS_NAMESPACE, name), Untyped.getInstance(), 0, 0);
	}
}
