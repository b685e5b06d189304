/*
 * Reports the tpe missingLanguageAttribute error; the template gets the file name and the
 * element's name, converted from the Saxon node name to a javax QName and then to text by
 * XMLTools.qnameToString2.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import com.elbeno.xbrl.util.XMLTools;

import java.io.File;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class TPtpeMissingLanguageAttribute extends TPValidationException  {

	private static final long serialVersionUID = -742299800311680044L;

	public TPtpeMissingLanguageAttribute(File fileObject, XdmNode nd) {
		super(new QName(TPE_REC_2016_04_19, "missingLanguageAttribute", TPEPFX),
		      String.format(Messages.getString("TPtpeMissingLanguageAttribute"), 
		    		  fileObject.getName(), 
		    		  XMLTools.qnameToString2(XMLTools.javaxQName(nd.getNodeName()))));
	}

}
