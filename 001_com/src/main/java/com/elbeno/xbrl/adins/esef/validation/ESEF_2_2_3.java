package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * High quality of iXBRL instance documents needs transformation recommendations
 * that follow common rules.
 */
public class ESEF_2_2_3 extends ESEFIxRule {

    /**
     * The code of the rule.
     */
    public static final String RULE_CODE = "G2.2.3";

    /**
     * The map with the pairs prefix / namespace
     */
    private HashMap<String, String> uriByPrefix = null;

    /**
     * For each open element, the bindings its namespace declarations replaced (null if none), put
     * back when the element ends.
     */
    private LinkedList<HashMap<String, String>> savedBindings = new LinkedList<HashMap<String, String>>();

    /**
     * True only between the start of an ix:nonNumeric or ix:nonFraction element and the next
     * endElement. attribute() ignores everything while it is false.
     */
    private boolean checkFormatOnTag = false;

    /**
     * Gets the code of the rule.
     *
     * @return The rule identifier.
     */
    @Override
    public String getRuleCode() {
        return RULE_CODE;
    }

    /**
     * Gets the name of the rule.
     *
     * @return The rule name.
     */
    @Override
    public String getRuleName() {
        return "Transformation of facts";
    }

    /**
     * Gets the description of the rule.
     *
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("ESMA recommends applying the latest available version of the Transformation Rules "
                + "Registry marked with â€˜Recommendationâ€™ status, as published by XBRL International "
                + "on a dedicated website");
    }

    @Override
    public void startElement(NodeName nname,                      // Node name of this element
            SchemaType schemaType,                 // The schema type of the element node
            int locationId,                        // location ID
            int properties                         // Properties
            ) throws XPathException {
        StructuredQName nameXML;
        savedBindings.push(null);
        // The flag is set only for the 2017, 2019, 2020 and 2021 validations. Otherwise it keeps its
        // previous value.
        if (getProcessor().isValidating2021() || getProcessor().isValidating2020()
                || getProcessor().isValidating2019() || getProcessor().isValidating2017()) {
            nameXML = nname.getStructuredQName();
            checkFormatOnTag = IX11NonNumeric.sqnIX.equals(nameXML) || //
                    IX11NonFraction.sqnIX.equals(nameXML);
        }
    }

    @Override
    public void namespace(NamespaceBinding namespace,                    // The namespace binding
            int locationId                         // location id
            ) throws XPathException {
        String uri = namespace.getURI();
        String prefix = namespace.getPrefix();

        // An empty URI undeclares the prefix, so later lookups of that prefix return null.
        // The binding replaced is saved for the current element and restored when it ends.
        if (!savedBindings.isEmpty()) {
            if (savedBindings.peek() == null) {
                savedBindings.set(0, new HashMap<String, String>());
            }
            if (!savedBindings.peek().containsKey(prefix)) {
                savedBindings.peek().put(prefix, uriByPrefix.get(prefix));
            }
        }
        if (uri.length() == 0) {
            uriByPrefix.remove(prefix);
        } else {
            uriByPrefix.put(prefix, uri);
        }
    }

    @Override
    public void attribute(NodeName name,                          // Name of the attr
            SimpleType type,                       // Attr type
            CharSequence value,                    // value
            int locationId,                        // locationId
            int properties                         // properties
            ) throws XPathException {
        String prefix;
        String uri;
        int separatorIndex;
        javax.xml.namespace.QName attr;
        String valueStr;

        if (!checkFormatOnTag) {
            return;
        }

        // javax QName equality compares namespace and local name, so the prefix used on the format
        // attribute does not matter.
        attr = XMLTools.javaxQName(name.getStructuredQName());
        if (!IX10Attributes.qnIXFormat.equals(attr)) {
            return;
        }

        // The format value is read as prefix:name. With no colon the prefix is empty and the
        // default namespace binding is used. An unbound prefix gives a null uri.
        valueStr = value.toString().trim();
        prefix = "";
        separatorIndex = valueStr.indexOf(':');
        if (separatorIndex >= 0) {
            prefix = valueStr.substring(0, separatorIndex);
        }
        uri = uriByPrefix.get(prefix);

        // This branch ends the method whether or not it reports, so the 2020 and 2021 check below
        // never applies to 2017 or 2019.
        if (getProcessor().isValidating2017() || getProcessor().isValidating2019()) {
            if ("http://www.xbrl.org/inlineXBRL/transformation/2010-04-20".equals(uri) //
                    || "http://www.xbrl.org/inlineXBRL/transformation/2011-07-31".equals(uri)) {
                report.addInconsistency(new ESEF_2_2_3_Error( //
                        "The value of the @format attribute is set to TR2 or TR1 rule", //
                        this));
                return;
            }
            return;
        }

        if (getProcessor().isValidating2021() || getProcessor().isValidating2020()) {
            // Anything other than the 2020-02-12 namespace is reported, including a null uri from
            // an unbound prefix.
            if (!"http://www.xbrl.org/inlineXBRL/transformation/2020-02-12".equals(uri)) {
                report.addInconsistency(new ESEF_2_2_3_Error( //
                        "The value of the @format attribute MUST be set to TR4 rule", //
                        this));
                return;
            }
        }
    }

    @Override
    public void endElement() throws XPathException {
        checkFormatOnTag = false;
        HashMap<String, String> saved = savedBindings.poll();
        if (saved != null) {
            for (Map.Entry<String, String> e : saved.entrySet()) {
                if (e.getValue() == null) {
                    uriByPrefix.remove(e.getKey());
                } else {
                    uriByPrefix.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    @Override
    public void startDocumentOnESEFRule(int properties) throws XPathException {
        // A fresh map is created per document, so bindings from one document do not carry into the
        // next.
        uriByPrefix = new HashMap<String, String>();
        savedBindings.clear();
    }

    @Override
    public void endDocument() throws XPathException {
        // The null check means a second call, or a call without a matching start, does not fail.
        if (uriByPrefix != null) {
            uriByPrefix.clear();
            uriByPrefix = null;
        }
    }

    /**
     * Validation inconsistency for rule G2.2.3
     */
    public static class ESEF_2_2_3_Error extends ESEFIXBRLError {

        public ESEF_2_2_3_Error(String message, ESEF_2_2_3 rule) {
            super(ESEFValidationInconsistency.ESEFErrorMessage.transformRegistry, message, rule);
        }

    }

}
