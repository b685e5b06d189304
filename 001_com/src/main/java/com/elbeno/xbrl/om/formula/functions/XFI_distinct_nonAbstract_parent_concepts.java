/*
 * Finds the distinct concepts that are non-abstract parents in the relationships of one arcrole
 * within one extended link role, and returns their QNames as an XPath sequence. checkArguments
 * turns the one- and two-argument call forms into a fixed pair (link role, arcrole). iterate
 * resolves both strings to role and arcrole types, and addElements walks the networks from their
 * roots downwards. Every recursive call shares one visited set of relationships and one result set
 * of QNames.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * XPath extension function: FunctionDeclaration#XFI_distinct_nonAbstract_parent_concepts:
 * Returns the non-abstract parent concepts for the given arc role in the given extended link role, 
 * considering the relationships of the arc role that are in the extended link role. 
 * 
 * The first parameter is optional. 
 * If omitted it will assume the default link role http://www.xbrl.org/2003/role/link
 * This is the format of this function:
 * F#XFI_distinct_nonAbstract_parent_concepts($linkRoleUri,$arcRole)
 * F#XFI_distinct_nonAbstract_parent_concepts($arcRole) // default link role
 * 
 */
public class XFI_distinct_nonAbstract_parent_concepts extends XFFunctionMultiArguments {

	private static final long serialVersionUID = 6985575257264099441L;

	/**
	 * Overridden so that the optional link role argument can be defaulted
	 */
	@Override
	public void checkArguments(ExpressionVisitor visitor)
			throws XPathException {
		
		// Resolution happens at most once; iterate calls this again at run time, and once the flag
		// is set that later call returns at once.
		if (argumentsResolved)
			return; // already done

		if (visitor != null) {
			int min = getDetails().minArguments;
			int max = getDetails().maxArguments;
			checkArgumentCount(min, max);
		}

		if (incomingArguments != null) {
			// After a one- or two-argument call, slot 0 holds the link role and slot 1 the
			// arcrole; any other count leaves both slots null and the flag false, so the
			// per-argument checks below are skipped.
			argument = new Expression[2];
			switch (incomingArguments.length){
				case 1:{
					//default the link role argument
					argument[0] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"),getContainer());
					argument[1] = incomingArguments[0];					
					argumentsResolved = true;
					break;
				}
				case 2: {
					//no modification
					argument[0] = incomingArguments[0];
					argument[1] = incomingArguments[1];
					argumentsResolved = true;
					break;
				}
				default: {
				}
			}
		}

		if (argumentsResolved) {
			for (int i = 0; i < argument.length; i++) {
				checkArgument(i, visitor);
			}
		}

	} 
	
    @Override
	public SequenceIterator iterate(XPathContext context)
			throws XPathException {
		
		checkArguments(null);
		
		DTSContainer container = getFormulaProcessor().getContainer();
		
		Item sRole = argument[0].evaluateItem(context);
		
		// A missing or empty link role falls back to the standard link role, so passing "" behaves
		// like the one-argument form.
		String sFinalRole = "http://www.xbrl.org/2003/role/link";
		
        if (sRole != null) {
	        String s = sRole.getStringValue();
	        if (!s.isEmpty()){
	        	sFinalRole = s;
	        }
        }
		List<XBRLRoleType> aRoles = container.getRoleType(sFinalRole);
        
		Item sArcrole = argument[1].evaluateItem(context);
		
		// The variable is reused for the arcrole, which has no default: an absent or empty arcrole
		// is looked up as the empty string.
		sFinalRole = "";
        
        if (sArcrole != null) {
	        String s = sArcrole.getStringValue();
	        if (!s.isEmpty()){
	        	sFinalRole = s;
	        }
        }
		List<XBRLArcroleType> aArcroles = container.getArcroleType(sFinalRole);
		
		// When no arcrole type is found, an empty iterator is returned.
		if (aArcroles.isEmpty()) // simply return nothing
			return new ListIterator(new ArrayList<QNameValue>());
		
		// Shared by every recursive call, so each relationship is queued for descent once, which
		// also ends the walk on cyclic networks.
		HashSet<XBRLRelationship> visited = new HashSet<XBRLRelationship>();
		
		HashSet<QNameValue> hParents = new HashSet<QNameValue>();
		
		addElements(null, aRoles, aArcroles, visited, hParents);
		
		ArrayList<QNameValue> a = new ArrayList<QNameValue>(hParents);
		
		return new ListIterator(a);
	}
	
	/**
	 * A null from starts the walk, collecting the root concepts for each role/arcrole pair and
	 * recursing into each one. A non-null from records its own QName when one of its outgoing
	 * relationships in a matching role joins two non-abstract element definitions. It then
	 * recurses into the targets of relationships not seen before.
	 */
	private void addElements(XMLFragment from, List<XBRLRoleType> aRoles, List<XBRLArcroleType> aArcroles, HashSet<XBRLRelationship> visited, HashSet<QNameValue> hParents){
		
		List<XBRLRelationship> addedRelationships = new LinkedList<XBRLRelationship>();
		
		for (XBRLRoleType role : aRoles){
			for (XBRLArcroleType arcrole : aArcroles){
				if (from == null){
					HashSet<XMLFragment> linkDefs = new HashSet<XMLFragment>();
					for (XMLFragment f : GeneralIterable.asIterator(role.getUses())){
						if (f instanceof XBRLExtendedLink){
							XBRLExtendedLink xlink = (XBRLExtendedLink)f;
							DTSBase base = getDTSContainer().getBase(xlink.getLinkbaseType(), role);
							if (base.isBaseSetDefined(arcrole)){
								for (XBRLRelationship rel : base.getBaseSet(arcrole)){
									// only take roots, i.e. from-concepts that are not the target of any relationship
									if (!(rel.getFrom().getToRelationships(arcrole, base).hasNext())
											&&
											!linkDefs.contains(rel.getFrom())
									){
										linkDefs.add(rel.getFrom());
									}
								}
							}
						}
					}
					for (XMLFragment f : linkDefs){
						addElements(f, aRoles, aArcroles, visited, hParents);
					}
				} else{
					@SuppressWarnings("unchecked")
					Iterator<XBRLRelationship> i = from.getFromRelationships(arcrole);
					while (i.hasNext()){
						XBRLRelationship rel = i.next();
						if (rel.getDTSBase().getRole().equals(role)){						
							XMLFragment f = rel.getFrom();
							XMLFragment t = rel.getTo();
							if (   (f instanceof XMLElementDefinition)
									&&
									(t instanceof XMLElementDefinition)
									&&
									(!((XMLElementDefinition)f).isAbstract())
									&&
									(!((XMLElementDefinition)t).isAbstract())
							){
								// Only the source concept is added. For example, in A→B→C with all
								// three non-abstract, A is added at the first level and B when the
								// walk reaches B, but C never is.
								hParents.add(XMLTools.qnameValue(((XMLElementDefinition)from).getQName()));								
							}							
							if (!visited.contains(rel)){
								visited.add(rel);
								addedRelationships.add(rel);
							}
						}
					}
				}
			}
		}
		
		// Descent waits until every role/arcrole pair for from has been scanned, so
		// addedRelationships holds only the relationships that are new at this level.
		for (XBRLRelationship rel : addedRelationships){
			addElements(rel.getTo(), aRoles, aArcroles, visited, hParents);
		}
	
	}

}
