package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.table.StaticCheck;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteConstraintSetAspectMismatch;
import com.elbeno.xbrl.om.table.errors.XTxbrlteDuplicateTag;
import com.elbeno.xbrl.om.table.errors.XTxbrlteMergedRuleNodeWithTaggedRuleSet;
import com.elbeno.xbrl.om.table.errors.XTxbrlteMultipleValuesForAspect;
import com.elbeno.xbrl.om.table.errors.XTxbrlteNonAbstractMergedRuleNode;
import com.elbeno.xbrl.om.table.errors.XTxbrlteUnrecognisedAspectRule;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

/**
 * XBRL Table Rule Node Resource
 *
 */
public class XBRLRuleNode extends XBRLClosedDefinitionNode implements StaticCheck
{
	private static final long	         serialVersionUID	     = -827569324639820384L;
	public final static QName	         _abstract	             = new QName("", "abstract", "");
	public final static QName	         merge	                 = new QName("", "merge", "");

	// internal tag name for rules declared as child of the rule node, not attached to a rule set
	public final static String	         UNTAGGED_TAG_NAME	     = "**TAG_NAME_FOR_UNTAGGED_RULE_SET**";

	public final static QName	resourceName = new QName("http://xbrl.org/2014/table", "ruleNode", "table");

	/**
	 * Rule sets keyed by their tag attribute. The node's untagged rules sit under
	 * UNTAGGED_TAG_NAME. The map is filled only by checkAspects. It is transient, so it is not
	 * serialized, and resetNode and clear both tolerate a null map.
	 */
	private transient Map<String, RuleSet>	ruleSetsByTag = new HashMap<String, RuleSet>();

	/**
	 * The order is that of a HashMap, so it is unspecified. After static checking it includes
	 * UNTAGGED_TAG_NAME.
	 */
	public Iterator<String> getTags()			{ return ruleSetsByTag.keySet().iterator(); }
	/**
	 * Returns null for an unknown tag, and for every tag until static checking has run.
	 */
	public RuleSet getRuleSetByTag(String tag)	{ return ruleSetsByTag.get(tag);			}

	/**
	 *
	 * @param p table processor
	 * @param node resource node
	 * @throws XTValidationException
	 */
	public XBRLRuleNode(XBRLTableProcessor p, XBRLResource node) throws XTValidationException
	{
		super(p, node);
	}

	public static XBRLRuleNode make(XBRLTableProcessor p, XBRLResource node) throws XTValidationException
	{
		return new XBRLRuleNode(p, node);
	}

	/**
	 * @return true if XBRL node resource defines an abstract rule node
	 */
	@Override
	public boolean isAbstract()
	{
		return getAttributeBooleanValue(_abstract, false);
	}

	/**
	 * @return true if XBRL node resource defines a merged rule node
	 */
	public boolean isMerge()
	{
		return getAttributeBooleanValue(merge, false);
	}

	/**
	 * Checks the aspect rules of this rule node. A merged rule node SHALL NOT use a label
	 * and SHALL be abstract.
	 * @throws XTValidationException
	 * @throws XFValidationException
	 */
	public void staticCheckAspectRules() throws XTValidationException, XFValidationException
	{
		if (log.isTraceEnabled())
			log.trace("Static checking of the ruleNode " + getLabel());

		// Aspect rules are read first, so a merged node holding a table:ruleSet is reported before
		// any label or abstract error.
		checkAspects();

		if (isMerge())
		{
			// this will check for the use of label in merged rule nodes
			checkInvalidUseOfLabel();

			checkNonAbstractMergeRuleNode();
		}
	}

	private void checkNonAbstractMergeRuleNode() throws XTValidationException
	{
		if (!isAbstract())
			throw new XTxbrlteNonAbstractMergedRuleNode(getProcessor().getSpecificationVersion(), this);
	}

