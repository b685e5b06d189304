/*
 * Reports the tpe metadataDirectoryNotFound error for a package archive, whose file name is the
 * only argument formatted into the same-named message template.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import java.io.File;

import javax.xml.namespace.QName;

public class TPtpeMetadataDirectoryNotFound extends TPValidationException  {

	private static final long serialVersionUID = 4514249393223406576L;

	public TPtpeMetadataDirectoryNotFound(File zipFile) {
		super(new QName(TPE_REC_2016_04_19, "metadataDirectoryNotFound", TPEPFX),
		      String.format(Messages.getString("TPtpeMetadataDirectoryNotFound"), zipFile.getName()));
	}

}
