/*
 * Holds one UTR unit element as read by UTRProcessor's loader: unit id and namespace, item type
 * and namespace, symbol, status and the definition content, plus numerator and denominator item
 * types for division entries. The constructor reads every field once from a child element in
 * UTR_NS; a missing child gives an empty string, or null for the definition. isComplete and
 * isDivision are exact opposites, both decided by whether numeratorItemType had text.
 */
package com.elbeno.xbrl.om.utr;

import com.elbeno.xbrl.util.SequenceIterable;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

public class UnitEntry {

    /**
     * Present only on division entries; any of its namespace strings may be empty.
     */
    public class NumeratorDenominatorInfo {
        String numeratorItemType;
        String nsNumeratorItemType;
        String denominatorItemType;
        String nsDenominatorItemType;
    }
    private String unitID;
    private XdmValue definition;
    private String unitNS;
    private String itemType;
    private String nsItemType;
    private UTRProcessor.Status status;
    private String symbol;
    private NumeratorDenominatorInfo numeratorDenominatorInfo;

    /**
     * Builds a new UTR entry from the XML given to the constructor.
     * @param unit
     */
    public UnitEntry(XdmNode unit) {
        unitID = getStringValue(unit, "unitId");
        definition = getMixedTextAndHTML(unit, "definition");
        unitNS = getStringValue(unit, "nsUnit");
        itemType = getStringValue(unit, "itemType");
        nsItemType = getStringValue(unit, "nsItemType");
        symbol = getStringValue(unit, "symbol");
        // A missing or unmatched status text makes valueOf throw IllegalArgumentException, so the
        // entry is never built.
        status = UTRProcessor.Status.valueOf(getStringValue(unit, "status"));
        String numerator = getStringValue(unit, "numeratorItemType");
        // An absent or empty numeratorItemType child marks the entry as complete rather than a
        // division.
        if (!numerator.isEmpty()) { // It's a division
            numeratorDenominatorInfo = new NumeratorDenominatorInfo();
            numeratorDenominatorInfo.numeratorItemType = numerator;
            numeratorDenominatorInfo.nsNumeratorItemType = getStringValue(unit, "nsNumeratorItemType");
            numeratorDenominatorInfo.denominatorItemType = getStringValue(unit, "denominatorItemType");
            numeratorDenominatorInfo.nsDenominatorItemType = getStringValue(unit, "nsDenominatorItemType");
        } else {
            numeratorDenominatorInfo = null;
        }
    }

    /**
     * @return
     */
    public boolean isComplete() {
        return numeratorDenominatorInfo == null;
    }

    /**
     * @return
     */
    public boolean isDivision() {
        return numeratorDenominatorInfo != null;
    }

    /**
     * @return
     */
    public QName getNumerator() {
       // Valid only when isDivision is true; on a complete entry the info is null and this throws
       // NullPointerException.
       return  new QName(numeratorDenominatorInfo.nsNumeratorItemType, numeratorDenominatorInfo.numeratorItemType);
    }

    /**
     * @return
     */
    public QName getDenominator() {
        // Same division-only precondition as getNumerator.
        return new QName(numeratorDenominatorInfo.nsDenominatorItemType, numeratorDenominatorInfo.denominatorItemType);
    }

    /**
     * @return the status
     */
    public UTRProcessor.Status getStatus() {
        return status;
    }

    /**
     * @return the symbol
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * Only the first matching child is used. Its child nodes, mixed text and elements, are
     * returned as one value, and the result is null if the child is absent.
     */
    private XdmValue getMixedTextAndHTML(XdmNode unit, String childName) {
        XdmSequenceIterator definition = unit.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(UTRProcessor.UTR_NS, childName));
        if (definition.hasNext()) {
            XdmNode d = (XdmNode) definition.next();
            return new XdmValue(new SequenceIterable(d.axisIterator(Axis.CHILD)));  
        }
        return null;
    }

    private String getStringValue(XdmNode unit, String childName) {
        XdmSequenceIterator definition = unit.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(UTRProcessor.UTR_NS, childName));
        if (definition.hasNext()) {
            // Later children with the same name are ignored.
            return definition.next().getStringValue();
        }
        return "";
    }

    /**
     * @return the itemType
     */
    public QName getItemType() {
        // The namespace may be the empty string; UTRProcessor uses that to choose which map the
        // entry goes into.
        return new QName(nsItemType, getItemTypeLocalName());
    }

    /**
     * @return the itemTypeNS
     */
    public String getItemTypeNS() {
        return nsItemType;
    }

    /**
     * @return the definition
     */
    public XdmValue getDefinition() {
        return definition;
    }

    /**
     * @return the unitID
     */
    public String getUnitID() {
        return unitID;
    }

    /**
     * @return the unitNS
     */
    public String getUnitNS() {
        return unitNS;
    }

    /**
     * @return the itemTypeLocalName
     */
    public String getItemTypeLocalName() {
        return itemType;
    }

    /**
     * @return
     */
    public QName getUnit() {
        // Measure QName for a complete entry, built from nsUnit and unitId; either part may be
        // empty.
        return new QName(getUnitNS(), getUnitID());
    }

}
