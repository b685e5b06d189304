/*
 * Fills an XBRL period from child elements in the mapper namespace, queried by XPath on the
 * period's fragment. readPeriod checks for forever first; if that is absent it reads startDate,
 * then endDate only when a start exists, and reads instant on its own. Each date is stored through
 * its setter when it is typed as a calendar value or its untyped text parses as one; otherwise the
 * text goes into the matching string field and the calendar field is set to null. Both clone
 * methods call generate before copying.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInternalErrorException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * <p>
 * An XBRL period read from the forever, startDate, endDate and instant
 * elements of the mapper namespace.
 * </p>
 *
 */
public class MapperPeriod3 extends MapperPeriodBase {

    private static final long serialVersionUID = -1366424562066533386L;

    public MapperPeriod3(DTSContainer dtsc) {
        super(dtsc);
    }

    public MapperPeriod3(MapperPeriod3 mapperPeriod) {
        super(mapperPeriod);
    }

    public MapperPeriod3(XBRLPeriod xbrlPeriod) {
        super(xbrlPeriod);
    }

    /**
     * Used only by clone(DTSContainer), which ties the copy to the given container instead of this
     * period's one.
     */
    private MapperPeriod3(DTSContainer dtscontainer,
            MapperPeriod3 mapperPeriod) {
        super(dtscontainer, mapperPeriod);
    }

    /**
     * @return the cloned period
     */
    public MapperPeriod3 clone() {
        // generate runs before the copy constructor, so the copy is made from whatever state
        // generate leaves behind.
        this.generate();
        return new MapperPeriod3(this);
    }

    /**
     * @param dtscontainer
     * @return the cloned period
     */
    public MapperPeriod3 clone(DTSContainer dtscontainer) {
        this.generate();
        return new MapperPeriod3(dtscontainer, this);
    }

    protected void readPeriod() {
        try {
            XPathOnXMLFragment xpath = this.getXPath();

            // find and set the context period
            xpath = xpath.declareNamespace(new NamespaceBinding("map", MapNamespaceResolver.mapperNs4));
            XdmNode periodNode;
            // Forever wins: when it is present, isForever is set and no start, end or instant
            // element is read at all.
            periodNode = (XdmNode) xpath.evaluateNode("map:forever");
            if (periodNode == null) {
                this.isForever = false;
                periodNode = (XdmNode) xpath
                        .evaluateNode("map:startDate");
                if (periodNode != null) {
                    // The branch is chosen by the runtime class of the node's typed value, e.g. a
                    // schema-typed date gives a CalendarValue while an unvalidated element gives
                    // an UntypedAtomicValue.
                    Sequence sequence = periodNode.getTypedValue().getUnderlyingValue();
                    if (sequence instanceof CalendarValue) {
                        this.setPStart((CalendarValue) sequence);
                    } else if (sequence instanceof StringValue && !(sequence instanceof UntypedAtomicValue)){
                        sStart = ((StringValue)sequence).getStringValue();
                        pStart = null;
                    } else if (sequence instanceof UntypedAtomicValue){
                        // Untyped text such as 2020-01-31 becomes a calendar value; text that
                        // fails validation is kept as sStart. ValidationException is a subclass of
                        // XPathException, so it must be caught first, and any other XPathException
                        // is treated as an internal error.
                        try {
                            this.setPStart(getCalendarValue(((UntypedAtomicValue) sequence)
                                    .getStringValueCS()));
                        } catch (ValidationException e){
                            sStart = ((UntypedAtomicValue)sequence).getStringValue();
                            pStart = null;
                        } catch (XPathException e) {
                            throw new XBRLInternalErrorException(e);
                        }
                    } else if (sequence instanceof XMLFragment){
                        sStart = ((XMLFragment)sequence).getStringValue();
                        pStart = null;
                    }
                    // endDate is looked up only inside the startDate branch, so an endDate with no
                    // startDate is ignored.
                    periodNode = (XdmNode) xpath
                            .evaluateNode("map:endDate");
                    if (periodNode != null) {
                        sequence = periodNode.getTypedValue().getUnderlyingValue();
                        if (sequence instanceof CalendarValue) {
                            this.setPEnd((CalendarValue) sequence);
                        } else if (sequence instanceof StringValue && !(sequence instanceof UntypedAtomicValue)){
                            sEnd = ((StringValue)sequence).getStringValue();
                            pEnd = null;
                        } else if (sequence instanceof UntypedAtomicValue){
                            try {
                                this.setPEnd(getCalendarValue(((UntypedAtomicValue) sequence)
                                        .getStringValueCS()));
                            } catch (ValidationException e){
                                sEnd = ((UntypedAtomicValue)sequence).getStringValue();
                                pEnd = null;
                            } catch (XPathException e) {
                                throw new XBRLInternalErrorException(e);
                            }
                        } else if (sequence instanceof XMLFragment){
                            sEnd = ((XMLFragment)sequence).getStringValue();
                            pEnd = null;
                        }
                    }
                }
                // instant is read whether or not startDate was found, so a fragment carrying both
                // fills both sets of fields.
                periodNode = (XdmNode) xpath.evaluateNode("map:instant");
                if (periodNode != null) {
                    Sequence sequence = periodNode.getTypedValue().getUnderlyingValue();
                    if (sequence instanceof CalendarValue) {
                        this.setPInstant((CalendarValue) sequence);
                    } else if (sequence instanceof StringValue && !(sequence instanceof UntypedAtomicValue)){
                        sInstant = ((StringValue)sequence).getStringValue();
                        pInstant = null;
                    } else if (sequence instanceof UntypedAtomicValue){
                        try {
                            this.setPInstant(getCalendarValue(((UntypedAtomicValue) sequence)
                                    .getStringValueCS()));
                        } catch (ValidationException e){
                            sInstant = ((UntypedAtomicValue)sequence).getStringValue();
                            pInstant = null;
                        } catch (XPathException e) {
                            throw new XBRLInternalErrorException(e);
                        }
                    } else if (sequence instanceof XMLFragment){
                        sInstant = ((XMLFragment)sequence).getStringValue();
                        pInstant = null;
                    }
                }
            } else {
                this.isForever = true;
            }
        } catch (SaxonApiException e) {
            // Only the cause of the Saxon exception is wrapped, not the SaxonApiException itself.
            throw new XBRLInternalErrorException(e.getCause());
        }
    }
}
