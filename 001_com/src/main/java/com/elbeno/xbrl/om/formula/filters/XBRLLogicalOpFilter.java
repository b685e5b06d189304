package com.elbeno.xbrl.om.formula.filters;

/**
 * Marker interface for logical operator filters.
 */
public interface XBRLLogicalOpFilter  extends XBRLDelayedCompilationFilter { }
