package com.elbeno.xbrl.om.errors;

public class XBRLInconsistencyURINotAbsolute extends XBRLInconsistency {


    public XBRLInconsistencyURINotAbsolute(String uri) {
        // Wraps the given URI string, unchanged, into a fixed-code message.
        super( 610, String.format(Messages.getString( "XBRLInconsistencyURINotAbsolute" ), uri));
    }

}
