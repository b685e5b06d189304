/*
 * Builds a table definition from its resource's outgoing relationships: the constructor reads the
 * aspect model, then filters, then breakdowns, registers the table with the processor, and only
 * for specification version 2 reads parameters. Breakdown uses are grouped per axis and sorted,
 * filter uses are sorted, and parameters are keyed by every name that can reference them. The
 * structural table set is built lazily on first request and cached until clear, which also drops
 * the breakdowns, filters and parameters.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLVariableParameter;
import com.elbeno.xbrl.om.formula.XBRLVariablesHolder;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.table.Axis;
import com.elbeno.xbrl.om.table.AxisComparator;
import com.elbeno.xbrl.om.table.HasFilters;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.ParentChildAttributeHelper;
import com.elbeno.xbrl.om.table.XBRLBreakdownUse;
import com.elbeno.xbrl.om.table.XBRLFilterUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableResource;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableParameterNameClash;
import com.elbeno.xbrl.om.table.errors.XTxbrlteUnknownAspectModel;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.table.structural.XBRLTableSet;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * A table definition: its breakdowns per axis, its filters and its parameters.
 */
public class XBRLTable extends XBRLTableResource implements HasParentChildAttribute, HasFilters
{
	private final static long			 serialVersionUID	= 5858337691467281694L;
	public final static QName aspectModel		    = new QName("aspectModel");
	public final static QName resourceName    = new QName("http://xbrl.org/2014/table", "table", "table");

	private boolean						bDimensional					= false;
	private List<XBRLFilterUse>			vFilters						= null;
	/**
	 * Keys are ordered by AxisComparator; readTableBreakdown adds an axis key only when a
	 * breakdown relationship resolves to that axis.
	 */
	private TreeMap<Axis, List<XBRLBreakdownUse>>				 vBreakdowns = null;

	private XBRLTableSet				tableSet						= null;

	/**
	 * Table parameters, keyed by the set of names under which each parameter
	 * can be referenced (the arc name and the parameter's own name).
	 */
	private Map<Set<net.sf.saxon.s9api.QName>, XBRLVariableParameter>	 parameters		= null;

	public XBRLTable(XBRLTableProcessor p, XBRLResource resource) throws XTValidationException
	{
		super(p, resource);

		// The aspect model is read first, so in version 1 an unknown value throws before any
		// filter or breakdown is read.
		readAspectModel();
		readTableFilter();
		readTableBreakdown();

		// Registration happens before parameters are read, so the processor already holds this
		// table if readTableParameters throws a name clash.
		p.addTable(this);

		if (isSpecificationVersion(2))
		{
			readTableParameters();
		}
	}

	public static XBRLTable make(XBRLTableProcessor p, XBRLResource resource) throws XTValidationException
	{
		return new XBRLTable(p, resource);
	}

	private void readTableParameters() throws XTValidationException
	{
		Vector<XBRLRelationship>	vParameters = new Vector<XBRLRelationship>();
		Iterator<XBRLRelationship>	iter = GeneralIterable.
												asIterator(getFromRelationships(getProcessor().getTableParameterArcroleType())).iterator();
		while (iter.hasNext())
		{
			XBRLRelationship		rel	 = iter.next();
			vParameters.add(rel);
		}

		// Parameters are registered in this reversed arc order, so a clash is reported on
		// whichever relationship comes later in that order.
		Collections.sort(vParameters,  XBRLRelationship.OrderComparatorReverse);
		for (XBRLRelationship rel : vParameters)
		{
			// The map is created as soon as any parameter relationship exists, even if its target
			// is not a parameter, so getParameterNames then returns an empty list rather than an
			// EmptyCollection.
			if (parameters == null)
				parameters = new LinkedHashMap<Set<net.sf.saxon.s9api.QName>, XBRLVariableParameter>();

			net.sf.saxon.s9api.QName	varQName = XMLTools.saxonQName(rel.getAttributeQNameValue(new QName("name")));
			// Gathers every name already used by any registered parameter, both arc names and own
			// names.
			HashSet<net.sf.saxon.s9api.QName>	removeHash = new HashSet<net.sf.saxon.s9api.QName>();
			for (Iterator<Set<net.sf.saxon.s9api.QName>> iterKey	= parameters.keySet().iterator();
																						  iterKey.hasNext();)
			{
				removeHash.addAll(iterKey.next());
			}
			// An arc name clashing with any earlier name throws before the target is even checked.
			if (removeHash.contains(varQName))
				throw new XTxbrlteTableParameterNameClash(getProcessor().getSpecificationVersion(), XMLTools.javaxQName(varQName));

			XMLFragment				f = rel.getTo();
			// Targets that are not variable parameters are skipped, but only after the arc name
			// clash check above.
			if (f instanceof XBRLVariableParameter)
			{
				XBRLVariableParameter	varParam 		   =   (XBRLVariableParameter)f;

				HashSet<net.sf.saxon.s9api.QName>	paramNames = new HashSet<net.sf.saxon.s9api.QName>();
				paramNames.add(varQName);
				try
				{
					QName		parameterName = f.getAttributeQNameValue(new QName("name"));
					if (parameterName != null)
					{
						net.sf.saxon.s9api.QName  varName = XMLTools.saxonQName(parameterName);
						// When the parameter has no usable own name, or it equals the arc name,
						// continue still runs the finally block, so the parameter is stored under
						// the arc name alone; for example, arc name a with parameter name a gives
						// the key {a}.
						if ((varName == null) || varQName.equals(varName))
							continue;

						if (removeHash.contains(varName))
							throw new XTxbrlteTableParameterNameClash(getProcessor().getSpecificationVersion(), parameterName);

						// With arc name a and parameter name b the key becomes {a, b}, and a later
						// arc named b would then throw.
						paramNames.add(varName);
					}
				}
				finally
				{
					// The finally block stores the entry on every path, including the continue
					// above and a clash thrown on the parameter's own name.
					parameters.put(paramNames, varParam);
				}
			}
		}
	}

