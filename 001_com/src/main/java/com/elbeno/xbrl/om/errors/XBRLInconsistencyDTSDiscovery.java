/*
 * Builds DTS discovery messages three ways: from caller-supplied text, from one URI converted to
 * file-string form, or from a URI made relative to a DTS container together with two identifier
 * URIs. The error code always comes from the caller.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;

public class XBRLInconsistencyDTSDiscovery extends XBRLInconsistency {

    public XBRLInconsistencyDTSDiscovery(int errorCode, String msg)
    {
        super(errorCode, msg);
    }

    public XBRLInconsistencyDTSDiscovery(int errorCode, URI uri ) {
        super(errorCode, String.format(Messages.getString("XBRLInconsistencyDTSDiscovery"), URITools.URItoFileString( uri.toString() ) ) ); //$NON-NLS-1$
    }

    /**
     * The URI is shown relative to the given container, followed by the two identifiers in order.
     */
    public XBRLInconsistencyDTSDiscovery(int errorCode, URI uri, URI id1, URI id2, DTSContainer xbrl) {
        super(errorCode, String.format(Messages.getString("XBRLInconsistencyDTSDiscovery2"), xbrl.getRelativeURI(uri).toString(), id1.toString(), id2.toString() ) ); //$NON-NLS-1$
    }
}
