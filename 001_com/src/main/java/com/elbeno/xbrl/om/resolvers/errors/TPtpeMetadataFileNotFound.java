/*
 * Reports the tpe metadataFileNotFound error, formatting the same-named message template with the
 * package archive's file name as its sole argument.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import java.io.File;

import javax.xml.namespace.QName;

public class TPtpeMetadataFileNotFound extends TPValidationException  {

	private static final long serialVersionUID = -4859345669982803689L;

	public TPtpeMetadataFileNotFound(File zipFile) {
		super(new QName(TPE_REC_2016_04_19, "metadataFileNotFound", TPEPFX),
		      String.format(Messages.getString("TPtpeMetadataFileNotFound"), zipFile.getName()));
	}

}
