/*
 * Builds the explicit-member entry for one dimension in the context of a formula's output fact.
 * The constructor calls the base with dimension type 1, then turns the rule's children into one
 * action. A member child carries a literal qname or a qnameExpression, and an omit child drops the
 * dimension. With neither child, the member is copied from the source variable, so a source is
 * required. resolve asks getContainer where the concept's hypercubes place the dimension and adds
 * an explicitMember fragment to that context element, or removes the dimension. When no hypercube
 * uses the dimension, the fragment goes to element 3.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeBadUsageOfExplicitDimensionRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingSAVForExplicitDimensionRule;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

public class DimensionExplicitRule extends DimensionCommonAspectRule implements DimensionAspectInterface {

	/**
	 * Element name of the rule resource this class handles.
	 */
	public static final QName resourceName = 
			new QName("http://xbrl.org/2008/formula", "explicitDimension", "formula");
	public static final QName member = 
			new QName("http://xbrl.org/2008/formula", "member", "formula");
	public static final QName omit = 
			new QName("http://xbrl.org/2008/formula", "omit", "formula");
	public static final QName qname = 
			new QName("http://xbrl.org/2008/formula", "qname", "formula");
	public static final QName qnameExpression = 
			new QName("http://xbrl.org/2008/formula", "qnameExpression", "formula");
	/**
	 * Saxon forms of the QNames above, so child node names can be compared directly.
	 */
	private static net.sf.saxon.s9api.QName _member= XMLTools.saxonQName(DimensionExplicitRule.member);
	private static net.sf.saxon.s9api.QName _omit= XMLTools.saxonQName(omit);
	private static net.sf.saxon.s9api.QName _qname= XMLTools.saxonQName(qname);
	private static net.sf.saxon.s9api.QName _qnameExpression= XMLTools.saxonQName(qnameExpression);
	
	/**
	 * The action defaults to copying from the source. Only a member or omit child changes it.
	 */
	private static final int ACTIONSOURCE=-1;
	private static final int ACTIONOMIT=1;
	private static final int ACTIONMEMBER=2;
	private int action=ACTIONSOURCE;
	
	private String expression=null;
	private QName memberqname=null;
	
	public DimensionExplicitRule(XBRLFormula formula, XdmNode node) throws XFValidationException {
		super(1, formula, node);
		if(bThrowDimensionError) {
			throw new XFxbrlfeBadUsageOfExplicitDimensionRule(node);
		}
        XdmSequenceIterator childNodes = node.axisIterator(Axis.CHILD);
        while(childNodes.hasNext()) {
            XdmNode child=(XdmNode)childNodes.next();
            net.sf.saxon.s9api.QName concept=child.getNodeName();
            if(_member.equals(concept)) {
                XdmSequenceIterator gchildren=child.axisIterator(Axis.CHILD);
                while(gchildren.hasNext()) {
                    XdmNode gchild=(XdmNode)gchildren.next();
                    net.sf.saxon.s9api.QName l=gchild.getNodeName();
                    if(_qname.equals(l)) {
    		        	// The literal QName is resolved against the namespaces in scope on the
    		        	// qname element itself.
    		        	memberqname=XMLTools.javaxQName(gchild.getStringValue(),gchild);
                    } else if(_qnameExpression.equals(l)){
                    	expression=gchild.getStringValue();
                    } 
                } 
         		// Set after scanning the member's children. If the rule has several member or omit
         		// children, the last one sets the action.
         		action=ACTIONMEMBER;
            } else if(_omit.equals(concept)){
     			action=ACTIONOMIT;
            }
            
        } 
        // Passes when a source is declared or a member or omit child chose another action. Only a
        // rule with neither reaches the missing-SAV error.
        if(source!=null || action!=ACTIONSOURCE) return;
        throw new XFxbrlfeMissingSAVForExplicitDimensionRule(node);
	}
	
	@Override
	public void resolve(XMLElementDefinition ed, FContext dimensionContainer, QName componentName) throws XFValidationException {
		// -1 means no hypercube of the concept uses the dimension. In that case the result goes
		// into container 3.
		int ocDefs=getContainer(ed);
		// Cases -1 and 3 do the same thing, so a dimension that no hypercube uses ends up in
		// element 3. Any other value returned by getContainer leaves the context unchanged.
		switch(ocDefs) {
		case -1 :
			// Dimension not used by any hypercube of the concept
			switch(action) {
			case ACTIONSOURCE :
				dimensionContainer.add(getExplicitDimFragment(ed.getContainer(),getFromSource()),3,false);	
				break;
			case ACTIONOMIT :
				dimensionContainer.removeDim(dim.getItem().getQName());
				break;
			case ACTIONMEMBER :
				dimensionContainer.add(getExplicitDimFragment(ed.getContainer(),prepareMember()),3,false);	
				break;
			}
			break;
		case 3 :
			switch(action) {
			case ACTIONSOURCE :
				dimensionContainer.add(getExplicitDimFragment(ed.getContainer(),getFromSource()),3,false);	
				break;
			case ACTIONOMIT :
				dimensionContainer.removeDim(dim.getItem().getQName());
				break;
			case ACTIONMEMBER :
				dimensionContainer.add(getExplicitDimFragment(ed.getContainer(),prepareMember()),3,false);
				break;
			}
			break;
		// The dimension belongs to context element 4, so the fragment is added there instead of to
		// element 3.
		case 4 :
			switch(action) {
			case ACTIONSOURCE :
				dimensionContainer.add(getExplicitDimFragment(ed.getContainer(),getFromSource()),4,false);	
				break;
			case ACTIONOMIT :
				dimensionContainer.removeDim(dim.getItem().getQName());
				break;
			case ACTIONMEMBER :
				dimensionContainer.add(getExplicitDimFragment(ed.getContainer(),prepareMember()),4,false);	
				break;
			}
			break;
		default :
			break;
		}
	}
	
	/**
	 * Wraps the chosen member QName as the value of a new explicitMember element for this rule's
	 * dimension.
	 */
	private XMLFragment getExplicitDimFragment(DTSContainer dc, QNameValue member) {
		XMLFragment ret=getDimFragment(XDTProcessor.explicitMemberContainerQName,dc);
		ret.setValue(member);
		return ret;
	}

	private XMLFragment getDimFragment(QName xqname, DTSContainer dc) {
		// Debut construction du dimension container
		XMLFragment ret=new XMLFragment(dc);
		ret.setNodeName(xqname);
		QName dimension=dim.getItem().getQName();
		// The attribute is added under the local part of dimensionQName with no namespace, and its
		// value is the dimension's QName.
		ret.addAttribute(XDTProcessor.dimensionQName.getLocalPart(), dimension);
		// fin dimension Container
		return ret;
	}
	
	/**
	 * A literal qname takes priority; the qnameExpression is evaluated only when no literal was
	 * given, and its result is cast to a QName value.
	 */
	private QNameValue prepareMember() {
		if(memberqname!=null) {
			return XMLTools.qnameValue(memberqname);
		}
		return (QNameValue)formula.getProcessor().getXPathHelper().evaluateNode(expression).getUnderlyingValue();	
	}
	
	/**
	 * Reads the source variable's value for this dimension's aspect and unwraps a single-item
	 * sequence to that node. It then looks the dimension up among the fact's element 4 data and
	 * only then among its element 3 data. For example, a fact that carries the dimension only in
	 * element 3 yields that member.
	 */
	private QNameValue getFromSource() throws XFValidationException {
		XdmValue savValue=formula.getVariableValue(source, new Aspect(dim.getItem().getQName()));
		if(savValue instanceof XdmValue && savValue.size()==1) {
			savValue=(XdmNode)savValue.itemAt(0);
		}
		XBRLFact f=(XBRLFact)savValue.getUnderlyingValue();
		Map dimData4=xdtproc.getDimData((XBRLFactItem)f, 4, false);
		QName dimension=dim.getItem().getQName();
		XMLFragment ret4=(XMLFragment)dimData4.get(dimension);
		if(ret4!=null) {
			return (QNameValue)ret4.getValue().getUnderlyingValue();
		} else {
			// On recherche dans le context3
			Map dimData3=xdtproc.getDimData((XBRLFactItem)f, 3, false);
			XMLFragment ret3=(XMLFragment)dimData3.get(dimension);
			if(ret3!=null) {
				return (QNameValue)ret3.getValue().getUnderlyingValue();
			} 
		}
		// Neither context element holds the dimension, so null reaches getExplicitDimFragment and
		// becomes the fragment's value.
		return null; // Aspect non defini
	}

}
