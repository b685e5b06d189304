/*
 * Leaf node showing the prefix, or a default caption, followed by a value's text; a null text
 * appends "null".
 */
package com.elbeno.xbrl.tree;

public class DTSContainerText extends DTSContainerSimple {

	private static final long serialVersionUID = 3489110488127285424L;

	public DTSContainerText(String prefix, String text) {
		super("Text representation of value: ", prefix);
		label += text;
	}
}
