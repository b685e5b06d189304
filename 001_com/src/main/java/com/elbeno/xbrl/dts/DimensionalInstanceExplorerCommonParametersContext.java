/*
 * Groups, as package-private fields, the XDT processor, infoset consumer, explorer, instance and
 * typed-dimension controller passed together to a constructor; instance and controller start null.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

/**
 * utility class for setting parameters in the constructor
 * 
 *
 */
class DimensionalInstanceExplorerCommonParametersContext {
	XDTProcessor xdt;
	XDTInfosetConsumer xdtInfo;
	DimensionalInstanceExplorer dimensionalInstanceExplorer;
	XBRLInstance instance=null;
	TypedDimensionsDomainController typedDimensionsDomainController = null;
}
