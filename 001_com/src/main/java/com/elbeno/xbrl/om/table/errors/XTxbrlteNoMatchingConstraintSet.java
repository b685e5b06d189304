/*
 * Reports the noMatchingConstraintSet error with a message that names the tag and the expected and
 * found tag sets, each joined into one comma-separated string.
 */
package com.elbeno.xbrl.om.table.errors;

import java.util.HashSet;
import java.util.NavigableSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * No constraint set matches the given tag.
 * 
 *
 * XBRLTE Ref ID: noMatchingConstraintSet
 *
 */
public class XTxbrlteNoMatchingConstraintSet extends XTValidationException {

	private static final long serialVersionUID = -204954730522607377L;
	
	/**
	 * @param specificationVersion
	 * @param tag
	 * @param expected
	 * @param found
	 */
	public XTxbrlteNoMatchingConstraintSet(int specificationVersion,String tag,NavigableSet<String> expected,HashSet<String> found) {
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"noMatchingConstraintSet",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteNoMatchingConstraintSet"),tag,toStringSet(expected,','),toStringSet(found,',')));
	}
	
	/**
	 * Joins elements in the set's iteration order, adding the separator only between elements, so
	 * {a,b} gives "a,b" and an empty set gives an empty string. The expected set comes out sorted;
	 * the found set comes out in hash order.
	 */
	private static String toStringSet(Set<String> set,char charSeparator) {
		StringBuilder sb=new StringBuilder();
		for (String s: set) {
			if (sb.length()>0) sb.append(charSeparator);
			sb.append(s);
		}
		return sb.toString();
	}
}
