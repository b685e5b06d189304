package com.elbeno.xbrl.pojo.etl;

import com.elbeno.xbrl.manage.AbstractRegisterExtraClasses;

/**
 * Registers the classes of the extraction model with the Hibernate configuration.
 */
public class ExtraClassesETL extends AbstractRegisterExtraClasses {

	@Override
	public Class<?>[] getClasses() {
		return new Class<?>[] { Extraction.class, ExtractionGroup.class, ExtractionDims.class };
	}

}
