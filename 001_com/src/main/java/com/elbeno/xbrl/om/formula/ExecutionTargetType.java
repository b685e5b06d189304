package com.elbeno.xbrl.om.formula;

/**
 * Kind of target being executed: formula or consistency check.
 * 
 *
 */
public enum ExecutionTargetType { FORMULA, CONSISTENCYCHECK };
