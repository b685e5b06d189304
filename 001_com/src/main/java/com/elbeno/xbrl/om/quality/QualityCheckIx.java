package com.elbeno.xbrl.om.quality;

import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.ixbrl.IXBRLReceiver;

/**
 * 
 * Specialized Quality Check assuming an inline XBRL container
 * 
 */
public interface QualityCheckIx<T extends XBRLPlugInProcessor> extends QualityCheck<T>, IXBRLReceiver {

}
