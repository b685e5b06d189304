package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;

/**
 * Marker for IXBRL fact content on the nested element stack.
 */
public class IXFactContent implements IXBRLKeyElementsInterceptor.NestedStackageIXElement 
{

}
