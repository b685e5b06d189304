package com.elbeno.xbrl.om.errors;

public class XBRLInconsistencyUnlicensed extends XBRLInconsistency {

    public XBRLInconsistencyUnlicensed(String module, String feature) {
        // Formats the module and feature names, in that order, into a fixed-code message.
        super(650, String.format(Messages.getString( "XBRLInconsistencyUnlicensed" ), module, feature ));
    }

}
