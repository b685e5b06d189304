/*
 * A TreeModel whose builders are always new MapperKeyElementsMigratorInterceptor instances,
 * created on the given pipeline configuration.
 */
package com.elbeno.xbrl.mapper.instance;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.TreeModel;

public class MapperTreeModelMigrator extends TreeModel {

	@Override
	public Builder makeBuilder(PipelineConfiguration pipe) {
		return new MapperKeyElementsMigratorInterceptor(pipe);
	}

}
