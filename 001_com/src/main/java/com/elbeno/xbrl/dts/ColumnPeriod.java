/*
 * Represents a period as a start and end GregorianCalendar, or as forever when both are absent,
 * and snaps XBRL periods and dates onto step-sized periods whose months are counted from the month
 * that boyManager.getBoyMonth() returns. Constructors that take a step code call normalizeStart
 * and normalizeEnd, then createInsideCps builds a tree of smaller sub-periods, which containsExcl
 * walks to tell whether a period fits this one but none of its sub-periods. toPeriod turns the
 * period back into an XBRLPeriod, and toString and the String constructor write and read a text
 * form. getBestFitDateStepOfTwoDates maps a duration's length to a step code, and three
 * comparators order periods by start, by end or by length.
 */
package com.elbeno.xbrl.dts;

import static java.util.Calendar.DATE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;

import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColumnPeriod {

	private static final Logger log = LogManager.getLogger(ColumnPeriod.class);

	/**
	 * Shared comparator instances; each compare method reads only its two arguments, so one
	 * instance can serve every sort.
	 */
	public static final ColumnPeriodStartComparator COLUMN_PERIOD_START_COMPARATOR = new ColumnPeriodStartComparator();
	public static final ColumnPeriodEndComparator COLUMN_PERIOD_END_COMPARATOR = new ColumnPeriodEndComparator();
	public static final ColumnPeriodDurationComparator COLUMN_PERIOD_DURATION_COMPARATOR = new ColumnPeriodDurationComparator();

	/**
	 * Bounds of the period; both null means forever, and an instant has both bounds equal under
	 * Calendar.equals. Some constructors share one calendar object between the two bounds.
	 */
	private GregorianCalendar pStart;
	private GregorianCalendar pEnd;

	private boolean isForever = false;

	/**
	 * Sub-periods filled by createInsideCps only in constructors that take a step code; null
	 * otherwise, which getInsideCPs turns into an empty array.
	 */
	private ColumnPeriod[] insideCps = null;

	/**
	 * Supplies the month offset for normalizeStart and normalizeEnd, which call getBoyMonth() on
	 * it, so normalizing needs it non-null.
	 */
	private HasBoySupport boyManager;

	/**
	 * Created lazily by getDataTypeFactory and reused for every Duration literal built in the
	 * static helpers.
	 */
	private static DatatypeFactory dataTypeFactory = null;

	/**
	 * Snaps one date to the step toDateStepCode, taking both bounds from that same date. For
	 * example, with an offset month of 0, code 2 on 15 May gives 1 May to 1 June. Sub-periods are
	 * then built from the new start.
	 */
	public ColumnPeriod(HasBoySupport boyManager, GregorianCalendar date,
			int toDateStepCode) {
		this.boyManager = boyManager;
		setStart(normalizeStart(date, toDateStepCode));
		setEnd(normalizeEnd(date, toDateStepCode));

		// Needs pStart set first, because the sub-periods chain onward from it.
		createInsideCps(toDateStepCode);
	}

	/**
	 * Builds a step-sized period from an XBRL period: forever stays forever, a duration is
	 * normalized from its start, and an instant is placed according to assumeInstantDate.
	 */
	public ColumnPeriod(HasBoySupport boyManager, XBRLPeriod period,
			int noDatestring, HandleDateStep.InstantMode assumeInstantDate) {
		// normalize it based on boy and requested dest step
		this.boyManager = boyManager;

		if (period.isForever()) {
			isForever = true;
			pStart = null;
			pEnd = null;
		} else if (period.isDuration()) {
			// Both bounds are normalized from the period's start date; the period's own
			// end date is not used.
			setStart(normalizeStart(period.getRawGregorianCalendarDate(XBRLPeriod.DATE_START),
					noDatestring));
			setEnd(normalizeEnd(period.getRawGregorianCalendarDate(XBRLPeriod.DATE_START),
					noDatestring));
		} else {
			// For instants the end is normalized first and the start is derived from a copy of
			// pEnd moved by InstanceExplorer.gcCloneAndAdd, so setEnd must run before setStart;
			// reversing the order would hand a null pEnd to that call.
			switch (assumeInstantDate) {
			case ANY:
			case EOP:
			case UNKNOWN:
				// ANY, EOP and UNKNOWN read the raw instant date, while BOP below reads it through
				// getGregorianCalendarDate.
				setEnd(normalizeEnd(period.getRawGregorianCalendarDate(XBRLPeriod.DATE_INSTANT),
						noDatestring));
				setStart(normalizeStart(InstanceExplorer.gcCloneAndAdd(pEnd,
						noDatestring, false), noDatestring));
				break;
			case BOP:
				setEnd(normalizeEnd(period.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT),
						noDatestring));
				setStart(normalizeStart(InstanceExplorer.gcCloneAndAdd(pEnd,
						noDatestring, false), noDatestring));
				break;
			// EPY ignores noDatestring and uses code 1 for both bounds.
			case EPY:
				setEnd(normalizeStart(period.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT), 1));
				setStart(normalizeStart(InstanceExplorer.gcCloneAndAdd(pEnd,
						1, false), 1));
				break;
			// Any other mode leaves both bounds unset without setting the forever flag.
			default:
				break;
			}

		}
		// Forever periods have no bounds to split, so sub-periods are only built for the other
		// kinds.
		if (!period.isForever()) {

			createInsideCps(noDatestring);
		}
	}

	/**
	 * Keeps the XBRL period's own dates without snapping them to a step, and builds no
	 * sub-periods. For an instant, start and end come from two separate getGregorianCalendarDate
	 * calls.
	 */
	public ColumnPeriod(HasBoySupport boyManager, XBRLPeriod period) {
		// no standard normalization for richer input period through aspect
		// model no deeper inside dts
		this.boyManager = boyManager;

		if (period.isForever()) {
			isForever = true;
			pStart = null;
			pEnd = null;
		} else if (period.isDuration()) {
			// dont normalize
			pStart = period.getGregorianCalendarDate(XBRLPeriod.DATE_START);
			// Lenient, so later set calls with out-of-range fields roll over instead of failing.
			pStart.setLenient(true);
			pEnd = period.getGregorianCalendarDate(XBRLPeriod.DATE_END);
			pEnd.setLenient(true);
		} else {
			pStart = period.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
			pStart.setLenient(true);
			pEnd = period.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
			pEnd.setLenient(true);
		}
	}

	/**
	 * Forever stays forever, and an instant becomes an instant at pEnd. A duration becomes an
	 * instant at its end for EOP, an instant at its start for BOP, and a duration for any other
	 * mode. Ends and BOP starts pass through XBRLPeriod.adjust24h with false.
	 */
	public XBRLPeriod toPeriod(DTSContainer model, HandleDateStep.InstantMode instantMode) {
		if (isForever()) {
			return new XBRLPeriod(model, true);
		}
		if (isDuration()) {
			switch (instantMode) {
			case EOP:
				return new XBRLPeriod(model, XBRLPeriod.adjust24h(pEnd, false),
						false, false);
			case BOP:
				return new XBRLPeriod(model,
						XBRLPeriod.adjust24h(pStart, false),
						false, false);
			default:

				return new XBRLPeriod(model, pStart, XBRLPeriod.adjust24h(pEnd,
						false), false, false);
			}
		}
		return new XBRLPeriod(model, XBRLPeriod.adjust24h(pEnd, false), false,
				false);
	}

	/**
	 * Behaves like the mode-taking overload with a mode other than EOP or BOP, so durations stay
	 * durations.
	 */
	public XBRLPeriod toPeriod(DTSContainer model) {
		if (isForever()) {
			return new XBRLPeriod(model, true);
		}
		if (isDuration()) {
			return new XBRLPeriod(model, pStart, XBRLPeriod.adjust24h(pEnd,
					false), false, false);
		}
		return new XBRLPeriod(model, XBRLPeriod.adjust24h(pEnd, false), false,
				false);
	}

	/**
	 * Takes the bounds as given, with no snapping and no sub-periods. Both null means forever, and
	 * if only one is null safeCheck fills it from the other, so the result is an instant.
	 */
	public ColumnPeriod(HasBoySupport boyManager, GregorianCalendar start,
			GregorianCalendar end) {

		this.boyManager = boyManager;

		isForever = (start == null) && (end == null);
		this.pStart = start;
		this.pEnd = end;
		safeCheck();
	}

	/**
	 * Date variant: each non-null Date is wrapped in a new calendar by TimeUtils before the same
	 * checks run.
	 */
	public ColumnPeriod(HasBoySupport boyManager, Date start, Date end) {
		this.boyManager = boyManager;
		isForever = (start == null) && (end == null);
		this.pStart = ((start == null) ? null : TimeUtils
				.newGregorianCalendar(start));
		this.pEnd = ((end == null) ? null : TimeUtils.newGregorianCalendar(end));
		safeCheck();

	}

	/**
	 * Uses the running application as the month-offset source when it implements HasBoySupport,
	 * and null otherwise; with null, normalizeStart and normalizeEnd cannot be used on the result.
	 */
	public ColumnPeriod(GregorianCalendar start, GregorianCalendar end) {
		this(
				(AppContext.getApplication() instanceof HasBoySupport) ? ((HasBoySupport) AppContext
						.getApplication()) : null, start, end);

	}

	public ColumnPeriod(Date start, Date end) {
		this(
				(AppContext.getApplication() instanceof HasBoySupport) ? ((HasBoySupport) AppContext
						.getApplication()) : null, start, end);
	}

	/**
	 * Turns a one-sided period into an instant by sharing the known calendar object for both
	 * bounds, so a change to one bound's calendar shows in the other.
	 */
	private void safeCheck() {

		if ((pStart != null) && (pEnd == null)) {
			pEnd = pStart;
		}
		if ((pEnd != null) && (pStart == null)) {
			pStart = pEnd;
		}

	}

	/**
	 * Re-snaps an existing period's start to the step toDate and does not use its end.
	 */
	public ColumnPeriod(HasBoySupport boyManager, ColumnPeriod columnPeriod,
			int toDate) {
		this(boyManager, columnPeriod.getStart(), toDate);
	}

	/**
	 * Parses the text written by toString. Text without the prefix leaves a period with null
	 * bounds that is not flagged forever. A date that fails to parse is skipped silently, and any
	 * bounds set before the failure are kept.
	 */
	public ColumnPeriod(String simpleString) {

		Object application = AppContext.getApplication();
		if (application instanceof HasBoySupport) {
			this.boyManager = (HasBoySupport) application;
		}

		final String prefix = "ColumnPeriod: ";
		if (!simpleString.startsWith(prefix)) {
			return;
		}

		String pureData = simpleString.substring(prefix.length());
		if (pureData.startsWith("Forever")) {
			isForever = true;
		} else if (pureData.startsWith("Instant: ")) {
			String dateData = pureData.substring("Instant: ".length());
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			// Uses the same zone as toString, so a written and re-read date keeps its instant.
			sdf.setTimeZone(TimeUtils.getNoTimeZoneTimeZone());
			try {
				Date parse = sdf.parse(dateData);
				GregorianCalendar c = TimeUtils.newGregorianCalendar();
				c.setTime(parse);
				pEnd = c;
				pStart = c;
			} catch (ParseException e) {
				// don't care
			}

		} else if (pureData.startsWith("Duration: from ")) {
			String dateData = pureData.substring("Duration: from ".length());
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			sdf.setTimeZone(TimeUtils.getNoTimeZoneTimeZone());
			try {
				// SimpleDateFormat.parse(String) stops after the first date and ignores the
				// trailing ' to ...', so the start is read from the front and the end from the
				// text after ' to '.
				Date parse = sdf.parse(dateData);
				GregorianCalendar c = TimeUtils.newGregorianCalendar();
				c.setTime(parse);
				pStart = c;
				parse = sdf.parse(dateData.substring(dateData.indexOf(" to ")
						+ " to ".length()));
				c = TimeUtils.newGregorianCalendar();
				c.setTime(parse);
				pEnd = c;
			} catch (ParseException e) {
				// don't care
			}
		}

	}

	/**
	 * Writes 'ColumnPeriod: ' followed by Forever, by 'Instant: ' and one date, or by 'Duration:
	 * from X to Y', with each date carrying milliseconds and a zone offset. A null bound is
	 * written as (null), which the String constructor cannot parse back.
	 */
	@Override
	public String toString() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		sdf.setTimeZone(TimeUtils.getNoTimeZoneTimeZone());
		StringBuilder sb = new StringBuilder();
		sb.append("ColumnPeriod: ");

		if (isForever()) {
			sb.append("Forever");
		} else if (isInstant()) {
			sb.append("Instant: ");
			if (pStart != null) {
				sb.append(sdf.format(pStart.getTime()));
			} else {
				sb.append("(null)");
			}
		} else {
			sb.append("Duration: from ");
			if (pStart != null) {
				sb.append(sdf.format(pStart.getTime()));
			} else {
				sb.append("(null)");
			}
			sb.append(" to ");
			if (pEnd != null) {
				sb.append(sdf.format(pEnd.getTime()));
			} else {
				sb.append("(null)");
			}
		}

		return sb.toString();
	}

	/**
	 * Builds an XBRLPeriod with no model only to read its friendly name.
	 */
	public String getStringColumnPeriodExtended() {
		return toPeriod(null)
				.getFriendlyName();
	}

	/**
	 * Splits this period into subColumns consecutive sub-periods that use the next step code in
	 * InstanceExplorer's list. Each child is constructed with that code and so splits itself
	 * again, and the recursion stops once the code's index reaches that of code 2.
	 */
	private void createInsideCps(int insideDateStep) {
		// build possible sub date step model

		int indexOfDateStepCode = InstanceExplorer
				.indexOfDateStepCode(insideDateStep);
		if (indexOfDateStepCode >= InstanceExplorer.indexOfDateStepCode(2)) {
			return;
		}

		int subColumns;
		subColumns = 2;
		// Code 19 splits into three sub-periods, -4 into one, and every other code that gets here
		// into two.
		if (insideDateStep == 19) {
			// quarter
			subColumns = 3;
		}
		if (insideDateStep == -4) {
			subColumns = 1;
		}
		insideCps = new ColumnPeriod[subColumns];
		// Each child starts where the previous one ends, so the children follow on from pStart
		// without gaps.
		GregorianCalendar iterCal = pStart;
		int nextDateStepCodeStep = InstanceExplorer.stepsCodeForIndex(indexOfDateStepCode + 1);

		for (int i = 0; i < subColumns; i++) {

			insideCps[i] = new ColumnPeriod(boyManager, iterCal,
					nextDateStepCodeStep);
			iterCal = insideCps[i].pEnd;
		}
	}

	/**
	 * Returns the start of the step-sized period that contains startDate. The month is first
	 * counted from the offset month: with offset 3, 15 Feb 2020 gives month -2, which wraps to
	 * month 10 of 2019. The result is built in a new lenient, purely Gregorian calendar in
	 * startDate's zone, so a month value of boy + month that is 12 or more rolls into the next
	 * year. In this example code 19 picks quarter start 9 and sets month 12 of 2019, which is 1
	 * Jan 2020, while code 1 gives 1 Apr 2019.
	 */
	public GregorianCalendar normalizeStart(GregorianCalendar startDate,
			int noDatestring) {

		GregorianCalendar result = new GregorianCalendar();
		// Cleared first because the set calls below leave milliseconds untouched. All other fields
		// start at the current time, and that is what a code outside the switch returns.
		result.set(MILLISECOND, 0);
		int firstPartYear;
		int firstPartMonth;
		int firstPartDate;
		int firstPartWeek;
		int firstPartHour;
		int firstPartMinute;
		int firstPartSecond;

		firstPartYear = startDate.get(YEAR);
		firstPartMonth = startDate.get(MONTH);
		firstPartDate = startDate.get(DATE);
		firstPartWeek = startDate.get(WEEK_OF_YEAR);
		firstPartHour = startDate.get(HOUR_OF_DAY);
		firstPartMinute = startDate.get(MINUTE);
		firstPartSecond = startDate.get(SECOND);
		result.setTimeZone(startDate.getTimeZone());
		result.setGregorianChange(new Date(Long.MIN_VALUE));

		int boy = boyManager.getBoyMonth();
		firstPartMonth -= boy;
		if (firstPartMonth < 0) {
			firstPartMonth += 12;
			firstPartYear--;
		}

		switch (noDatestring) {
		// Week steps count from 1 January of the date's calendar year, ignoring the offset month,
		// and move forward by WEEK_OF_YEAR minus one weeks.
		case 3:
			// week starts first day of year
			result.set(startDate.get(YEAR), 0, 1, 0, 0, 0);
			result.add(Calendar.WEEK_OF_YEAR, firstPartWeek - 1);
			break;
		case 10:

			result.set(firstPartYear, boy + firstPartMonth, firstPartDate,
					firstPartHour, 0, 0);
			break;
		case 2:

			result.set(firstPartYear, boy + firstPartMonth, 1, 0, 0, 0);
			break;
		// Offset months 0-5 map to the first half and 6-11 to the second, each half starting on
		// day 1.
		case 18:
			// semester
			result.set(firstPartYear, boy + (firstPartMonth > 5 ? 6 : 0), 1, 0,
					0, 0);
			break;
		case 19:
			// quarter

			int quarterFixup = firstPartMonth < 3 ? 0 : firstPartMonth < 6 ? 3
					: firstPartMonth < 9 ? 6 : 9;
			result.set(firstPartYear, boy + quarterFixup, 1, 0, 0, 0);
			break;

		// These codes keep the date to the second and only drop milliseconds.
		case -2:
		case -5:
		case 13:
			
			result.set(firstPartYear, boy + firstPartMonth, firstPartDate,
					firstPartHour, firstPartMinute, firstPartSecond);
			break;

		// These codes start on the first day of the offset month in the shifted year.
		case -4:
		case 0:
		case 1:
			result.set(firstPartYear, boy, 1, 0, 0, 0);
			break;

		case 5:

			result.set(firstPartYear, boy + firstPartMonth, firstPartDate, 0, 0,
					0);
			break;
		case 12:

			result.set(firstPartYear, boy + firstPartMonth, firstPartDate,
					firstPartHour, firstPartMinute, 0);
			break;

		}
		return result;
	}

	/**
	 * Rebuilds the start that normalizeStart finds and returns a clone of it moved by one step,
	 * which equals the start of the next step-sized period. In the normalizeStart example, code 19
	 * and code 1 both end on 1 Apr 2020.
	 */
	public GregorianCalendar normalizeEnd(GregorianCalendar startDate,
			int noDatestring) {

		int firstPartYear;
		int firstPartMonth;
		int firstPartDate;
		int firstPartWeek;
		int firstPartHour;
		int firstPartMinute;
		int firstPartSecond;

		GregorianCalendar normalizedStart = new GregorianCalendar();
		normalizedStart.setTimeZone(startDate.getTimeZone());
		normalizedStart.setGregorianChange(new Date(Long.MIN_VALUE));

		normalizedStart.set(MILLISECOND, 0);
		GregorianCalendar normalizedEnd = new GregorianCalendar();
		normalizedEnd.set(MILLISECOND, 0);
		normalizedEnd.setTimeZone(startDate.getTimeZone());
		normalizedEnd.setGregorianChange(new Date(Long.MIN_VALUE));
		firstPartYear = startDate.get(YEAR);

		firstPartMonth = startDate.get(MONTH);

		firstPartDate = startDate.get(DATE);
		firstPartWeek = startDate.get(WEEK_OF_YEAR);
		firstPartHour = startDate.get(HOUR_OF_DAY);
		firstPartMinute = startDate.get(MINUTE);
		firstPartSecond = startDate.get(SECOND);

		int boy = boyManager.getBoyMonth();
		firstPartMonth -= boy;
		if (firstPartMonth < 0) {
			firstPartMonth += 12;
			firstPartYear--;
		}
		switch (noDatestring) {
		case 3:
			// week starts first day of year
			normalizedStart.set(startDate.get(YEAR), 0, 1, 0, 0, 0);
			normalizedStart.add(Calendar.WEEK_OF_YEAR, firstPartWeek - 1);
			// The clone lets the end move while normalizedStart stays unchanged.
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case 10:

			normalizedStart.set(firstPartYear, boy + firstPartMonth,
					firstPartDate, firstPartHour, 0, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.HOUR_OF_DAY, 1);
			break;
		case 2:

			normalizedStart.set(firstPartYear, boy + firstPartMonth, 1, 0, 0, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.MONTH, 1);
			break;
		case 18:
			// semester

			normalizedStart.set(firstPartYear, boy + (firstPartMonth > 5 ? 6
					: 0), 1, 0, 0, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.MONTH, 6);
			break;
		case 19:
			// quarter

			int quarterFixup = firstPartMonth < 3 ? 0 : firstPartMonth < 6 ? 3
					: firstPartMonth < 9 ? 6 : 9;
			normalizedStart.set(firstPartYear, boy + quarterFixup, 1, 0, 0, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.MONTH, 3);
			break;

		case -2:
			// no date: end equals start
			normalizedStart.set(firstPartYear, boy + firstPartMonth,
					firstPartDate, firstPartHour, firstPartMinute,
					firstPartSecond);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			break;

		// Adds one second to the start.
		case -5:
		case 13:
			normalizedStart.set(firstPartYear, boy + firstPartMonth,
					firstPartDate, firstPartHour, firstPartMinute,
					firstPartSecond);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.SECOND, 1);
			break;

		case 0:
		case 1:
			// year
			normalizedStart.set(firstPartYear, boy, 1, 0, 0, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.YEAR, 1);
			break;

		// Adds nine months (12 - 3) to the start of the offset month, unlike the year case, which
		// adds a full year.
		case -4:
			normalizedStart.set(firstPartYear, boy, 1, 0, 0, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.MONTH, 12 - 3);
			break;
		case 5:

			normalizedStart.set(firstPartYear, boy + firstPartMonth,
					firstPartDate, 0, 0, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.DATE, 1);
			break;
		case 12:

			normalizedStart.set(firstPartYear, boy + firstPartMonth,
					firstPartDate, firstPartHour, firstPartMinute, 0);
			normalizedEnd = (GregorianCalendar) normalizedStart.clone();
			normalizedEnd.add(Calendar.MINUTE, 1);
			break;

		}
		// For a code outside the switch, normalizedEnd is still the current time with milliseconds
		// cleared.
		return normalizedEnd;

	}

	/**
	 * Sets the forever flag once both bounds are null; neither setter ever clears it.
	 */
	private void setStart(GregorianCalendar start) {

		pStart = start;
		if ((pStart == null) && (pEnd == null)) {
			isForever = true;
		}
	}

	private void setEnd(GregorianCalendar end) {
		pEnd = end;
		if ((pEnd == null) && (pStart == null)) {
			isForever = true;
		}
	}

	public GregorianCalendar getStart() {
		return pStart;
	}

	public GregorianCalendar getEnd() {
		return pEnd;
	}

	public HasBoySupport getBoySupport() {
		return boyManager;
	}

	/**
	 * Compares pEnd with the date cut to midnight by normalizeDate, so it matches only when pEnd
	 * itself falls at midnight of that day. A forever period has no end to compare.
	 */
	public boolean isEnd(GregorianCalendar date) {
		GregorianCalendar chekedDate = normalizeDate(date);
		return getEnd().compareTo(chekedDate) == 0;
	}

	/**
	 * A forever period matches only forever; an instant is checked against its single date and a
	 * duration against its end.
	 */
	public boolean isEnd(XBRLPeriod period) {
		if (period.isForever()) {
			return isForever();
		} else if (period.isInstant()) {
			return isEnd(period.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT));
		} else {
			return isEnd(period.getGregorianCalendarDate(XBRLPeriod.DATE_END));
		}
	}

	public boolean isStart(XBRLPeriod period) {
		if (period.isForever()) {
			return isForever();
		} else if (period.isInstant()) {
			return isStart(period.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT));
		} else {
			return isStart(period.getGregorianCalendarDate(XBRLPeriod.DATE_START));
		}
	}

	/**
	 * A period with both bounds null that is not flagged forever, such as one parsed from text
	 * without the prefix, counts as an instant. Otherwise both bounds must be equal under
	 * Calendar.equals, which also compares zone and calendar settings, not just the moment.
	 */
	public boolean isInstant() {
		if (isForever()) {
			return false;
		}
		if (pStart == null) {
			return pEnd == null;
		}
		return pStart.equals(pEnd);
	}

	/**
	 * Also true for a period whose start lies after its end, since the order of the bounds is not
	 * checked.
	 */
	public boolean isDuration() {
		// better check against forever
		return ((!isInstant()) && (!isForever()));
	}

	public boolean isStart(GregorianCalendar date) {
		GregorianCalendar chekedDate = normalizeDate(date);
		return getStart().compareTo(chekedDate) == 0;
	}

	/**
	 * Hashes the millisecond values of both bounds, using 0 for a null bound, which matches
	 * equals; two calendars in different zones at the same moment hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		Long endHash = pEnd == null ? 0L : pEnd.getTimeInMillis();
		Long startHash = pStart == null ? 0L : pStart.getTimeInMillis();
		result = prime * result + endHash.hashCode();
		result = prime * result + startHash.hashCode();
		return result;
	}

	/**
	 * Compares bounds by millisecond value. Forever periods have null bounds, so two of them are
	 * equal through the null checks.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ColumnPeriod))
			return false;
		ColumnPeriod other = (ColumnPeriod) obj;

		if (isForever) {
			if (!other.isForever) {
				return false;
			}
		}
		if (pEnd == null) {
			if (other.pEnd != null)
				return false;
		} else if (other.pEnd == null) {
			return false;
		} else if (!(pEnd.getTimeInMillis() == other.pEnd.getTimeInMillis())) {
			return false;
		}
		if (pStart == null) {
			if (other.pStart != null)
				return false;
		} else if (other.pStart == null) {
			return false;
		} else if (!(pStart.getTimeInMillis() == other.pStart
				.getTimeInMillis())) {
			return false;
		}

		return true;
	}

	/**
	 * An overload, not an override of Object.equals. It compares against an XBRL period of the
	 * same kind, by the millisecond value of the instant or of both start and end, and returns
	 * false when the kinds differ.
	 */
	public boolean equals(XBRLPeriod period) {
		if (isInstant() && period.isInstant()) {
			return pEnd.getTimeInMillis() == period.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)
					.getTimeInMillis();
		} else if (isForever() && period.isForever()) {
			return true;
		}
		if (isDuration() && period.isDuration()) {
			return (pStart.getTimeInMillis() == period
					.getGregorianCalendarDate(XBRLPeriod.DATE_START).getTimeInMillis())
					&& (pEnd.getTimeInMillis() == period
							.getGregorianCalendarDate(XBRLPeriod.DATE_END).getTimeInMillis());
		}
		return false;
	}

	public String getStringColumnPeriod() {
		return getStringColumnPeriod(true);
	}

	/**
	 * Forever returns the word itself. An instant is formatted with code -2, using its end for
	 * both dates, and a duration uses the code that getBestFitDateStep picks. The end goes through
	 * XBRLPeriod.adjust24h, except for an instant when includeExactTime is false.
	 */
	public String getStringColumnPeriod(boolean includeExactTime) {
		if (isForever) {
			return "Forever";
		}
		GregorianCalendar start = getStart();
		GregorianCalendar end24;
		if (isInstant() && !includeExactTime) {
			end24 = getEnd();
		} else {
			end24 = XBRLPeriod.adjust24h(getEnd(), false);
		}
		if (isInstant()) {
			return InstanceExplorer.getStringOfDateStep(end24, end24, -2);
		} else {
			return InstanceExplorer.getStringOfDateStep(start, end24,
					getBestFitDateStep());
		}
	}

	public boolean isForever() {
		return isForever;
	}

	// used for checking if contains even vector in full (inside columnPeriods!!
	// since vector itself not alway inside this pses columnPeriod if basic mode
	// and parent-child)
	public boolean containsExcl(XBRLPeriod period) {
		// Returns true when the period's normalized dates fall within this one and no sub-period
		// at any depth also holds them. Each sub-period's containsExcl2 result is added to
		// results, and containsExcl2 recurses into its own children, so one true anywhere in the
		// tree gives false; the set holds at most two values. Instants are checked against the
		// bounds only, with no sub-period test.
		if (period.isForever()) {
			return isForever();
		} else if (period.isInstant()) {
			return insideBoundaries(normalizeDate(period
					.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)));
		}
		GregorianCalendar start = normalizeDate(period
				.getGregorianCalendarDate(XBRLPeriod.DATE_START));
		GregorianCalendar end = normalizeDate(period.getGregorianCalendarDate(XBRLPeriod.DATE_END));

		if (!insideBoundaries(start)) {
			return false;
		}
		if (!insideBoundaries(end)) {
			return false;
		}

		HashSet<Boolean> results = new HashSet<Boolean>();

		insideChildrenBoundaries(period, results);

		for (Boolean boolean1 : results) {
			if (boolean1) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Adds one entry per direct sub-period; an empty array from getInsideCPs adds nothing.
	 */
	private void insideChildrenBoundaries(XBRLPeriod period,
			HashSet<Boolean> results) {
		for (ColumnPeriod columnPeriod : getInsideCPs()) {

			results.add(columnPeriod.containsExcl2(period, results));
		}
	}

	/**
	 * Runs the same bounds test as containsExcl, but returns true as soon as the dates fit and
	 * leaves the results of deeper levels in the shared set.
	 */
	private boolean containsExcl2(XBRLPeriod period, HashSet<Boolean> results) {
		if (period.isForever()) {
			return isForever();
		} else if (period.isInstant()) {
			return insideBoundaries(normalizeDate(period
					.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)));
		}
		GregorianCalendar start = normalizeDate(period
				.getGregorianCalendarDate(XBRLPeriod.DATE_START));
		GregorianCalendar end = normalizeDate(period.getGregorianCalendarDate(XBRLPeriod.DATE_END));

		if (!insideBoundaries(start)) {
			return false;
		}
		if (!insideBoundaries(end)) {
			return false;
		}

		insideChildrenBoundaries(period, results);
		return true;

	}

	/**
	 * Inclusive test: true when the period's normalized start and end, or its instant, lie within
	 * the bounds, whatever the sub-periods hold. Forever contains only forever here, although
	 * insideBoundaries accepts any date for a forever period.
	 */
	public boolean containsIncl(XBRLPeriod period) {

		if (period.isForever()) {
			return isForever();
		} else if (period.isInstant()) {
			return insideBoundaries(normalizeDate(period
					.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)));
		}
		GregorianCalendar start = normalizeDate(period
				.getGregorianCalendarDate(XBRLPeriod.DATE_START));
		GregorianCalendar end = normalizeDate(period.getGregorianCalendarDate(XBRLPeriod.DATE_END));

		return insideBoundaries(start) && insideBoundaries(end);

	}

	private ColumnPeriod[] getInsideCPs() {

		if (insideCps == null) {
			// periods built without a date step have no inside cps
			return new ColumnPeriod[0];
		}
		return insideCps;
	}

	/**
	 * Both ends are inclusive and compared by millisecond value; a forever period accepts every
	 * date.
	 */
	private boolean insideBoundaries(GregorianCalendar date) {
		if (isForever()) {
			return true;
		}
		return getStart().compareTo(date) <= 0
				&& date.compareTo(getEnd()) <= 0;
	}

	/**
	 * The time of day is dropped first, so any moment on a day whose midnight lies within the
	 * bounds counts.
	 */
	public boolean containsDate(GregorianCalendar dateToCheck) {
		return insideBoundaries(normalizeDate(dateToCheck));
	}

	/**
	 * Derived from the current bounds, not from any step code the period was built with.
	 */
	public int getBestFitDateStep() {
		// create bestfit
		return getBestFitDateStepOfTwoDates(pStart, pEnd);
	}

	/**
	 * Forever maps to 0 and an instant to the caller's fixed code; durations go through the
	 * length-based mapping.
	 */
	public static int getBestFitDateStep(XBRLPeriod period,
			int fixedInstantDateStep) {
		if (period.isForever()) {
			return 0;
		} else if (period.isInstant()) {
			return fixedInstantDateStep;
		}
		return getBestFitDateStepOfTwoDates(
				period.getGregorianCalendarDate(XBRLPeriod.DATE_START),
				period.getGregorianCalendarDate(XBRLPeriod.DATE_END));
	}

	/**
	 * returns smallest fit dateStep for given start end end of date duration
	 * 
	 * @param beginIncl
	 *            start of duration
	 * @param endIncl
	 *            END OF duration
	 * @return the date step code, 0 if no duration can be calculated
	 */
	public static int getBestFitDateStepOfTwoDates(GregorianCalendar beginIncl,
			GregorianCalendar endIncl) {
		// Thresholds are checked from the shortest up. Zero gives -2, under a minute 13, under an
		// hour 12, under a day 10, and under a month 5. Above that, exactly 1, 3, 6, 9 and 12
		// months give 2, 19, 18, -4 and 1, and any other length gives -5. Exactly means neither
		// shorter nor longer under Duration's partial order, so a length that compares as
		// indeterminate with a boundary also lands in that branch.
		Duration duration = TimeUtils.calculateDuration(beginIncl, endIncl);
		// A null duration from TimeUtils maps to 0, the same code used for forever.
		if (duration == null) {
			return 0;
		}

		// same PSES

		if (duration.compare(getDataTypeFactory().newDuration(
				"P0Y0M0DT0H0M0S")) == 0) {
			return -2;
		}

		// LESS THAN A MINUTE

		else if (duration.isShorterThan(getDataTypeFactory().newDuration(
				"PT1M"))) {
			return 13;
		}

		// LESS THAN AN HOUR

		else if (duration.isShorterThan(getDataTypeFactory().newDuration("PT1H"))) {
			return 12;
		}

		// LESS THAN A DAY

		else if (duration.isShorterThan(getDataTypeFactory().newDuration("P1D"))) {
			return 10;
		}

		// ONE COLUMN REPRESENTS "MONTH OR LESS" AND CAN BE SPLIT INTO DAYS

		else if (duration.isShorterThan(getDataTypeFactory().newDuration("P1M"))) {
			return 5;
		}

		// MORE THAN A MONTH

		else if (duration.isLongerThan(getDataTypeFactory().newDuration("P1M"))) {
			// 1-3 MONTHS

			if (duration.isShorterThan(getDataTypeFactory().newDuration("P3M"))) {

				return -5;
			}
			// more than 3 months
			else if (duration.isLongerThan(getDataTypeFactory().newDuration(
					"P3M"))) {
				// 3-6 months

				if (duration.isShorterThan(getDataTypeFactory().newDuration(
						"P6M"))) {

					return -5;
				}
				// more than 6 months
				else if (duration.isLongerThan(getDataTypeFactory().newDuration(
						"P6M"))) {
					// 6-9 Months

					if (duration.isShorterThan(getDataTypeFactory()
							.newDuration("P9M"))) {

						return -5;

					} else if (duration.isLongerThan(getDataTypeFactory()
							.newDuration("P9M"))) {

						// more than 9 months
						if (duration.isShorterThan(getDataTypeFactory()
								.newDuration("P1Y"))) {

							return -5;

						} else if (duration.isLongerThan(getDataTypeFactory()
								.newDuration("P1Y"))) {

							// more than 1 year

							return -5;

						} else {

							// exactly 1 year
							return 1;
						}
					} else {

						// exactly 9 months

						return -4;
					}
				} else {
					// exactly 6 months

					return 18;
				}

			} else {
				// exactly 3 months
				return 19;
			}
		} else {
			// exactly one month

			return 2;
		}
	}

	/**
	 * Computed fresh on each call from the current bounds.
	 */
	public Duration getDuration() {
		return TimeUtils.calculateDuration(pStart, pEnd);
	}

	/**
	 * Creates the shared factory on first use; a configuration failure comes out as an unchecked
	 * RuntimeException.
	 */
	private static DatatypeFactory getDataTypeFactory() {

		if (dataTypeFactory == null) {

			try {
				dataTypeFactory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
		return dataTypeFactory;
	}

	/**
	 * Prints one count and unit for the step code maxPrecisionDateStep after checking that the
	 * duration reaches at least one unit; below that it throws NotRepresentableDurationException,
	 * and an unlisted code yields an empty string. Only one Duration field is read, so P6M with
	 * code 18 gives '1 semester', P9M with code 19 gives '3 quarters', and P1Y2M with code 2 gives
	 * '2 months'.
	 */
	public static String getStringRepresentationOfDuration(Duration duration,
			int maxPrecisionDateStep) throws NotRepresentableDurationException {
		StringBuilder sb = new StringBuilder();

		if (maxPrecisionDateStep == 1) {
			if (duration.isShorterThan(getDataTypeFactory().newDuration("P1Y"))) {
				throw new NotRepresentableDurationException();
			} else {
				// Years come from the years field alone; a count above 1 gets a plural s.
				int years = duration.getYears();
				sb.append(years);
				sb.append(" ");
				sb.append("year");
				if (years > 1) {
					sb.append("s");
				}
			}
		} else if (maxPrecisionDateStep == 18) {

			if (duration.isShorterThan(getDataTypeFactory()
					.newDuration("P6M"))) {
				throw new NotRepresentableDurationException();
			} else {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				// Integer division, so 8 months give 1 semester.
				int semesters = duration.getMonths() / 6;
				sb.append(semesters);
				sb.append(" ");
				sb.append("semester");
				if (semesters > 1) {
					sb.append("s");
				}
			}
		} else if (maxPrecisionDateStep == 19) {

			if (duration.isShorterThan(getDataTypeFactory()
					.newDuration("P3M"))) {
				throw new NotRepresentableDurationException();
			} else {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				int quarters = duration.getMonths() / 3;
				sb.append(quarters);
				sb.append(" ");
				sb.append("quarter");
				if (quarters > 1) {
					sb.append("s");
				}
			}
		} else if (maxPrecisionDateStep == 2) {

			if (duration.isShorterThan(getDataTypeFactory().newDuration("P1M"))) {
				throw new NotRepresentableDurationException();
			} else {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				int months = duration.getMonths();
				sb.append(months);
				sb.append(" ");
				sb.append("month");
				if (months > 1) {
					sb.append("s");
				}
			}
		} else if (maxPrecisionDateStep == 5) {
			
			if (duration.isShorterThan(getDataTypeFactory().newDuration("P1D"))) {
				throw new NotRepresentableDurationException();
			}

			else {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				int days = duration.getDays();
				sb.append(days);
				sb.append(" ");
				sb.append("day");
				if (days > 1) {
					sb.append("s");
				}
			}
		} else if (maxPrecisionDateStep == 10) {

			if (duration.isShorterThan(getDataTypeFactory().newDuration("PT1H"))) {
				throw new NotRepresentableDurationException();
			}

			else {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				int hours = duration.getHours();
				sb.append(hours);
				sb.append(" ");
				sb.append("hour");
				if (hours > 1) {
					sb.append("s");
				}
			}
		} else if (maxPrecisionDateStep == 12) {

			if (duration.isShorterThan(getDataTypeFactory().newDuration("PT1M"))) {
				throw new NotRepresentableDurationException();
			}

			else {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				int minutes = duration.getMinutes();
				sb.append(minutes);
				sb.append(" ");
				sb.append("minute");
				if (minutes > 1) {
					sb.append("s");
				}
			}
		} else if (maxPrecisionDateStep == 13) {

			if (duration.isShorterThan(getDataTypeFactory().newDuration("PT1S"))) {
				throw new NotRepresentableDurationException();
			}

			else {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				int seconds = duration.getSeconds();
				sb.append(seconds);
				sb.append(" ");
				sb.append("second");
				if (seconds > 1) {
					sb.append("s");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns midnight of the same calendar day in middleDate's zone. Setting the millis to 0
	 * first clears the milliseconds, which the six-field set leaves unchanged.
	 */
	public GregorianCalendar normalizeDate(GregorianCalendar middleDate) {

		GregorianCalendar result = new GregorianCalendar();
		result.setTimeZone(middleDate.getTimeZone());
		result.setGregorianChange(new Date(Long.MIN_VALUE));
		result.setTimeInMillis(0l);
		result.set(middleDate.get(YEAR), middleDate.get(MONTH),
				middleDate.get(DATE), 0, 0, 0);

		return result;
	}

	/**
	 * Puts later starts first and forever before everything else. At equal starts a duration comes
	 * before an instant, because the later end wins. Of two durations, the longer comes first, and
	 * lengths that compare as indeterminate (value 2) also return -1.
	 */
	public static class ColumnPeriodStartComparator implements
			Comparator<ColumnPeriod> {

		@Override
		public int compare(ColumnPeriod cp1, ColumnPeriod cp2) {

			if (cp1.isInstant() && cp2.isInstant()) {

				return cp2.pStart.compareTo(cp1.pStart);
			}
			if (cp1.isDuration() && cp2.isInstant()) {
				if (cp2.pStart.equals(cp1.pStart)) {
					return cp2.pEnd.compareTo(cp1.pEnd);
				}
				return cp2.pStart.compareTo(cp1.pStart);

			}
			if (cp1.isInstant() && cp2.isDuration()) {
				if (cp2.pStart.equals(cp1.pStart)) {
					return cp2.pEnd.compareTo(cp1.pEnd);
				}
				return cp2.pStart.compareTo(cp1.pStart);

			}
			if (cp1.isForever() && cp2.isInstant()) {
				return -1;

			}
			if (cp1.isDuration() && cp2.isDuration()) {
				if (cp2.pStart.equals(cp1.pStart)) {

					switch (cp1.getDuration().compare(cp2.getDuration())) {
					case 0:
						return 0;
					case 2:
						return -1;
					case -1:
						return 1;
					case 1:
						return -1;
					}

					return 0;
				}
				return cp2.pStart.compareTo(cp1.pStart);
			}
			if (cp1.isForever() && cp2.isDuration()) {
				return -1;

			}
			if (cp1.isInstant() && cp2.isForever()) {
				return 1;

			}
			if (cp1.isDuration() && cp2.isForever()) {
				return 1;

			}
			if (cp1.isForever() && cp2.isForever()) {

				return 0;
			}
			return 0;
		}
	}

	/**
	 * Puts later ends first and forever after everything else. At equal ends an instant comes
	 * before a duration, because the later start wins. Of two durations, the shorter comes first,
	 * and an indeterminate length comparison returns 1.
	 */
	public static class ColumnPeriodEndComparator implements
			Comparator<ColumnPeriod> {

		@Override
		public int compare(ColumnPeriod cp1, ColumnPeriod cp2) {

			if (cp1.isInstant() && cp2.isInstant()) {

				return cp2.pEnd.compareTo(cp1.pEnd);
			}
			if (cp1.isDuration() && cp2.isInstant()) {
				if (cp2.pEnd.equals(cp1.pEnd)) {
					return cp2.pStart.compareTo(cp1.pStart);
				}
				return cp2.pEnd.compareTo(cp1.pEnd);

			}
			if (cp1.isInstant() && cp2.isDuration()) {
				if (cp2.pEnd.equals(cp1.pEnd)) {
					return cp2.pStart.compareTo(cp1.pStart);
				}
				return (cp2.pEnd.compareTo(cp1.pEnd));

			}
			if (cp1.isForever() && cp2.isInstant()) {
				return 1;

			}
			if (cp1.isDuration() && cp2.isDuration()) {
				if (cp2.pEnd.equals(cp1.pEnd)) {

					switch (cp1.getDuration().compare(cp2.getDuration())) {
					case 0:
						return 0;
					case 2:
						return 1;
					case -1:
						return -1;
					case 1:
						return 1;
					}

					return 0;
				}
				return (cp2.pEnd.compareTo(cp1.pEnd));
			}
			if (cp1.isForever() && cp2.isDuration()) {
				return 1;

			}
			if (cp1.isInstant() && cp2.isForever()) {
				return -1;

			}
			if (cp1.isDuration() && cp2.isForever()) {
				return -1;

			}
			if (cp1.isForever() && cp2.isForever()) {

				return 0;
			}
			return 0;
		}

	}

	/**
	 * Orders by length, longest first, with forever last and equal to any other forever. An
	 * indeterminate comparison, or any result not matched, returns 1, which places cp1 after cp2.
	 */
	public static class ColumnPeriodDurationComparator implements
			Comparator<ColumnPeriod> {

		@Override
		public int compare(final ColumnPeriod cp1, final ColumnPeriod cp2) {

			if (cp1.isForever && cp2.isForever) {

				// two forever periods are treated as equal
				if (cp1 == cp2) {
					return 0;
				} else {
					return 0;
				}
			}
			if (cp1.isForever) {
				return 1;
			}
			if (cp2.isForever) {
				return -1;
			}
			switch (cp2.getDuration().compare(cp1.getDuration())) {
			case DatatypeConstants.LESSER:
				return -1;
			case DatatypeConstants.EQUAL:
				return 0;
			case DatatypeConstants.GREATER:
				return 1;

			case DatatypeConstants.INDETERMINATE:
				return 1;

			}

			return 1;
		}
	}

}
