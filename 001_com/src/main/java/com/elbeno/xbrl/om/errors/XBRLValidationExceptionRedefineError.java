/*
 * Builds the xs:redefine error under code 592 in two forms. One names the taxonomy and lists the
 * offending nodes; the other names only the file that holds a single node.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmValue;

/**
 * Raised for the use of xs:redefine.
 */
public class XBRLValidationExceptionRedefineError extends XBRLValidationException {

	private static final long serialVersionUID = 4760819548757246192L;

	/**
	 * The node list is built against the taxonomy's document URI, which documentElementsList
	 * receives along with the nodes.
	 */
	public XBRLValidationExceptionRedefineError(XBRLTaxonomy t, XdmValue xdmValueFragmentNodes) {
		super(592,
				String.format(Messages.getString("XBRLValidationExceptionRedefineError"), 
				t.getFriendlyName(),
				documentElementsList(xdmValueFragmentNodes, t.getDocumentURI())
				));
	}

	public XBRLValidationExceptionRedefineError(URI targetFile, NodeInfo n) {
		super(592,
				String.format(Messages.getString("XBRLValidationExceptionRedefineError2"), 
				URITools.fileName(XMLFragment.getXPointerElementScheme(n))
				));
	}
}
