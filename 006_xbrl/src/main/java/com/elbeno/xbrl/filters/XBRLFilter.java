/*
 * Turns filter strings into filter objects and derives the full set of filters that describes one
 * fact. createFilter tries each filter kind's prefix in a fixed order and returns the first match,
 * or null when none fits. createFilters collects company, concept name, time and report URI
 * filters plus one filter per dimension of the fact's context. createExcelFunction joins their
 * string forms into a spreadsheet call.
 */
package com.elbeno.xbrl.filters;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

public class XBRLFilter {
	public final static Logger log = LogManager.getLogger(XBRLFilter.class);

	public static XBRLFilterInterface createFilter(String excelFilterName, Session session) throws FilterException {
		// Unlike the other checks, this one ignores case, while newTimeFilter accepts only
		// lower-case "t:", so "T:..." ends up as null.
		if(excelFilterName.toLowerCase().startsWith("t:"))
			return TimeFilter.newTimeFilter(excelFilterName);

		if(CompanyFilter.isTypeOfFilter(excelFilterName))
			return CompanyFilter.newCompanyFilter(excelFilterName, session);

		if(ConceptNameFilter.isTypeOfFilter(excelFilterName))
			return ConceptNameFilter.newConceptNameFilter(excelFilterName, session);

		if(ReportURIFilter.isTypeOfFilter(excelFilterName))
			return ReportURIFilter.newReportURIFilter(excelFilterName);

		if(DimensionFilter.isTypeOfFilter(excelFilterName))
			return DimensionFilter.newDimensionFilter(excelFilterName, session);

		return null;
	}

	public static XBRLFilterInterface[] createFilters(XBRLFactItem f, Session session) {
		List<XBRLFilterInterface> filters = new ArrayList<XBRLFilterInterface>();
		XBRLFilterInterface filter = CompanyFilter.newCompanyFilter(f.getContext().getEntity(), f.getInstance(), session);
		filters.add(filter);
		filter = ConceptNameFilter.newConceptNameFilter(f.getNodeName(), f.getElementDefinition().getParentDocument(), session);
		filters.add(filter);
		filter = TimeFilter.newTimeFilter(f.getContext().getPeriod());
		filters.add(filter);
		filter = ReportURIFilter.newReportURIFilter(f);
		filters.add(filter);
		// and now the dimensions
		FContext context = new FContext(f.getElementDefinition(), f.getContext());
		// A dimension without a filter is logged and left out, whereas the first four filters are
		// added even when null.
		for (QName key : (Collection<QName>) (Collection) context.getDimensions()) {
			filter = DimensionFilter.newDimensionFilter(key, context, session);
			if(filter!=null)
				filters.add(filter);
			else
				log.error("Cannot create filter for dimensional value... Missing XPath Filter.");
		}
		return filters.toArray(new XBRLFilterInterface[filters.size()]);
	}

	public static String createExcelFunction(XBRLFactItem f, Session session) {
		String header = "XBRLFactFiltered(";
		StringBuffer s = new StringBuffer(header);
		for(XBRLFilterInterface filter : createFilters(f, session)) {
			// Any null filter makes the whole result null. A comma goes before every entry but the
			// first, so two filters A and B give XBRLFactFiltered("A","B").
			if(filter==null)
				return null;
			if(s.length()>header.length())
				s.append(",\"");
			else
				s.append("\"");
			s.append(filter.getAsString());
			s.append("\"");
		}
		s.append(")");
		return s.toString();
	}
}
