/*
 * Abstract fact handler base that keeps the given DTSContainer for subclasses.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.om.DTSContainer;

public abstract class XBRLFactHandler implements XBRLFactHandlerInterface {

    protected DTSContainer dts = null;

    public XBRLFactHandler(DTSContainer dts) {
        this.dts = dts;
    }

}
