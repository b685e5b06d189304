/*
 * Restricts facts to those whose context carries a given explicit dimension with a given member
 * value. Each filter contributes a join against XBRLFactExplicitProperty, plus its own where
 * clause and parameters. All of these carry a per-instance number suffix, so several dimension
 * filters can share one HQL query. For in-memory lists, removeFactsNotPass searches the scenario
 * and segment fragments for the explicit member element. Filters come either from a formula
 * context, which uses ConceptNameFilter for friendly names, or from a "dim:name=value" string
 * whose QNames are resolved once and kept in a static cache.
 */
package com.elbeno.xbrl.filters;

import com.elbeno.xbrl.dts.Dimension;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLContext;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.XMLAttribute;
import com.elbeno.xbrl.pojo.XMLFragment;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.QName;

import org.hibernate.Query;
import org.hibernate.Session;

public class DimensionFilter implements XBRLFilterInterface {

	
	/**
	 * Shared counter behind thisInstanceNumber; it is read and advanced only under the class lock
	 * in getInstanceNumber.
	 */
	private static int instanceNumber = 0;
	static String prefix = "dim:";
	
	/**
	 * Container 3 limits the in-memory check to the segment and 4 limits it to the scenario; any
	 * other value checks both.
	 */
	private int container;
	private String conceptName;
	private QName dimensionNameQName;
	private Dimension.DimensionType type;
	private String conceptValue;
	private QName conceptValueQName;
	
	// Suffix for the query parameter names, so several dimension filters can be used in one query
	private int thisInstanceNumber = getInstanceNumber();
	private static Hashtable<String, TwoQNames> htCacheOfqueries = new Hashtable<String, TwoQNames>();
	
	private DimensionFilter(int container, String conceptName, QName dimensionNameQName, Dimension.DimensionType type, String conceptValue, QName conceptValueQName) {
		this.container = container;
		this.conceptName = conceptName;
		this.dimensionNameQName = dimensionNameQName;
		this.type = type;
		this.conceptValue = conceptValue;
		this.conceptValueQName = conceptValueQName;
	}

	/**
	 * Returns the current value and advances the counter, wrapping to 0 once it reaches
	 * Integer.MAX_VALUE. With the counter at MAX_VALUE-1, that value is returned and the next call
	 * gets 0.
	 */
	synchronized static private int getInstanceNumber() {
		int result = instanceNumber;
		instanceNumber++;
		if (instanceNumber == Integer.MAX_VALUE)
			instanceNumber = 0;
		return result;
	}
	
	@Override
	public String getAsString() {
		// Both dimension types give the same text, e.g. "dim:Seg=Retail", which
		// newDimensionFilter(String) can parse back. Any other type gives an empty string.
		if (type == Dimension.DimensionType.EXPLICIT) {
			return prefix + getContainer() + conceptName +  "=" + conceptValue;
		} else if (type == Dimension.DimensionType.TYPED) {
			return prefix + getContainer() + conceptName +  "=" + conceptValue;
		}
		return "";
	}
	
	private String getContainer() {
		return "";
	}
	
	@Override
	public String getWhere() throws IllegalAccessException {
		// Alias p plus the instance number comes from getTable and f from the outer query. getTableWhere ties it to f.
		String p = "p" + thisInstanceNumber;
		// For instance number 7 this yields "p7.dimension.namespace.namespace = :n7" and so on;
		// setParameters binds the same four suffixed names.
		return  p + ".dimension.namespace.namespace = :n" + thisInstanceNumber +
			" and " + p + ".dimension.name = :d" + thisInstanceNumber +
			" and " + p + ".explicitDimensionValue.namespace.namespace = :m" + thisInstanceNumber +
			" and " + p + ".explicitDimensionValue.name = :q" + thisInstanceNumber;
	}
	
	@Override
	public boolean hasWhereClause() {
		return true;
	}

