/*
 * Builds, for one numeric concept and one calculation role code, the list of weighted terms that
 * the concept sums to, and renders it as text. The constructor stores the result and role code and
 * then fills the list at once from the summation-item relationships in that role's calculation
 * base. If no base is defined for the code, the list stays empty. getRole and toString look the
 * role up from the result's container on every call.
 */
package com.elbeno.xbrl.om.instance.autocalculation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Polynomial of concepts - common mathematical object notation - built from the summation-item relationships of a concept in a
 * calculation role.
 */
public class CalculationPolynomial extends LinkedList<Term> {

	private static final long serialVersionUID = 2764782880764565717L;

	private XBRLItem result;
	private int roleCode;

	@Deprecated
	public CalculationPolynomial(XBRLItem result, XBRLRoleType forRole) {
		// A null role becomes role code -1.
		this(result, forRole == null ? -1 : forRole.getCode().intValue());
	}

	/**
	 * @param result
	 *            The result of the polynomial
	 * @param roleCode
	 *            The calculation role code.
	 */
	public CalculationPolynomial(XBRLItem result, int roleCode) {
		super();
		this.result = result;
		this.roleCode = roleCode;
		// Must run after both fields are set, because the relationship lookup reads result and
		// roleCode.
		buildList();
	}

	/**
	 * Builds the terms from the summation-item relationships of the result.
	 */
	private void buildList() {
		DTSContainer dts = result.getContainer();
		XBRLArcroleType smaIArcroleType = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
		if (dts.isBaseDefined(CalculationLinkbase.lbType, roleCode)) {
			DTSBase led = dts.getBase(CalculationLinkbase.lbType, roleCode);
			Iterator<XBRLRelationship> itFrom = result.getFromRelationships(smaIArcroleType, led);
			Iterator<XBRLRelationship> itFrom2 = GeneralIterable.asIterator(itFrom).iterator();
			while (itFrom2.hasNext()) {
				XBRLRelationship calcRel = itFrom2.next();
				// Each relationship target is cast to an item, so a target of any other type
				// throws ClassCastException here.
				Term addendum = new Term(CalculationLinkbase.getWeight(calcRel), (XBRLItem) calcRel.getTo());
				add(addendum);
			}
		}
	}

	public XBRLItem getResult() {
		return result;
	}

	public XBRLRoleType getRole() {
		return result.getContainer().getRoleType(roleCode);
	}

	/**
	 * Textual form of the polynomial.
	 */
	@Override
	public String toString() {
		XBRLRoleType roleType = getRole();
		StringBuilder sb = new StringBuilder();
		// Parts are joined with no separators: role URI, result name, '=', then each term's text,
		// so weights 1 and -2 yield "=+1.0*...-2.0*...".
		sb.append(roleType.getRoleAndArcroleURI());
		sb.append(XMLTools.qnameToString2(result.getQName()));
		sb.append('=');
		Iterator<Term> it = iterator();
		while (it.hasNext()) {
			Term term = it.next();
			sb.append(term.toString());
		}
		return sb.toString();
	}
}
