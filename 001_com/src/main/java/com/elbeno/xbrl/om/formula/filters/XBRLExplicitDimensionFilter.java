/*
 * Turns a df:explicitDimension resource into an XPath boolean term and, when possible, into direct
 * index lookups. The term can test that a fact has the dimension, that its value equals one of the
 * listed members, or that its value lies in a member network given by linkrole, arcrole and axis.
 * Compilation is first tried in the constructor with no stack variables; an unresolved dependency
 * defers it to getXPathTerm. readMembers fills vMembers, linkrole, arcrole and axis, which are
 * then shared by compileFilter, the tool tips, the DTS member expansion and the optimized filter
 * and filterComplement. Those two look facts up in a FactsListClassifier by dimension and literal
 * member QName instead of evaluating XPath.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.QNameValue;

/**
 * XBRL explicit dimension filter class 
 * 
 */

public class XBRLExplicitDimensionFilter extends XBRLDimensionFilterAbstract implements IFormulaOptimizableFilter {

	/**
	 * Class UID
	 */
	private static final long serialVersionUID = 950940179961911695L;

	/**
	 * Resource name
	 */
	public static final QName resourceName = new QName(
			"http://xbrl.org/2008/filter/dimension",
			"explicitDimension", "df");

	/**
	 * Member rows or expressions
	 */
	private List<VariableDimensionOrExpression> vMembers = new LinkedList<VariableDimensionOrExpression>();
	
	/**
	 * Linkrole
	 */
	private String linkrole = null;

	/**
	 * Arcrole
	 */
	private String arcrole = null;

	/**
	 * Axis
	 */
	private String axis = null;

	/**
	 * Is filter DTS dependant only?
	 */
	private boolean isDTSDependantOnly=false;

	/**
	 * Member
	 */
	private Collection<QName> members=null;
	
	/**
	 * Whether filter is optimizable
	 */
	private boolean isOptimizable=false;
	
	/**
	 * Constructor for explicit dimension filter
	 * 
	 * @param provider
	 *            Formula provider
	 * @param node
	 *            Source Node
	 * @throws XFValidationException 
	 */
	public XBRLExplicitDimensionFilter(XBRLFormulaProcessor provider, XBRLResource node) throws XFValidationException {
		super(provider, node);
		try {
			// Compilation is attempted with an empty variable stack, so any reference to a
			// variable not yet bound can fail here.
			bIsCompiled=compileFilter(new LinkedList<net.sf.saxon.s9api.QName>());
			bDelayedCompilation=!bIsCompiled;
		}
		catch (XFxbrlveUnresolvedDependency e) {
			// An unresolved dependency is not an error at this stage; compilation waits until
			// getXPathTerm supplies the stack variables.
			bDelayedCompilation=true;
		}
	}

	/**
	 * Compile filter
	 * @param varsOnStack Variables currently available on stack
	 * @throws XFValidationException 
	 */
	@Override
	protected boolean compileFilter(Collection<net.sf.saxon.s9api.QName> varsOnStack) throws XFValidationException {
		// The dimension and member fields must be filled before the term is built, because every
		// branch below reads them.
		readDimension(varsOnStack);
		readMembers();
		
		// Generate XPath expression
		StringBuilder sb=new StringBuilder();

		// In non-strict mode the whole term is wrapped as rsfcntl:is-fact(.) and ( ... ). The
		// closing parenthesis is appended after the branches under the same condition, so the two
		// checks must stay paired.
		if (!getProcessor().isStrictXPath())
			sb.append("rsfcntl:is-fact(.) and (");

		// The filter is assumed optimizable until an expression dimension, a non-QName member or a
		// network selection is met.
		isOptimizable=true;

		// Has explicit dimensions, but no members
		if (vMembers.isEmpty()) {
			// With no members only presence of the dimension is tested. For example, dimension
			// {ns}A gives xfi:fact-has-explicit-dimension(.,QName("ns","A")).
			sb.append("xfi:fact-has-explicit-dimension(.,");
			if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
				sb.append("QName(\"");
				sb.append(dimension.getNamespaceURI());
				sb.append("\",\"");
				sb.append(dimension.getLocalName());
				sb.append("\")");
			}
			else {
				sb.append(dimensionExpression);
			}
			sb.append(")");
		}

