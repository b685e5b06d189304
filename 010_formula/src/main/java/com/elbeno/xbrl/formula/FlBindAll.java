/*
 * Binding whose test is the text of the resource's filter child, evaluated with the namespaces in
 * scope on the resource; matches ignores the variable list and runs that test against the supplied
 * resolver.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;

public class FlBindAll extends FlBind {

	public FlBindAll(XBRLResource bindingTree,FlFormulaProcessor fp) 
		{
			super(fp);
			setExpression(bindingTree.getXPath().evaluateString("_rs__f:filter/text()"));
			
			NamespaceNode nsNode=null;
			String strFormula=null;
			
			// 8 is the namespace axis
			AxisIterator iterator = bindingTree.iterateAxis((byte) 8);
			
			while ((nsNode=(NamespaceNode)iterator.next())!=null){
				strFormula = nsNode.getStringValue();
				// Each in-scope prefix is registered so that prefixes used in the filter text
				// resolve at compile time.
				setNamespace(nsNode.getLocalPart(), strFormula);
			}
		}
	
	@Override
	protected boolean matches(ArrayList<FlVariable> variableArray,FlVariableResolver resolver) throws FormulaRuntimeException
	{
		this.resolver=resolver;
		return localEvaluate();
	}

	@Override
	public Object resolveVariable(QName variableName) 
	{
		return this.resolver.resolveVariable(variableName);
	}
}
