/*
 * Represents a table aspect node whose first child element names the aspect it covers.
 * Construction reads the aspect-node filter relationships into a sorted list. It then picks an
 * aspect code and a resolver object for concept, unit, entity identifier, period or dimension
 * aspects. The typed getters return that resolver only when it implements the requested interface,
 * and null otherwise. Filters drive isDTSDependantOnly and getAspectDistinctValuesFromDTS, and the
 * resolvers read includeUnreportedValue through this node on each call.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.table.HasFilters;
import com.elbeno.xbrl.om.table.StaticCheck;
import com.elbeno.xbrl.om.table.XBRLFilterUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidDimensionQNameOnAspectNode;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.xml.namespace.QName;

public class XBRLAspectNode extends XBRLOpenDefinitionNode implements HasFilters, StaticCheck
{
	private static final long serialVersionUID = 130254867376678203L;
	public static final QName	includeUnreportedValue			= new QName("","includeUnreportedValue","");

	public static final QName	resourceName									= new QName("http://xbrl.org/2014/table","aspectNode","table");
	public static final QName	conceptAspectPWD20130517			= new QName("http://xbrl.org/PWD/2013-05-17/table","conceptAspect","table");
	public static final QName	conceptAspectREC20140318			= new QName("http://xbrl.org/2014/table","conceptAspect","table");
	public static final QName	unitAspectPWD20130517					= new QName("http://xbrl.org/PWD/2013-05-17/table","unitAspect","table");
	public static final QName	unitAspectREC20140318					= new QName("http://xbrl.org/2014/table","unitAspect","table");
	public static final QName	entityIdentifierAspectPWD20130517	= new QName("http://xbrl.org/PWD/2013-05-17/table","entityIdentifierAspect","table");
	public static final QName	entityIdentifierAspectREC20140318	= new QName("http://xbrl.org/2014/table","entityIdentifierAspect","table");
	public static final QName	periodAspectPWD20130517				= new QName("http://xbrl.org/PWD/2013-05-17/table","periodAspect","table");
	public static final QName	periodAspectREC20140318				= new QName("http://xbrl.org/2014/table","periodAspect","table");
	public static final QName	dimensionAspectPWD20130517		= new QName("http://xbrl.org/PWD/2013-05-17/table","dimensionAspect","table");
	public static final QName	dimensionAspectREC20140318		= new QName("http://xbrl.org/2014/table","dimensionAspect","table");

	private Vector<XBRLFilterUse> vFilters = null;
	/**
	 * The aspect code is chosen in readAspect: 1 concept, 4 unit, 8 entity identifier, 16 period,
	 * 32 dimension. It stays 0 when the element is not recognised.
	 */
	private int             aspect				 = 0;
	private Aspect<?>				aspectResolver = null;
	private QName           dimension			 = null;
	
	public XBRLAspectNode(XBRLTableProcessor processor, XBRLResource fragment) throws XTValidationException 
	{
		super(processor, fragment);
		// The filter list is always created here, so later methods iterate it without a null check
		// until clear.
		readAspectNodeFilter();
		readAspect();
	}
	
	public static XBRLAspectNode make(XBRLTableProcessor processor, XBRLResource fragment) throws XTValidationException 
	{
		return new XBRLAspectNode(processor, fragment);
	}

	private void readAspectNodeFilter() 
	{
		vFilters = new Vector<XBRLFilterUse>();
		// Only targets that are formula filters are kept, and other relationship targets are
		// skipped.
		for (XBRLRelationship rel : GeneralIterable.asIterator(getFromRelationships(this.getProcessor().getAspectNodeFilterArcroleType()))) 
		{
			XMLFragment xbrlfrag = rel.getTo();
			if (xbrlfrag instanceof XBRLFormulaFilter) 
			{
				XBRLFormulaFilter filter = (XBRLFormulaFilter)xbrlfrag;
				vFilters.add(XBRLFilterUse.createFilterUse(this.getProcessor(), rel, filter));
			}
		}
    // The list is sorted by XBRLFilterUse's natural ordering, so getFilters and the DTS checks
    // follow that order.
    Collections.sort(vFilters);
	}

	private void readAspect() throws XTValidationException 
	{
		XMLFragment aspectNode = getNthElement(0);
		QName aspectQName = aspectNode.getNodeName();
		if (log.isTraceEnabled())
			log.trace("Processing aspect " + aspectQName.getPrefix() + ":" + aspectQName.getLocalPart());
		// Elements outside the two table namespaces leave aspect at 0 and the resolver null, so
		// every typed getter then returns null.
		if (   !(    "http://xbrl.org/PWD/2013-05-17/table".equals(aspectQName.getNamespaceURI())
				      || "http://xbrl.org/2014/table".equals(aspectQName.getNamespaceURI()))) 
		  return;

		// Only the local name is compared, so each aspect element is accepted in either namespace,
		// whichever constant supplies the name.
		if (conceptAspectREC20140318.getLocalPart().equals(aspectQName.getLocalPart())) 
		{
			aspect = 1;
			aspectResolver = new ConceptAspectNode(this);
		} 
		else if (unitAspectREC20140318.getLocalPart().equals(aspectQName.getLocalPart())) 
		{
			aspect = 4;
			aspectResolver = new UnitAspectNode(this);
		} 
		else if (entityIdentifierAspectPWD20130517.getLocalPart().equals(aspectQName.getLocalPart())) 
		{
			aspect = 8;
			aspectResolver = new EntityIdentifierAspectNode(this);
		} 
		else if (periodAspectPWD20130517.getLocalPart().equals(aspectQName.getLocalPart())) 
		{
			aspect = 16;
			aspectResolver = new PeriodAspectNode(this);
		} 
		else if (dimensionAspectPWD20130517.getLocalPart().equals(aspectQName.getLocalPart())) 
		{
			aspect = 32;
			// The dimension QName comes from the element's value and must resolve in the
			// dimensions processor before the resolver is created.
			QName qdimension = aspectNode.getQNameValue();
			dimension = checkDimensionExists(qdimension);
			aspectResolver = DimensionAspectNode.create(this, dimension);
		}
	}

	private QName checkDimensionExists(QName qdimension) throws XTValidationException 
	{
		// Throws the same invalid-dimension error whether the dimensions processor is missing or
		// it knows no such dimension.
		XDTProcessor xdtProcessor = (XDTProcessor) this.getContainer().getProcessor("XBRLDimensions");
		if (xdtProcessor == null) 
			throw new XTxbrlteInvalidDimensionQNameOnAspectNode(this.getProcessor().getSpecificationVersion(), this, qdimension);
		if (xdtProcessor.getDimension(qdimension) == null) 
			throw new XTxbrlteInvalidDimensionQNameOnAspectNode(this.getProcessor().getSpecificationVersion(), this, qdimension);
		return qdimension;
	}

	public boolean isIncludeUnreportedValue() 
	{
		// Read on each call instead of cached, with false passed as the default.
		return getNthElement(0).getAttributeBooleanValue(includeUnreportedValue, false);
	}

	public Iterator<XBRLFilterUse> getFilters() {
		return vFilters.iterator();
	}

	public int getAspects() {
		return aspect;
	}

	public QName getDimension() {
		return dimension;
	}

	/**
	 * Each resolver getter returns the resolver only when it implements that interface. For
	 * example, a unit aspect node returns null from getConceptAspectResolver.
	 */
	public ConceptsAspectInterface getConceptAspectResolver() 
	{
		if (aspectResolver instanceof ConceptsAspectInterface)
			return (ConceptsAspectInterface)aspectResolver;
		return null;
	}
	
	public DimensionsAspectInterface<?> getDimensionAspectResolver() 
	{
		if (aspectResolver instanceof DimensionsAspectInterface<?>)
			return (DimensionsAspectInterface<?>)aspectResolver;
		return null;
	}
	
	public PeriodsAspectInterface getPeriodAspectResolver() 
	{
		if (aspectResolver instanceof PeriodsAspectInterface)
			return (PeriodsAspectInterface)aspectResolver;
		return null;	
	}
	
	public UnitsAspectInterface getUnitAspectResolver() 
	{
		if (aspectResolver instanceof UnitsAspectInterface)
			return (UnitsAspectInterface)aspectResolver;
		return null;			
	}

	public EntityIdentifiersAspectInterface getEntityIdentifierAspectResolver() 
	{
		if (aspectResolver instanceof EntityIdentifiersAspectInterface)
			return (EntityIdentifiersAspectInterface)aspectResolver;
		return null;			
	}

	@Override
	protected void resetNode() 
	{
	}

	/**
	 * True only for a dimension aspect node with at least one filter, where every filter is
	 * DTS-dependent only and relates to this node's dimension aspect. An empty filter list gives
	 * false.
	 */
	public boolean isDTSDependantOnly() 
	{
		// On the aspect node <==> on a dimension
		return 	32 == this.aspect && 
						!vFilters.isEmpty() /* at least one filter on the aspectNode */ && 
						checkFiltersAreDTSDependantOnly(new com.elbeno.xbrl.om.aspects.Aspect(getDimension()));
	}
	
	private boolean checkFiltersAreDTSDependantOnly(com.elbeno.xbrl.om.aspects.Aspect aspect) 
	{
		// Stops at the first filter that fails either test.
		for (XBRLFilterUse filteruse : vFilters) 
		{
			XBRLFormulaFilter filter = filteruse.getFilter();
			if (!filter.isDTSDependantOnly())
				return false;
			if (!filter.getRelatedAspect().contains(aspect))
				return false;
		}
		return true;
	}

	@Override
	public Collection<net.sf.saxon.s9api.QName> getParameterNames() 
	{
		return new EmptyCollection<net.sf.saxon.s9api.QName>();
	}

	/**
	 * Aspect nodes are never abstract and never allow roll-ups.
	 */
	@Override
	public boolean isAbstract() 
	{
		return false;
	}

	@Override
	public boolean allowRollUps() 
	{
		return false;
	}

	@Override
	public void staticCheck() throws XTValidationException, XFValidationException
	{
		if (log.isTraceEnabled())
			log.trace("Static checking of the aspectNode " + XBRLResource.getResourceIdentifier(this));
		// Static checking here runs only the inherited label-use check.
		checkInvalidUseOfLabel();
	}
	
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() 
	{
		// Merges each filter's DTS values in filter order; the linked set drops duplicates and
		// keeps first-seen order.
		LinkedHashSet resultAspectSet = new LinkedHashSet();
		for (XBRLFilterUse filterUse : vFilters) 
		{
			Collection<? extends Object> aspectValuesSet = filterUse.getFilter().getAspectDistinctValuesFromDTS();
			resultAspectSet.addAll(aspectValuesSet);
		}
		return resultAspectSet;
	}

	@Override
	public void clear() throws Throwable 
	{
		dimension = null;
		if (aspectResolver != null) 
		{
			// The resolver is cleared before the reference is dropped, so it can release its own
			// state.
			aspectResolver.clear();
			aspectResolver = null;
		}
		if (vFilters != null) 
		{
			vFilters.clear();
			vFilters = null;
		}
		super.clear();
	}	
}