	public Iterator<XBRLStructuralTable> getStructuralTables() throws XTValidationException, XFException
	{
		return getTableSet().iterator();
	}

	public XBRLTableSet getTableSet() throws XTValidationException, XFException
	{
		// Built once and reused; clear sets it back to null, so a later call builds a new set.
		if (tableSet == null)
		{
			tableSet = new XBRLTableSet(this);
		}
		return tableSet;
	}

	private void readTableBreakdown() throws XTValidationException
	{
		this.vBreakdowns = new TreeMap<Axis, List<XBRLBreakdownUse>>(AxisComparator.SINGLETON);

		Iterator<XBRLRelationship>	iter = GeneralIterable.
											asIterator(getFromRelationships(getProcessor().getTableBreakdownArcroleType())).iterator();
		while (iter.hasNext())
		{
			XBRLRelationship		 rel = iter.next();
			XMLFragment				 f = rel.getTo();
			if (f instanceof XBRLBreakdown)
			{
				// The breakdown use carries the axis taken from the relationship, which decides
				// the list it joins.
				XBRLBreakdownUse			xtbu = XBRLBreakdownUse.createBreakdownUse(rel, (XBRLBreakdown)f);
				Axis						tabbAxis = xtbu.getAxis();

				List<XBRLBreakdownUse>		vTabbAxix = vBreakdowns.get(tabbAxis);
				if (vTabbAxix == null)
				{
					vTabbAxix = new Vector<XBRLBreakdownUse>();
					vBreakdowns.put(tabbAxis, vTabbAxix);
				}

				vTabbAxix.add(xtbu);
			}
		}

		for (List<XBRLBreakdownUse> vBU : vBreakdowns.values())
		{
			// Each axis list is sorted by the natural ordering of XBRLBreakdownUse, after all
			// relationships are read.
			Collections.sort(vBU);
		}
	}

	/**
	 * @return an iterator on all the axis currently defined.
	 */
	public Iterator<Axis>			getAxis()
	{
		return vBreakdowns.keySet().iterator();
	}

	/**
	 * @return true if this axis is explicitly defined in the table, even when
	 * the list of breakdown is empty
	 */
	public boolean					isAxisExplicitlyDefined(Axis axis)						{ return vBreakdowns.containsKey(axis); }

	/**
	 * Filter from the table definition.
	 */
	private void readTableFilter()
	{
		this.vFilters = new Vector<XBRLFilterUse>();

		Iterator<XBRLRelationship>	iter = GeneralIterable.
											asIterator(getFromRelationships(getProcessor().getTableFilterArcroleType())).iterator();
		while (iter.hasNext())
		{
			XBRLRelationship	rel = iter.next();
			XMLFragment			f = rel.getTo();

			// Only relationships targeting a formula filter become filter uses; other targets are
			// ignored.
			if (f instanceof XBRLFormulaFilter)
			{
				XBRLFormulaFilter		xbfilter = (XBRLFormulaFilter)f;
				this.vFilters.add(XBRLFilterUse.createFilterUse(this.getProcessor(), rel, xbfilter));
			}
		}
		// Filters are kept in the natural ordering of XBRLFilterUse, which is the order getFilters
		// returns.
		Collections.sort(this.vFilters);
	}

