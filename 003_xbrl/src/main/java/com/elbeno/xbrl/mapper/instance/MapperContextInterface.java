/*
 * Declares what a mapper context offers. It reads and sets the id, entity, period and scenario,
 * and gives value equality and hashing. It clones into the same or another DTS container, converts
 * to an XBRLContext for a data source row, and has a fixUp step.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLScenario;

interface MapperContextInterface extends Cloneable {
	String getId();

	XBRLEntity getEntity();

	XBRLScenario getScenario();

	void setId(String id_i) throws XBRLInconsistentDTSException;

	XBRLContext getXBRLContext(XBRLDataSource source_i, int i_i);

	String getOrGenerateId();

	MapperPeriod getPeriod();

	MapperBase getMapper();

	void setScenario(XBRLScenario scenario_i);

	void setPeriod(MapperPeriod period_i);

	boolean equals(Object obj);

	int hashCode();

	MapperContext clone();

	MapperContext clone(DTSContainer dts_i);

	DTSContainer getContainer();

	void fixUp();
}