	@Override
	public void removeFactsNotPass(List<?> data) {
		for (int i=0; i<data.size(); i++) {
			Object element = data.get(i);
			
			// Actual filtering code
			if (element instanceof XBRLFactItem) {
				XBRLFactItem fact = (XBRLFactItem) element;
				XBRLContext c = fact.getContext();
				boolean pass_s = false;
				boolean pass_e = false;
				boolean pass = false;				
				// Container 0, as set by the string factory, runs both checks and passes when
				// either the scenario or the segment holds the member. With 3 or 4, the single
				// check decides alone.
				if ((container == 4) || (container != 3)) {
					// s
					pass_s = processContext(c.getScenario().getContent());
					if ((container == 4) && pass_s)
						pass = true;
				}
				if ((container == 3) || (container != 4)) {
					// e
					pass_e = processContext(c.getEntity().getSegment().getContent());
					if ((container == 3) && pass_e)
						pass = true;
				}
				if ((container == 3) || (container == 4)) {
					// nothing else to test
				} else {
					// Check pass
					pass = pass_s || pass_e;
				}
								
				if (!pass) {
					data.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Returns on the first explicit member element whose dimension attribute equals the filter's
	 * dimension, so only that element's value decides. javax QName equality compares namespace URI
	 * and local part, not prefix.
	 */
	private boolean processContext(Collection<XMLFragment> solveICNomContext) {
		// Search within the dom
		for (XMLFragment xf : solveICNomContext) {
			com.elbeno.xbrl.pojo.QName thisQName = xf.getName();
			QName searchedQName = new QName(thisQName.getNamespace().getNamespace(), thisQName.getName(), thisQName.getNamespace().getPrefix());
			
			if (searchedQName.equals(XDTProcessor.explicitMemberContainerQName)) {	
				for (XMLAttribute attr : xf.getAttributes()) {
					com.elbeno.xbrl.pojo.QName theQName = attr.getName();
					QName qq = new QName(theQName.getNamespace().getNamespace(), theQName.getName(), theQName.getNamespace().getPrefix());
					if (qq.equals(XDTProcessor.dimensionQName)) {
						com.elbeno.xbrl.pojo.QName dimension = attr.getValue();
						qq = new QName(dimension.getNamespace().getNamespace(), dimension.getName(), dimension.getNamespace().getPrefix());
						if (qq.equals(dimensionNameQName)) {
							com.elbeno.xbrl.pojo.QName theValue = xf.getValue();
							qq = new QName(theValue.getNamespace().getNamespace(), theValue.getName(), theValue.getNamespace().getPrefix());
							return (qq.equals(conceptValueQName));
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public Query setParameters(Query q) throws IllegalAccessException {
		return q.setString("n" + thisInstanceNumber, dimensionNameQName.getNamespaceURI())
				.setString("d" + thisInstanceNumber, dimensionNameQName.getLocalPart())
				.setString("m" + thisInstanceNumber, conceptValueQName.getNamespaceURI())
				.setString("q" + thisInstanceNumber, conceptValueQName.getLocalPart());
	}

	/**
	 * Returns null when the dimension's concept is not an XBRLItem. Explicit dimensions yield a
	 * filter whose friendly names come from ConceptNameFilter, which may create and store them.
	 * Typed dimensions raise UnsupportedOperationException.
	 */
	public static XBRLFilterInterface newDimensionFilter(QName dimensionNameQName, FContext contextFormula, Session ses) {
		com.elbeno.xbrl.om.XMLFragment dimension = contextFormula.getDimension(dimensionNameQName);
		int container = contextFormula.getDimensionContainer(dimensionNameQName);
		
		XMLElementDefinition dimNameConcept = dimension.getContainer().getConcept(dimensionNameQName);
		if (!(dimNameConcept instanceof XBRLItem))
			return null;
		String conceptName = ConceptNameFilter.getConceptName(dimensionNameQName, ((XBRLItem) dimNameConcept).getParentDocument(), ses);
		
		if (FContext.isExplicitDimensionContainer(dimension)) {
			QName valueQName = dimension.getQNameValue();
			XMLElementDefinition valueQNameConcept = dimension.getContainer().getConcept(valueQName);
			if (!(valueQNameConcept instanceof XBRLItem))
				throw new AssertionError("Invalid instance document. Value is not an XBRL Item");
			String valueConceptName = ConceptNameFilter.getConceptName(valueQName, ((XBRLItem) valueQNameConcept).getParentDocument(), ses);
			return new DimensionFilter(container, conceptName, dimensionNameQName, Dimension.DimensionType.EXPLICIT, valueConceptName, valueQName);

		} else if (FContext.isTypedDimensionContainer(dimension)) {
			throw new UnsupportedOperationException("Typed dimensions are not supported for this kind of filters");
		} else {
			throw new AssertionError("Dimension is not Explicit and not Typed");
		}
	}

	public static boolean isTypeOfFilter(String filter) {
		return (filter != null) && filter.startsWith(prefix);
	}

	/**
	 * Expects an '=' between two friendly concept names and splits at the first one:
	 * "dim:Seg=Retail" gives dimension "Seg" and value "Retail". The resolved QNames are cached
	 * under the full filter string, and the filter uses container 0.
	 */
	public static XBRLFilterInterface newDimensionFilter(String filter, Session s) {
		if (!isTypeOfFilter(filter))
			return null;
		String actualFilter = getMainFilterArgument(filter);
		int position = actualFilter.indexOf('=');
		String dimensionName = actualFilter.substring(0, position);
		String dimensionValue = actualFilter.substring(position+1);
		TwoQNames qNames = htCacheOfqueries.get(filter);
		if (qNames == null) {
			// Both names must resolve to stored concepts through ConceptNameFilter.getConcept.
			XBRLConcept dConcept = ConceptNameFilter.getConcept(dimensionName, s);
			Namespace ns = dConcept.getParent().getNamespace();
			QName dimensionNameQName = new QName(ns.getNamespace(), dConcept.getConceptName(), ns.getPrefix());
			XBRLConcept dConceptValue = ConceptNameFilter.getConcept(dimensionValue, s);
			ns = dConceptValue.getParent().getNamespace();
			QName dimensionValueQName = new QName(ns.getNamespace(), dConceptValue.getConceptName(), ns.getPrefix());
			qNames = new TwoQNames();
			qNames.dimName = dimensionNameQName;
			qNames.dimValue = dimensionValueQName;
			htCacheOfqueries.put(filter, qNames);
		}
		
		return new DimensionFilter(0, dimensionName, qNames.dimName, Dimension.DimensionType.EXPLICIT, dimensionValue, qNames.dimValue);
	}
	
	private static class TwoQNames {
		QName dimName;
		QName dimValue;
	}

	public static String getMainFilterArgument(String data) {
		if (data == null)
			return null;
		if (!isTypeOfFilter(data))
			return null;
		return data.substring(prefix.length());
	}
	
	public QName getDimension() {
		return dimensionNameQName;
	}

	@Override
	public boolean hasTables() {
		return true;
	}

	@Override
	public String getTable() throws IllegalAccessException {
		return "XBRLFactExplicitProperty as p" + thisInstanceNumber;
	}

	@Override
	public String getTableWhere() throws IllegalAccessException {
		// Ties each property row to its fact, so the where clause above tests properties of the
		// fact being selected.
		return "p" + thisInstanceNumber + ".fact.id = f.id";
	}
}
