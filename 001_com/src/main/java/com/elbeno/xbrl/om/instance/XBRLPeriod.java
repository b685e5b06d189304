package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInternalErrorException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionDateDateEndIsEarlierThanDateStart;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionDateInvalidPeriodDates;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionDateIsNotValidISO8601;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLItem.PeriodType;
import com.elbeno.xbrl.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class XBRLPeriod extends XMLFragment implements Cloneable {

    private static final long serialVersionUID = 8180739376507785575L;

    public static final Comparator<XBRLPeriod> TimeSorterInstance = new TimeSorter();
    public static final Comparator<XBRLPeriod> TimeSorterReverseInstance = new TimeSorterReverse();

    private static class TimeSorter implements Comparator<XBRLPeriod> {

        @Override
        public int compare(XBRLPeriod lhs, XBRLPeriod rhs) {
            if(lhs == rhs) {
                return 0;
            }
            // Forever periods sort before all dated ones and tie with each other.
            if(lhs.isForever()) {
                if(rhs.isForever()) {
                    return 0;
                } else {
                    return -1;
                }
            } else if(rhs.isForever()) {
                return 1;
            }
            // Dated periods are ordered by getComparableDate, the instant or the duration
            // midpoint.
            return lhs.getComparableDate().compareTo(rhs.getComparableDate());
        }
    }

    private static class TimeSorterReverse implements Comparator<XBRLPeriod> {

        @Override
        public int compare(XBRLPeriod lhs, XBRLPeriod rhs) {
            if(lhs == rhs) {
                return 0;
            }
            // Latest first; forever periods sort after all dated ones.
            if(rhs.isForever()) {
                if(lhs.isForever()) {
                    return 0;
                } else {
                    return -1;
                }
            } else if(lhs.isForever()) {
                return 1;
            }

            return rhs.getComparableDate().compareTo(lhs.getComparableDate());
        }
    }

    public static final QName periodNode = new QName("http://www.xbrl.org/2003/instance", "period", "xbrli");
    public static final StructuredQName sqnPeriodNode = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "period");

    private static final int typeAnnotation = 1288;

    @Override
    public XBRLPeriod clone() {
        return new XBRLPeriod(this);
    }

    @Override
    public XBRLPeriod clone(DTSContainer container) {
        return new XBRLPeriod(container, this);
    }

    public GregorianCalendar getComparableDate() {
        if(isForever()) {
            // Forever has no dates, so the comparators handle it before calling this.
            throw new RuntimeException("Undefined Operation. Cannot get the comparable date for the Forever period.");
        }

        if(isInstant()) {
            // A date-only instant compares as the next midnight.
            return getGregorianCalendarDate(DATE_INSTANT);
        }

        // Find the middle date.
        GregorianCalendar start = getGregorianCalendarDate(DATE_START);
        GregorianCalendar end = getGregorianCalendarDate(DATE_END);
        // Midpoint of the span, not its start, so a long duration sorts by its centre. End is
        // already shifted 24h for a date-only value: start 2021-01-01, end 2021-01-10 gives end
        // 2021-01-11T00:00, a span of 10 days, and a midpoint of 2021-01-06T00:00.
        long timeMiddle = start.getTimeInMillis() + ((end.getTimeInMillis() - start.getTimeInMillis()) / 2);

        // Build the result on a calendar with a normalized time zone.
        GregorianCalendar cal = TimeUtils.normalizeTimeZone(new GregorianCalendar());
        cal.setTimeInMillis(timeMiddle);
        return cal;
    }

    ////////////////////////////
    // Start of Cloning Support
    ////////////////////////////

    protected XBRLPeriod(XBRLPeriod source) {
        super(source);
        // The clone shares the same CalendarValue objects as the source rather than copies.
        this.isForever = source.isForever; // booleans are immutable, pointer passing is sufficient.
        this.bEndShowsTimeZone = source.bEndShowsTimeZone;
        this.bInstantShowsTimeZone = source.bInstantShowsTimeZone;
        this.bStartShowsTimeZone = source.bStartShowsTimeZone;
        this.pEnd = (source.pEnd == null ? null : source.pEnd);
        this.pStart = (source.pStart == null ? null : source.pStart);
        this.pInstant = (source.pInstant == null ? null : source.pInstant);
    }

    private XBRLPeriod(DTSContainer container, XBRLPeriod source) {
        super(container, source);
        this.isForever = source.isForever; // booleans are immutable, pointer passing is sufficient.
        this.bEndShowsTimeZone = source.bEndShowsTimeZone;
        this.bInstantShowsTimeZone = source.bInstantShowsTimeZone;
        this.bStartShowsTimeZone = source.bStartShowsTimeZone;
        this.pEnd = (source.pEnd == null ? null : source.pEnd);
        this.pStart = (source.pStart == null ? null : source.pStart);
        this.pInstant = (source.pInstant == null ? null : source.pInstant);
        this.setNodeName(periodNode);
        // The cached hash is carried over, since the dates it was built from are shared.
        this.cachedHash = source.cachedHash;
        this.bChangeHashEnabled = source.bChangeHashEnabled;
    }

    @Override
    public void clear() throws Throwable {
        pEnd = null;
        pInstant = null;
        pStart = null;
        // Back to null so the next query parses the children again.
        isForever = null;
        super.clear();
    }
    
    ////////////////////////////
    // End of Cloning Support
    ////////////////////////////

    /**
     * Parses the value as an xs:dateTime, falling back to an xs:date.
     * @param value the lexical date or dateTime
     * @return the parsed DateTimeValue or DateValue
     * @throws XPathException if value is neither a valid dateTime nor a valid date
     */
    public static CalendarValue getCalendarValue(CharSequence value) throws XPathException {
        try {
            // Tries xs:dateTime first and falls back to xs:date. An input valid as neither makes
            // the DateValue constructor throw XPathException.
            return (DateTimeValue) DateTimeValue.makeDateTimeValue(value, new ConversionRules()).asAtomic();
        } catch (ValidationException e) {
            // Not a dateTime, try it as a date
            return new DateValue(value);
        }
    }

    /** Constructor used by {@link #make(DTSContainer)}
     * @param container to which this node belongs to
     */
    private XBRLPeriod(DTSContainer container) {
        super(container);
    }

    /**
     * Creates an empty period node.
     * @param container to which this node belongs to
     */
    public static XBRLPeriod make(DTSContainer container) {
        // An empty period has no children; its first query reads none and reports
        // UNDEFINED_PERIOD_TYPE.
        XBRLPeriod period = new XBRLPeriod(container);
        period.setNodeName(periodNode);
        period.setTypeAnnotation(typeAnnotation);
        return period;
    }
    
    /**
     * Constructs XBRL Context Period Node from an existing period fragment
     * @param parent is the period fragment whose content is taken over
     */
    public XBRLPeriod(XMLFragment parent) {
        super(parent);
        setTypeAnnotation(typeAnnotation);
        // Dates are not read here; they are parsed from the taken-over children on the first
        // query.
        replace(parent);
    }
    public XMLFragment getElementEndDate() {
        return getElement("endDate", "http://www.xbrl.org/2003/instance");
    }
    public XMLFragment getElementStartDate() {
        return getElement("startDate", "http://www.xbrl.org/2003/instance");
    }
    public XMLFragment getElementInstant() {
        return getElement("instant", "http://www.xbrl.org/2003/instance");
    }
    public XMLFragment getElementForever() {
        return getElement("forever", "http://www.xbrl.org/2003/instance");
    }

    /**
     * Reads the period fragment<br/>
     * -> startDate<br/>
     * -> endDate<br/>
     * -> instant<br/>
     * and internalizes the date values.
     * Fill the pStart/pEnd/pInstant and isForever members.
     */
    private void readPeriod() {
        try {
            // Lazy parse of the child elements. endDate is only looked for when startDate exists,
            // and instant only when startDate is missing. An atomized value that is neither a
            // calendar nor untyped leaves its field null.
            if(getElementForever() == null) {// no forever node, so it is either an instant or a [start, end] duration
                // Set before reading the dates so that later queries never call readPeriod again,
                // even if no date is found.
                isForever = false;
                XMLFragment xStart = getElementStartDate();
                if(xStart != null) {
                    AtomicSequence atomicValue = xStart.atomize();
                    if(atomicValue instanceof CalendarValue) {
                        setPStart((CalendarValue) atomicValue);
                    } else if(atomicValue instanceof UntypedAtomicValue) {
                        try {
                            setPStart(getCalendarValue(((AtomicValue)atomicValue).getStringValueCS()));
                        } catch (XPathException e) {
                            throw new XBRLInternalErrorException(e);
                        }
                    }

                    XMLFragment xEndDate = getElementEndDate();
                    if(xEndDate != null) {
                        atomicValue = xEndDate.atomize();
                        if(atomicValue instanceof CalendarValue) {
                            setPEnd((CalendarValue) atomicValue);
                        } else if(atomicValue instanceof UntypedAtomicValue) {
                            try {
                                setPEnd(getCalendarValue(((AtomicValue)atomicValue).getStringValueCS()));
                            } catch (XPathException e) {
                                throw new XBRLInternalErrorException(e);
                            }
                        }
                    }
                } else { // instant node
                    XMLFragment xInstant = getElementInstant();
                    if(xInstant != null) {
                        AtomicSequence atomicValue = xInstant.atomize();
                        if(atomicValue instanceof CalendarValue) {
                            setPInstant((CalendarValue) atomicValue);
                        } else if(atomicValue instanceof UntypedAtomicValue) {
                            try {
                                setPInstant(getCalendarValue(((AtomicValue)atomicValue).getStringValueCS()));
                            } catch (XPathException e) {
                                throw new XBRLInternalErrorException(e);
                            }
                        }
                    }
                }
            } else {// forever node present
                isForever = true;
            }
        } catch (XPathException e) {
            // Only the cause of the outer XPathException is wrapped; the inner catches wrap the
            // exception itself.
            throw new XBRLInternalErrorException(e.getCause());
        }
    }

    private void setPStart(CalendarValue value) {
        pStart = value;
        bStartShowsTimeZone = pStart.hasTimezone();
        isForever = false;

        // When a time zone is flagged but no offset is stored, the default zone's offset at that
        // moment is filled in. It is converted from milliseconds to minutes, so 3,600,000 ms
        // becomes 60.
        if(pStart.getTimezoneInMinutes() == Integer.MIN_VALUE && bStartShowsTimeZone) {
            GregorianCalendar date = pStart.getCalendar();
            TimeZone defaultTimeZone = java.util.TimeZone.getDefault();
            int offset = defaultTimeZone.getOffset(date.getTimeInMillis());
            pStart.setTimezoneInMinutes(offset / (60 * 1000));
        }
    }

    private void setPEnd(CalendarValue value) {
        pEnd = value;
        bEndShowsTimeZone = pEnd.hasTimezone();
        isForever = false;

        if(pEnd.getTimezoneInMinutes() == Integer.MIN_VALUE && bEndShowsTimeZone) {
            GregorianCalendar date = pEnd.getCalendar();
            TimeZone defaultTimeZone = java.util.TimeZone.getDefault();
            int offset = defaultTimeZone.getOffset(date.getTimeInMillis());
            pEnd.setTimezoneInMinutes(offset / (60 * 1000));
        }
    }

    private void setPInstant(CalendarValue value) {
        pInstant = value;
        bInstantShowsTimeZone = pInstant.hasTimezone();
        isForever = false;

        if(pInstant.getTimezoneInMinutes() == Integer.MIN_VALUE && bInstantShowsTimeZone) {
            GregorianCalendar date = pInstant.getCalendar();
            TimeZone defaultTimeZone = java.util.TimeZone.getDefault();
            int offset = defaultTimeZone.getOffset(date.getTimeInMillis());
            pInstant.setTimezoneInMinutes(offset / (60 * 1000));
        }
    }

    // The values are properly set in the properties: pStart/pEnd/pInstant/isForever
    private CalendarValue pStart = null;
    private CalendarValue pEnd = null;
    private CalendarValue pInstant = null;//should be AtomicValue and CalendarValue
    /**
     * Null means the period children have not been read yet; every getter that sees null calls
     * readPeriod first.
     */
    private Boolean isForever = null;


    // The values are properly set in the properties: bStartShowsTimeZone/bEndShowsTimeZone/bInstantShowsTimeZone
    private boolean bInstantShowsTimeZone = false;
    private boolean bStartShowsTimeZone = false;
    private boolean bEndShowsTimeZone = false;

    /**
     * @return PeriodType
     */
    public PeriodType getPeriodType() {
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }

        // Instant is checked before start, so a period holding both reports INSTANT. A forever
        // period is reported as DURATION, never FOREVER. With no dates and not forever the result
        // is UNDEFINED_PERIOD_TYPE.
        if(pInstant != null ) {
            return PeriodType.INSTANT;
        }
        if( pStart != null  ) {
            return PeriodType.DURATION;
        }
        if(isForever) {
            return PeriodType.DURATION;
        }
        return PeriodType.UNDEFINED_PERIOD_TYPE;
    }

    @Override
    public String getFriendlyName() {
        // Flags 3 mean type label plus dates.
        return getFriendlyName(3, null);
    }

    @Override
    public String getFriendlyName(int flags) {
        // Always shows label and dates; the caller's bit 1 adds the shifted instant, so flags 1
        // become 7.
        int f = 3;
        if((flags & 1) == 1 ) {
            f |= 4;
        }
        return getFriendlyName(f, null);
    }

    /**
     * Flags: 0x100 short form, 1 period type label, 2 dates, 4 adjusted instant date.
     */
    @Override
    public String getFriendlyName(int flags, LabelsProvider dataRequest) {
        // The short form ignores all other flags.
        if((flags & 0x100) == 0x100) {
            return toString2();
        }
        StringBuilder sb = new StringBuilder();
        PeriodType periodType = isForever() ? PeriodType.FOREVER : getPeriodType();
        if((flags & 1) == 1) {
            switch(periodType) {
            case DURATION:
                sb.append(Messages.getString("XBRLPeriodPeriodTypeDuration"));
                break;
            case FOREVER:
                sb.append(Messages.getString("XBRLPeriodPeriodTypeForever"));
                break;
            case INSTANT:
                sb.append(Messages.getString("XBRLPeriodPeriodTypeInstant"));
                break;
            case UNDEFINED_PERIOD_TYPE:
                sb.append(Messages.getString("XBRLPeriodPeriodTypeUndefined"));
                break;
            default:
                break;
            }
            sb.append(" ");
        }
        if((flags & 2) == 2) {
            switch(periodType) {
            case DURATION:
                // Start is never shifted, and the end is printed raw, so a year shows as
                // 2020-01-01 - 2020-12-31.
                sb.append(getDate(XBRLPeriod.DATE_START));
                sb.append(" - ");
                sb.append(getRawDate(XBRLPeriod.DATE_END));
                break;
            case FOREVER:
                // Avoids printing the forever label twice when flag 1 already added it.
                if((flags & 1) != 1) {
                    sb.append(Messages.getString("XBRLPeriodPeriodTypeForever"));
                }
                break;
            case INSTANT:
                // Flag 4 shows a date-only instant as the next day; without it the original date
                // is shown.
                if((flags & 4) == 4) {
                    sb.append(getDate(XBRLPeriod.DATE_INSTANT));
                } else {
                    sb.append(getRawDate(XBRLPeriod.DATE_INSTANT));
                }
                break;
            default:
                break;
            }
        }

        return sb.toString();
    }

    /**
     * @return True iff period type is instant.
     */
    public boolean isInstant() {
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        return pInstant != null;
    }

    /**
     * @return True iff period type is duration.
     */
    public boolean isDuration() {
        // Any period without an instant counts, including forever and one with no dates.
        return !isInstant();
    }

    /**
     * @return True iff period type is forever.
     */
    public boolean isForever() {
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        return isForever;
    }

    /**
     * Returns the XBRL Context Period Date selected by dateIndex as an ISO 8601 string.
     * Instant and end dates without time are moved 24 hours forward.
     *
     * @param dateIndex Specifies which date to get. Valid values are:{@link XBRLPeriod#DATE_END},{@link XBRLPeriod#DATE_START},{@link XBRLPeriod#DATE_INSTANT}
     * @return The XBRL Context period date, or null for an unknown dateIndex. The date has no time information if no time was present in the original xml.
     */
    public String getDate(final int dateIndex) {
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        if(dateIndex == DATE_INSTANT) {
            return iso8601(getGregorianCalendarDate(DATE_INSTANT), bInstantShowsTimeZone, (pInstant instanceof DateTimeValue));
        }
        if(dateIndex == DATE_START) {
            return iso8601(getGregorianCalendarDate(DATE_START), bStartShowsTimeZone, (pStart instanceof DateTimeValue));
        }
        if(dateIndex == DATE_END) {
            return iso8601(getGregorianCalendarDate(DATE_END), bEndShowsTimeZone, (pEnd instanceof DateTimeValue));
        }
        return null;
    }
    /**
     * Returns the XBRL Context Period Date selected by dateIndex as it was in the original xml.
     *
     * @param dateIndex Specifies which date to get. Valid values are:{@link XBRLPeriod#DATE_END},{@link XBRLPeriod#DATE_START},{@link XBRLPeriod#DATE_INSTANT}
     * @return The XBRL Context period date, or null for an unknown dateIndex. The date has no time information if no time was present in the original xml.
     */
   public String getRawDate(final int dateIndex) {
       if(isForever == null) {// first demand for the period information
           readPeriod();
       }
       if(dateIndex == DATE_INSTANT) {
           return iso8601(getRawGregorianCalendarDate(DATE_INSTANT), bInstantShowsTimeZone, (pInstant instanceof DateTimeValue));
       }
       if(dateIndex == DATE_START) {
           return iso8601(getRawGregorianCalendarDate(DATE_START), bStartShowsTimeZone, (pStart instanceof DateTimeValue));
       }
       if(dateIndex == DATE_END) {
           return iso8601(getRawGregorianCalendarDate(DATE_END), bEndShowsTimeZone, (pEnd instanceof DateTimeValue));
       }
       return null;
   }

    /**
     * Date Index that designates "end date" of the XBRL period.
     */
    public static final int DATE_END = 2;
    /**
     * Date Index that designates "start date" of the XBRL period.
     */
    public static final int DATE_START = 1;
    /**
     * Date Index that designates "instant date" of the XBRL period.
     */
    public static final int DATE_INSTANT = 0;

    /**
     * Returns the XBRL Context Period Date selected by dateIndex in GregorianCalendar representation.
     * Instant and end dates without time are moved 24 hours forward.
     *
     * @param dateIndex Specifies which date to get. Valid values are:{@link XBRLPeriod#DATE_END},{@link XBRLPeriod#DATE_START},{@link XBRLPeriod#DATE_INSTANT}
     * @return The XBRL Period date.
     */
    public GregorianCalendar getGregorianCalendarDate(int dateIndex){
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        if(dateIndex == DATE_INSTANT) {
            // Date-only instants and end dates are moved to the next midnight, so 2020-12-31 is
            // returned as 2021-01-01T00:00. Start dates are never shifted. The selected date must
            // be present, or this dereferences null.
            return add24h(pInstant.getCalendar(), pInstant instanceof DateTimeValue);
        }
        if(dateIndex == DATE_START) {
            // Cloned so callers can change the result without touching the stored value.
            return (GregorianCalendar)pStart.getCalendar().clone();
        }
        if(dateIndex == DATE_END) {
            return add24h(pEnd.getCalendar(), pEnd instanceof DateTimeValue);
        }
        throw new UnsupportedOperationException("Valid values for getGregorianCalendarDate are XBRLPeriod.DATE_END, XBRLPeriod.DATE_START or XBRLPeriod.DATE_INSTANT");
    }
    /**
     * Returns the XBRL Context Period Date selected by dateIndex in GregorianCalendar representation as it was in the original xml.
     *
     * @param dateIndex Specifies which date to get. Valid values are:{@link XBRLPeriod#DATE_END},{@link XBRLPeriod#DATE_START},{@link XBRLPeriod#DATE_INSTANT}
     * @return The XBRL Period date.
     */
    public GregorianCalendar getRawGregorianCalendarDate(int dateIndex){
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        if(dateIndex == DATE_INSTANT) {
            return (GregorianCalendar)pInstant.getCalendar().clone();
        }
        if(dateIndex == DATE_START) {
            return (GregorianCalendar)pStart.getCalendar().clone();
        }
        if(dateIndex == DATE_END) {
            return (GregorianCalendar)pEnd.getCalendar().clone();
        }
        throw new UnsupportedOperationException("Valid values for getGregorianCalendarDate are XBRLPeriod.DATE_END, XBRLPeriod.DATE_START or XBRLPeriod.DATE_INSTANT");
    }

    /**
     * Only date-only values are shifted. The shifted result is a clone, while a dateTime calendar
     * is returned as it came.
     */
    private static GregorianCalendar add24h(GregorianCalendar date, boolean hasTime) {
        if(hasTime) {
            return date;
        }
        GregorianCalendar fixedDate = (GregorianCalendar) date.clone();
        fixedDate.add(Calendar.HOUR_OF_DAY, 24);
        return fixedDate;
    }

    /**
     * Always works on a clone; add true moves 24h forward, false 24h back.
     */
    public static GregorianCalendar adjust24h(GregorianCalendar date, boolean add) {
        GregorianCalendar fixedDate = (GregorianCalendar) date.clone();
        fixedDate.add(Calendar.HOUR_OF_DAY, add ? 24 : -24);
        return fixedDate;
    }

    /**
     * Checks that a duration period has valid start and end dates and that the end date is later than the start date.
     */
    public XBRLValidationReport validate() {
        XBRLValidationReport report = new XBRLValidationReport(getContainer());
        // Only start/end durations are checked; forever, instant and undefined periods yield an
        // empty report.
        if(getPeriodType()==PeriodType.DURATION && !isForever){
            if(!(pStart instanceof CalendarValue) || !(pEnd instanceof CalendarValue)){
                report.addException(new XBRLValidationExceptionDateInvalidPeriodDates(pStart, pEnd));
            } else if(getGregorianCalendarDate(XBRLPeriod.DATE_END).compareTo(getGregorianCalendarDate(XBRLPeriod.DATE_START)) <= 0){
                report.addException(new XBRLValidationExceptionDateDateEndIsEarlierThanDateStart(pStart, pEnd));
            }
        }
        return report;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
              return true;
        if (obj instanceof XBRLPeriod) {
            XBRLPeriod objPeriod = (XBRLPeriod) obj;

            if(!getPeriodType().equals(objPeriod.getPeriodType())) {
                return false;
            }

            PeriodType periodType = getPeriodType();

            if(PeriodType.DURATION.equals(periodType)) {
                if(isForever && objPeriod.isForever) {
                    return true;
                }
                if(isForever || objPeriod.isForever) {
                    // one is forever but the second one is not.
                    return false;
                }
                // Uses the shifted dates. An endDate of 2020-12-31 can therefore equal a dateTime
                // endDate of 2021-01-01T00:00:00 when both calendars also agree on zone and
                // settings, since GregorianCalendar.equals compares those too.
                if(getGregorianCalendarDate(DATE_START).equals(objPeriod.getGregorianCalendarDate(DATE_START))
                        && getGregorianCalendarDate(DATE_END).equals(objPeriod.getGregorianCalendarDate(DATE_END)))
                    return true;
            } else if(PeriodType.INSTANT.equals(periodType)) {
                if(getGregorianCalendarDate(DATE_INSTANT).equals(objPeriod.getGregorianCalendarDate(DATE_INSTANT))){
                    return true;
                }
            }
            // default result
            return false;
        }
        return false;
    }

    @Override
    public boolean s_equal2(Object other) {
        return equals(other);
    }

    @Override
    public int hashCode() {
        if(cachedHash != null) {
            return cachedHash;
        }

        // Hashes the same shifted dates that equals compares, so equal periods hash alike. The
        // value is cached until resetHash runs.
        int result = 1;
        if(isForever()){
            result = 31 * result + 1237;
        } else if(isInstant()){
            result = 31 * result + getGregorianCalendarDate(DATE_INSTANT).hashCode();
        } else {
            result = 31 * result + getGregorianCalendarDate(DATE_START).hashCode();
            result = 31 * result + getGregorianCalendarDate(DATE_END).hashCode();
        }
        cachedHash = result;
        // Marks the hash as computed, so setDate knows it must reset it after a change.
        bChangeHashEnabled = true;
        return cachedHash;
    }

    /**
     * The period is already its own XML node, so it is returned as it is.
     * @throws XBRLSerializationException
     */
    @Override
    public XMLFragment generateNode() throws XBRLSerializationException {
       return this;
    }
    
    public static String iso8601(GregorianCalendar dtv, boolean showTimeZone, boolean includeTime) {
        // Pattern grows with the flags: time and zone together give e.g.
        // 2021-01-06T00:00:00.000+01:00; XXX prints Z for a zero offset.
        StringBuilder sb = new StringBuilder("yyyy-MM-dd");
        if(includeTime)
            sb.append("'T'HH:mm:ss.SSS");
        if(showTimeZone)
            sb.append("XXX");
        
        SimpleDateFormat sdf;
        TimeZone timeZone = dtv.getTimeZone();
        // These two zone IDs format with Locale.ROOT; any other zone uses the default locale.
        if("LLL".equals(timeZone.getID()) || "GMT".equals(timeZone.getID()))
            sdf = new SimpleDateFormat(sb.toString(), Locale.ROOT);
        else
            sdf = new SimpleDateFormat(sb.toString());
        
        // Formats with the given calendar, so its zone and calendar system decide the printed
        // fields.
        sdf.setCalendar(dtv);
        return sdf.format(dtv.getTime());
    }

    public static GregorianCalendar iso8601(String dtv, boolean addDay) {
        DateTimeValue atomicValue;
        try {
            // Appends a midnight time, so only a bare date such as 2021-01-10 parses. A dateTime
            // input fails validation and yields null.
            atomicValue = (DateTimeValue) DateTimeValue.makeDateTimeValue(dtv + "T00:00:00.00000", new ConversionRules()).asAtomic();
        } catch (ValidationException e) {
            return null;
        }
        GregorianCalendar calendar = atomicValue.getCalendar();

        if(addDay)
            calendar = add24h(calendar, false);// for the xbrl period, the date has default time 24 hours!
        return calendar;
    }

    /**
     * Sets XBRL Period Date on the specified dateIndex properly parsing the parameter value. In details:<br/>
     * <ul>
     * <li>The value is parsed as a dateTime, or as a date if it is not a dateTime</li>
     * <li>Date metadata is stored in the internal variables pStart, pEnd or pInstant depending on the parameter dateIndex
     * <li>Date metadata is stored in the internal variables bStartShowsTimeZone, bEndShowsTimeZone or bInstantShowsTimeZone depending on the parameter dateIndex
     * <li>Child XMLFragment that represents the date metadata is modified according to the parsed date metadata. If there was no prior date metadata set of element inside the period a new element of startDate, endDate or instant is added as a child to the period node
     * </ul>
     * @param dateIndex Designates which date is about to be set for the period. Valid values are DATE_END, DATE_START or DATE_INSTANT
     * @param value The String that represents the date about to be set in the period. For instance: "1994-06-23T00:00:01.001+02:00"
     * @throws XBRLValidationException
     */
    public void setDate(final int dateIndex, final String value) throws XBRLValidationException {
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        try {
            switch(dateIndex) {
                case DATE_INSTANT:
                    setDateInstant(value);
                    break;
                case DATE_START:
                    setDateStart(value);
                    break;
                case DATE_END:
                    setDateEnd(value);
                    break;
            }
        } catch (XPathException e) {
            // Any parse failure, from either the dateTime or the date attempt, is reported as a
            // non-ISO 8601 value.
            throw new XBRLValidationExceptionDateIsNotValidISO8601(value);
        }
        // The hash is reset only when one was cached; an unknown dateIndex changes nothing but
        // still resets it.
        if(isChangeHashEnabled()) {
            resetHash();
        }
    }

    private void setDateInstant(final String value) throws XPathException {
        try {
            setPInstant((DateTimeValue) DateTimeValue.makeDateTimeValue(value, new ConversionRules()).asAtomic());
        } catch (ValidationException e) {
            setPInstant(new DateValue(value));
        }

        // updating the value in the DOM
        XMLFragment xInstant = getElementInstant();
        if(xInstant != null) {
            xInstant.setValue(value, pInstant.getPrimitiveType());
        } else {
            // no instant node yet, so any existing date nodes are dropped
            setChildren(null);
            addChild(getInstantNode());
        }
    }

    private void setDateStart(final String value) throws XPathException {
        try {
            setPStart((DateTimeValue) DateTimeValue.makeDateTimeValue(value, new ConversionRules()).asAtomic());
        } catch (ValidationException e) {
            setPStart(new DateValue(value));
        }

        // updating the value in the DOM
        XMLFragment xStartDate = getElementStartDate();
        if(xStartDate != null) {
            // The element keeps the caller's lexical string. A newly built node instead holds the
            // reformatted raw date.
            xStartDate.setValue(value, pStart.getPrimitiveType());
        } else {
            // no start node yet, so the other nodes are dropped except the end date

            // remember the endDate
            XMLFragment xEndDate = getElementEndDate();

            // delete the existing children
            setChildren(null);
            pInstant = null;

            // add the start date
            addChild(getStartNode());

            // add back the end date after the start date
            if(xEndDate != null) {
                addChild(xEndDate);
            }
        }
    }

    private void setDateEnd(final String value) throws XPathException {
        try {
            setPEnd((DateTimeValue) DateTimeValue.makeDateTimeValue(value, new ConversionRules()).asAtomic());
        } catch (ValidationException e) {
            setPEnd(new DateValue(value));
        }

        // updating the value in the DOM
        XMLFragment xEndDate = getElementEndDate();
        if(xEndDate != null) {
            xEndDate.setValue(value, pEnd.getPrimitiveType());
        } else {
            // remember the start Date
            XMLFragment xStartDate = getElementStartDate();

            // no end node yet, so the other nodes are dropped except the start date
            setChildren(null);
            pInstant = null;

            // The start is re-added first so the new endDate follows it.
            if(xStartDate != null) {
                addChild(xStartDate);
            }

            // add the end date after the start date
            addChild(getEndNode());
        }
    }

    private XMLFragment getStartNode() {
        XMLFragment xStartDate = new XMLFragment(getContainer(), "startDate", periodNode.getPrefix(), periodNode.getNamespaceURI());
        // Written from the parsed value via getRawDate, not the input string. A dateTime therefore
        // gets milliseconds, e.g. T10:00:00.000. pStart must already be set.
        xStartDate.setValue(getRawDate(DATE_START), pStart.getPrimitiveType());
        return xStartDate;
    }

    private XMLFragment getEndNode() {
        XMLFragment xEndDate = new XMLFragment(getContainer(), "endDate", periodNode.getPrefix(), periodNode.getNamespaceURI());
        xEndDate.setValue(getRawDate(DATE_END), pEnd.getPrimitiveType());
        return xEndDate;
    }

    private XMLFragment getInstantNode() {
        XMLFragment xInstant = new XMLFragment(getContainer(), "instant", periodNode.getPrefix(), periodNode.getNamespaceURI());
        xInstant.setValue(getRawDate(DATE_INSTANT), pInstant.getPrimitiveType());
        return xInstant;
    }

    
    public XBRLPeriod(DTSContainer container, GregorianCalendar dateInstant, boolean showTimeZone, boolean includeTime) {
       // Formats the calendar to text and parses it back, so includeTime decides whether a
       // dateTime or a date is stored.
       this(container, iso8601(dateInstant, showTimeZone, includeTime));
    }

    public XBRLPeriod(DTSContainer container, GregorianCalendar dateStart, GregorianCalendar dateEnd, boolean showTimeZone, boolean includeTime) {
       this(container, iso8601(dateStart, showTimeZone, includeTime), iso8601(dateEnd, showTimeZone, includeTime));
    }

    /**
     * FOREVER constructor
     *
     * @param container to be associated with this node
     */
    public XBRLPeriod(DTSContainer container, boolean forever) {
        super(container, periodNode);
        setTypeAnnotation(typeAnnotation);
        isForever = true;
        addForeverNode();
     }

    public void setForever() {
        bEndShowsTimeZone = false;
        bStartShowsTimeZone = false;
        bInstantShowsTimeZone = false;
        isForever = true;
        pEnd = null;
        pStart = null;
        pInstant = null;
        // remove the existing date nodes
        setChildren(null);
        addForeverNode();
        if(isChangeHashEnabled()) {
            resetHash();
        }
    }

    private void addForeverNode() {
        // <xbrli:period><xbrli:forever/></xbrli:period>
        XMLFragment xForever = new XMLFragment(getContainer(), "forever", periodNode.getPrefix(), periodNode.getNamespaceURI());
        addChild(xForever);
    }

    /**
     * DURATION constructor
     *
     * @param container to be associated with this node
     * @param dateStart period start
     * @param dateEnd period end
     */
    public XBRLPeriod(DTSContainer container, String dateStart, String dateEnd){
        super(container, periodNode);
        setTypeAnnotation(typeAnnotation);
        isForever = false;
        try {
            // Start is parsed and added before the end, so a bad start throws before the end is
            // tried and the node order is startDate, endDate.
            setPStart(getCalendarValue(dateStart.subSequence(0, dateStart.length())));

            addChild(getStartNode());
        } catch (XPathException e) {
            throw new XBRLRuntimeException(Messages.getString("XBRLPeriod.InvalidFormat"), new XBRLValidationExceptionDateIsNotValidISO8601(dateStart));
        }
        try {
            setPEnd(getCalendarValue(dateEnd.subSequence(0, dateEnd.length())));
            addChild(getEndNode());
        } catch (XPathException e) {
            throw new XBRLRuntimeException(Messages.getString("XBRLPeriod.InvalidFormat"), new XBRLValidationExceptionDateIsNotValidISO8601(dateEnd));
        }
     }
    /**
     * INSTANT constructor
     *
     * @param container to be associated with this node
     * @param dateInstant period instant
     */
    public XBRLPeriod(DTSContainer container, String dateInstant){
        super(container, periodNode);
        setTypeAnnotation(typeAnnotation);
        try {
            // setPInstant already clears the forever flag before the explicit assignment below.
            setPInstant(getCalendarValue(dateInstant.subSequence(0, dateInstant.length())));
            addChild(getInstantNode());
        } catch (XPathException e) {
            throw new XBRLRuntimeException(Messages.getString("XBRLPeriod.InvalidFormat"), new XBRLValidationExceptionDateIsNotValidISO8601(dateInstant));
        }
        isForever = false;
     }
    
    public Date getRawDateUtil(int dateIndex){
        // Raw value: date-only end and instant dates are not shifted here.
        return getRawGregorianCalendarDate(dateIndex).getTime();
    }

    private String toString2() {
        if(isForever()) {
            return Messages.getString("XBRLPeriodPeriodTypeForever");
        }
         if(isInstant()){
             return Messages.getString("XBRLPeriodPeriodTypeInstant") + ": " + getRawDate(XBRLPeriod.DATE_INSTANT);
         }
         return Messages.getString("XBRLPeriodPeriodTypeDuration")
                 + ": " + getRawDate(XBRLPeriod.DATE_START) + " : " + getRawDate(XBRLPeriod.DATE_END);
     }
    
    public String getLocalizedPeriodType() {
        return getLocalizedPeriodType(getPeriodType());
    }
    
    public static String getLocalizedPeriodType(XBRLItem.PeriodType periodType) {
        if(XBRLItem.PeriodType.INSTANT.equals(periodType)) {
                return Messages.getString("XBRLPeriodType.instant"); 
            } else if(XBRLItem.PeriodType.DURATION.equals(periodType)) {
                return Messages.getString("XBRLPeriodType.duration");
            } else {
                return Messages.getString("XBRLPeriodType.undefined");
            }
    }
    public boolean isHasDateAndTime() {
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        if (pInstant != null) {
            // An instant decides alone. For a duration, both dates must be set and one dateTime is
            // enough.
            return pInstant.getPrimitiveType().equals(BuiltInAtomicType.DATE_TIME);
        } else if (pEnd != null && pStart != null) {
            return pEnd.getPrimitiveType().equals(BuiltInAtomicType.DATE_TIME) || pStart.getPrimitiveType().equals(BuiltInAtomicType.DATE_TIME);
        }
        return false;
    }
    public boolean isHasTimeZone() {
        if(isForever == null) {// first demand for the period information
            readPeriod();
        }
        if (pInstant != null) {
            return bInstantShowsTimeZone;
        } else if (pEnd != null && pStart != null) {
            // For a duration, a zone on either date is enough; without an instant or both dates,
            // false.
            return bStartShowsTimeZone || bEndShowsTimeZone;
        }
        return false;
    }
}
