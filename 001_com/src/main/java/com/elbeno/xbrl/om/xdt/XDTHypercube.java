/*
 * Wraps a taxonomy item as a hypercube definition and rejects it at construction unless it is in
 * the xbrldt:hypercubeItem substitution group and abstract. Each failure throws
 * XDTRuntimeException with an xbrldt error QName.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;

import javax.xml.namespace.QName;

public class XDTHypercube {
    	private XBRLItem item;
    	
        // Constructors --------------------------------------------------------------------------------

        public XDTHypercube(XBRLItem item) {
            this.item = item;
            
            // ensure that this element conforms to the xbrldt:hypercubeItem, conversely the hypercube definition
            if (!item.isInSubstitutionGroup(XDTProcessor.hypercubeItemQName))
                throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "HypercubeError"), //$NON-NLS-1$ //$NON-NLS-2$
                                              "Hypercube declaration is not in the xbrldt:hypercubeItem substitution group"); //$NON-NLS-1$ 

            // The group check runs first, so an item failing both checks reports HypercubeError.
            if (!item.isAbstract())
                throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "HypercubeElementIsNotAbstractError"), //$NON-NLS-1$ //$NON-NLS-2$
                                              "Items in the hypercubeItem subtitution group MUST be abstract"); //$NON-NLS-1$ 
        }

        public XBRLItem getItem() {
            return item;
        }
}
