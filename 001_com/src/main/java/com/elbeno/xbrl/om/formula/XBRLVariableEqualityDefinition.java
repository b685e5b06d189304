/*
 * Equality definition resource whose test attribute is read once at construction and returned
 * unchanged by getTest afterwards.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

public class XBRLVariableEqualityDefinition extends XBRLFormulaResource{

	/**
	 * Shared unqualified attribute name used for every instance's lookup.
	 */
	private static QName test=new QName("test");
	public static final QName resourceName=new QName("http://xbrl.org/2008/variable","equalityDefinition","variable"); //$NON-NLS-1$ //$NON-NLS-2$
	
	private String testStr = null;
	
	private static final long serialVersionUID = -4585223131895741383L;

	public XBRLVariableEqualityDefinition(XBRLFormulaProcessor fpProcessor, XBRLResource res) {
		super(fpProcessor, res);
		testStr=getAttributeValue(test);
	}

	public String getTest(){
		return testStr;
	}
}
