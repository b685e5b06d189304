/*
 * Exposes a TypedDimensionsDomainController to code that holds only this interface.
 */
package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.dts.TypedDimensionsDomainController;

public interface HasTypedDimensionsController {

    TypedDimensionsDomainController getTypedDimensionsController();
}