	/**
	 * Reads the tagged rule sets (table:ruleSet) and the untagged rules of this rule node
	 * and stores them by tag.
	 *
	 * @throws XTValidationException
	 * @throws XFValidationException
	 */
	private void checkAspects() throws XTValidationException, XFValidationException
	{
		XdmSequenceIterator nodes = getXPath().evaluateList("__rs_table:ruleSet").iterator();
		// The merge test sits inside the loop, so a merged node is rejected only when at least one
		// table:ruleSet child exists.
		while (nodes.hasNext())
		{
			// a merged rule node cannot contain tagged rule sets
			if (isMerge())
				throw new XTxbrlteMergedRuleNodeWithTaggedRuleSet(getProcessor().getSpecificationVersion(), this);

			XdmNode			node = (XdmNode)nodes.next();
			String			sTag = node.getAttributeValue(new net.sf.saxon.s9api.QName("tag"));

			// tags must be unique
			if (ruleSetsByTag.get(sTag) != null)
				throw new XTxbrlteDuplicateTag(getProcessor().getSpecificationVersion(), sTag, this);

			RuleSet aspectRuleSet = checkAspectsRuleSet(node);
			ruleSetsByTag.put(sTag, aspectRuleSet);
		}

		// all tagged rule sets must define the same aspects
		checkConstraintSetAspectMatch();

		// This is built after the match check, so the untagged rules are never compared with the
		// tagged sets. The map is not cleared beforehand, so running checkAspects again on the
		// same node finds its own tags and throws XTxbrlteDuplicateTag.
		RuleSet aspectRuleSet = checkAspectsRuleSet(getDocument());
		ruleSetsByTag.put(UNTAGGED_TAG_NAME, aspectRuleSet);
	}

	/**
	 * For the set of all rule sets of a node, the aspects whose values are specified
	 * with a rule in each rule set are the same.
	 *
	 * @throws XTValidationException inconsistentSet
	 */
	private void checkConstraintSetAspectMatch() throws XTValidationException
	{
		// Bit masks and the constrained dimension QNames are compared. With zero or one tagged set
		// the check always passes.
		int	iRuleSetAspectCount = 0;
		HashSet<QName>	firstDimensions = null;
		boolean	bFirst = true;

		for (Iterator<RuleSet> iter = ruleSetsByTag.values().iterator();iter.hasNext();)
		{
			RuleSet ruleSet = iter.next();
			if (bFirst)
			{
				bFirst = false;
				iRuleSetAspectCount = ruleSet.allAspectsIndicated;
				firstDimensions = ruleSet.allDimensionsAspects;
			}
			else
			{
				if (iRuleSetAspectCount != ruleSet.allAspectsIndicated
						|| !firstDimensions.equals(ruleSet.allDimensionsAspects))
					throw new XTxbrlteConstraintSetAspectMismatch(getProcessor().getSpecificationVersion(), this);
			}
		}
	}

