package com.elbeno.xbrl.om.resolvers;

import net.sf.saxon.lib.SchemaURIResolver;

/**
 * <p>
 * This is a replacement for the normal SchemaURIResolver
 * interface, but can be daisy chained with other resolvers
 * </p>
 */
public interface DTSCascadeSchemaURIResolver extends DTSCascadeURIResolver, SchemaURIResolver {

    /**
     * Sets the schema resolver consulted when this one cannot resolve a location.
     */
    void setNextResolver(SchemaURIResolver resolver);
    SchemaURIResolver getNextSchemaResolver();
}
