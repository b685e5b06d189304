package com.elbeno.xbrl.om.formula.functions;

/**
 * Marker interface for functions that optimize implicit filters.
 */
public interface XFI_ImplicitFilterOptimizable {
}