	/**
	 * Builds the rule set from the aspect rule elements found under the node.
	 *
	 * @param node
	 * @return the rule set
	 * @throws XTValidationException
	 * @throws XFValidationException if the aspect rules could not be selected
	 */
	private RuleSet checkAspectsRuleSet(XdmNode node) throws XTValidationException, XFValidationException
	{
		// A fresh compiler is made per call, declaring $node and the formula prefix.
		// importSchemaNamespace puts the formula schema in scope, which schema-element() needs to
		// resolve its element name.
		XPathCompiler	xpc  = node.getProcessor().newXPathCompiler();
		xpc.declareVariable(new net.sf.saxon.s9api.QName("node"));
		xpc.declareNamespace("_rs__formula", "http://xbrl.org/2008/formula");
		xpc.importSchemaNamespace("http://xbrl.org/2008/formula");
		// Stays null only when compilation or evaluation fails, and then the method throws.
		XdmValue vAspects = null;
		XPathSelector xps;
		try
		{
			// schema-element() matches children of $node declared as abstract.aspect or as a
			// member of its substitution group.
			final String		sFormula = "$node/schema-element(_rs__formula:abstract.aspect)";
			xps = xpc.compile(sFormula).load();
			xps.setVariable(new net.sf.saxon.s9api.QName("node"), node);
			vAspects = xps.evaluate();
		}
		catch (SaxonApiException e)
		{
			// the aspect rules could not be selected
			throw new XFValidationException(e.getCause() instanceof XPathException ? (XPathException) e.getCause() : new XPathException(e));
		}

		// Each aspect has one bit in allAspectsIndicated: concept 1, unit 4, entity identifier 8,
		// period 16, any dimension 32, segment 128, scenario 512. For example, concept, period and
		// two explicit dimensions give 1|16|32 = 49.
		RuleSet	ruleSet = new RuleSet();

		XdmSequenceIterator	iterAspects = vAspects.iterator();
		while (iterAspects.hasNext())
		{
			XdmItem				xdmItem  = iterAspects.next();
			XdmNode				xdmNode  = (XdmNode)xdmItem;

			net.sf.saxon.s9api.QName xdmName = xdmNode.getNodeName();
			if (log.isTraceEnabled())
				log.trace("Evaluate aspect node "	+	xdmName.getPrefix()	+	":"	+	xdmName.getLocalName());

			if (XBRLFormula.formulaConcept.equals(xdmName))
			{
				// This is checked before the bit is set, so a second concept rule in the same set
				// throws. The null dimension argument is never read for non-dimension bits.
				ruleSet.checkMultipleValuesForAspect(1, this, null);
				ruleSet.conceptAspectResolver = new ConceptAspectRule(this, xdmNode);
				ruleSet.allAspectsIndicated |= 1;
			}
			else if (XBRLFormula.entityIdentifier.equals(xdmName))
			{
				ruleSet.checkMultipleValuesForAspect(8, this, null);
				ruleSet.entityIdentifierAspectResolver = new EntityIdentifierAspectRule(this, xdmNode);
				ruleSet.allAspectsIndicated |= 8;
			}
			else if (XBRLFormula.period.equals(xdmName))
			{
				ruleSet.checkMultipleValuesForAspect(16, this, null);
				ruleSet.periodAspectResolver = new PeriodAspectRule(this, xdmNode);
				ruleSet.allAspectsIndicated |= 16;
			}
			else if (XBRLFormula.unit.equals(xdmName))
			{
				ruleSet.checkMultipleValuesForAspect(4, this, null);
				ruleSet.unitResolver = new UnitAspectRule(this, xdmNode);
				ruleSet.allAspectsIndicated |= 4;
			}
			else if (XBRLFormula.occEmpty.equals(xdmName)
					||
					XBRLFormula.occFragments.equals(xdmName)
					||
					XBRLFormula.occXPath.equals(xdmName)
					)
			{
				// Only occ values segment and scenario are handled. Any other value adds neither a
				// rule nor a bit.
				String			occ	 = xdmNode.getAttributeValue(new net.sf.saxon.s9api.QName("occ")) ;
				if ("segment".equals(occ))
				{
					if (ruleSet.nonXDTSegmentResolver == null)
						ruleSet.nonXDTSegmentResolver = new NonXDTSegmentRuleSet();
					ruleSet.nonXDTSegmentResolver.addRule(this, xdmNode, 3);
					ruleSet.allAspectsIndicated |= 128;
				}
				else if ("scenario".equals(occ))
				{
					if (ruleSet.nonXDTScenarioResolver == null)
						ruleSet.nonXDTScenarioResolver = new NonXDTScenarioRuleSet();
					ruleSet.nonXDTScenarioResolver.addRule(this, xdmNode, 4);
					ruleSet.allAspectsIndicated |= 512;
				}
			}
			else if (XBRLFormula.dimensionTyped.equals(xdmName))
			{
				if (ruleSet.dimensionResolver == null)
				{
					ruleSet.dimensionResolver = new DimensionRuleSet();
				}
				// The rule is built before the duplicate check because the check reads its
				// dimension. Duplicates are tracked per dimension QName, so a typed rule and an
				// explicit rule on the same dimension also clash.
				DimensionTypedRule typedAspectRule = new DimensionTypedRule(this, xdmNode);
				ruleSet.checkMultipleValuesForAspect(32, this, typedAspectRule);
				ruleSet.dimensionResolver.add(typedAspectRule);
				ruleSet.allAspectsIndicated |= 32;
			}
			else if (XBRLFormula.dimensionExplicit.equals(xdmName))
			{
				if (ruleSet.dimensionResolver == null)
				{
					ruleSet.dimensionResolver = new DimensionRuleSet();
				}
				DimensionExplicitRule explicitAspectRule = new DimensionExplicitRule(this, xdmNode);
				ruleSet.checkMultipleValuesForAspect(32, this, explicitAspectRule);
				ruleSet.dimensionResolver.add(explicitAspectRule);
				ruleSet.allAspectsIndicated |= 32;
			}
			else
			{
				// Any other member of the abstract.aspect substitution group is rejected rather
				// than skipped.
				throw new XTxbrlteUnrecognisedAspectRule(getProcessor().getSpecificationVersion(), xdmNode);
			}
		}

		return ruleSet;
	}

	/**
	 * Static conformance check of the rule node and its aspect rules.
	 *
	 * @throws XTValidationException
	 * @throws XFValidationException
	 */
	@Override
	public void staticCheck() throws XTValidationException, XFValidationException
	{
		if (log.isTraceEnabled())
			log.trace("Static checking of the ruleNode " + XBRLResource.getResourceIdentifier(this));
		staticCheckAspectRules();
	}

