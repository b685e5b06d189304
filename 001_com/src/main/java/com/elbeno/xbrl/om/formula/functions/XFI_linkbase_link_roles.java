package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.StringValue;

public class XFI_linkbase_link_roles extends XFFunction {

	private static final long serialVersionUID = -5503714462421537861L;

	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException {
		// If $arcrole-uri is not in the DTS-discovered arc roles, an error is signalled. 
		// Let $arc-link-combos be the set of all < <arc>, <plink> > combinations in any linkbases discovered by the DTS, 
		// where each member has <arc> with an @arcrole value the same as $arcrole-uri. 
		// For each such combination, $linkbase-link-roles has an item whose string value is the corresponding <plink> @xlink:role value, 
		// but there is no guarantee about whether or how many duplicates exist in the sequence. No order of items in the sequence is guaranteed.
		DTSContainer dtsContainer = getFormulaProcessor().getContainer();

		StringValue arcroleUri = (StringValue) argument[0].evaluateItem(context);
		// Sorted set that drops duplicates by string value. The standard link role always sorts
		// first, then the rest in descending string order. Example: "r/a", standard link role,
		// "r/b", "r/a" gives standard link role, "r/b", "r/a".
		Set<AnyURIValue> setRoles = new TreeSet<AnyURIValue>( new Comparator<AnyURIValue>(){

			@Override
			public int compare(AnyURIValue arg1, AnyURIValue arg2) {
				// Same object or same string counts as equal, so a role reached through several
				// base sets is kept once.
				if (arg1 == arg2) return 0;
				String s1 = arg1.getStringValue();
				String s2 = arg2.getStringValue();
				if (s1.equals(s2)) return 0;
				if ("http://www.xbrl.org/2003/role/link".equals(s1)) return -1;
				if ("http://www.xbrl.org/2003/role/link".equals(s2)) return 1;
				return s2.compareTo(s1);
			}});		// in order to sort out multiple
		List<XBRLArcroleType> arcroleTypes = dtsContainer.getArcroleType(arcroleUri.getStringValue());
		// When no arcrole type is found for the URI, nothing is collected and the result is an
		// empty sequence.
		if (arcroleTypes != null){
			// A hash set gives quick membership tests inside the nested loops below.
			HashSet<XBRLArcroleType> setArcroles = new HashSet<XBRLArcroleType>(arcroleTypes);
			Iterator<QName> iterSetBase = GeneralIterable.asIterator(dtsContainer.getBaseTypes()).iterator();
			while(iterSetBase.hasNext()){
				QName setBase = iterSetBase.next();
				Iterator<XBRLRoleType> iterSetRoles = GeneralIterable.asIterator(dtsContainer.getBaseRoles(setBase)).iterator();
				while (iterSetRoles.hasNext()){
					XBRLRoleType roleType = iterSetRoles.next();
					// Each base set is keyed by element QName and role type; its role is added
					// once any arcrole used in that set matches.
					DTSBase base = dtsContainer.getBase(setBase, roleType);
					Iterator<XBRLArcroleType> iterArcroles = GeneralIterable.asIterator(base.getBaseSetArcroles()).iterator();
					while (iterArcroles.hasNext()){
						XBRLArcroleType arcrole = iterArcroles.next();
						if (setArcroles.contains(arcrole)){
							setRoles.add(new AnyURIValue(base.getRole().getRoleAndArcroleURI()));
						}
					}
				}
			}
		}
		// The list keeps the comparator order of the set.
		ArrayList<Item> items = new ArrayList<Item>(setRoles);

		return new ListIterator(items);
	}

}
