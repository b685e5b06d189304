/*
 * Validation error for two duplicate arcs, built either from XBRLArc wrappers or from raw Saxon
 * nodes. Both constructors fill the same four message slots in the same order: a location for each
 * arc, then each arc's text. The wrapper form uses friendly names and toString(); the node form
 * uses the file name of each node's XPointer element-scheme pointer and the node serialized as XML
 * with namespace declarations removed.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmNode;

public class XBRLValidationExceptionXLINKErrorDuplicateArcs extends XBRLValidationException{

	private static final long serialVersionUID = -2235941499629912604L;

	/**
	 * @param xbrlArc1
	 * @param xbrlArc2
	 */
	public XBRLValidationExceptionXLINKErrorDuplicateArcs(XBRLArc xbrlArc1,XBRLArc xbrlArc2) {
		super(
				542,
				String.format(
						Messages.getString("XBRLValidationExceptionXLINKErrorDuplicateArcs"),
						xbrlArc1.getFriendlyName(),
						xbrlArc2.getFriendlyName(),
						xbrlArc1.toString(),
						xbrlArc2.toString()
			)
		);
	}
	
	/**
	 * @param arc1
	 * @param arc2
	 */
	public XBRLValidationExceptionXLINKErrorDuplicateArcs(NodeInfo arc1,NodeInfo arc2) {
		super(
				542,
				String.format(
						Messages.getString("XBRLValidationExceptionXLINKErrorDuplicateArcs"),
						URITools.fileName(XMLFragment.getXPointerElementScheme(arc1)),
						URITools.fileName(XMLFragment.getXPointerElementScheme(arc2)),
						XMLTools.removeNamespaceDeclarations(new XdmNode(arc1).toString()),
						XMLTools.removeNamespaceDeclarations(new XdmNode(arc2).toString())
			)
		);
	}

}
