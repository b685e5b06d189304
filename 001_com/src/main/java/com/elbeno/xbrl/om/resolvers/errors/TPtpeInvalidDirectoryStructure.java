/*
 * Reports the tpe invalidDirectoryStructure error, filling the same-named message template with
 * the archive's file name and the caller-supplied detail string.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import java.io.File;

import javax.xml.namespace.QName;

public class TPtpeInvalidDirectoryStructure extends TPValidationException  {

	private static final long serialVersionUID = 7129768314305329148L;

	public TPtpeInvalidDirectoryStructure(File zipFileObject, String detail) {
		super(new QName(TPE_REC_2016_04_19, "invalidDirectoryStructure", TPEPFX),
	      String.format(Messages.getString("TPtpeInvalidDirectoryStructure"), zipFileObject.getName(), detail));
	}

}
