/*
 * Pairs one concept with its weight from a summation-item relationship, and formats the pair as a
 * signed factor times the concept name.
 */
package com.elbeno.xbrl.om.instance.autocalculation;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.util.XMLTools;

/**
 * Weighted concept of a calculation polynomial.
 */
public class Term {

	private double weight;
	private XBRLItem item;

	public Term(double weight, XBRLItem item) {
		this.weight = weight;
		this.item = item;
	}

	public XBRLItem getItem() {
		return item;
	}

	public double getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Every weight gets a sign: 1 gives "+1.0", -2 gives "-" then 2.0, and -0.5 or -1 print
		// their own minus, as "-0.5" and "-1.0".
		if (weight >= 0) {
			sb.append("+");
		} else if (weight < -1) {
			sb.append("-");
		}
		sb.append(weight < -1 ? -weight : weight);
		sb.append('*');
		sb.append(XMLTools.qnameToString2(item.getQName()));
		return sb.toString();
	}
}
