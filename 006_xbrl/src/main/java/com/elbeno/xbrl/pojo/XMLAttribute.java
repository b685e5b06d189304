package com.elbeno.xbrl.pojo;

/**
 * An attribute of an XML fragment: a node with a name and a value only (table attributes).
 */
public class XMLAttribute extends XMLNode {

	private static final long serialVersionUID = -2512964735218815617L;

}