	private void readAspectModel() throws XTxbrlteUnknownAspectModel
	{
		/*
		 * Version 1 takes one of two values: non-dimensional: The aspects of the breakdown
		 * are treated as non-dimensional
		 *
		 * dimensional: aspects from dimensions can be used on the breakdown's
		 * cartesian product.
		 */
		if (getProcessor().isSpecificationVersion(1))
		{
			String			sAspectModel = getAttributeValue(aspectModel);
			// Any other value, including a missing attribute (null matches neither string), falls
			// to the exception below.
			bDimensional = false;
			if ("non-dimensional".equals(sAspectModel))
				bDimensional = false;
			else if ("dimensional".equals(sAspectModel))
				bDimensional = true;
			else
				throw new XTxbrlteUnknownAspectModel(getProcessor().getSpecificationVersion(), sAspectModel);
		}
		else
		{
			/*
			 * Other versions always use the dimensional aspect model.
			 */
			bDimensional = true;
		}
	}

	/**
	 * @return the aspect model of the table
	 */
	public XBRLVariablesHolder.ModelType getAspectModel()
	{
		// Versions other than 1 always set bDimensional, so only a version 1 table can report the
		// non-dimensional model.
		if (bDimensional)
			return XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL;

		return XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL;
	}

	@Override
	public boolean isParentChildOrderDefined()
	{
		return ParentChildAttributeHelper.isParentChildOrderDefined(this);
	}
	@Override
	public ParentChildEnum getParentChildOrder()
	{
		return ParentChildAttributeHelper.getParentChildOrder(this);
	}

	/**
	 * @param axis is the axis to retrieve all breakdowns
	 * @return always and iterator that is either empty or filled with {@link XBRLBreakdownUse}
	 */
	public Iterator<XBRLBreakdownUse>	getBreakdowns(Axis axis)
	{
		// An axis with no breakdowns yields an empty iterator, never null.
		List<XBRLBreakdownUse>		vBreakdowns = this.vBreakdowns.get(axis);
		if (vBreakdowns == null)
			return EmptyIterator.newInstance();
		return vBreakdowns.iterator();
	}

	/**
	 * @return an iterator containing {@link XBRLFilterUse} elements
	 */
	@Override
	public Iterator<XBRLFilterUse>	getFilters()											{ return vFilters.iterator();		}

	public Collection<Set<net.sf.saxon.s9api.QName>> getParameterKeys()
	{
		// With no parameter relationships an empty collection is returned instead of null.
		if (parameters == null)
			return new EmptyCollection<Set<net.sf.saxon.s9api.QName>>();

		return parameters.keySet();
	}

	@Override
	public Collection<net.sf.saxon.s9api.QName> getParameterNames()
	{
		if (parameters == null)
			return new EmptyCollection<net.sf.saxon.s9api.QName>();

		// Flattens all key sets into one list; the clash checks in readTableParameters keep the
		// key sets disjoint, so no name appears twice.
		LinkedList<net.sf.saxon.s9api.QName>	vVar = new LinkedList<net.sf.saxon.s9api.QName>();
		for (Iterator<Set<net.sf.saxon.s9api.QName>> iterQName = parameters.keySet().iterator(); iterQName.hasNext();)
		{
			vVar.addAll(iterQName.next());
		}
		return vVar;
	}
	/**
	 * @param name is the parameter name to look up
	 * @return the {@link XBRLVariableParameter} registered under that name, or null
	 */
	public XBRLVariableParameter getParameter(net.sf.saxon.s9api.QName name)
	{
		if (parameters == null)
			return null;

		// Linear scan returning the first entry whose name set contains the name; both the arc
		// name and the parameter's own name find the same parameter.
		for (Iterator<Map.Entry<Set<net.sf.saxon.s9api.QName>, XBRLVariableParameter>> iter	=	parameters.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry<Set<net.sf.saxon.s9api.QName>, XBRLVariableParameter> ent = iter.next();
			if (ent.getKey().contains(name))
				return ent.getValue();
		}
		return null;
	}

	public void resetTable()
	{
		// After clear the map is null, so resetting is a no-op.
		if (vBreakdowns == null)
			return;

		for (Iterator<List<XBRLBreakdownUse>> iterTabbAxis = vBreakdowns.values().iterator();iterTabbAxis.hasNext();)
		{
			// Each breakdown use on each axis is reset in turn.
			for (Iterator<XBRLBreakdownUse> bus = (iterTabbAxis.next()).iterator();bus.hasNext();)
			{
				XBRLBreakdownUse bu = bus.next();
				bu.resetTable();
			}
		}
	}

	@Override
	public void clear() throws Throwable
	{
		// The cached table set is cleared first, then each collection is emptied and released
		// before the superclass clears its own state.
		if (tableSet != null)
		{
			tableSet.clear();
			tableSet = null;
		}
		if (parameters != null)
		{
			parameters.clear();
			parameters = null;
		}
		if (vBreakdowns != null)
		{
			vBreakdowns.clear();
			vBreakdowns = null;
		}
		if  (vFilters != null)
		{
			vFilters.clear();
			vFilters = null;
		}

		super.clear();
	}
}