	@Override
	protected void resetNode()
	{
		// Resets the resolvers of every rule set but keeps the map and its entries.
		if (ruleSetsByTag != null)
		{
			Collection<RuleSet>		cRuleSet = ruleSetsByTag.values();
			for (Iterator<RuleSet> iterRuleSet = cRuleSet.iterator();iterRuleSet.hasNext();)
			{
				RuleSet				ruleSet = iterRuleSet.next();
				ruleSet.resetNode();
			}
		}
	}

	@Override
	public void clear() throws Throwable
	{
		// This runs before the map is dropped, since afterwards there is nothing left to reset.
		// After clear, getTags and getRuleSetByTag throw NullPointerException.
		resetNode();

		if (ruleSetsByTag != null)
		{
			ruleSetsByTag.clear();
			ruleSetsByTag = null;
		}

		super.clear();
	}

	/**
	 * An aspect rule set is the collection of aspect rules defining aspect values
	 * for a cartesian axis coordinate in a table Y-Chart.
	 *
	 */
	public static class RuleSet
	{
		public final static QName resourceName = new QName("http://xbrl.org/2014/table", "ruleSet", "table");

		/**
		 * Table:ruleSet can be used within a rule node to define a rule set, the
		 * tag attribute defines the name of the rule set that SHALL be used to
		 * identify the set of rules within this rule node.
		 */

		private int	allAspectsIndicated		    = 0;

		/**
		 * Holds the QNames of dimensions that already have a rule in this set, because bit 32
		 * alone cannot tell one dimension from another.
		 */
		private HashSet<QName>	allDimensionsAspects	    = new HashSet<QName>();		// multiple dimension definitions in one rule set

		private ConceptAspectInterface	    conceptAspectResolver				= null;
		private EntityIdentifierAspectInterface	 entityIdentifierAspectResolver		= null;
		private PeriodAspectInterface			 periodAspectResolver					= null;
		private DimensionRuleSet					dimensionResolver					= null;
		private UnitAspectInterface				 unitResolver							= null;
		private OpenContextComponentRuleSet	 nonXDTSegmentResolver				= null;
		private OpenContextComponentRuleSet	 nonXDTScenarioResolver				= null;

		public int getAspects()			                { return allAspectsIndicated;		}
		public ConceptAspectInterface getConceptAspectResolver()             { return conceptAspectResolver;		 }

		public DimensionRuleSet getDimensionResolver()			            { return dimensionResolver; 		      }
		public PeriodAspectInterface getPeriodAspectResolver()                   { return periodAspectResolver;             }
		public EntityIdentifierAspectInterface getEntityIdentifierAspectResolver() { return entityIdentifierAspectResolver;     }
		public UnitAspectInterface getUnitAspectResolver()                    { return unitResolver;                 }
		public OpenContextComponentRuleSet getNonXDTScenarioAspectResolver()  { return nonXDTScenarioResolver;      }
		public OpenContextComponentRuleSet getNonXDTSegmentAspectResolver()   { return nonXDTSegmentResolver;       }

		/**
		 * Throws if the aspect (or, for dimension rules, the dimension) already has a rule in this set.
		 */
		private void checkMultipleValuesForAspect(int aspect, XBRLRuleNode ruleNode, DimensionCommonAspectRule dimensionAspectRule) throws XTValidationException
		{
			// aspect is a single bit. For 32, dimensionAspectRule must not be null, and its
			// dimension is recorded once it is accepted.
			if (aspect != 32)
			{
				if ((allAspectsIndicated & aspect) == aspect)
					throw new XTxbrlteMultipleValuesForAspect(ruleNode.getProcessor().getSpecificationVersion(), ruleNode, aspect);
			}
			else
			{
				QName dim = dimensionAspectRule.getDimension();
				if (allDimensionsAspects.contains(dim))
					throw new XTxbrlteMultipleValuesForAspect(ruleNode.getProcessor().getSpecificationVersion(), ruleNode, aspect);
				allDimensionsAspects.add(dim);
			}
		}

		public RuleSet()
		{
		}

		/**
		 * Every resolver is optional. Only those created while reading the rules are reset.
		 */
		public void resetNode()
		{
			if (conceptAspectResolver != null)
				conceptAspectResolver.resetNode();
			if (dimensionResolver	 != null)
				dimensionResolver.resetNode();
			if (entityIdentifierAspectResolver != null)
				entityIdentifierAspectResolver.resetNode();
			if (nonXDTScenarioResolver != null)
				nonXDTScenarioResolver.resetNode();
			if (nonXDTSegmentResolver != null)
				nonXDTSegmentResolver.resetNode();
			if (periodAspectResolver != null)
				periodAspectResolver.resetNode();
			if (unitResolver != null)
				unitResolver.resetNode();
		}
	}
}
