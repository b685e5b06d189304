/*
 * Reports the tpe duplicateLanguagesForElement error; its message template, looked up under the
 * same key, is filled with the file name and the node's serialized text after
 * XMLTools.removeNamespaceDeclarations.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import com.elbeno.xbrl.util.XMLTools;

import java.io.File;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class TPtpeDuplicateLanguagesForElement extends TPValidationException  {

	private static final long serialVersionUID = -1186688888549811673L;

	public TPtpeDuplicateLanguagesForElement(File fileObject, XdmNode e) {
		super(new QName(TPE_REC_2016_04_19, "duplicateLanguagesForElement", TPEPFX),
		      String.format(Messages.getString("TPtpeDuplicateLanguagesForElement"), 
		    		  		fileObject.getName(), 
		    		        XMLTools.removeNamespaceDeclarations( e.toString() ) ) );
	}

}
