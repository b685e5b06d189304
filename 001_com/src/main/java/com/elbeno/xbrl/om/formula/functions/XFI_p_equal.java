/*
 * Compares two node sequences pairwise and answers true only when they have the same length and
 * each pair consists of XBRL facts that share the same parent node.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEElementIsNotXbrlConcept;
import com.elbeno.xbrl.om.instance.XBRLFact;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_p_equal extends XFFunction {

	private static final long serialVersionUID = -6386200910067156539L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		//TODO name space check
		
		SequenceIterator compareIter = argument[0].iterate(context);
		SequenceIterator baseIter = argument[1].iterate(context);
		Item compareNode;
		while( (compareNode = compareIter.next()) != null){
			Item baseNode = baseIter.next();
			// When the base sequence is shorter than the compare sequence, the base item here is
			// null; it fails the NodeInfo test and the answer is false.
			if (!(compareNode instanceof NodeInfo) || !(baseNode instanceof NodeInfo)){
				return BooleanValue.FALSE;
			}
			
			XMLFragment compareXmlNode = (XMLFragment)compareNode;
			XMLFragment baseXmlNode = (XMLFragment)baseNode;
			// Nodes that are not XBRLFact raise XFIEElementIsNotXbrlConcept, with the compare node
			// checked before the base node.
			if (compareNode instanceof XBRLFact){
				if (baseNode instanceof XBRLFact){
					if (((NodeInfo)compareNode).getParent().isSameNodeInfo(((NodeInfo)baseNode).getParent())){
						// TODO fehlt vor, dass die Namespaces der Elemente identisch sein muss. p-equal(<test:a>1</test:a>, <test2:a>1</test2:a>) -> true
					} else {
						return BooleanValue.FALSE;
					}
				} else {
					throw new XFIEElementIsNotXbrlConcept(baseXmlNode.getNodeName());
				}
			} else {
				throw new XFIEElementIsNotXbrlConcept(compareXmlNode.getNodeName());
			}
		}
		// Once the compare sequence ends, any remaining base item means the base sequence is
		// longer and the answer is false. Two empty sequences answer true.
		Item baseNode = baseIter.next();
		return BooleanValue.get(baseNode == null);

	}

}
