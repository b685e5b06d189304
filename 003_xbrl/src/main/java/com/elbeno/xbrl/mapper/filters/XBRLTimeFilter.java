package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

import java.util.GregorianCalendar;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;

/**
 * Implementation of XBRL time filter conditions
 *
 */
public class XBRLTimeFilter implements XBRLFacetFilter
{
	private GregorianCalendar dateStart, dateEnd;
	private String id;

	/**
	 * Create a time filter for a date range
	 *
	 * @param id        filter id
	 * @param dateStart filter start date
	 * @param dateEnd   filter end date
	 */
	public XBRLTimeFilter(String id, GregorianCalendar dateStart, GregorianCalendar dateEnd)
	{
		this.id = id;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
	}

	/**
	 * Only fact items have a context period. Any other fact never matches.
	 */
	public boolean matches(XBRLFact fact, XBRLFilterContext fcontext)
	{
		if (!(fact instanceof XBRLFactItem))
		{
			return false;
		}
		XBRLPeriod p = ((XBRLFactItem) fact).getContext().getPeriod();
		// The dates are cloned so the 24h shift and the time zones set below leave the stored dates
		// unchanged.
		GregorianCalendar dateE = (GregorianCalendar) this.dateEnd.clone();
		GregorianCalendar dateS = (GregorianCalendar) this.dateStart.clone();

		// add 24h to end date because dates in xml are set to 00:00, and thus the last would be missed on
		// filter end date
		dateE.add(GregorianCalendar.HOUR, 24);
		// An instant matches when it lies between the start and the shifted end, both inclusive.
		// For example, an end date at 00:00 becomes 00:00 of the next day, so an instant on the
		// end day still passes.
		if (p.isInstant())
		{
			GregorianCalendar date = p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
			// The bounds take the fact's time zone before comparing.
			dateS.setTimeZone(date.getTimeZone());
			dateE.setTimeZone(date.getTimeZone());
			if (date.compareTo(dateS) >= 0 && date.compareTo(dateE) <= 0) { return true; }
		}
		else
		{
			// A duration must lie fully inside the range: it starts on or after the start date and
			// ends on or before the shifted end.
			if (p.isDuration())
			{
				GregorianCalendar start = p.getGregorianCalendarDate(XBRLPeriod.DATE_START);
				dateS.setTimeZone(start.getTimeZone());
				GregorianCalendar end = p.getGregorianCalendarDate(XBRLPeriod.DATE_END);
				dateE.setTimeZone(end.getTimeZone());

				if (start.compareTo(dateS) >= 0 && end.compareTo(dateE) <= 0) { return true; }
			}
			else
			{
				// A forever period matches any range.
				if (p.isForever()) { return true; }
			}
		}
		return false;
	}

	public GregorianCalendar getDateEnd()
	{
		return dateEnd;
	}

	public void setDateEnd(GregorianCalendar dateEnd)
	{
		this.dateEnd = dateEnd;
	}

	public GregorianCalendar getDateStart()
	{
		return dateStart;
	}

	public void setDateStart(GregorianCalendar dateStart)
	{
		this.dateStart = dateStart;
	}

	public XMLFragment createFilterNode(DTSContainer container)
	{
		XMLFragment node = new XMLFragment(container, "timeFilter", (MapNamespaceResolver.loaderNs));
		if (id != null)
		{
			node.addAttribute("id", id);
		}
		// Dates are written in ISO 8601 form so compileFilter can read them back.
		node.addAttribute("startDate", XBRLPeriod.iso8601(getDateStart(), false, false));
		node.addAttribute("endDate", XBRLPeriod.iso8601(getDateEnd(), false, false));
		return node;
	}

	/**
	 * Both startDate and endDate are read and passed to the constructor as parsed.
	 */
	public static XBRLFacetFilter compileFilter(XdmNode node, XPathCompiler xPathCompiler)
	{
		String id = node.getAttributeValue(new QName("id"));
		String startDate = node.getAttributeValue(new QName("startDate"));
		String endDate = node.getAttributeValue(new QName("endDate"));
		GregorianCalendar start = XBRLPeriod.iso8601(startDate, false);
		GregorianCalendar end = XBRLPeriod.iso8601(endDate, false);
		return new XBRLTimeFilter(id, start, end);
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}
}