		// Simple QName based member
		else if (linkrole == null) {
			// One fact-has-explicit-dimension-value call is emitted per member, joined by or, so a
			// fact passes if any member matches.
			boolean bFirstLine = true;
			for (VariableDimensionOrExpression v : vMembers) {
				// Or clause
				if (!bFirstLine) {
					sb.append(" or ");
				}

				sb.append("xfi:fact-has-explicit-dimension-value(.,");
				if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
					sb.append("QName(\"");
					sb.append(dimension.getNamespaceURI());
					sb.append("\",\"");
					sb.append(dimension.getLocalName());
					sb.append("\")");
				}
				else {
					sb.append(dimensionExpression);
					isOptimizable=false;
				}

				// The member argument is one of three things: the expression text as written, a
				// QName constructor for a literal, or, for a variable member, the same dimension's
				// value on the fact bound to that variable. For example, variable v1 with
				// dimension {ns}A gives xfi:fact-explicit-dimension-value($v1,QName("ns","A")).
				// The variable keeps its prefix only when the prefix is non-empty.
				sb
						.append(","
								+ ((v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION) ? v.expression
										: ((v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) ? "QName(\""
												+ v.qMem.getNamespaceURI()
												+ "\",\""
												+ v.qMem.getLocalName() + "\")"
												: 
												"xfi:fact-explicit-dimension-value($"+ (v.qMem.getPrefix().length()==0 ? "" : (v.qMem.getPrefix()+":"))+ v.qMem.getLocalName() + ",QName(\"" 
												+dimension.getNamespaceURI() 
												+ "\",\""
												+dimension.getLocalName() + "\"))"
												)) + ")");
				bFirstLine = false;
				
				// filter and filterComplement can only look up literal member QNames, so any other
				// member kind disables the index path.
				if (v.iKind != VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) 
					this.isOptimizable=false;
			}
		}
		// More complex axis range+linkrole member rule
		else {
			// Each member becomes its own clause: if the fact has the dimension, some network
			// member reached from that start must equal the fact's value; otherwise the clause is
			// false. Clauses are joined by or.
			boolean bFirstLine = true;
			for (VariableDimensionOrExpression v : vMembers) {
				// Or clause
				if (!bFirstLine) {
					sb.append(" or ");
				}
								
				sb
						.append("( if (");
				sb
						.append("xfi:fact-has-explicit-dimension(.,");
				if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
					sb.append("QName(\"");
					sb.append(dimension.getNamespaceURI());
					sb.append("\",\"");
					sb.append(dimension.getLocalName());
					sb.append("\")");
				}
				else {
					sb.append(dimensionExpression);
					this.isOptimizable=false;
				}
				sb.append(")");
				
				// The network selection receives the dimension, the start member, and the
				// linkrole, arcrole and axis strings, each quoted.
				sb.append(") then ( some $member in xfi:filter-member-network-selection(");
				if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
					sb.append("QName(\"");
					sb.append(dimension.getNamespaceURI());
					sb.append("\",\"");
					sb.append(dimension.getLocalName());
					sb.append("\")");
				}
				else {
					sb.append(dimensionExpression);
				}

				sb
						.append(","
								+ ((v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) ? "QName(\""
										+ v.qMem.getNamespaceURI()
										+ "\",\""
										+ v.qMem.getLocalName() + "\")"
										: ((v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_VAR) ? 
										"xfi:fact-explicit-dimension-value($"+ (v.qMem.getPrefix().length()==0 ? "" : (v.qMem.getPrefix()+":"))+ v.qMem.getLocalName() + ",QName(\"" 
										+dimension.getNamespaceURI() 
										+ "\",\""
										+dimension.getLocalName() + "\"))"
										 
												:(v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION) ? v.expression : "")) + ",\"" + linkrole+"\",\""+arcrole+"\",\""+axis+"\")");
				sb.append(" satisfies (");
				// The comparison always builds its QName from the dimension field.
				sb.append( "xfi:fact-explicit-dimension-value(.,QName(\"");
				sb.append(dimension.getNamespaceURI());
				sb.append("\",\"");
				sb.append(dimension.getLocalName());
				sb.append("\")) eq $member");
				sb.append(")");
				sb.append(" )");
				sb.append(" else fn:false() )");

				bFirstLine = false;
				// A network selection cannot be answered by classifier lookups, so this branch
				// always turns optimization off.
				this.isOptimizable=false;
				
				if (v.iKind != VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) 
					this.isOptimizable=false;
			}
		}

		
		if (!getProcessor().isStrictXPath())
			sb.append(")");

		xpathTerm=sb.toString();

		// Success is always reported once the term is built, which clears delayed compilation in
		// the caller.
		return true;
	}

	/**
	 * Read members and network selection settings
	 * 
	 */
	private void readMembers() {
		
		// Each df child of df:member is dispatched on its local name. The names qnameExpression,
		// qname and variable each add one member in document order. The names linkrole, arcrole
		// and axis set the network fields, and a later one overwrites an earlier one. Other names
		// are ignored.
		XdmSequenceIterator ic = getXPath().evaluateList(
				"df:member/df:*").iterator();
		boolean bQNameOnly = true;
		boolean bAnyMember = false;
		// Clearing the list makes a repeated compile (from deferred compilation) rebuild the
		// members rather than append duplicates.
		vMembers.clear();
		while (ic.hasNext()) {
			bAnyMember = true;
			XdmNode n = (XdmNode) ic.next();
			String name = n.getUnderlyingNode().getLocalPart();
			if ("qnameExpression".equals(name)) {
				// expression
				String purePath = n.getStringValue();
				VariableDimensionOrExpression v = new VariableDimensionOrExpression();
				v.qMem = null;
				v.expression = purePath;
				v.iKind = VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION;
				vMembers.add(v);
				bQNameOnly = false;
			} else if ("qname".equals(name)) {
				// qname
				try {
					VariableDimensionOrExpression v = new VariableDimensionOrExpression();
					v.qMem = (QNameValue) n.getTypedValue()
							.getUnderlyingValue();
					v.expression = null;
					v.iKind = VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME;
					vMembers.add(v);
				} catch (SaxonApiException e) {
					// A failure reading the typed QName value is rethrown unchecked, which aborts
					// compilation.
					throw new RuntimeException(e);
				}
			} else if ("variable".equals(name)) {
				// variable
				VariableDimensionOrExpression v = new VariableDimensionOrExpression();
				// The variable name text is resolved against the namespaces in scope on this
				// element.
				v.qMem = XMLTools.qnameValue(XMLTools.javaxQName(n.getStringValue(),n));
				v.expression = null;
				v.iKind = VariableDimensionOrExpression.VarTypeEnum.KIND_VAR;
				vMembers.add(v);
				bQNameOnly = false;
			} else if ("linkrole".equals(name)) {
				// linkrole
				linkrole = n.getStringValue();
			} else if ("arcrole".equals(name)) {
				// arcrole
				arcrole = n.getStringValue();
			} else if ("axis".equals(name)) {
				// axis
				axis = n.getStringValue();
			}
		}
		
		// DTS-only resolution needs at least one member, all of them literal QNames. With no
		// members this is false.
		this.isDTSDependantOnly=bAnyMember && bQNameOnly;
	}

	/**
	 * Collect related variables
	 * @param varRefs Variable references
     * @param varsOnStack Variables currently available on stack
	 */
	@Override
	public void collectVariables(Collection<QName> varRefs, Collection<net.sf.saxon.s9api.QName> varsOnStack) {
		// Only expression members are compiled for their variable references. Variable members are
		// reported directly and QName members are skipped.
		NamespaceResolver nsResolver = getXPathNamespaceContext();
		// Variable members are added as names directly, QName members add nothing, and each
		// expression member is compiled to discover its references. Those expressions see the
		// processor's parameter bindings plus the stack variables as known names. Validation
		// errors are rethrown unchecked. Variables gathered while reading the dimension are added
		// last.
		for (VariableDimensionOrExpression v : vMembers) {
			if (v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) {
				continue;
			}
			if (v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_VAR) {
				// An unprefixed name has no namespace, as $name in the XPath term.
				varRefs.add(v.qMem.getPrefix().length()==0 ? new QName("", v.qMem.getLocalName()) : XMLTools.javaxQName(v.qMem));
				continue;
			}
			if (v.iKind != VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION) {
				continue;
			}
			HashSet<net.sf.saxon.s9api.QName> vvs=new HashSet<net.sf.saxon.s9api.QName>();
			for (XBRLVariableResourceUse use:getProcessor().getParametersForBinding())
				vvs.add(use.getVariableS9APIQName());
			vvs.addAll(varsOnStack);
			try {
				XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(v.expression, varRefs, vvs, nsResolver, this);
			} catch (XFValidationException e) {
				throw new XFRuntimeException (e);
			}
		}
		varRefs.addAll(requiredVariables);
	}

	/**
	 * Get weight of the dimension
	 * @return Filter relative weight
	 */
	@Override
	public int getFilterWeight() {
		// The weight depends only on the concrete class, as configured in the processor's filter
		// order.
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	/**
	 * Get tool tip text
	 * @return Tool tip HTML text
	 */
	@Override
	public String getToolTipText() {
        // For example, dimension label D, axis child and members m1 and m2 give
        // D=child(<br/>m1<br/>m2<br/>)<br/> followed by the linkrole and arcrole lines.
        StringBuilder sb=new StringBuilder();
        sb.append("<html>");
        sb.append("<body>");
        sb.append("<p>");

        sb.append(Messages.getString("XBRLExplicitDimensionFilter.ToolTipFilterType"));
        sb.append("<br/>");
        

        XMLElementDefinition n=this.getContainer().getConcept(this.getDimension());
        sb.append(LabelsProviderInstance.getLabelsProvider().getLabel(n));

        if (!vMembers.isEmpty()) sb.append("=");
        if (axis != null) {
            sb.append(axis);
            sb.append("(");
        }

        boolean bFirst=true;
        int iCount=vMembers.size();
        // With more than one member the list starts on a new line, and the closing parenthesis
        // later gets its own line too.
        if (iCount>1)
        	sb.append("<br/>");
        
        for (VariableDimensionOrExpression key:vMembers) {
        	if (!bFirst)
        		sb.append("<br/>");
            sb.append(key.toString());
            bFirst=false;
        }
            
        if (axis != null) {
            if (iCount>1)
            	sb.append("<br/>");
            sb.append(")<br/>");
            // Linkrole and arcrole are shown only when an axis is present, and a line break
            // separates them only when both exist.
            if (linkrole!=null) {
            	sb.append("<b>Linkrole:</b> ");
                sb.append(linkrole);
            }
            if (arcrole!=null) {
            	if (linkrole!=null)
            		sb.append("<br/>");
            	sb.append("<b>Arcrole:</b> ");
                sb.append(arcrole);
            }
        }

        sb.append("</p>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
	}
	
	/** 
	 * Retrieve friendly name (plain text)
	 * @return Friendly name of the object
	 */
	@Override
	public String getFriendlyName() {
        StringBuilder sb=new StringBuilder();
        // Members are appended with no separator between them, and the network settings follow
        // inside the axis parentheses, separated by commas.
        sb.append(XMLTools.qnameToString2(XMLTools.javaxQName(dimension)));
        if (!vMembers.isEmpty()) sb.append("=");
        if (axis != null) {
            sb.append(axis);
            sb.append("(");
        }

        for (VariableDimensionOrExpression key:vMembers)
            sb.append(key.toString());
            
        if (axis != null) {
            if (linkrole!=null) {
	            sb.append(", ");
                sb.append(linkrole);
            }
            if (arcrole!=null) {
            	sb.append(", ");
            	sb.append(arcrole);
            }
            sb.append(")");
        }
		return sb.toString();
	}
	
	public String getFilterArcrole() {
		return arcrole;
	}

	public String getFilterLinkrole() {
		return linkrole;
	}

	public String getFilterAxis() {
		return axis;
	}

	/**
	 * Processing relationship
	 * @param r Relationship
	 * @param ss Resulting objects
	 * @param lalf Include all levels below
	 */
	private void processRel(XBRLRelationship r,Collection<QName> ss,boolean lalf) {
		// Only targets that are element definitions are collected; other targets are ignored.
		XMLFragment tn=r.getTo();
		if (tn instanceof XMLElementDefinition) {
			XMLElementDefinition el=(XMLElementDefinition) tn;
			ss.add(el.getQName());
			if (lalf) {
				// Descend
				XBRLRoleType rt=XDTProcessor.getTargetRole(r);
				if (rt==null)
					rt=r.getParentXBRL().getRoleType();
				DTSBase base=r.getContainer().getBase(r.getParentXBRL().getNodeName(),rt);
				for (Iterator i=GeneralIterable.asIterator(el.getFromRelationships(r.getArcroleType(), base)).iterator();i.hasNext();) {
					XBRLRelationship r2=(XBRLRelationship) i.next();
					processRel(r2, ss, true); // Recursive call
				}
			}
		}
	}
	
	/** Get whether filter is dependant on DTS object only
	 * @return whether filter can be calculated only on the basis of DTS object 
	 */
	@Override
	public boolean isDTSDependantOnly() {
		return isDTSDependantOnly;
	}

	/** 
	 * Get the member values that can be determined from the DTS, following the member network if one is given
	 * @return Collection of member QNames
	 */
	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		// The labelled block lets each break ms skip the rest of the expansion and return whatever
		// members holds at that point. The first result is cached in members, and later calls
		// return it unchanged.
		ms:
		if (members==null) {
			members=new LinkedHashSet<QName>();

			// Get all possible values
			QName mem=null;
			// All literal QName members are collected, but mem is left at the last one, and only
			// that member is expanded through the network.
			for (VariableDimensionOrExpression v: vMembers) {
				if (v.iKind == VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) {
					mem=XMLTools.javaxQName(v.qMem);
					if (mem!=null)
						members.add(mem);
				}
			}
			// Without any literal QName member an empty set is cached and returned.
			if (mem==null) {
				return members;
			}

			// Calculate members
			if (arcrole==null || axis==null || linkrole==null)
				break ms; // Leave members as-is

			// Axes ending in -or-self keep the starting members; others keep only network targets.
			// For example, member M with children C1 and C2 gives {C1, C2} for child and {M, C1,
			// C2} for child-or-self. Because the set may already be cleared here, the later early
			// exits can return an empty set.
			if (!axis.endsWith("-or-self")) {
				members.clear();
			}

			DTSContainer container=getContainer();
			XMLElementDefinition el=container.getConcept(mem);
			if (el==null)
				break ms; // Leave members as-is
			try {
				// Only the first role type for the linkrole and the first arcrole type are used.
				// An empty lookup result ends in the catch below, leaving members as it stands.
				XBRLRoleType rt=container.getRoleType(linkrole).get(0);
				if (!container.isBaseDefined(DefinitionLinkbase.lbType, rt))
					break ms; // Leave members as-is
				DTSBase base=container.getBase(DefinitionLinkbase.lbType, rt);
				for (Iterator i=GeneralIterable.asIterator(el.getFromRelationships(container.getArcroleType(arcrole).get(0), base)).iterator();i.hasNext();) {
					XBRLRelationship r=(XBRLRelationship) i.next();
					// An axis starting with descendant gathers every level; any other axis takes
					// only the direct targets of the start member.
					processRel(r, members, axis.startsWith("descendant")); // Process
				}
			}
			catch (IndexOutOfBoundsException iobe) {
				break ms; // Leave as-is
			}
		}
		return members;
	}

	@Override
	protected String getFilterToolTipType() {
		return Messages.getString("XBRLExplicitDimensionFilter.ToolTipFilterType");
	}

	@Override
	protected String getFilterToolTipExtra() {
		// Each present setting is written on its own line, ending with a line break.
		StringBuilder sb=new StringBuilder();

	    if (axis != null) {
	        sb.append("Axis: ");
	        sb.append(axis);
            sb.append("<br/>");
	    }
	    
        if (linkrole!=null) {
        	sb.append("Linkrole: ");
            sb.append(linkrole);
            sb.append("<br/>");
        }
        if (arcrole!=null) {
        	sb.append("Arcrole: ");
        	sb.append(arcrole);
            sb.append("<br/>");
        }
        
        // members is null until getAspectDistinctValuesFromDTS has computed it, and is then
        // skipped.
        if (members!=null && !members.isEmpty()) {
        	// The singular heading keeps the one member on the same line; several members start on
        	// a new line.
        	sb.append(members.size()==1 ? "Member: " : "Members:<br/>");
        	sb.append(addMembers());
        }
		return sb.toString();
	}

	/**
	 * Labels of the cached members are joined with line breaks, with none before the first.
	 */
	private String addMembers() {
		int i=0;
		StringBuilder sb=new StringBuilder();
		for (Iterator<QName> qi=members.iterator();qi.hasNext();) {
			QName q=qi.next();
			if (i>0) 
				sb.append("<br/>");

			XMLElementDefinition n=this.getContainer().getConcept(q);
			sb.append(LabelsProviderInstance.getLabelsProvider().getLabel(n));
						
			++i;
		}
		return sb.toString();
	}

	/** Is filter optimizable?
	 * @return Whether filter is optimizable
	 */
	@Override
	public boolean isOptimizable() {
		return isOptimizable;
	}

	/** 
	 * Collect complement list. Useful for purging objects 
	 * @param facts Facts classifier used for filtering
	 * @param tgt Target set to add to
	 */
	@Override
	public void filterComplement(FactsListClassifier facts,Set<XBRLFact> tgt) {
		// An empty target is taken to mean that no set has been built yet, so it is filled with
		// all facts before the matching facts are removed. What remains is the complement of this
		// filter.
		if (tgt.isEmpty())
			tgt.addAll(facts.getAllFacts());
				
		if (vMembers.isEmpty()) {
			tgt.removeAll(facts.getByExplicitDimension(XMLTools.javaxQName(dimension)));
		}
		else {
			Set<XBRLFact> mtch=new LinkedHashSet<XBRLFact>();
			// A single member uses the classifier's own set; several members are merged into one
			// set. Either way the lookup uses qMem, which is why optimization requires literal
			// QName members.
			if (vMembers.size()==1) {
				mtch=facts.getByExplicitDimensionAndMember(
						XMLTools.javaxQName(dimension),
						XMLTools.javaxQName(vMembers.get(0).qMem));
			}
			else {
				for (VariableDimensionOrExpression qm:vMembers) {
					mtch.addAll(facts.getByExplicitDimensionAndMember(
							XMLTools.javaxQName(dimension),
							XMLTools.javaxQName(qm.qMem)));
				}
			}
			tgt.removeAll(mtch);
		}
	}

	/** 
	 * Filter facts list
	 * @param facts Facts classifier used for filtering
	 * @param tgt Target set to add to
	 */
	@Override
	public void filter(FactsListClassifier facts, Set<XBRLFact> tgt) {
		// Without members, the facts that carry the dimension at all are used.
		if (vMembers.isEmpty()) {
			Set<XBRLFact> wm=facts.getByExplicitDimension(XMLTools.javaxQName(dimension));
			// An empty target is filled with the matches; otherwise it is narrowed to them, so
			// chained filters intersect.
			if (tgt.isEmpty())
				tgt.addAll(wm);
			else
				tgt.retainAll(wm);
		}
		else {
			Set<XBRLFact> mtch=new LinkedHashSet<XBRLFact>();
			if (vMembers.size()==1) {
				// Matching is built as in filterComplement, as the union of per-member lookups
				// when there is more than one member.
				mtch=facts.getByExplicitDimensionAndMember(
						XMLTools.javaxQName(dimension),
						XMLTools.javaxQName(vMembers.get(0).qMem));
			}
			else {
				for (VariableDimensionOrExpression qm:vMembers) {
					mtch.addAll(facts.getByExplicitDimensionAndMember(
							XMLTools.javaxQName(dimension),
							XMLTools.javaxQName(qm.qMem)));
				}
			}
			// As above, an empty target receives the matches, while a non-empty one keeps only
			// facts that also match here.
			if (tgt.isEmpty()) {
				tgt.addAll(mtch);
			}
			else {
				tgt.retainAll(mtch);
			}
		}
	}
}
