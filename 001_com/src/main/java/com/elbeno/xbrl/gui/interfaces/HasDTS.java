/*
 * Returns a DTSContainer from whichever object implements this interface.
 */
package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.DTSContainer;

public interface HasDTS {

    DTSContainer getDTS();

}
