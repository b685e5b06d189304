/*
 * Wraps the container's current URI resolver in a DatabaseUriResolver bound to this Hibernate
 * session and installs it on the container, passing the previous resolver in as a constructor
 * argument.
 */
package com.elbeno.xbrl.manage;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.resolvers.HasCreateDTSUriResolver;
import com.elbeno.xbrl.pojo.DatabaseUriResolver;

import org.hibernate.Session;

public class DatabaseURIResolverFactory implements HasCreateDTSUriResolver {
    private Session session;

    public DatabaseURIResolverFactory(final Session session) {
        this.session = session;
    }

    @Override
    public void createAndRegisterDTSUriResolver(final DTSContainer dtsContainter) {
        dtsContainter.installDTSURIResolver(new DatabaseUriResolver(dtsContainter.getDTSURIResolver(), session));
    }
}
