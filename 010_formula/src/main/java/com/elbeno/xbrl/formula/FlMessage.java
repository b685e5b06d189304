package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSchemaException;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * A message resource evaluated through its own XPath helper, obtained once at construction.
 */
public class FlMessage extends XBRLResource {
    /** serial version UID */
    private static final long serialVersionUID = -6299405963864122602L;
    private XPathOnXMLFragment xp = null;

    /**
     * @param r
     * @throws XBRLSchemaException
     */
    public FlMessage(XBRLResource r) throws XBRLSchemaException {
	super(r);
	this.xp = this.getXPath();
    }

    /**
     * Message evaluation is sequential: text nodes are copied as they are and child elements are replaced by the
     * evaluation of their select attribute.
     * 
     * @throws XPathExpressionException
     */
    public String evaluateMessage(String contextXPathExp) throws XPathExpressionException {

	// Selects text nodes and child elements under the context in document order. For example,
	// "Total " followed by <x select="$a"/> gives "Total " plus the string value of $a.
	String expr = contextXPathExp + "/(text()|*)";
	XdmSequenceIterator r = null;
	r = this.xp.evaluateList(expr).iterator();
	XdmNode n = null;
	StringBuffer msgs = new StringBuffer();
	String e = null;
	while (r.hasNext()) {
	    n = (XdmNode) r.next();
	    // Other node kinds, such as comments, contribute nothing.
	    if (n.getNodeKind() == XdmNodeKind.ELEMENT) {
		e = n.getAttributeValue(new QName("select"));
		msgs.append(this.xp.evaluateString(e));
	    } else if (n.getNodeKind() == XdmNodeKind.TEXT) {
		msgs.append(n.getStringValue());
	    }
	}
	return msgs.toString();
    }

    /**
     * Register variables already substituted in expr
     * 
     * @param r
     */
    public void setVariablesDefined(FlVariableResolver r) {
	this.xp.setVariablesDefined(r);
    }

}
