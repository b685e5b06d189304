/*
 * Base class for the formula function errors. Each subclass passes an error QName and a message;
 * the constructor stores the QName as the XPath error code, which getQNameError can later turn
 * back into a QName. The constants pair each error namespace with the prefix the subclasses use.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

public abstract class XFException extends XPathException {
	private static final long serialVersionUID = -7709362087464947792L;

	public static final String XBRLFIE = "http://www.xbrl.org/2008/function/instance/error" ;
	public static final String XBRLFIEPFX = "xfie" ;
	
	public static final String XBRLDFE = "http://xbrl.org/2008/filter/dimension/error" ;
	public static final String XBRLDFEPFX = "xbrldfe" ;

	public static final String XBRLFFE = "http://www.xbrl.org/2010/function/formula/error" ;
	public static final String XBRLFFEPFX = "xffe" ;
	
	public static final String XBRLMFE = "http://xbrl.org/2008/filter/match/error" ;
	public static final String XBRLMFEPFX = "xbrlmfe" ;
	
	public XFException(QName exName, String params) {
		super(params) ;
		
        setErrorCodeQName(XMLTools.structuredQName(exName));		
	}

	public QName getQNameError() {
		// The returned QName keeps only the namespace and local part, without the prefix.
		return new QName(this.getErrorCodeNamespace(), this.getErrorCodeLocalPart()) ;
	}
}
