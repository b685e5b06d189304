/*
 * Declares the streaming events a serialized tree is delivered through. Document and element start
 * and end calls bracket the attribute, namespace and character calls. In the Saxon receiver
 * protocol, attribute and namespace calls apply to the element most recently opened by
 * startElement and must come before its children.
 */
package com.elbeno.xbrl.om.ixbrl;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This interface declares the Receiver methods that Saxon uses to output a
 * transformed document.
 */
public interface IXBRLReceiver {

    void reset();

    void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties)
            throws XPathException;

    void characters(CharSequence chars, int locationId, int properties)
            throws XPathException;

    void endDocument()
            throws XPathException;

    void endElement()
            throws XPathException;

    void namespace(NamespaceBinding namespaceBinding, int properties)
            throws XPathException;

    void setSystemId(String systemId);

    void startDocument(int properties)
            throws XPathException;

    void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties)
            throws XPathException;
}
