package com.elbeno.xbrl.pojo;

/**
 * A tuple concept (table tuples).
 */
public class XBRLTuple extends XBRLConcept {

	private static final long serialVersionUID = -1207741637218203815L;

}
