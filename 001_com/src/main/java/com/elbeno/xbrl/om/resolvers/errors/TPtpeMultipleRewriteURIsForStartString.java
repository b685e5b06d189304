/*
 * Reports the tpe multipleRewriteURIsForStartString error, formatting the same-named message
 * template with the file name and the given URI's string form.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import java.io.File;
import java.net.URI;

import javax.xml.namespace.QName;

public class TPtpeMultipleRewriteURIsForStartString extends TPValidationException  {

	private static final long serialVersionUID = -6551319804965491516L;

	public TPtpeMultipleRewriteURIsForStartString(File fileObject, URI uri) {
		super(new QName(TPE_REC_2016_04_19, "multipleRewriteURIsForStartString", TPEPFX),
		      String.format(Messages.getString("TPtpeMultipleRewriteURIsForStartString"), fileObject.getName(), uri.toString()));
	}

}
