package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.errors.XDTAmbiguousFilterMemberNetwork;
import com.elbeno.xbrl.om.xdt.errors.XDTDimensionError;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Wraps a dimension item and checks the dimension rules in the constructor, which throws XDT
 * errors named in the xbrldt errors namespace. The dimension is either typed with its domain
 * element, or explicit with at most one default member.
 */
public class XDTDimension {

	private XBRLItem item;
	private XDTProcessor proc;

	public static final int EXPLICIT = 1;
	public static final int TYPED = 2;

	/**
	 * Axis values are compared exactly. Any other value still sets found but never starts, which
	 * yields an empty list.
	 */
	private static final String axisChild = "child";
	private static final String axisDescendant = "descendant";
	private static final String axisChildOrSelf = "child-or-self";
	private static final String axisDescendantOrSelf = "descendant-or-self";
	
	// EXPLICIT and TYPED are the only values allowed
	private int dimensionType;

	// Null for typed dimension
	private QName _default = null;

	// Non null for typed dimension
	private XMLElementDefinition def = null;

	public XDTDimension(XBRLItem it, XDTProcessor proc) {

		// Save item and XDT processor
		this.item = it;
		this.proc = proc;

		// Step 1.1. The dimension element declaration belongs to the
		// dimensionItem substitutionalGroup
		if (!it.isInSubstitutionGroup(XDTProcessor.dimensionItemQName))
			throw new XDTDimensionError(it);

		// Step 1.2 The dimension element MUST be abstract
		if (!it.isAbstract()) {
			throw new XDTRuntimeException(new QName(
					"http://xbrl.org/2005/xbrldt/errors",
					"DimensionElementIsNotAbstractError"),
					"Error processing dimension "
							+ XMLTools.qnameToString(it.getQName())
							+ ". Items in the dimensionItem subtitution group MUST be abstract");
		}

		// Step 1.3
		URI uri = null;
		String hRef = it.getAttributeValue(XDTProcessor.typedDomainRefQName);
		// The presence of xbrldt:typedDomainRef alone makes the dimension typed, and the href must
		// parse as a URI.
		if (hRef != null) {
			try {
				uri = new URI(hRef);
			} catch (URISyntaxException e) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors", "TypedDimensionError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". The attribute xbrldt:typedDomainRef is not a valid URI");
			}
		}

		// Step 1.3.1
		if (uri != null) {

			// This dimension is of type TYPED
			dimensionType = TYPED;

			// Resolve HREF
			URI uri2 = it.resolveHRef(uri);

			// Get fragment identifier
			String fragmentId = uri2.getFragment();
			// The fragment is looked up as an element id in the schema, so an href without a
			// fragment cannot name a declaration.
			if (fragmentId == null) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors",
						"TypedDimensionURIError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". The attribute xbrldt:typedDomainRef does not have a fragment identifier");
			}

			// Get container document
			XMLDocumentURI docuri = it.getContainer().cacheGet(
					URITools.removeFragment(uri2));

			// The element definition MUST belongs to the DTS
			if (docuri == null) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors", "OutOfDTSSchemaError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". A typedDomainRef attribute points to an XML fragment that is out of the DTS");
			}

			// If a DTS document is found it MUST be a XBRLTaxonomy
			if (!(docuri instanceof XBRLTaxonomy)) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors", "TypedDimensionError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". The attribute xbrldt:typedDomainRef does not locate a schema");
			}

			// The instanceof check above guarantees this cast.
			XBRLTaxonomy taxo = (XBRLTaxonomy) docuri;

			// Find the fragment in the document
			XMLFragment lel = null;
			try {
				lel = taxo.getElementDefinitionById(fragmentId);
			} catch (XBRLValidationException e) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors", "TypedDimensionError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". The attribute xbrldt:typedDomainRef does not locate a valid element declaration");
			}

			// Fragment exists
			if (lel == null) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors", "TypedDimensionError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". The attribute xbrldt:typedDomainRef does not locate a valid element declaration");
			}

			// And it is an element declaration
			if (!(lel instanceof XMLElementDefinition)) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors", "TypedDimensionError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". The attribute xbrldt:typedDomainRef does not locate a valid element declaration");
			}

			// Save it
			def = (XMLElementDefinition) lel;

			// Is not abstract
			if (def.isAbstract()) {
				throw new XDTRuntimeException(new QName(
						"http://xbrl.org/2005/xbrldt/errors", "TypedDimensionError"),
						"Error processing dimension "
								+ XMLTools.qnameToString(it.getQName())
								+ ". The attribute xbrldt:typedDomainRef locates an element that is abstract");
			}

		} else {

			// This dimension is of type EXPLICIT
			dimensionType = EXPLICIT;

			// Check for default
			Iterator it2 = it.getFromRelationships(proc
					.getArcroleTypeDimensionDefault());
			while (it2.hasNext()) {
				XBRLRelationship rel = (XBRLRelationship) it2.next();
				QName qdef = ((XBRLItem) rel.getTo()).getQName();

				// Check that there is at most one default
				if ((_default != null) && (!_default.equals(qdef))) {
					throw new XDTRuntimeException(new QName(
							"http://xbrl.org/2005/xbrldt/errors",
							"TooManyDefaultMembersError"),
							"Error processing dimension "
									+ XMLTools.qnameToString(it.getQName())
									+ ". The dimension contains more than one default. "
									+ XMLTools.qnameToString(_default)
									+ " and " + XMLTools.qnameToString(qdef));
				}
				else
					_default = qdef;
			}
		}
	}


	public QName getDefault() {
		return _default;
	}

	public XBRLItem getItem() {
		return item;
	}
	public int getDimensionType() {
		return dimensionType;
	}
	public XMLElementDefinition getTypedElement() {
		return def;
	}
	
	
	/*
	 * Domain computation
	 * 
	 */

	public Iterator<QName> getDomain() {
		HashSet<QName> domain = computeDomain();
		return domain.iterator();
	}

	/**
	 * A typed dimension always gets an empty domain. The set is rebuilt on every call.
	 */
	private HashSet<QName> computeDomain() {

		// Will store the domain
		HashSet<QName> domain = new HashSet<QName>();

		// Will store members to be excluded
		HashSet<QName> removables = new HashSet<QName>();

		// Iterate over all base sets
		if (dimensionType == EXPLICIT) {
			Iterator it = proc.getContainer().getBaseRoleTypes(
					DefinitionLinkbase.lbType);
			while (it.hasNext()) {
				XBRLRoleType rt = (XBRLRoleType) it.next();

				// Iterate over dimension-domain relationships
				DTSBase b = proc.getContainer().getBase(
						DefinitionLinkbase.lbType, rt);
				Iterator it2 = item.getFromRelationships(
						proc.getArcroleTypeDimensionDomain(), b);
				while (it2.hasNext()) {
					XBRLRelationship rel = (XBRLRelationship) it2.next();

					// Get the domain node
					Boolean usable = XDTProcessor.getUsable(rel);
					DTSBase tb = XDTProcessor.getTargetRoleBase(proc
							.getContainer(), rel, b);
					addMemberToDomain(rel.getTo(), usable, tb, domain,
							removables);
				}
			}

			// Remove members that are not usable
			for (QName member : removables)
				domain.remove(member);

		}
		return domain;
	}

	private void addMemberToDomain(XMLFragment __fragment, Boolean __usable,
			DTSBase __base, HashSet<QName> domain, HashSet<QName> removables) {

		// Is an element declaration
		if (__fragment instanceof XMLElementDefinition) {
			XMLElementDefinition el = (XMLElementDefinition) __fragment;
			if (__usable)
			{
				// Add domain member
				domain.add(el.getQName());

				// Get members in domain-member arc_role
				processDomainMembersNet(__fragment, __base, domain, removables);

			} else {
				// Removable member.
				removables.add(el.getQName());

				// Get members in domain-member arc_role
				processDomainMembersNet(__fragment, __base, domain, removables);
			}
		}
	}

	private void processDomainMembersNet(XMLFragment __fragment2,
			DTSBase __base2, HashSet<QName> domain, HashSet<QName> removables) {

		// Iterate over domain-member relationships
		DTSBase tb2;
		Iterator it3 = __fragment2.getFromRelationships(proc
				.getArcroleTypeDomainMember(), __base2);
		XBRLRelationship r2;
		while (it3.hasNext()) {
			r2 = (XBRLRelationship) it3.next();

			// Traverse the network
			Boolean usable = XDTProcessor.getUsable(r2);
			tb2 = XDTProcessor.getTargetRoleBase(proc.getContainer(), r2, __base2);
			addMemberToDomain(r2.getTo(), usable, tb2, domain, removables);
		}
	}

	public ArrayList<QNameValue> filter_member_network_selection(
			QNameValue member, StringValue linkrole, StringValue arcrole,
			StringValue axis)
			throws XDTAmbiguousFilterMemberNetwork
			 {

		// If dimension is typed return null
		if (dimensionType == TYPED)
			return null;

		// QName
		QName qname = XMLTools.javaxQName(member);

		// Initialize result	
		ArrayList<QNameValue> al = new ArrayList<QNameValue>();
		
		
		// Flags
		boolean started  = false;
		Boolean includeSelf = false;
		Boolean recurse = true;

	    /*
	     * Answers are stored in a set to automatically remove duplicates as
	     * badly written documents may use an overlapping network.
	     */		
	
		
		XBRLArcroleType arcrole_t = null;
		XMLFragment from = null;
				
		boolean useTargetRole = true;		

		// Get container
		DTSContainer conxbrl = proc.getContainer();
		
		// Read compatibility preference
		useTargetRole = Boolean.parseBoolean(conxbrl.getProperties().getProperty("http://www.reportingstandard.com/Functions/useTargetroleInXfiFilterMemberNetworkSelection", "true"));		

		// If domain-member arcrole then use dimension default algorithm
		if (arcrole.getStringValue().equals(XDTProcessor.dimension_domain_arcrole_URI) || arcrole.getStringValue().equals(XDTProcessor.domain_member_arcrole_URI)) {
			arcrole_t = proc.getArcroleTypeDimensionDomain();
			from = item;
		}
		else
		{
			try {
				// An arcrole with no declared type gives an empty list, so arcrole_t becomes null.
				arcrole_t = conxbrl.getArcroleType(arcrole.getStringValue()).get(0);
			} catch (IndexOutOfBoundsException psx) {
				arcrole_t = null;
			}
			
			// useTargetRole is always false in this case
			useTargetRole = false;
				
			// Use the member concept
			from = conxbrl.getConcept(XMLTools.javaxQName(member));
		}
				
		// Use this set to avoid duplicates; Convenient because QNameValue has hashcode 
		HashSet<QNameValue> answers = new HashSet<QNameValue>();
		
		// Iterate over base sets
		DTSBase b = null;
		XBRLRoleType rt = null;
		Iterator ittypes = conxbrl.getBaseTypes();
		boolean found = false;
		StringBuilder debug = new StringBuilder();
		// All base types and roles are scanned. The linkrole is compared only inside the
		// traversal, where it decides the start.
		while (ittypes.hasNext())
		{
			QName qtype = (QName) ittypes.next();
			Iterator ittype = conxbrl.getBaseRoleTypes(qtype);
			while (ittype.hasNext()) {
				rt = (XBRLRoleType) ittype.next();

				// Only if a base set is defined
				if (from != null && conxbrl.isBaseDefined(qtype, rt)) {
					b = conxbrl.getBase(qtype, rt);

					// Iterate over domain-member relationships 
					found |= processRelationshipIterator(from.getFromRelationships(arcrole_t, b), linkrole, qname, b, answers, arcrole, axis, started, includeSelf, useTargetRole, recurse,false, debug);
				}
			}		
		}

		// Remove duplicates -- Converts to an arraylist to be returned
		al.addAll(answers);

		// found is true once the member matched in the named linkrole, even if nothing was
		// collected. The result is then an empty list, not the default. The default is used only
		// when the member never matched. Otherwise the method returns null.
		if (!found) {

			// If property is defined the don't apply defaults in this stage		
			if ("Defaults-NOT-apply".equals(conxbrl.getProperties().getProperty("http://www.reportingstandard.com/DimensionsProcessor/DefaultsApplicancy")))
				return null;
					
			if ((dimensionType == EXPLICIT) && (_default != null)) {	
				al.add(XMLTools.qnameValue(_default));
			}
			else
				return null;
		}
		
		return al;
	}
	
	/*
	 * This method traverses the network as needed and fills in the answers
	 * Returns a boolean that indicates if choosed member is found in this set of relationships
	 */
	private boolean processRelationshipIterator(Iterator<XBRLRelationship> it2,
			StringValue linkrole, QName qname, DTSBase b,
			HashSet<QNameValue> answers, StringValue arcrole, StringValue axis, boolean started, Boolean includeSelf, boolean useTargetRole, Boolean recurse, boolean ambiguous, StringBuilder info)
			throws XDTAmbiguousFilterMemberNetwork
	{
		XBRLRelationship rel;
		Iterator itnxt;
		DTSBase nb;
		boolean found = false;

		// Iterate over the estimated network
		while (it2.hasNext())	
		{
			rel = it2.next();	// Pop

			// Get next generation relationships
			if (useTargetRole)
			{
				// Using targetrole -- Traverse next base set
				nb = XDTProcessor.getTargetRoleBase(proc.getContainer(), rel, b);
			}
			else
			{
				// Traverse in same base set
				nb = rel.getDTSBase();
			}
			// Later hops always use the caller's arcrole, not arcrole_t. For a domain-member
			// request, the first hop follows dimension-domain arcs from the dimension and every
			// deeper hop follows domain-member arcs.
			itnxt = rel.getTo().getFromRelationships(proc.getContainer().getArcroleType(arcrole.getStringValue()).get(0), nb);
				
			// Second phase: Check if is time to start
			// Use first member in linkrole

			// Selection through phantom relationships
			boolean realnetwork = false;
			
			// Is the only member in 'linkrole'?
			if (!started && linkrole.getStringValue().equals(rel.getDTSBase().getRole().getRoleAndArcroleURI()))	// Same relationship
			{
				
				// Matching is on the arc's source. Child axes clear recurse, so only the source's
				// direct targets are visited. The -or-self axes also add the source through
				// includeSelf.
				if (((XMLElementDefinition) rel.getFrom()).getQName().equals(qname))
				{
					// Found something
					found = true;
				
					// If chosed member correspond to net
					String howtogo = axis.getStringValue();
					if (axisChildOrSelf.equals(howtogo))
					{
						// started, includeSelf and recurse are parameters changed inside the loop.
						// A change holds for the later siblings of this iterator and for deeper
						// calls, never for the caller's siblings.
						started = true;
						includeSelf = true;
						recurse = false;
									}
					else if (axisDescendantOrSelf.equals(howtogo))
					{
						started = true;
						includeSelf = true;
					}
					else if (axisChild.equals(howtogo))
					{
						recurse = false;
						started = true;
					}
					else if (axisDescendant.equals(howtogo))
						started = true;
				}

				// Real network or partial?
				if (!itnxt.hasNext() && ((XMLElementDefinition) rel.getTo()).getQName().equals(qname))	
				{
					// Found something
					found = true;

					// If chosed member correspond to net
					String howtogo = axis.getStringValue();
					// A leaf arc whose target is the member counts as a start only for the
					// -or-self axes. When the phantom-relationships property is "true", line 512
					// then adds the target whatever the arc's arcrole.
					if (!axisDescendant.equals(howtogo) && !axisChild.equals(howtogo))
					{
						started = true;
						realnetwork = Boolean.parseBoolean(item.getContainer().getProperties().getProperty("http://www.reportingstandard.com/Functions/useFilterMemberSelectionWithPhantomRelationships"));
					}
				}
			}
		
			// Third phase: Check if arcrole is correct (Applies also to QName selection) if self is required
			if (includeSelf && rel.getArcroleType().getRoleAndArcroleURI().equals(arcrole.getStringValue()))
			{
				if (ambiguous)
					throw new XDTAmbiguousFilterMemberNetwork(arcrole.getStringValue(), getRelationshipInfo(rel), info.toString());
								
				// If necessary it will ignore duplicates
				answers.add(XMLTools.qnameValue(((XMLElementDefinition) rel.getFrom()).getQName()));
			}
			if (started && (realnetwork || rel.getArcroleType().getRoleAndArcroleURI().equals(arcrole.getStringValue())))
			{
				// Check for ambiguity
				if (ambiguous)
					throw new XDTAmbiguousFilterMemberNetwork(arcrole.getStringValue(), getRelationshipInfo(rel), info.toString());
				
				// If necessary it will ignore duplicates
				answers.add(XMLTools.qnameValue(((XMLElementDefinition) rel.getTo()).getQName()));
			}
			
			// If traversed save operation for latter
			if (includeSelf || started)
			{
				String linfo = getRelationshipInfo(rel);
				// Append debug data if not already serialized
				if (info.indexOf(linfo) == -1)
					info.append(linfo);
			}			
			
			if (recurse)
				found |= processRelationshipIterator(itnxt, linkrole, qname, nb, answers, arcrole, axis, started, includeSelf, useTargetRole, recurse, ambiguous, info);			
		}
		
		return found;
	}	


	private String getRelationshipInfo(XBRLRelationship rel) {
		StringBuilder str = new StringBuilder();
		String tp = rel.getParentXBRL().getExtendedLinkTypeName();
		String file = rel.getContainerDocumentURI().toString();

		str.append(tp + " " + Messages.getString("ON_FILE") + " " + file);
		return str.toString();
	}

	// *** Overriding
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((item == null) ? 0 : item.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XDTDimension))
			return false;
		final XDTDimension other = (XDTDimension) obj;
		if (item == null) {
			if (other.item != null)
				return false;
		} else if (!item.equals(other.item))
			return false;
		return true;
	}
}
