/*
 * Returns a concept's substitution group hierarchy as a sequence of QName values. The first
 * argument's QName is converted to a javax QName and looked up in the DTS. An unknown name, or a
 * definition that is neither an item nor a tuple, raises the invalid-concept-QName error.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptQName;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.QNameValue;

public class XFI_concept_substitutions extends XFFunction
{
	private static final long serialVersionUID = 1537020355781916438L;

	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException 
	{
		/* Construct an XBRL QName presentation from the Saxon presentation.
		 */
		QNameValue qname = (QNameValue)argument[0].evaluateItem(context);
		QName xbrlQName = XMLTools.javaxQName(qname);

		/* Resolve the concept from DTSContainer()
		 */
		XMLElementDefinition from = getDTSContainer().getConcept(xbrlQName);
		if (from == null || (!(from instanceof XBRLItem || from instanceof XBRLTuple)))
			throw new XFIEInvalidConceptQName(qname);

		/* If any, serialize the full substitution group hierarchy as a list of values.
		 */
		ArrayList<QNameValue> lortList = new ArrayList<>();
				
		// The hierarchy is copied into a new list before the loop, and the result keeps the order
		// of that list.
		List<XMLElementDefinition> lort = new ArrayList<>(from.getSubstitutionGroupHierarchy());
		for(XMLElementDefinition def : lort)
			lortList.add(XMLTools.qnameValue(def.getQName()));
		
		// An empty hierarchy gets the same error as an unknown concept, so this function never
		// returns an empty sequence.
		if (lortList.size() == 0)
            throw new XFIEInvalidConceptQName(qname);

        return new ListIterator(lortList);
	}
}
