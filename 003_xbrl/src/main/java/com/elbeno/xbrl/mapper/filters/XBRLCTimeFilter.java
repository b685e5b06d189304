package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.TimeUtils;

import java.util.GregorianCalendar;
import java.util.NoSuchElementException;

import javax.xml.datatype.Duration;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DurationValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * represents a filter that applies to the time period associated with a fact
 *
 * @see XBRLFacetFilter
 */
public class XBRLCTimeFilter implements XBRLFacetFilter {
    private static Logger log = LogManager.getLogger(XBRLCTimeFilter.class);

    /**
     * End date (index 2) of the period the context has matched to this filter, or null when there
     * is none. sameEndDate references read it.
     */
    public GregorianCalendar getDateEnd(XBRLFilterContext ctx) {
        XBRLPeriod p = ctx.matches(this);
        if (p != null)
            return p.getGregorianCalendarDate(XBRLPeriod.DATE_END);
        return null;
    }

    /**
     * Start date (index 1) of the period the context has matched to this filter, read with the raw
     * accessor, or null when there is none. sameStartDate references read it.
     */
    public GregorianCalendar getDateStart(XBRLFilterContext ctx) {
        XBRLPeriod p = ctx.matches(this);
        if (p != null)
            return p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START);
        return null;
    }

    /**
     * Instant date (index 0) of the period the context has matched to this filter, or null when
     * there is none. sameInstant references read it.
     */
    public GregorianCalendar getDateInstant(XBRLFilterContext ctx) {
        XBRLPeriod p = ctx.matches(this);
        if (p != null) {
            return p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
        }
        return null;
    }

    /**
     * Tells a sub-filter which boundary of a duration period it constrains. Start compares against
     * the period's date at index 1 and End against index 2.
     */
    public enum TimeFilterPosition {Start, End}

    private String id = null;
    private TimeFilter instantFilter = null;
    private TimeFilter startFilter = null;
    private TimeFilter endFilter = null;
    private DurationFilter durationFilter = null;

    /**
     * All sub-filter fields start null. Each constructor that calls this one fills either the
     * instant slot or all three duration slots.
     */
    private XBRLCTimeFilter(String id) {
        this.id = id;
    }

    /**
     * The sub-filter passed in may have been built with no parent. setParent binds it here, which
     * matches relies on, because every sub-filter reads parent.isInstant() or parent.isDuration().
     * A null argument fails at setParent.
     */
    public XBRLCTimeFilter(String id, TimeFilter i) {
        this(id);
        instantFilter = i;
        instantFilter.setParent(this);
    }

    /**
     * All three parts are required, since createFilterNode writes each of them for a duration
     * filter. Each one is bound to this filter as its parent.
     */
    public XBRLCTimeFilter(String id,DurationFilter duration,TimeFilter start,TimeFilter end) {
        this(id);
        durationFilter = duration;
        durationFilter.setParent(this);
        startFilter = start;
        startFilter.setParent(this);
        endFilter = end;
        endFilter.setParent(this);
    }


    private XBRLCTimeFilter(String id,XdmNode child,XPathCompiler xpath) throws LoaderException {
        this(id);
        // An instant is compiled with position Start. Instant sub-filters test parent.isInstant()
        // first and then never read the position.
        instantFilter = TimeFilter.compileTimeFilter(child, xpath, this, TimeFilterPosition.Start);
    }

    private XBRLCTimeFilter(String id,XdmNode duration,XdmNode start,XdmNode end,XPathCompiler xpath) throws LoaderException {
        this(id);
        durationFilter = DurationFilter.compileDuration(duration,xpath,this);
        startFilter = TimeFilter.compileTimeFilter(start,xpath,this,TimeFilterPosition.Start);
        endFilter = TimeFilter.compileTimeFilter(end,xpath,this,TimeFilterPosition.End);
    }

    public boolean isDuration() {
        return (durationFilter != null);
    }

    public boolean isInstant() {
        return (instantFilter != null);
    }

    /**
     * Every constraint that is present must hold, while an absent (null) one places no limit.
     * Evaluation stops at the first constraint that fails.
     */
    @Override
    public boolean matches(XBRLFact entity, XBRLFilterContext context) {
        return (instantFilter == null || instantFilter.matches(entity,context)) &&
                (durationFilter == null || durationFilter.matches(entity,context)) &&
                (startFilter == null || startFilter.matches(entity,context)) &&
                (endFilter == null || endFilter.matches(entity,context));
    }

    public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
        return (instantFilter == null || instantFilter.matches(p,context)) &&
               (durationFilter == null || durationFilter.matches(p,context)) &&
               (startFilter == null || startFilter.matches(p,context)) &&
               (endFilter == null || endFilter.matches(p,context));
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
        // The id attribute is written only when one is set. The element names used here and in the
        // sub-filters are the ones compileFilter, compileTimeFilter and compileDuration read back.
        XMLFragment timeFilter = new XMLFragment(container,"cTimeFilter", MapNamespaceResolver.loaderNs);
        if (id != null)
            timeFilter.addAttribute("id",id);
        if (instantFilter != null) {
            XMLFragment instant = new XMLFragment(container,"instant", MapNamespaceResolver.loaderNs);
            instant.addChild(instantFilter.createFilterNode(container));
            timeFilter.addChild(instant);
        } else {
            XMLFragment duration = new XMLFragment(container,"duration", MapNamespaceResolver.loaderNs);
            duration.addChild(durationFilter.createFilterNode(container));
            duration.addChild(startFilter.createFilterNode(container));
            duration.addChild(endFilter.createFilterNode(container));
            timeFilter.addChild(duration);
        }
        return timeFilter;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Builds a filter from a cTimeFilter element. The element has either an instant child holding
     * one time sub-filter, or a duration child holding a duration, a start and an end sub-filter.
     * For example, a duration child containing longest, oldest and latest keeps periods of the
     * context's longest length, oldest start and latest end. Throws LoaderException when neither
     * child is present.
     */
    public static XBRLFacetFilter compileFilter(XdmNode filter,XPathCompiler xpath) throws LoaderException {
        String id = filter.getAttributeValue(new QName("id"));
        XdmSequenceIterator duration = filter.axisIterator(Axis.CHILD, new QName(MapNamespaceResolver.loaderNs,"duration"));
        XdmSequenceIterator instant = filter.axisIterator(Axis.CHILD,new QName(MapNamespaceResolver.loaderNs,"instant"));
        try {
            // An instant child wins when both instant and duration children are present; the
            // duration child is then ignored.
            if (instant.hasNext()) {
                XdmNode instantnode = (XdmNode)instant.next();
                XdmSequenceIterator instantit = instantnode.axisIterator(Axis.CHILD);
                // Only the first element child of instant is used, and any further children are
                // not read.
                return new XBRLCTimeFilter(id,nextElementNode(instantit),xpath);
            } else if (duration.hasNext()) {
                XdmNode durationnode = (XdmNode)duration.next();
                XdmSequenceIterator durationit = durationnode.axisIterator(Axis.CHILD);
                // The three calls consume the same iterator, so the element children must appear
                // in the order duration, start, end. createFilterNode writes them in that same
                // order.
                return new XBRLCTimeFilter(id,nextElementNode(durationit),nextElementNode(durationit),nextElementNode(durationit),xpath);
            } else {
                throw new LoaderException("cTimeFilter requires either duration or instant child elements");
            }
        } catch(NoSuchElementException e) {
            throw new LoaderException("cTimeFilter is not well constructed",e);
        }
    }

    /**
     * Advances the shared iterator past text, comments and other non-element items. Successive
     * calls on one iterator therefore return successive element children. Throws
     * NoSuchElementException once the children run out.
     */
    private static XdmNode nextElementNode(XdmSequenceIterator filter) {
        while (filter.hasNext()) {
            XdmItem item = filter.next();
            if (item instanceof XdmNode) {
                XdmNode open = (XdmNode)item;
                if (open.getNodeKind() == XdmNodeKind.ELEMENT) {
                    return open;
                }
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Constraint on one date of a period: the instant, or the start or end of a duration. Each
     * instance keeps a back reference to the enclosing filter, and that filter's kind decides
     * which date is compared.
     */
    public abstract static class TimeFilter implements XBRLFacetFilter {
        protected XBRLCTimeFilter parent;

        protected TimeFilter(XBRLCTimeFilter parent) {
            this.parent = parent;
        }

        /**
         * Maps the element's local name to a sub-filter; the namespace is not checked here. An
         * unrecognised name yields null, which the enclosing matches treats as no constraint.
         */
        private static TimeFilter compileTimeFilter(XdmNode filter,XPathCompiler xpath,XBRLCTimeFilter parent,TimeFilterPosition position) throws LoaderException {
            String cursearch = filter.getNodeName().getLocalName();
            if ("latest".equals(cursearch)) {
                return new XBRLCTimeLatestFilter(parent,position);
            } else if ("oldest".equals(cursearch)) {
                return new XBRLCTimeOldestFilter(parent,position);
            } else if ("date".equals(cursearch)) {
                return new XBRLCTimeDateFilter(parent,position,filter);
            } else if ("sameInstant".equals(cursearch)) {
                return new XBRLCTimeSameInstantFilter(parent,position,filter,xpath);
            } else if ("sameStartDate".equals(cursearch)) {
                return new XBRLCTimeSameStartFilter(parent,position,filter,xpath);
            } else if ("sameEndDate".equals(cursearch)) {
                return new XBRLCTimeSameEndFilter(parent,position,filter,xpath);
            } else if ("anydate".equals(cursearch)) {
                return new XBRLCTimeAnyFilter(parent);
            }
            return null;
        }

        /**
         * get the date that fits within the filter's allowed value
         * @param context current filter definition context
         * @return date or null if no specific date is applicable
         */
        public abstract GregorianCalendar getDate(XBRLFilterContext context);

        /**
         * check if a period meets the filter constraint
         *
         * @param period period to check
         * @param context filter definition context
         * @return true if the constraint is met
         */
        public abstract boolean matches(XBRLPeriod period, XBRLFilterContext context);

        public void setParent(XBRLCTimeFilter parent) {
            this.parent = parent;
        }

    }

    public static class XBRLCTimeAnyFilter extends TimeFilter {
        public XBRLCTimeAnyFilter(XBRLCTimeFilter parent) {
            super(parent);
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return null, any date is accepted
         */
        @Override
        public GregorianCalendar getDate(XBRLFilterContext context) {
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        /**
         * Only item facts carry a context with a period, so any other fact never matches. The same
         * rule holds for every sub-filter in this class.
         */
        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if the period is of the same kind as the parent filter
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the period is an instant or a non-forever duration matching the parent
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            // An instant parent accepts any instant, and a duration parent accepts any bounded
            // duration. Forever periods never match, and neither does a period of the other kind.
            if (parent.isInstant() && p.isInstant())
                return true;
            if (parent.isDuration() && p.isDuration() && !p.isForever())
                return true;
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            return new XMLFragment(container,"anydate", MapNamespaceResolver.loaderNs);
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    public static class XBRLCTimeDateFilter extends TimeFilter {

        private TimeFilterPosition position;
        private CalendarValue value;

        /**
         * Builds a filter with no parent. It must be handed to an XBRLCTimeFilter constructor,
         * which sets the parent, before matches is called.
         */
        public XBRLCTimeDateFilter(TimeFilterPosition position,CalendarValue value) {
            super(null);
            this.position = position;
            this.value = value;
        }

        /**
         * value stays null when the element's typed value is not a calendar value, or when Saxon
         * fails to type it. The failure is only logged, not thrown.
         */
        public XBRLCTimeDateFilter(XBRLCTimeFilter parent,TimeFilterPosition position,XdmNode duration) {
            super(parent);
            this.position = position;
            try {
                XdmValue xdmv = duration.getTypedValue();
                if (xdmv.getUnderlyingValue() instanceof CalendarValue) {
                    value = (CalendarValue)xdmv.getUnderlyingValue();
                }
            } catch(SaxonApiException e) {
                log.error(e);
            }
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return instant or duration so defined date
         */
        @Override
        public GregorianCalendar getDate(XBRLFilterContext context) {
            return value.getCalendar();
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if current period is the same as parent filter
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the parent is this period
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            // GregorianCalendar.equals compares the time value together with the time zone and
            // calendar settings. The same moment expressed in two different zones therefore does
            // not match.
            if (parent.isInstant() && p.isInstant())
                return p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT).equals(getDate(context));
            if (parent.isDuration() && p.isDuration() && !p.isForever()) {
                switch (position) {
                    case Start:
                        return p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START).equals(getDate(context));
                    case End:
                        return p.getGregorianCalendarDate(XBRLPeriod.DATE_END).equals(getDate(context));
                }
            }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            XMLFragment date = new XMLFragment(container,"date", MapNamespaceResolver.loaderNs);
            date.setValue(value.getStringValue());
            return date;
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    public static class XBRLCTimeLatestFilter extends TimeFilter {

        private TimeFilterPosition position;

        public XBRLCTimeLatestFilter(XBRLCTimeFilter parent,TimeFilterPosition position) {
            super(parent);
            this.position = position;
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return instant or duration so defined date
         */
        @Override
        public GregorianCalendar getDate(XBRLFilterContext context) {
            // For an instant parent the position is ignored, and the context's latest instant is
            // used.
            if (parent.isInstant())
                return context.getLatestInstant();
            switch(position) {
                case Start:
                    return context.getLatestStartDate();
                case End:
                    return context.getLatestEndDate();
            }
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if current period is the same as parent filter
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the parent is this period
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            // When the context has no latest date, getDate returns null and equals(null) is false,
            // so no period matches.
            if (parent.isInstant() && p.isInstant())
                return p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT).equals(getDate(context));
            if (parent.isDuration() && p.isDuration() && !p.isForever()) {
                switch (position) {
                    case Start:
                        return p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START).equals(getDate(context));
                    case End:
                        return p.getGregorianCalendarDate(XBRLPeriod.DATE_END).equals(getDate(context));
                }
            }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            return new XMLFragment(container,"latest", MapNamespaceResolver.loaderNs);
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    public static class XBRLCTimeOldestFilter extends TimeFilter {

        private TimeFilterPosition position;

        public XBRLCTimeOldestFilter(XBRLCTimeFilter parent,TimeFilterPosition position) {
            super(parent);
            this.position = position;
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return instant or duration so defined date
         */
        @Override
        public GregorianCalendar getDate(XBRLFilterContext context) {
            if (parent.isInstant())
                return context.getOldestInstant();
            switch(position) {
                case Start:
                    return context.getOldestStartDate();
                case End:
                    return context.getOldestEndDate();
            }
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if current period is the same as parent filter
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the parent is this period
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            if (parent.isInstant() && p.isInstant())
                return p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT).equals(getDate(context));
            if (parent.isDuration() && p.isDuration() && !p.isForever()) {
                switch(position) {
                    case Start:
                        return p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START).equals(getDate(context));
                    case End:
                        return p.getGregorianCalendarDate(XBRLPeriod.DATE_END).equals(getDate(context));
                }
            }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            return new XMLFragment(container,"oldest", MapNamespaceResolver.loaderNs);
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    public static class XBRLCTimeSameInstantFilter extends TimeFilter {

        private TimeFilterPosition position;
        private XBRLCTimeFilter reference;

        /**
         * filterRef names another cTimeFilter by its id. It is resolved and compiled once, here,
         * at load time.
         */
        public XBRLCTimeSameInstantFilter(XBRLCTimeFilter parent,TimeFilterPosition position,XdmNode filter,XPathCompiler xpath) throws LoaderException {
            super(parent);
            this.position = position;
            String filterId = filter.getAttributeValue(new QName("filterRef"));
            reference = compileRelated(filterId,filter,xpath);
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return instant or duration so defined date
         */
        @Override
        public GregorianCalendar getDate(XBRLFilterContext context) {
            // A date is only available when the referenced filter is an instant; otherwise null is
            // returned, and no period matches. The referenced filter's date is looked up in the
            // given context on every call, so it follows whatever period the context has matched
            // for that filter.
            if (reference.isInstant())
                return reference.getDateInstant(context);
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if current period is the same as parent filter
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the parent is this period
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            if (parent.isInstant() && p.isInstant())
                return p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT).equals(getDate(context));
            if (parent.isDuration() && p.isDuration() && !p.isForever())
                switch (position) {
                    case Start:
                        return p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START).equals(getDate(context));
                    case End:
                        return p.getGregorianCalendarDate(XBRLPeriod.DATE_END).equals(getDate(context));
                }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            XMLFragment sameInstant = new XMLFragment(container,"sameInstant", MapNamespaceResolver.loaderNs);
            // Writes the referenced filter's id, so that loading the output resolves the same
            // reference again.
            sameInstant.addAttribute("filterRef",reference.getId());
            return sameInstant;
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    public static class XBRLCTimeSameStartFilter extends TimeFilter {

        private TimeFilterPosition position;
        private XBRLCTimeFilter reference;

        public XBRLCTimeSameStartFilter(XBRLCTimeFilter parent,TimeFilterPosition position,XdmNode filter,XPathCompiler xpath) throws LoaderException {
            super(parent);
            this.position = position;
            String filterId = filter.getAttributeValue(new QName("filterRef"));
            reference = compileRelated(filterId,filter,xpath);
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return instant or duration so defined date
         */
        @Override
        public GregorianCalendar getDate(XBRLFilterContext context) {
            // Only a duration reference has a start date. An instant reference yields null, and
            // then no period matches.
            if (reference.isDuration())
                return reference.getDateStart(context);
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if current period is the same as parent filter
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the parent is this period
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            if (parent.isInstant() && p.isInstant())
                return p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT).equals(getDate(context));
            if (parent.isDuration() && p.isDuration() && !p.isForever())
                switch(position) {
                    case Start:
                        return p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START).equals(getDate(context));
                    case End:
                        return p.getGregorianCalendarDate(XBRLPeriod.DATE_END).equals(getDate(context));
                }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            XMLFragment sameStart = new XMLFragment(container,"sameStartDate", MapNamespaceResolver.loaderNs);
            sameStart.addAttribute("filterRef",reference.getId());
            return sameStart;
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    public static class XBRLCTimeSameEndFilter extends TimeFilter {

        private TimeFilterPosition position;
        private XBRLCTimeFilter reference;

        public XBRLCTimeSameEndFilter(XBRLCTimeFilter parent,TimeFilterPosition position,XdmNode filter,XPathCompiler xpath) throws LoaderException {
            super(parent);
            this.position = position;
            String filterId = filter.getAttributeValue(new QName("filterRef"));
            reference = compileRelated(filterId,filter,xpath);
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return instant or duration so defined date
         */
        @Override
        public GregorianCalendar getDate(XBRLFilterContext context) {
            // Only a duration reference has an end date. An instant reference yields null, and
            // then no period matches.
            if (reference.isDuration())
                return reference.getDateEnd(context);
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if current period is the same as parent filter
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the parent is this period
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            if (parent.isInstant() && p.isInstant())
                return p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT).equals(getDate(context));
            if (parent.isDuration() && p.isDuration() && !p.isForever())
                switch (position) {
                    case Start:
                        return p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START).equals(getDate(context));
                    case End:
                        return p.getGregorianCalendarDate(XBRLPeriod.DATE_END).equals(getDate(context));
                }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            XMLFragment sameEnd = new XMLFragment(container,"sameEndDate", MapNamespaceResolver.loaderNs);
            sameEnd.addAttribute("filterRef", reference.getId());
            return sameEnd;
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    /**
     * Constraint on the length of a duration period, measured from its start date to its end date.
     * Instant periods never match.
     */
    public abstract static class DurationFilter implements XBRLFacetFilter {
        protected XBRLCTimeFilter parent;

        protected DurationFilter(XBRLCTimeFilter parent) {
            this.parent = parent;
        }

        /**
         * An element named duration carries a literal duration value, while the other names select
         * a rule. An unrecognised name yields null.
         */
        private static DurationFilter compileDuration(XdmNode filter,XPathCompiler xpath,XBRLCTimeFilter parent) {
            String cursearch = filter.getNodeName().getLocalName();
            if ("longest".equals(cursearch))
                return new XBRLCDurationLongestFilter(parent);
            else if ("shortest".equals(cursearch))
                return new XBRLCDurationShortestFilter(parent);
            else if ("anyduration".equals(cursearch))
                return new XBRLCDurationAnyFilter(parent);
            else if ("duration".equals(cursearch))
                return new XBRLCDurationDurationFilter(parent,filter);
            return null;
        }

        /**
         * get the duration that fits within the filter's allowed value
         * @param context current filter definition context
         * @return duration or null if no specific duration is applicable
         */
        public abstract Duration getDuration(XBRLFilterContext context);

        /**
         * check if a period meets the filter constraint
         *
         * @param period period to check
         * @param context filter definition context
         * @return true if the constraint is met
         */
        public abstract boolean matches(XBRLPeriod period, XBRLFilterContext context);

        public void setParent(XBRLCTimeFilter parent) {
            this.parent = parent;
        }

    }

    public static class XBRLCDurationLongestFilter extends DurationFilter {

        public XBRLCDurationLongestFilter(XBRLCTimeFilter parent) {
            super(parent);
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return the longest duration in the context
         */
        @Override
        public Duration getDuration(XBRLFilterContext context) {
            return context.getLongestDuration();
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }


        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if the period's duration equals the filter's duration
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the durations are equal
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            // The period's length is computed from its start and end dates and then compared with
            // the context's longest duration. Forever periods never reach this comparison.
            if (parent.isDuration() && p.isDuration() && !p.isForever()) {
                return (TimeUtils.calculateDuration(p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START),
                                                    p.getGregorianCalendarDate(XBRLPeriod.DATE_END))).equals(getDuration(context));
            }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            return new XMLFragment(container, "longest", MapNamespaceResolver.loaderNs);
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }

    }

    public static class XBRLCDurationShortestFilter extends DurationFilter {

        public XBRLCDurationShortestFilter(XBRLCTimeFilter parent) {
            super(parent);
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return the shortest duration in the context
         */
        @Override
        public Duration getDuration(XBRLFilterContext context) {
            return context.getShortestDuration();
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }


        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if the period's duration equals the filter's duration
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the durations are equal
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            if (parent.isDuration() && p.isDuration() && !p.isForever()) {
                return (TimeUtils.calculateDuration(p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START),
                                                    p.getGregorianCalendarDate(XBRLPeriod.DATE_END))).equals(getDuration(context));
            }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            return new XMLFragment(container, "shortest", MapNamespaceResolver.loaderNs);
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }

    }

    public static class XBRLCDurationDurationFilter extends DurationFilter {
        private Duration duration;

        /**
         * duration stays null when the element's typed value is not an xsd duration, or when Saxon
         * fails to type it; the error is only logged. The value is carried over through its
         * lexical string.
         */
        public XBRLCDurationDurationFilter(XBRLCTimeFilter parent,XdmNode duration) {
            super(parent);
            try {
                XdmValue xdmp = duration.getTypedValue();
                if (xdmp.getUnderlyingValue() instanceof DurationValue) {
                    DurationValue dv = (DurationValue)xdmp.getUnderlyingValue();
                    this.duration = TimeUtils.createDuration(dv.getStringValue());
                }
            } catch(SaxonApiException e) {
                log.error(e);
            }
        }

        /**
         * Builds a filter with no parent. It must be handed to an XBRLCTimeFilter constructor,
         * which sets the parent, before matches is called.
         */
        public XBRLCDurationDurationFilter(Duration duration) {
            super(null);
            this.duration = duration;
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return the configured duration
         */
        @Override
        public Duration getDuration(XBRLFilterContext context) {
            return duration;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if the period's duration equals the filter's duration
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the durations are equal
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            if (parent.isDuration() && p.isDuration() && !p.isForever()) {
                return (TimeUtils.calculateDuration(p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START),
                                                    p.getGregorianCalendarDate(XBRLPeriod.DATE_END))).equals(getDuration(context));
            }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            XMLFragment xduration = new XMLFragment(container,"duration", MapNamespaceResolver.loaderNs);
            // Written back in Duration's lexical form so that compileDuration can read it again.
            xduration.setValue(duration.toString());
            return xduration;
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }

    public static class XBRLCDurationAnyFilter extends DurationFilter {

        public XBRLCDurationAnyFilter(XBRLCTimeFilter parent) {
            super(parent);
        }

        /**
         * {@inheritDoc}
         *
         * @param context {@inheritDoc}
         * @return null, any duration is accepted
         */
        @Override
        public Duration getDuration(XBRLFilterContext context) {
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @return null no id to filter
         */
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean matches(XBRLFact entity, XBRLFilterContext context) {
            if (entity instanceof XBRLFactItem)
                return matches(((XBRLFactItem)entity).getContext().getPeriod(),context);
            return false;
        }

        /**
         * check if the period is a non-forever duration
         *
         * @param p       period to check
         * @param context filter definition context
         * @return true if the parent and the period are durations
         */
        @Override
        public boolean matches(XBRLPeriod p, XBRLFilterContext context) {
            // Any bounded duration matches when the parent is a duration filter; no length is
            // compared.
            if (parent.isDuration() && p.isDuration() && !p.isForever()) {
                return true;
            }
            return false;
        }

        @Override
        public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
            return new XMLFragment(container,"anyduration", MapNamespaceResolver.loaderNs);
        }

        /**
         * sets the filter id - only provided for compatibility
         *
         * @param id ignored
         */
        @Override
        public void setId(String id) {
            //ignore
        }
    }


    /**
     * Resolves a filterRef to the cTimeFilter element carrying that id and compiles it into a
     * separate filter object. Each reference gets its own copy rather than a shared instance.
     * Returns null when the id matches nothing.
     */
    private static XBRLCTimeFilter compileRelated(String filterId,XdmNode filter,XPathCompiler xpath) throws LoaderException {
        // A missing filterRef reaches this method as null, and String.valueOf turns it into the
        // four letters null. That text is then looked up like any other id.
        try {
            // quotes are doubled so the id stays inside the XPath string literal
            String quotedId = String.valueOf(filterId).replace("'", "''");
            XPathSelector related = xpath.compile("id('"+quotedId+"')").load();
            // id() searches the document that holds the context item. The context must therefore
            // be the referring element, so that the lookup runs in the same document.
            related.setContextItem(filter);
            // evaluateSingle yields null for an empty result, which falls through to the null
            // return below.
            XdmItem curxdm = related.evaluateSingle();
            if (curxdm instanceof XdmNode) {
                XdmNode curfilter = (XdmNode)curxdm;
                // The cast holds because compileFilter only ever builds XBRLCTimeFilter instances.
                // The referenced element is compiled as a full cTimeFilter, either instant or
                // duration.
                return (XBRLCTimeFilter)XBRLCTimeFilter.compileFilter(curfilter,xpath);
            }
        } catch(SaxonApiException e) {
            throw new LoaderException("SaxonApiException",e);
        }
        return null;
    }
}
