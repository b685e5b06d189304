/*
 * Defines the checked exception that reports XBRL validation failures. Each one carries a numeric
 * error code, an optional error QName and a chain of causes. Callers can add text before and after
 * the message through prefix and suffix buffers. getMessage joins the prefix, the exception's own
 * text, the distinct text of each cause and the suffix into one string, and that string drives
 * equality, hashing and the last tie-break of the ordering. Static helpers turn any throwable
 * chain into a length-capped report and render class names and XML node lists for message text.
 * getValidationReportData packs the code, message, QName and cause stack trace into an enum-keyed
 * map.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.text.Collator;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;

public class XBRLValidationException extends Exception implements Comparable<XBRLValidationException>,
        XBRLValidationErrorReport {

    private static final long serialVersionUID = 7214543130833326322L;

    /**
     * Code zero belongs to the OK instance; the core codes below run from 501 to 599 with gaps
     * between some values.
     */
    public static final int ERROR_OK = 0;

    public static final int DTS_DISCOVERY_EXCEPTION = 501;
    public static final int ARC_SOURCE_ERROR = 502;
    public static final int FACT_ERROR = 503;
    public static final int ENCAPSULATE_LICENSEVERIFICATION_EXCEPTION = 504;
    public static final int CONTENT_MODEL_EXCEPTION = 505;
    public static final int INVALID_ELEMENT_VALUE_EXCEPTION = 506;
    public static final int LABEL_INVALID_RESOURCE = 507;
    public static final int ROLE_TYPE_NOT_DECLARED_USED_ON = 508;
    public static final int ARCROLE_TYPE_NOT_DECLARED_USED_ON = 509;
    public static final int ENCAPSULATE_DTS_DISCOVERY_EXCEPTION = 510;
    public static final int ENCAPSULATE_JAVA_EXCEPTION = 511;
    public static final int MULTIPLE_NON_SEQUAL_ROLE_TYPE_DEFINITIONS = 512;
    public static final int MULTIPLE_NON_SEQUAL_ARCROLE_TYPE_DEFINITIONS = 513;
    public static final int PURE_RUNTIME_EXCEPTION = 514;
    public static final int INVALID_DIRECTED_CYCLES_FOUND = 515;
    public static final int INVALID_UNDIRECTED_CYCLES_FOUND = 516;
    public static final int ESSENCE_ALIAS_NON_UEQUAL = 517;
    public static final int ESSENCE_ALIAS_NON_VEQUAL = 518;
    public static final int ROLEREF_POINTS_TO_NON_TAXONOMY_SCHEMA = 522;
    public static final int ARCROLEREF_POINTS_TO_NON_TAXONOMY_SCHEMA = 523;
    public static final int INCONSISTENCY_AS_EXCEPTION = 524;
    public static final int INCONSISTENT_DTS_OPERATION_EXCEPTION = 525;
    public static final int INVALID_NUMBER_OF_VALUES_FOR_ATTRIBUTE = 526;
    public static final int INVALID_ATTRIBUTE_VALUE = 527;
    public static final int INVALID_XPOINTER_FOR_XBRL = 528;
    public static final int SCHEMA_EXCEPTION = 529;
    public static final int ENCAPSULATE_XPATH_EXCEPTION = 530;
    public static final int SUMMATION_ITEM_INVALID_WEIGHT_VALUE = 533;
    public static final int SUMMATION_ITEM_INVALID_DEBIT_CREDIT_RELATIONSHIP = 534;
    public static final int ESSENCE_ALIAS_DIFFERENT_ITEM_TYPES = 539;
    public static final int ESSENCE_ALIAS_DIFFERENT_PERIOD_TYPES = 540;
    public static final int ESSENCE_ALIAS_DIFFERENT_BALANCE = 541;
    public static final int XLINK_ERROR_DUPLICATE_ARCS = 542;
    public static final int FOOTNOTE_MISSING_LANG = 547;
    public static final int PREFERRED_LABEL_ROLE_TYPE_NOT_DEFINED = 552;
    public static final int NO_LABEL_FOR_PREFERRED_LABELROLE = 553;
    public static final int ARC_TARGET_ERROR = 558;
    public static final int ROLE_TYPE_UNRESOLVABLE = 559;
    public static final int ARCROLE_TYPE_UNRESOLVABLE = 560;
    public static final int UNREADABLE_DOCUMENT = 561;
    public static final int LABEL_MISSING_LANG = 562;
    public static final int TARGET_IS_NOT_CONCEPT = 563;
    public static final int XLINK_ERROR_UNRESOLVABLE_URI = 564;
    public static final int XLINK_ERROR_TARGET_IS_NOT_SCHEMA = 565;
    public static final int XLINK_ERROR = 566;
    public static final int SEGMENT_INVALID_CONTENT = 567;
    public static final int SCENARIO_INVALID_CONTENT = 568;
    public static final int CONCEPT_NOT_FOUND = 569;
    public static final int CONCEPT_PERIOD_TYPE_MISTMATCH = 570;
    public static final int CONCEPT_NUMERIC_MISSING_UNIT = 571;
    public static final int FACT_NO_DECIMALS_NO_PRECISION = 572;
    public static final int UNIT_ERROR = 573;
    public static final int FACT_DECIMALS_AND_PRECISION = 574;
    public static final int FACT_NILLED_HAS_DECIMALS_OR_PRECISION = 575;
    public static final int ENCAPSULATE_XBRL_EXCEPTION = 576;
    public static final int TUPLE_INVALID_ATTRIBUTE = 577;
    public static final int TUPLE_INVALID_CONTENT = 578;
    public static final int TARGET_IS_NOT_FACT = 579;
    public static final int TARGET_IS_NOT_CONTEXT = 580;
    public static final int TARGET_IS_NOT_UNIT = 581;
    public static final int INVALID_URI_IN_HREF = 582;
    public static final int TABLE_PROCESSOR_EXCEPTION = 583;
    public static final int NUMERIC_VALUE_CANT_GET_TYPE_ERROR = 584;
    public static final int PERIOD_DATES_INVALID = 585;
    public static final int CONCEPT_INVALID_TYPE = 586;
    public static final int CONCEPT_MISSING_PERIODTYPE = 587;
    public static final int CONCEPT_BALANCE_AMBIGUOUS = 588;
    public static final int DUPLICATE_USED_ON = 589;
    public static final int ENCAPSULATE_XML_EXCEPTION = 590;
    public static final int DUPLICATE_EXCEPTION = 591;
    public static final int REDEFINE_ERROR = 592;
    public static final int XDT_EXCEPTION = 593;
    public static final int FORMULA_PROCESSOR_EXCEPTION = 594;
    public static final int DUPLICATE_ROLEREF_EXCEPTION = 595;
    public static final int DUPLICATE_ARCROLEREF_EXCEPTION = 596;
    public static final int INVALID_LOCATOR_FOUND = 597;
    public static final int URI_MUST_BE_ABSOLUTE = 598;
    public static final int TAXONOMY_PACKAGES_EXCEPTION = 599;

    /**
     * Tool-specific codes are offsets from 800, so RS_NO_FILES_TO_LOAD resolves to 801.
     */
    public static final int XBRL_RS_TOOL_SPECIFIC_ERROR_BASE = 800;
    public static final int RS_NO_FILES_TO_LOAD = XBRL_RS_TOOL_SPECIFIC_ERROR_BASE + 1;

    /**
     * Generic linkbase codes are offsets from 600, giving 601 to 604 for the four constants below.
     */
    public static final int GENERIC_LINKBASE_EXCEPTION_BASE = 600;
    public static final int GENERIC_LINKBASE_INVALID_ROLE_URI = GENERIC_LINKBASE_EXCEPTION_BASE + 1;
    public static final int GENERIC_LINKBASE_INVALID_ARCROLE_URI = GENERIC_LINKBASE_EXCEPTION_BASE + 2;
    public static final int GENERIC_LINKBASE_ELEMENT_LABEL_INVALID_TARGET = GENERIC_LINKBASE_EXCEPTION_BASE + 3;
    public static final int GENERIC_LINKBASE_ELEMENT_REFERENCE_INVALID_TARGET = GENERIC_LINKBASE_EXCEPTION_BASE + 4;

    /**
     * NUMERIC_FACT_UTR_INVALID sits ten above this base, which gives 620.
     */
    public static final int EXTENSIBLE_ENUMERATIONS_EXCEPTION_BASE = 610;
    public static final int NUMERIC_FACT_UTR_INVALID = EXTENSIBLE_ENUMERATIONS_EXCEPTION_BASE + 10;

    public static final int FRTA_EXCEPTION_BASE = 700;

    public static final int MAPPER_FACT_ERROR = 900;

    /**
     * One shared instance with code 0; its prefix and suffix buffers belong to that single object,
     * so text added to it is seen by every holder.
     */
    public static final XBRLValidationException OK = new XBRLValidationException(ERROR_OK, "No errors found");

    /**
     * Null when a constructor receives no QName. The (code, message, cause) constructor copies it
     * from the cause when the cause is itself an XBRLValidationException.
     */
    protected final QName qError;

    private final int code;

    /**
     * Text placed before the message; addPrefixMessage inserts at the front, so the latest call
     * comes first.
     */
    private final StringBuilder prefixMessage = new StringBuilder();

    private final StringBuilder suffixMessage = new StringBuilder();

    /**
     * Cap on the report built by documentException. The field is static, so setMaxMessageLength
     * changes it for all later calls in the JVM.
     */
    private static int maxMessageLength = 1500;

    public XBRLValidationException(final int code, final QName qErrorName, final String message, final Throwable cause) {
        super(message, cause);
        qError = qErrorName;
        this.code = code;
    }

    public XBRLValidationException(final int code, final String s) {
        super(s);

        this.code = code;

        qError = null;
    }

    /**
     * Uses a fixed localized text as the message; the wrapped exception's own text is added later,
     * when getMessage walks the cause chain.
     */
    public XBRLValidationException(final int code, final Exception e) {
        this(code, Messages.getString("XBRLValidationException.encapsulated"), e);

    }

    /**
     * Inherits the error QName from an XBRLValidationException cause, so wrapping keeps the QName
     * used for sorting and for the report map.
     */
    public XBRLValidationException(final int code, final String message, final Throwable cause) {
        this(code, cause instanceof XBRLValidationException ? ((XBRLValidationException) cause).qError : null,
                message, cause);
    }

    public XBRLValidationException(final int code, final Throwable cause) {
        super(cause);
        this.code = code;
        qError = null;
    }

    public XBRLValidationException(final int code, final QName qErrorName, final String message) {
        super(message);
        qError = qErrorName;
        this.code = code;
    }

    /**
     * Keeps the wrapped exception's code and, through the delegated constructor, its QName, so
     * giving the error a new message does not change where it sorts.
     */
    public XBRLValidationException(final String message, final XBRLValidationException encapsulated) {
        this(encapsulated.getCode(), message, encapsulated);
    }

    public QName getQNameError() {
        return qError;
    }

    public int getCode() {
        return code;
    }

    /**
     * Reduces a class name to readable words: the package is dropped, a trailing "Exception" is
     * removed, and each later capital becomes a space plus a lowercase letter. For example, a
     * class named ArcSourceErrorException gives "Arc source error".
     */
    public static String cleanErrorClassName(final Exception e) {
        String name = e.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        if (name.endsWith("Exception")) {
            name = name.substring(0, name.length() - "Exception".length());
        }
        final StringBuilder builder = new StringBuilder();
        for (final char ch : name.toCharArray()) {
            if (Character.isUpperCase(ch) && builder.length() != 0) {
                builder.append(' ');
                builder.append(Character.toLowerCase(ch));
            }
            else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    public static String documentException(final Throwable t) {
        return documentException(t, true);
    }

    /**
     * Builds a report from t and all its causes, with an optional header that names t's class.
     * Wrapper exceptions are skipped in favour of their causes. If t is null, the result is only
     * the header with "(null)", or an empty string when the header is off.
     */
    public static String documentException(final Throwable t, final boolean includeExceptionClass) {
        // The XBRLRuntimeException encapsulates XBRLValidationException, so if those,
        // treat it here as if they were raw XBRLValidationException.
        if (t instanceof XBRLRuntimeException) {
            return documentException(((XBRLRuntimeException) t).getValidationException(), includeExceptionClass);
        }

        // If an XBRLValidationException wraps HANDLING of another exception, then
        // we don't want it reported top level.
        if (t instanceof XBRLValidationException
                && (((XBRLValidationException) t).getCode() == ENCAPSULATE_DTS_DISCOVERY_EXCEPTION
                        || ((XBRLValidationException) t).getCode() == ENCAPSULATE_JAVA_EXCEPTION
                        || ((XBRLValidationException) t).getCode() == ENCAPSULATE_XBRL_EXCEPTION
                        || ((XBRLValidationException) t).getCode() == ENCAPSULATE_XPATH_EXCEPTION || ((XBRLValidationException) t)
                        .getCode() == ENCAPSULATE_LICENSEVERIFICATION_EXCEPTION)
                && !(((XBRLValidationException) t).getCause() instanceof NullPointerException)) {
            // A wrapper whose cause is null recurses with null and takes the null branch; a
            // NullPointerException cause stops the unwrapping so the wrapper's own text stays.
            return documentException(((XBRLValidationException) t).getCause(), includeExceptionClass);
        }
        // The header counts toward the character cap, and it also takes part in the duplicate
        // check done in appendExceptionMessage.
        final int maxChars = getMaxMessageLength();
        final StringBuilder message = new StringBuilder();

        if (includeExceptionClass) {
            message.append(Messages.getString("XBRLValidationException.0"));
            message.append(t == null ? "(null)" : t.getClass().getCanonicalName());
            message.append("\n");
        }

        // Throwable.getCause returns null for a throwable that names itself as its cause, so the
        // walk ends at the chain's tail.
        for (Throwable exception = t; exception != null; exception = exception.getCause()) {
            appendExceptionMessage(message, exception, maxChars);
        }
        return message.toString();
    }

    public static void setMaxMessageLength(final int maxLength) {
        maxMessageLength = maxLength;
    }

    private static int getMaxMessageLength() {
        return maxMessageLength;
    }

    /**
     * Adds one throwable's text to the report, skipping null text and text already in the buffer.
     * Text that would pass max is cut to fit, then followed by a formatted note that receives max
     * twice. For example, with max 1500, a 1400-character buffer and a 200-character message, 1601
     * is over the cap, so a space and the first 99 characters are added, followed by the note.
     */
    private static void appendExceptionMessage(final StringBuilder buffer, final Throwable t, final int max) {
        String localMessage = t.getLocalizedMessage();

        if (localMessage == null) {
            return;
        }

        // Skips a message already present anywhere in the buffer, so a cause text echoed by
        // its wrapper is not repeated.
        if (buffer.toString().indexOf(localMessage) >= 0) {
            return;
        }

        if (buffer.length() + localMessage.length() + 1 > max) {
            final int maxForCurrent = max - buffer.length() - 1;
            // If the buffer is already at or past the cap, nothing is added and any later causes
            // are dropped the same way.
            if (maxForCurrent > 0) {
                buffer.append(' ');
                buffer.append(localMessage.substring(0, maxForCurrent));
                buffer.append(String.format(Messages.getString("XBRLValidationException.1"), max, max)); //$NON-NLS-1$
            }
        }
        else {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(localMessage);
        }
    }

    protected static String qnamesToString(final Collection<QName> thisQNames) {
        return XMLTools.qnamesToString(thisQNames);
    }

    /**
     * Joins the friendly names with ", " and uses up the iterator; an empty iterator gives an
     * empty string.
     */
    protected static String documentElementsList(final Iterator<XMLFragment> thisXMLFragments) {
        final StringBuilder ret = new StringBuilder();
        while (thisXMLFragments.hasNext()) {
            if (ret.length() > 0) {
                ret.append(", ");
            }
            ret.append(thisXMLFragments.next().getFriendlyName());

        }
        return ret.toString();

    }

    /**
     * Each node becomes its XPointer element-scheme location made relative to baseURI, then a
     * space and its node name; any other item becomes its string value. Node items must be backed
     * by Saxon's linked tree, or the NodeImpl cast throws ClassCastException.
     */
    protected static String documentElementsList(final XdmValue result, final URI baseURI) {
        final StringBuilder ret = new StringBuilder();
        final XdmSequenceIterator it = result.iterator();
        while (it.hasNext()) {
            if (ret.length() > 0) {
                ret.append(", ");
            }
            final XdmItem item = it.next();
            if (item instanceof XdmNode) {
                ret.append(URITools.relativizeMore(
                        baseURI,
                        URI.create(XMLFragment.getXPointerElementScheme((NodeImpl) ((XdmNode) item)
                                .getUnderlyingNode()))).toString());
                ret.append(" ");
                ret.append(((XdmNode) item).getNodeName().toString());
            }
            else {
                ret.append(item.getStringValue());
            }
        }
        return ret.toString();
    }

    /**
     * The text is trimmed before it is inserted, and a null message throws NullPointerException.
     * Adding "A" and then "B" gives the prefix "B A".
     */
    public void addPrefixMessage(final String message) {
        if (prefixMessage.length() > 0) {
            prefixMessage.insert(0, ' ');
        }
        prefixMessage.insert(0, message.trim());
    }

    /**
     * The text is trimmed and appended in call order, so adding "A" and then "B" gives "A B".
     */
    public void addSuffixMessage(final String message) {
        if (suffixMessage.length() > 0) {
            suffixMessage.append(' ');
        }
        suffixMessage.append(message.trim());
    }

    /**
     * Picks the text used for one link of the chain. When an XBRLValidationException wraps an
     * XPathException, the XPath location text and message replace the wrapper's own text.
     */
    private String getMessageHandleExceptions(final Throwable t) {
        String localMessage = null;
        if (t instanceof XBRLValidationException) {
            final Throwable cause = t.getCause();
            if (cause instanceof XPathException) {
                final String loc = ((XPathException) cause).getAdditionalLocationText();
                localMessage = loc != null ? loc + " " + ((XPathException) cause).getMessage()
                        : ((XPathException) cause).getMessage();
            }
            else {
                // For this object it reads Throwable's plain message, because calling the
                // overridden getMessage here would recurse.
                localMessage = t == this ? super.getMessage() : t.getMessage();
            }
        }
        else {
            localMessage = t == this ? super.getMessage() : t.getMessage();
        }
        return localMessage;
    }

    /**
     * Result order: prefix, own text, each cause's text with a full stop added, then the suffix.
     * Another XBRLValidationException in the chain adds its own fully composed message, including
     * its own prefix, suffix and causes.
     */
    @Override
    public String getMessage() {
        final StringBuilder message = new StringBuilder();
        message.append(prefixMessage);
        if (message.length() > 0) {
            message.append(" ");
        }
        String localMessage = getMessageHandleExceptions(this);
        if (localMessage != null) {
            message.append(localMessage);
        }

        Throwable thisThrowable = this;
        // Stops when a cause points back to the link just visited, which guards against a
        // throwable that names itself as its cause.
        for (Throwable t = getCause(); t != null && t != thisThrowable; thisThrowable = t, t = t.getCause()) {
            localMessage = getMessageHandleExceptions(t);

            // A cause's text is skipped if it already appears anywhere in the message, ignoring
            // case, so an XPath message that was already used as this object's text is not
            // repeated.
            if (localMessage != null && !message.toString().toLowerCase().contains(localMessage.toLowerCase())) {
                if (message.length() > 0) {
                    message.append(" ");
                }
                message.append(localMessage);
                if (!localMessage.endsWith(".")) {
                    message.append('.');
                }
            }
        }

        if (suffixMessage.length() > 0) {
            String dot;
            final int length = message.length();
            // A full stop goes before the suffix only when the message is not empty and does not
            // already end with one; with an empty message, the leading space is removed by the
            // final trim.
            if (length > 0 && '.' != message.charAt(length - 1)) {
                dot = ".";
            }
            else {
                dot = "";
            }
            message.append(dot);

            message.append(" ");
            message.append(suffixMessage);
        }
        return message.toString().trim();
    }

    protected static String qName(final QName element) {
        return XMLTools.qnameToString3(element);
    }

    /**
     * Hash and equality both rest on the composed message, so adding a prefix or suffix changes
     * them; the code and QName do not take part.
     */
    @Override
    public int hashCode() {
        return getMessage().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof XBRLValidationException) {
            return getMessage().equals(((XBRLValidationException) obj).getMessage());
        }
        else {
            return false;
        }
    }

    /**
     * Orders by error code, then by error QName (missing QName first), then by message.
     */
    @Override
    public int compareTo(final XBRLValidationException o) {
        if (code != o.code) {
            return Integer.compare(code, o.code);
        }

        if (qError != null) {
            if (o.qError == null) {
                return 1;
            }
            else {
                final int ret = XMLTools.QNameComparatorINSTANCE.compare(qError, o.qError);
                if (ret != 0) {
                    return ret;
                }
            }
        }
        else {
            if (o.qError != null) {
                return -1;
            }
        }
        // Collator.getInstance uses the default locale, so ties on code and QName can order
        // differently under different locales.
        return Collator.getInstance().compare(getMessage(), o.getMessage());
    }

    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        final EnumMap<ErrorValueKey, Object> ret = new EnumMap<ErrorValueKey, Object>(ErrorValueKey.class);

        ret.put(ErrorValueKey.CODE, getCode());
        ret.put(ErrorValueKey.MESSAGE1, getMessage());
        ret.put(ErrorValueKey.PROCESSOR, "XBRL21Core");
        final QName qname = getQNameError();
        if (qname != null) {
            ret.put(ErrorValueKey.QNAME, XMLTools.jClarkNoPrefix(qname));
        }
        final Throwable cause = getCause();
        // The stack trace stored is the cause's, not this exception's, and is included only when a
        // distinct cause exists.
        if (cause != null && cause != this) {
            final StringWriter writer = new StringWriter(8000);
            cause.printStackTrace(new PrintWriter(writer));
            final String stacktrace = writer.getBuffer().toString();

            ret.put(ErrorValueKey.STACKTRACE, stacktrace);
        }
        return ret;

    }
}
