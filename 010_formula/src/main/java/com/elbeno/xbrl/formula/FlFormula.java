/*
 * Formula whose select XPath yields boolean results that are turned into messages. Construction
 * takes the select expression, label and namespace declarations from the resource and marks the
 * formula uncompiled. compile compiles its variables and then its own expression. evaluateMessage
 * evaluates it and, for every boolean result, evaluates each attached FlMessage on its onTrue or
 * onFalse branch.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

import org.apache.logging.log4j.Level;

public class FlFormula extends FlXPathObject
{
	/**
	 * The constructor sets this to false and nothing in this class sets it to true, so every
	 * compile call runs localCompile.
	 */
	private boolean 	compiled=true;
	private Vector<FlMessage>		messages=new Vector<FlMessage>();
	
	protected FlFormula(XBRLResource eAF,FlFormulaProcessor fp) throws FlCompilationException, XPathException
	{
		super(fp,eAF.getAttributeValue(new QName("","select")), eAF.getLabel(),eAF);
		addNamespaceDeclarations(eAF,this);

		compiled=false;
	}
	
	public void compile() throws FlCompilationException 
	{
		// Variables are compiled before the formula's own expression, whatever compiled holds.
		for (FlVariable variable:this.variableArrayList)
		{
			variable.compile();
		}

		if (!(compiled)) {
				fp.logger.log(Level.TRACE,"Compiling formula: "+this.getObjectname());
				try
				{
					localCompile();
				}
				catch (SaxonApiException e)
				{
					throw new FlCompilationException("Exception compiling Formula labelled: "+this.getObjectname()+" "+this.getXPathString(),e);
				}
			fp.logger.log(Level.TRACE,"End of formula compilation");		
		}
	}

	public String[] evaluateMessage(FlFormulaProcessor validator) throws FormulaRuntimeException
	{
		@SuppressWarnings("serial")
		class clsArrayStrings extends Vector<String>{};
	    XdmItem item;
	
		clsArrayStrings messagesString = new clsArrayStrings();
		// A formula with no messages fails before its expression is evaluated.
		if (this.messages.isEmpty()) throw new FormulaRuntimeException("Formula contains no message "+ this.getObjectname());
		
		XdmValue out = this.evaluate();
		
		FlVariableResolver resolver = new FlVariableResolver(validator);
		
		collectVars(resolver);
		
		XdmSequenceIterator it = out.iterator();
		while (it.hasNext()) {
			item = it.next();
			// A non-boolean item aborts the whole call, dropping messages already gathered.
			if (!(item.getUnderlyingValue() instanceof BooleanValue)) throw new FormulaRuntimeException("Formula output is not boolean "+ this.getObjectname());	
			try
			{
				// Example: results (true, false) with two messages give four strings, both onTrue
				// texts followed by both onFalse texts.
				if (((Boolean)(PJConverter.BooleanValueToBoolean.INSTANCE.convert(item.getUnderlyingValue(), Boolean.class, null))).booleanValue()) {
					for (FlMessage msgString:this.messages) {
						msgString.setVariablesDefined(resolver);
						messagesString.add(msgString.evaluateMessage("_rs__f:onTrue"));}
				} else { 
						// Unlike the onTrue path, setVariablesDefined is not called here, so these
						// messages are evaluated without this resolver being passed in.
						for (FlMessage msgString:this.messages) messagesString.add(msgString.evaluateMessage("_rs__f:onFalse"));}
			}
			catch (XPathExpressionException e)
			{
				throw new FormulaRuntimeException("XPathExpressionException Obtaining the message for the formula "+this.getObjectname(),e);
			} catch (XPathException e) {
				throw new FormulaRuntimeException("XPathException Obtaining the message for the formula "+this.getObjectname(),e);
			}
		}
		//Builds the string to return
		String[] 	_textMessages = new String[messagesString.size()];
		messagesString.toArray(_textMessages);
	
		return _textMessages;
	}
	public void addMessage(FlMessage fMsg) 	{	this.messages.add(fMsg);}
	
	@Override
	public String toString()
	{
		return this.getObjectname()+"="+this.getXPathString();
	}

}
