/*
 * Plug-in processor that checks each context of an XBRL instance and reports every duration period
 * longer than one year under code 333. The static create method returns the processor already
 * registered on a container under PROCESSORNAME, or builds one whose constructor registers it.
 * validate() takes the container's root document and delegates to validate(XBRLDocument), which
 * walks the contexts and uses calculateDuration to turn each period's start and end calendars into
 * a Duration. clear drops the container reference.
 */
package com.rs.xbrl.demo.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public class DemoValidator implements XBRLPlugInProcessor {
    public static final String PROCESSORNAME = "DEMO Processor";
    public static final String ProcessorDescription = "This is a demo processor";

    private DTSContainer dts;


    /**
     * Private, so instances come only from create; registering here is what lets a later create
     * call on the same container find and reuse this instance.
     */
    private DemoValidator(DTSContainer theDTS) {
       dts = theDTS;
       dts.registerProcessor(PROCESSORNAME, this);
    }

    public DTSContainer getContainer() {
        return dts;
    }


    public static void registerProcessorStatic() {
    }

    public void configure(Properties processorProperties) {
    }

    @Override
    public String getDescription() {
        return ProcessorDescription;
    }

    @Override
    public String getName() {
        return PROCESSORNAME;
    }

    /**
     * Returns null for a null container; the cast assumes whatever is registered under
     * PROCESSORNAME is a DemoValidator.
     */
    public static DemoValidator create(DTSContainer dts) throws LicenseVerificationException {
        if(dts == null)
            return null;

        DemoValidator proc = (DemoValidator) (dts.getProcessor(PROCESSORNAME));
        if(proc != null)
            return proc;

        proc = new DemoValidator(dts);
        return proc;
    }

    @Override
    public XBRLValidationReport validate() {
        // Only the root document is checked, and if it is not an instance the method returns null
        // rather than an empty report.
        XMLDocumentURI doc = dts.cacheGet(dts.getRootURI());
        if(doc instanceof XBRLInstance) {
            return validate((XBRLInstance) doc);
        }
        return null;

    }

    @Override
    public XBRLValidationReport validate(XBRLDocument report) {
        XBRLValidationReport valReport = new XBRLValidationReport(dts);

        if(report instanceof XBRLInstance) {
            XBRLInstance instance = (XBRLInstance) report;
            for(XBRLContext ctx : GeneralIterable.asIterator(instance.getInstanceRootNode().getContexts())) {
                XBRLPeriod p = ctx.getPeriod();
                if(p.isDuration()) {
                    try {
                        // 1 = start date, 2 = end date of the period
                        Duration d = calculateDuration(p.getGregorianCalendarDate(XBRLPeriod.DATE_START),
                                p.getGregorianCalendarDate(XBRLPeriod.DATE_END));
                        // The comparison is strict, so a computed duration of exactly one year is
                        // not longer than P1Y and adds no exception.
                        if(d.isLongerThan(DatatypeFactory.newInstance().newDuration("P1Y"))) {
                            XBRLValidationException ex = new XBRLValidationException(333, "At context " + ctx.getId() + " the period is longer than 1 year.");
                            valReport.addException(ex);
                        }

                    } catch (DatatypeConfigurationException e) {
                        throw new RuntimeException("Internal error inside validate(XBRLReport)",e);
                    }

                }

            }

        }
        return valReport;
    }

    /**
     * Builds a Duration field by field from the calendar differences, with months borrowing from
     * years. Start 2020-11-15 and end 2021-02-10 give years 1 and months 1-10=-9 (MONTH counts
     * from 0), so months 3 and years 0; days 10-15=-5 becomes 0, giving three months.
     */
    private static Duration calculateDuration(GregorianCalendar start, GregorianCalendar end) throws DatatypeConfigurationException {
        if (end == null && start == null)
            return null;

        int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);

        int months = end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        if (months < 0) {
            months = 12 + months;
            --years;
        }

        // Negative day, hour, minute and second differences are set to zero rather than borrowed
        // from the next larger field.
        int days = end.get(Calendar.DAY_OF_MONTH) - start.get(Calendar.DAY_OF_MONTH);
        if (days < 0)
            days = 0;

        int hours = end.get(Calendar.HOUR_OF_DAY) - start.get(Calendar.HOUR_OF_DAY);
        if (hours < 0)
            hours = 0;

        int minutes = end.get(Calendar.MINUTE) - start.get(Calendar.MINUTE);
        if (minutes < 0)
            minutes = 0;

        int seconds = end.get(Calendar.SECOND) - start.get(Calendar.SECOND);
        if (seconds < 0)
            seconds = 0;

        Duration d = DatatypeFactory.newInstance().newDuration(true, years, months, days, hours, minutes, seconds);
        return d;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public void clear() {
        dts = null;

    }
}
