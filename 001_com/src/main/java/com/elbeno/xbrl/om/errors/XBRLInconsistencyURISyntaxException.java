package com.elbeno.xbrl.om.errors;

import java.net.URISyntaxException;

public class XBRLInconsistencyURISyntaxException extends XBRLInconsistency {

    public XBRLInconsistencyURISyntaxException(String name, URISyntaxException exc) {
        // Formats the offending name together with the syntax exception's message text under a
        // fixed error code.
        super( 620, String.format(Messages.getString( "URISyntaxError" ), name, exc.getMessage() ));
    }
}
