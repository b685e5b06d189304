/*
 * Contract for a receiver of a DTS container and of aspects, each given with its type, dimension
 * or concept name, filter set and open filter.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.rstable.RSTableOpenFilter;

import java.util.Set;

import javax.xml.namespace.QName;

public interface EditorSource {

	void setDTSContainer(DTSContainer dtsContainer);

	<T> void processAspect(int aspectType, QName dimensionConceptName, Set<T> filterSet, RSTableOpenFilter rsTableOpenFilter);
}
