/*
 * Binding that pairs XBRL item nodes taken from the variables' last returned values and tests them
 * with a c-equal call. The first item node found becomes left. Each later one becomes right and is
 * compared with left through localEvaluate, with $leftXYZ and $rightXYZ answered by
 * resolveVariable. Items that are not item elements are skipped and count as matching.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.XBRLNamespaceContext;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;

public class FlBindC extends FlBind
{
	/**
	 * Nothing in this class clears left, so a second matches call on the same object compares
	 * against the left chosen earlier.
	 */
	protected NodeInfo					left=null;
	protected NodeInfo					right=null;
	public FlBindC(FlFormulaProcessor fp)
	{
		super(fp);
		setExpression("_rs__xfi:c-equal($leftXYZ,$rightXYZ)"); 
}
	
	@Override
	protected boolean matches(ArrayList<FlVariable> variableArray,FlVariableResolver resolver) throws FormulaRuntimeException
	{
			XdmItem item;
			FlVariable variable;
			Object va1;
			this.resolver=resolver;
			// Example: with values n1, n2 and n3, all item nodes, n1 becomes left, n2 is compared
			// with n1, then n3 with n1; the first false comparison returns false.
			for (Iterator<FlVariable> it=variableArray.iterator();it.hasNext();)
			{
				variable=it.next();
				va1= variable.getLastReturnedValue();
				if (va1 instanceof XdmItem) {
					if (left==null)
					  nodeInfoMatches((XdmItem)va1);
					else {
					  if (!(nodeInfoMatches((XdmItem)va1))) return false; 
					}
				}
				else
					if (va1 instanceof XdmValue) {
						XdmValue xdmNS=(XdmValue)va1;
						XdmSequenceIterator it2 = xdmNS.iterator();
						while (it2.hasNext()) {
							item = it2.next();
							if (left==null)
								nodeInfoMatches(item);
							else {
								if (!(nodeInfoMatches(item))) return false; }
						}
					}
			}
		
		return true;
	}
	
	
	
	private boolean nodeInfoMatches(XdmItem item) throws FormulaRuntimeException
	{
		XPathCompiler xPathCompiler = fp.getContainer().getConfiguration().newXPathCompiler();
		IndependentContext context = (IndependentContext) xPathCompiler.getUnderlyingStaticContext();
		context.setNamespaceResolver(new XBRLNamespaceContext());
		if ((item  instanceof XdmNode)) {
			try {
				// The item-element test is compiled afresh on each call; an item failing it leaves
				// left and right unchanged and counts as a match.
				XPathSelector xPathExpression = xPathCompiler.compile("self::schema-element(_rs__xbrli:item)").load();
				xPathExpression.setContextItem(item);
				if (!xPathExpression.effectiveBooleanValue()) return true;
				if (left==null) {
					this.left=((XdmNode) item).getUnderlyingNode(); return true; }
				else {
					this.right=((XdmNode) item).getUnderlyingNode();
					return localEvaluate();
				}
			} catch (SaxonApiException e) {
				e.printStackTrace();
				// A failure in the item test is printed and treated as a match.
				return true;
			}
		}
		return true;						
	}

	@Override
	protected String[] ownVariables()
	{
		return new String[] { "leftXYZ", "rightXYZ" };
	}

	@Override
	public Object resolveVariable(QName variableName) 
	{
		if (("".equals(variableName.getNamespaceURI())) && ("leftXYZ".equals(variableName.getLocalPart()))) return this.left;
		if (("".equals(variableName.getNamespaceURI())) && ("rightXYZ".equals(variableName.getLocalPart()))) return this.right;
		return this.resolver.resolveVariable(variableName);
	}

}
