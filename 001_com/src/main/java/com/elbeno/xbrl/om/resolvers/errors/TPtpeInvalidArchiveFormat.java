/*
 * Reports the tpe invalidArchiveFormat error, filling the same-named message template with the
 * archive's file name and the message of the given exception.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import java.io.File;

import javax.xml.namespace.QName;

public class TPtpeInvalidArchiveFormat  extends TPValidationException  {

	private static final long serialVersionUID = 3448672950173373382L;

	public TPtpeInvalidArchiveFormat(File fileObject, Exception e) {
		super(new QName(TPE_REC_2016_04_19, "invalidArchiveFormat", TPEPFX),
		      String.format(Messages.getString("TPtpeInvalidArchiveFormat"), fileObject.getName() , e.getMessage()));
	}

}
