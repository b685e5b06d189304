/*
 * Models a mapping period that is forever, an instant, or a start/end duration. Each date is held
 * either as a parsed Saxon calendar value (pInstant, pStart, pEnd) or, when parsing fails, as a
 * policy string (sInstant, sStart, sEnd) such as "now", "boy" or "eoy" with an optional signed
 * duration. Constructors and setDate fill these fields and then call generate(), which rebuilds
 * the child XML fragments from whichever form is set. Getters check the policy string first,
 * resolving it against the current clock through readPolicyDate, and fall back to the parsed
 * value. equals and hashCode compare policy strings for such periods and calendars otherwise, and
 * the hash is cached.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.YearMonthDurationValue;

public abstract class MapperPeriodBase extends XMLFragment implements MapperPeriod {

	/**
	 * Selectors passed as policyDate or dateType to pick one of the three dates; any other value
	 * makes the calendar getters throw, makes the string getters return null, and makes setDate
	 * only regenerate.
	 */
	public static final int DATE_INSTANT = 0;
	public static final int DATE_START = 1;
	public static final int DATE_END = 2;

	/**
	 * Parsed dates: a DateTimeValue when the text had a time part, otherwise a DateValue; null
	 * when the date is unset or is held as a policy string.
	 */
	protected CalendarValue pInstant = null;
	protected CalendarValue pStart = null;
	protected CalendarValue pEnd = null;
	/**
	 * Policy strings; setDate keeps at most one of each string/parsed pair non-null, because
	 * storing one form clears the other.
	 */
	protected String sInstant = null;
	protected String sStart = null;
	protected String sEnd = null;
	/**
	 * True only while no date is set; getPeriodType reports a forever period as DURATION.
	 */
	protected boolean isForever = false;
	/**
	 * Whether the parsed value carried a timezone; passed to XBRLPeriod.iso8601 when the date is
	 * formatted back to text.
	 */
	protected boolean bInstantShowsTimeZone = false;
	protected boolean bStartShowsTimeZone = false;
	protected boolean bEndShowsTimeZone = false;
	
	        public static final QName periodNode = new QName(MapNamespaceResolver.mapperNs4, "period");		
	
	/**
	 * Tries a full xs:dateTime first and falls back to xs:date when that fails validation; a
	 * failure of the date parse escapes to the caller. For example "2020-12-31T00:00:00Z" yields a
	 * DateTimeValue and "2020-12-31" a DateValue.
	 */
	protected static CalendarValue getCalendarValue(CharSequence d) throws XPathException{
		try {
			DateTimeValue y = (DateTimeValue)DateTimeValue.makeDateTimeValue( 
					d,
					new ConversionRules()).asAtomic();			
			return y;
		}catch (ValidationException ex) {
			DateValue y = new DateValue(d);
			return y;
		}
	}
	
	/**
	 * dateType is true for a dateTime value, which is returned unchanged. A date-only value is
	 * cloned and moved forward 24 hours, so an end or instant date of "2020-12-31" becomes
	 * midnight starting 2021-01-01, the end of the stated day, without touching the caller's
	 * calendar.
	 */
	protected static GregorianCalendar add24h(GregorianCalendar g, boolean dateType){
		if (dateType)
			return g;
		GregorianCalendar g2 = (GregorianCalendar)g.clone();
		g2.add(Calendar.HOUR_OF_DAY, 24);
		return g2;
	}	
	
	
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = -3242779489835950981L;

	/**
	 * A new period starts as forever with no dates, so generate() will emit a single forever
	 * child.
	 */
	public MapperPeriodBase(DTSContainer dtsContainer) {
		super(dtsContainer);
		this.isForever = true;
		this.setNodeName(periodNode);
	}
	
	/**
	 * Copies both the string and parsed forms; the calendar values are shared by reference with
	 * the source, not duplicated. generate() then rebuilds this copy's children.
	 */
	protected MapperPeriodBase(MapperPeriodBase period) {
		super(period);
		this.isForever = period.isForever;
		bEndShowsTimeZone = period.bEndShowsTimeZone;
		bInstantShowsTimeZone = period.bInstantShowsTimeZone;
		bStartShowsTimeZone = period.bStartShowsTimeZone;
		pEnd = (period.pEnd == null)? null : period.pEnd;
		pStart = (period.pStart == null)? null : period.pStart;
		pInstant = (period.pInstant == null)? null : period.pInstant;
		sInstant = period.sInstant;
		sEnd = period.sEnd;
		sStart = period.sStart;
		generate();
	}
	
	@Override
	public abstract MapperPeriodBase clone();

	@Override
	public abstract MapperPeriodBase clone(DTSContainer dtsc); 
	
	/**
	 * Create a Period element based on XBRL Period
	 * 
	 * @param period
	 */
	public MapperPeriodBase(XBRLPeriod period) {
		super(period.getContainer());
		this.setNodeName(periodNode);
		isForever = period.isForever();
		// Timezone flags start false here and are then taken from the parsed dates.
		bEndShowsTimeZone = false;
		bInstantShowsTimeZone = false;
		bStartShowsTimeZone = false;
		// Forever periods leave every date null.
		if (!period.isForever()) {
			try {
				// The raw dates are re-parsed here, so each timezone flag reflects what the source
				// text actually contained.
				if (period.isDuration()) {
					pEnd = MapperPeriodBase.getCalendarValue(period.getRawDate(
							DATE_END ));
					pStart = MapperPeriodBase.getCalendarValue(period
							.getRawDate(DATE_START));
					bEndShowsTimeZone = pEnd.hasTimezone();
					bStartShowsTimeZone = pStart.hasTimezone();
				} else if (period.isInstant()) {
					pInstant = MapperPeriodBase
							.getCalendarValue(period.getRawDate(DATE_INSTANT));
					bInstantShowsTimeZone = pInstant.hasTimezone();
				}
			} catch (XPathException e) {
				// An XPathException from parsing is rethrown unchecked, so callers of this
				// constructor see no checked exception.
				throw new RuntimeException("Unexpected exception on MapperPeriodBase()");
			}
		}		
		generate();
	}

	protected MapperPeriodBase(DTSContainer container, MapperPeriod3 period) {
		super(container, period);
		isForever = period.isForever;
		bEndShowsTimeZone = period.bEndShowsTimeZone;
		bInstantShowsTimeZone = period.bInstantShowsTimeZone;
		bStartShowsTimeZone = period.bStartShowsTimeZone;
		pEnd = (period.pEnd == null)? null : period.pEnd;
		pStart = (period.pStart == null)? null : period.pStart;
		pInstant = (period.pInstant == null)? null : period.pInstant;
		sInstant = period.sInstant;
		sEnd = period.sEnd;
		sStart = period.sStart;
		generate();
	}

	protected abstract void readPeriod();
	 	

	/**
	 * Clears the children and adds either a forever child, one instant child, or startDate and
	 * endDate children. A parsed value wins over a policy string, and a date with neither form is
	 * omitted. An UNDEFINED period type takes the duration branch.
	 */
	protected void generate(){
		DTSContainer dtsc = this.getContainer();
		this.resetElements();
		if (this.isForever()){
			this.addChild(new XMLFragment(dtsc, "forever", MapNamespaceResolver.mapperNs4));
		}else if (XBRLItem.PeriodType.INSTANT.equals(getPeriodType())){
			XMLFragment x = new XMLFragment(dtsc, "instant", MapNamespaceResolver.mapperNs4);
			if (pInstant != null){
				x.setValue(pInstant);
			}else if (sInstant != null){
				x.setValue(sInstant);
				// Policy text is not a valid date, so the child is annotated as xs:string rather
				// than taking a date type.
				x.setTypeAnnotation(BuiltInAtomicType.STRING.getFingerprint());
			}else
				x = null;			
			if (x != null)
				this.addChild(x);
		}
		else{
			XMLFragment x = new XMLFragment(dtsc, "startDate", MapNamespaceResolver.mapperNs4);
			if (pStart != null){
				x.setValue(pStart);
			}else if (sStart != null){
				x.setValue(sStart);
				x.setTypeAnnotation(BuiltInAtomicType.STRING.getFingerprint());
			}else
				x = null;			
			if (x != null)
				this.addChild(x);
			XMLFragment y = new XMLFragment(dtsc, "endDate", MapNamespaceResolver.mapperNs4);
			if (pEnd != null){
				y.setValue(pEnd);
			}else if (sEnd != null){
				y.setValue(sEnd);
				y.setTypeAnnotation(BuiltInAtomicType.STRING.getFingerprint());
			}else
				y = null;			
			if (y != null)
				this.addChild(y);
			
		} 
	}

	/**
	 * Storing a parsed start marks the period as no longer forever and drops any start policy
	 * string.
	 */
	protected void setPStart(CalendarValue pStart) {
		this.pStart = pStart;
		bStartShowsTimeZone = this.pStart.hasTimezone();
		isForever = false;
		// Integer.MIN_VALUE is the no-offset marker. When it appears together with a timezone
		// flag, the JVM default zone's offset at that instant is filled in, in minutes; for
		// example, 3600000 ms becomes 60.
		if ( pStart.getTimezoneInMinutes() == Integer.MIN_VALUE && bStartShowsTimeZone ){
			this.pStart.setTimezoneInMinutes(TimeZone.getDefault().getOffset(pStart.getCalendar().getTimeInMillis())/(60*1000) );
		}
		this.sStart = null;
	}

	protected void setPEnd(CalendarValue pEnd) {
		this.pEnd = pEnd;
		bEndShowsTimeZone = this.pEnd.hasTimezone();
		
		if ( pEnd.getTimezoneInMinutes() == Integer.MIN_VALUE && bEndShowsTimeZone ){
			this.pEnd.setTimezoneInMinutes( TimeZone.getDefault().getOffset(pEnd.getCalendar().getTimeInMillis())/(60*1000) );
		}
		isForever = false;
		this.sEnd = null;
	}

	protected void setPInstant(CalendarValue pInstant) {
		this.pInstant = pInstant;
		bInstantShowsTimeZone = this.pInstant.hasTimezone();
		isForever = false;
		if ( pInstant.getTimezoneInMinutes() == Integer.MIN_VALUE && bInstantShowsTimeZone ){
			this.pInstant.setTimezoneInMinutes(TimeZone.getDefault().getOffset(pInstant.getCalendar().getTimeInMillis())/(60*1000) );
		}
		this.sInstant = null;
	}

	/**
	 * Instant is checked first, then start. Forever counts as DURATION, and a period holding only
	 * an end date is UNDEFINED_PERIOD_TYPE.
	 */
	@Override
	public XBRLItem.PeriodType getPeriodType() {
		if (pInstant != null || sInstant != null) {
			return XBRLItem.PeriodType.INSTANT;
		} else {
			if (pStart != null || sStart != null) {
				return XBRLItem.PeriodType.DURATION;
			} else {
				if (isForever) {
					return XBRLItem.PeriodType.DURATION;
				} else {
					return XBRLItem.PeriodType.UNDEFINED_PERIOD_TYPE;
				}
			}
		}
	}

	@Override
	public boolean isInstant() {
		return (pInstant != null || sInstant != null) ;
	}

	@Override
	public boolean isDuration() {
		// Simply the negation of isInstant, so it is also true for forever and undefined periods.
		return (!isInstant()) ;
	}


	/**
	 * True when the governing date is a policy string; for durations only the start is checked,
	 * and UNDEFINED is never macro.
	 */
	@Override
	public boolean isMacroPeriod() {
		switch (getPeriodType()) {
			case DURATION :
				return (sStart != null);
			case INSTANT :
				return (sInstant != null);
		}
		return false;
	}
	
	@Override
	public boolean isForever(){
		return this.isForever;
	}

	@Override
	public String getDate(int policyDate, boolean readPolicy) {
		try {
			if (policyDate == DATE_INSTANT) {
				if (sInstant != null)
					if (readPolicy)
						return readPolicyDate(sInstant, true);
					else
						return sInstant;
				if (pInstant != null){
					return XBRLPeriod.iso8601(getGregorianCalendarDate(policyDate), this.bInstantShowsTimeZone, pInstant instanceof DateTimeValue);					
				}
				return null;
			} else if (policyDate == DATE_START) {
				if (sStart != null)
					if (readPolicy)
						return readPolicyDate(sStart, false);
					else
						return sStart;
				if (pStart != null){
					return XBRLPeriod.iso8601(getGregorianCalendarDate(policyDate), this.bStartShowsTimeZone, pStart instanceof DateTimeValue);					
				}
				return null;
			} else if (policyDate == DATE_END) {
				if (sEnd != null)
					if (readPolicy)
						return readPolicyDate(sEnd, true);
					else
						return sEnd;
				if (pEnd != null){
					return XBRLPeriod.iso8601(getGregorianCalendarDate(policyDate), this.bEndShowsTimeZone, pEnd instanceof DateTimeValue);					
				}
				return null;
			}
		} catch (MapConfigurationFileException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getRawDate(int policyDate, boolean readPolicy) {
		try {
			if (policyDate == DATE_INSTANT) {
				if (sInstant != null)
					if (readPolicy)
						return readPolicyDate(sInstant, false);
					else
						return sInstant;
				GregorianCalendar g = getRawGregorianCalendarDate(policyDate);
				if (g != null){
					return XBRLPeriod.iso8601(g, this.bInstantShowsTimeZone, pInstant instanceof DateTimeValue);					
				}
				return null;
			} else if (policyDate == DATE_START) {
				if (sStart != null)
					if (readPolicy)
						return readPolicyDate(sStart, false);
					else
						return sStart;
				GregorianCalendar g = getRawGregorianCalendarDate(policyDate);
				if (g != null){
					return XBRLPeriod.iso8601(g, this.bStartShowsTimeZone, pStart instanceof DateTimeValue);					
				}
				return null;
			} else if (policyDate == DATE_END) {
				if (sEnd != null)
					if (readPolicy)
						return readPolicyDate(sEnd, false);
					else
						return sEnd;				
				GregorianCalendar g = getRawGregorianCalendarDate(policyDate);
				if (g != null){
					return XBRLPeriod.iso8601(g, this.bEndShowsTimeZone, pEnd instanceof DateTimeValue);					
				}
				return null;
			}
		} catch (MapConfigurationFileException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A policy string is resolved (end and instant with endDate=true) and parsed; if resolution
	 * throws, the parsed value is used instead. Date-only end and instant values pass through
	 * add24h, so a DateValue 2020-12-31 yields 2021-01-01 00:00.
	 */
	@Override
	public GregorianCalendar getGregorianCalendarDate(int policyDate) {
		if (policyDate == DATE_END) {
			if (sEnd != null)
				try {
					return XBRLPeriod.iso8601(readPolicyDate(sEnd, true), false);
				} catch (MapConfigurationFileException ex) {
				}
			if (pEnd != null)
				return add24h(pEnd.getCalendar(), (pEnd instanceof DateTimeValue));
			return null;
		} else if (policyDate == DATE_START) {
			if (sStart != null)
				try {
					return XBRLPeriod.iso8601(readPolicyDate(sStart, false), false);
				} catch (MapConfigurationFileException ex) {
				}
			if (pStart != null)
				return (GregorianCalendar)pStart.getCalendar().clone();
			return null;
		} else if (policyDate == DATE_INSTANT) {
			if (sInstant != null)
				try {
					return XBRLPeriod.iso8601(readPolicyDate(sInstant, true), false);
				} catch (MapConfigurationFileException ex) {
				}
			if (pInstant != null)
				return add24h(pInstant.getCalendar(),(pInstant instanceof DateTimeValue));
			return null;
		}
		// Reached only for a selector other than the three DATE_ constants.
		throw new UnsupportedOperationException(
				"Valid values for getGregorianCalendarDate are XBRLPeriod.DATE_END, XBRLPeriod.DATE_START or XBRLPeriod.DATE_INSTANT");
	}

	/**
	 * Like getGregorianCalendarDate, but with no 24-hour shift and every policy resolved with
	 * endDate=false.
	 */
	@Override
	public GregorianCalendar getRawGregorianCalendarDate(int policyDate) {
		if (policyDate == DATE_END) {
			if (sEnd != null)
				try {
					return XBRLPeriod.iso8601(readPolicyDate(sEnd, false), false);
				} catch (MapConfigurationFileException ex) {
				}
			if (pEnd != null)
				return (GregorianCalendar) pEnd.getCalendar().clone();
			return null;
		} else if (policyDate == DATE_START) {
			if (sStart != null)
				try {
					return XBRLPeriod.iso8601(readPolicyDate(sStart, false), false);
				} catch (MapConfigurationFileException ex) {
				}
			if (pStart != null)
				return (GregorianCalendar)pStart.getCalendar().clone();
			return null;
		} else if (policyDate == DATE_INSTANT) {
			if (sInstant != null)
				try {
					return XBRLPeriod.iso8601(readPolicyDate(sInstant, false), false);
				} catch (MapConfigurationFileException ex) {
				}
			if (pInstant != null)
				return (GregorianCalendar)pInstant.getCalendar().clone();
			return null;
		}
		throw new UnsupportedOperationException(
				"Valid values for getGregorianCalendarDate are XBRLPeriod.DATE_END, XBRLPeriod.DATE_START or XBRLPeriod.DATE_INSTANT");
	}

	/**
	 * Resolves a date policy ("now", "boy" or "eoy", optionally followed by a
	 * signed year-month duration) into a yyyy-MM-dd date string.
	 */
	private String readPolicyDate(String dateType, boolean endDate)
			throws MapConfigurationFileException {
		
		// The base date is today (with the timezone normalised), 1 January, or 31 December of the
		// current year. The text after the keyword is read as a year-month duration: a leading "+"
		// is stripped, and a leading "-" is kept to make it negative. For example, "eoy-P1Y" with
		// endDate gives 31 December of the previous year, plus one day, which is 1 January of the
		// current year.
		StringBuffer dateReg = new StringBuffer("yyyy-MM-dd");
		SimpleDateFormat format = new SimpleDateFormat(dateReg.toString());
		if (dateType.startsWith("now")) {
			GregorianCalendar gcal = new GregorianCalendar();						
			gcal = TimeUtils.normalizeTimeZone(gcal);			
			// The zone offset is converted from milliseconds to minutes, which is the unit
			// DateValue expects.
			CalendarValue cal = new DateValue(gcal , gcal.getTimeZone().getOffset(gcal.getTimeInMillis())/(60*1000));
			String dateDur = dateType.substring("now".length());			
			if (dateDur.length() > 0) {
				try {
					YearMonthDurationValue ymdUtil = null;
					if (dateDur.startsWith("+")) {
						ymdUtil = (YearMonthDurationValue)YearMonthDurationValue.makeYearMonthDurationValue(dateDur.substring(1)).asAtomic(); 
					} else if (dateDur.startsWith("-")){
						ymdUtil = (YearMonthDurationValue)YearMonthDurationValue.makeYearMonthDurationValue(dateDur).asAtomic();
					}
					cal = cal.add(ymdUtil);
					// The extra day is added only when a duration suffix is present; a bare "now"
					// is never shifted.
					if (endDate)
						cal = cal.add((DayTimeDurationValue)DayTimeDurationValue.makeDayTimeDurationValue("P1D"));
						
				} catch (XPathException e) {
					throw new MapConfigurationFileException(
							"Invalid policy " + dateType, e);
				}
			}
			return format.format(cal.getCalendar().getTime());
		} else if (dateType.startsWith("boy")) {
			
			GregorianCalendar gCal2 = new GregorianCalendar();
			
			int year = gCal2.get(GregorianCalendar.YEAR);
						
			// GregorianCalendar months are zero-based, so 0 is January; milliseconds are cleared
			// next.
			GregorianCalendar gCal = new GregorianCalendar(year, 0,1, 0, 0, 0);
			
			gCal.set(GregorianCalendar.MILLISECOND, 0);			
			CalendarValue cal = new DateValue(gCal, gCal.getTimeZone().getOffset(gCal.getTimeInMillis())/(60*1000));
			String dateDur = dateType.substring("boy".length());			
			if (dateDur.length() > 0) {
				try {
					YearMonthDurationValue ymdUtil = null;
					if (dateDur.startsWith("+")) {
						ymdUtil = (YearMonthDurationValue)YearMonthDurationValue.makeYearMonthDurationValue(dateDur.substring(1)).asAtomic(); 
					} else if (dateDur.startsWith("-")){
						ymdUtil = (YearMonthDurationValue)YearMonthDurationValue.makeYearMonthDurationValue(dateDur).asAtomic();
					}
					cal = cal.add(ymdUtil);
					if (endDate)
						cal = cal.add((DayTimeDurationValue)DayTimeDurationValue.makeDayTimeDurationValue("P1D"));
				} catch (XPathException e) {
					throw new MapConfigurationFileException(
							"Invalid policy " + dateType, e);
				}
			}
			return format.format(cal.getCalendar().getTime());
		} else if (dateType.startsWith("eoy")) {
			GregorianCalendar gCal2 = new GregorianCalendar();
			int year = gCal2.get(GregorianCalendar.YEAR);
			// Month 11 is December, so this is the last day of the current year.
			GregorianCalendar gCal = new GregorianCalendar(year, 11, 31, 0, 0, 0);			
			gCal.set(GregorianCalendar.MILLISECOND, 0);
			CalendarValue cal = new DateValue(gCal, gCal.getTimeZone().getOffset(gCal.getTimeInMillis())/(60*1000));
			String dateDur = dateType.substring("eoy".length());			
			if (dateDur.length() > 0) {
				try {
					YearMonthDurationValue ymdUtil = null;
					if (dateDur.startsWith("+")) {
						ymdUtil = (YearMonthDurationValue)YearMonthDurationValue.makeYearMonthDurationValue(dateDur.substring(1)).asAtomic(); 
					} else if (dateDur.startsWith("-")){
						ymdUtil = (YearMonthDurationValue)YearMonthDurationValue.makeYearMonthDurationValue(dateDur).asAtomic();
					}
					cal = cal.add(ymdUtil);
					if (endDate)
						cal = cal.add((DayTimeDurationValue)DayTimeDurationValue.makeDayTimeDurationValue("P1D"));
					
				} catch (XPathException e) {
					throw new MapConfigurationFileException(
							"Invalid policy " + dateType, e);
				}
			}
			return format.format(cal.getCalendar().getTime());
		}
		// Any other keyword resolves to null.
		return null;
	}

	@Override
	public void setDate(int dateType, String date) throws XBRLValidationException {
		switch ( dateType ){
			case DATE_INSTANT:
				try{
					DateTimeValue dtv = (DateTimeValue)DateTimeValue
						.makeDateTimeValue(date, new ConversionRules()).asAtomic();
					setPInstant(dtv);
				}
				catch (ValidationException ex){
					try{
						DateValue y = new DateValue(date);
						setPInstant(y);
					}catch (ValidationException ex2){						
						this.sInstant = date;
						this.pInstant = null;
						isForever = (date == null);
					}
				}
				break;
			case DATE_START:
				try{
					DateTimeValue dtv = (DateTimeValue)DateTimeValue
						.makeDateTimeValue(date, new ConversionRules()).asAtomic();
					setPStart(dtv);					
				}
				catch (ValidationException ex){
					try{
						DateValue y = new DateValue(date);
						setPStart(y);
					}catch (ValidationException ex2){						
						sStart = date;
						pStart = null;
						isForever = (sStart == null && pEnd == null);
					}
				}
				break; 
			case DATE_END:
				try{
					DateTimeValue dtv = (DateTimeValue)DateTimeValue
						.makeDateTimeValue(date, new ConversionRules()).asAtomic();
					setPEnd(dtv);
				}
				catch (ValidationException ex){
					try{
						DateValue y = new DateValue(date);
						setPEnd(y);
					}catch (ValidationException ex2){						
						sEnd = date;
						pEnd = null;
						isForever = (sEnd == null && pStart == null);
					}
				}				
		}
		generate();
	}
	
	/**
	 * Returns the raw date as a java.util.Date.
	 * 
	 * @see XBRLPeriod
	 * 
	 * @param policyDate
	 */
	@Override
	public Date getRawDateUtil(int policyDate){
		// The selected date must be set, because the calendar returned by
		// getRawGregorianCalendarDate is dereferenced directly.
		return this.getRawGregorianCalendarDate(policyDate).getTime();
	}
	
	/**
	 * Uses raw dates without resolving policies, so macro periods print their policy text.
	 */
	public String toString2() {
		if (this.isForever())
			return "Forever";
		else if (this.isInstant())
			return "Instant: " + this.getRawDate(DATE_INSTANT, false);
		else
			return "Duration: " + this.getRawDate(DATE_START, false) + " : "+ this.getRawDate(DATE_END, false);
		
	}
	
	@Override
	public Iterator<XMLFragment> getElements(){
		// Reports no elements, whatever children generate() has built.
		return new Vector<XMLFragment>(0).iterator();
	}
	
	/**
	 * Create a XBRLPeriod element based on this Period
	 */
	@Override
	public XBRLPeriod getXBRLPeriod(){
		DTSContainer dtsc = this.getContainer();
		if (this.isForever())
			return new XBRLPeriod(dtsc , true);
		else if (this.isInstant())
			return new XBRLPeriod(dtsc , this.getRawDate(DATE_INSTANT, false));
		else
			return new XBRLPeriod(dtsc , this.getRawDate(DATE_START, false), this.getRawDate(DATE_END, false));		
	}
	
	/**
	 * Two periods are equal when they have the same period type and the same
	 * date policies or dates.
	 */	
	@Override
	public boolean equals(Object obj) {		
		if ( this == obj )
			return true;
		if ( obj instanceof MapperPeriodBase ){
			MapperPeriodBase m = (MapperPeriodBase) obj;
			XBRLItem.PeriodType pt = this.getPeriodType();
			if ( !pt.equals(m.getPeriodType()) )
				return false;
			if ( this.isMacroPeriod() != m.isMacroPeriod() )
				return false;
			// Macro durations compare start policy strings and the end as returned by getDate
			// (string or formatted, either possibly null); macro instants compare instant strings.
			if ( this.isMacroPeriod() ){					
				if ( XBRLItem.PeriodType.DURATION.equals(pt) ){
					return sStart.equals(m.sStart) && Objects.equals(getDate(DATE_END, false), m.getDate(DATE_END, false));
				}else if ( XBRLItem.PeriodType.INSTANT.equals(pt) ){
					return sInstant.equals(m.sInstant);
				}else{
					return false;
				}					
			}
			else{
				if ( XBRLItem.PeriodType.DURATION.equals(pt) ){
					// Forever equals only forever; a forever period never equals a dated duration.
					if (this.isForever == true && m.isForever == true){
						return true;
					}
					if ( this.isForever == true || m.isForever == true){
						return false;
					}
						
					// Compares the end-of-day-adjusted calendars, so a date-only end and the
					// matching dateTime at midnight of the next day compare equal.
					if ( this.getGregorianCalendarDate(DATE_START).equals( m.getGregorianCalendarDate(DATE_START))){
						if ( Objects.equals(this.getGregorianCalendarDate(DATE_END), m.getGregorianCalendarDate(DATE_END)))
							return true;
					}					
				}else if ( XBRLItem.PeriodType.INSTANT.equals(pt) ){
					if ( this.getGregorianCalendarDate(DATE_INSTANT).equals( m.getGregorianCalendarDate(DATE_INSTANT)))
						return true;						
				}else 
					return false;		
			}
		}		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Follows the same cases as equals: 1237 for forever, policy strings for macro periods,
		// and raw calendars otherwise.
		if ( this.cachedHash != null )
			return this.cachedHash;
		
		int result = 1;
		if ( this.isForever() )
			result = 31 * result + 1237;
		else if ( this.isMacroPeriod() ){
			if ( this.isInstant() )
				result = 31 * result + sInstant.hashCode();
			else 
				result = 31 * (result * 31  + sStart.hashCode()) + Objects.hashCode(getDate(DATE_END, false));
		}else
			if ( this.isInstant() )
				result = 31 * result + this.getRawGregorianCalendarDate(DATE_INSTANT).hashCode();
			else
				result = 31 * ( result * 31  + this.getRawGregorianCalendarDate(DATE_START).hashCode()) + Objects.hashCode(this.getRawGregorianCalendarDate(DATE_END));
		
		// Stores the result so that later calls return it without recomputing.
		this.cachedHash = result;
		this.bChangeHashEnabled = true;
		return result;
		
	}
	
}
