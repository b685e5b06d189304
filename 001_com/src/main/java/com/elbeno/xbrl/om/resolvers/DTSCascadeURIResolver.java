package com.elbeno.xbrl.om.resolvers;

import javax.xml.transform.URIResolver;

/**
 * <p>
 * This is a replacement for the normal URIResolver interface, but can be
 * daisy chained with other resolvers
 * </p>
 */
public interface DTSCascadeURIResolver extends URIResolver {

    URIResolver getNextResolver();

    void setNextResolver(URIResolver resolver);

    /**
     * Called around a DTS discovery pass; implementations may leave these empty.
     */
    public void startDTSDiscovery();
    public void endDTSDiscovery();
}
