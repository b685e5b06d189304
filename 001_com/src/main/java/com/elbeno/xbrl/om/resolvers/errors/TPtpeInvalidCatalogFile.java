/*
 * Reports the tpe invalidCatalogFile error; the template gets the file name, the prepareMessage
 * text, and the Saxon message once more, and String.format ignores any argument the template does
 * not use.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;

import net.sf.saxon.s9api.SaxonApiException;

public class TPtpeInvalidCatalogFile extends TPValidationException  {

	private static final long serialVersionUID = 1947638863255829061L;

	public TPtpeInvalidCatalogFile(File fileObject, ErrorListener listener, SaxonApiException exception) {
		super(new QName(TPE_REC_2016_04_19, "invalidCatalogFile", TPEPFX),
			  String.format(Messages.getString("TPtpeInvalidCatalogFile"), fileObject.getName(), prepareMessage(listener, exception), exception.getMessage()));
	}

}
