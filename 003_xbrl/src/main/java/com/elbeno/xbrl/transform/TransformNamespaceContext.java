/*
 * Adds the "trans" and "loader" prefixes to the XBRL namespace context. The static block registers
 * them once, when the class loads.
 */
package com.elbeno.xbrl.transform;

import com.elbeno.xbrl.om.XBRLNamespaceContext;

import javax.xml.namespace.NamespaceContext;

/**
 * Namespaces for the transformer and the loader
 * 
 *
 */
public class TransformNamespaceContext extends XBRLNamespaceContext implements NamespaceContext {

    static public String transformerNs = new String("http://www.reportingstandard.com/transform/0"); //$NON-NLS-1$
    static public String loaderNs = new String("http://reportingstandard.com/loader-proc-2008");      //$NON-NLS-1$

	static {
        // Reads the fields' values at class load, so reassigning them later does not change the
        // registered prefixes.
        staddNamespace("trans", transformerNs);   //$NON-NLS-1$
        staddNamespace("loader",loaderNs);        //$NON-NLS-1$
	}

}
