/*
 * Dimension binding that keeps FlBindC's pairing of item nodes but replaces the c-equal test with
 * a d-equal-except call listing the QNames given by the resource's except children.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class FlBindDim extends FlBindC 
{
	public FlBindDim(XBRLResource af,FlFormulaProcessor fp)
	{
		super(fp);
		this.fp=fp;
		XdmValue xdmNS;
		
		try {
			xdmNS = (XdmValue)af.getXPath().evaluateList("_rs__f:except");
		
			// Example: except values with QNames {nsA}x and {nsB}y produce
			// d-equal-except($leftXYZ,$rightXYZ,(QName("nsA","x"),QName("nsB","y"))) with the
			// prefix as written; no except values produce an empty list ().
			StringBuffer xpath = new StringBuffer("_rs__xfid:d-equal-except($leftXYZ,$rightXYZ,(");
			boolean firstLoop=true;
	        XdmSequenceIterator it2 = xdmNS.iterator();
	        while (it2.hasNext()) 
	        {
	            XdmNode exceptVN = (XdmNode) it2.next(); 
	            AtomicSequence exceptLN=(AtomicSequence)exceptVN.getUnderlyingNode().atomize();
	            // Except values whose atomized value is not a QName are left out of the list.
	            if (exceptLN instanceof QNameValue) {
	            	QName exceptNS = new QName(((QNameValue)exceptLN).getNamespaceURI(),((QNameValue)exceptLN).getLocalName());
	            
		            if (firstLoop) firstLoop=false;
		            else xpath.append(",");
		            xpath.append("QName(\"");
		            xpath.append(exceptNS.getNamespaceURI());
		            xpath.append("\",\"");
		            xpath.append(exceptNS.getLocalPart());
		            xpath.append("\")");
	            }
	        }
	        xpath.append("))");
	        this.setExpression(xpath.toString());
		} catch (XPathException e) {
			// If reading the except values fails, the c-equal expression set by the superclass
			// stays in effect.
			e.printStackTrace();
		}       
	}

}
