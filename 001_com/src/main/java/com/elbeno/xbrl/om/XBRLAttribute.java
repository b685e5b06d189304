/*
 * Models one XML attribute as a qualified name, a Saxon simple type and a grounded value, and
 * offers static helpers that write attributes straight into an XMLFragment's attribute list. Typed
 * constructors take the type from the value's primitive type, while the text constructor parses
 * the string with the fragment's conversion rules and namespace context. The addAttribute
 * overloads funnel into the NodeName and String form: the QName and prefix forms first pick or
 * declare a namespace prefix on the fragment, then the final form adds or replaces the entry.
 * After a change or removal, the fragment hash is reset when it depends on that attribute.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.util.XMLTools;

import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.AttributeImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class XBRLAttribute implements Cloneable {
    private QName attrName = null;
    /**
     * Set only by the parsing constructor and by setParent; the typed constructors and the copy
     * constructor leave it null.
     */
    private XMLFragment attrParent = null;
    /**
     * Every constructor overwrites this default, from the value's primitive type, from the
     * caller's argument or from the copied attribute, so it never survives construction; the
     * parsing constructor may set it to null.
     */
    private SimpleType attrSimpleType = BuiltInAtomicType.ANY_ATOMIC;
    private GroundedValue attrValue = null;

    
    public XBRLAttribute(QName attrName, AnyURIValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }
    
    public XBRLAttribute(QName attrName, AtomicValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }
    
    /**
     * Unlike the single-value constructors, the type here comes from the caller and not from the
     * value.
     */
    public XBRLAttribute(QName attrName, AtomicSequence attrValue, SimpleType attrSimpleType) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrSimpleType;
    }
    
    public XBRLAttribute(QName attrName, BooleanValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }
    
    
    public XBRLAttribute(QName attrName, DateValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }
    
    public XBRLAttribute(QName attrName, DecimalValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }

    public XBRLAttribute(QName attrName, DoubleValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }

    public XBRLAttribute(QName attrName, QNameValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }
    
    public XBRLAttribute(QName attrName, StringValue attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrSimpleType = attrValue.getPrimitiveType();
    }
    
    /**
     * A plain string becomes an xs:string value, so the stored type is the primitive type of
     * StringValue.
     */
    public XBRLAttribute(QName attrName, String attrValue) {
        this(attrName, new StringValue(attrValue));
    }

    /**
     * The URI is stored as an xs:anyURI value built from its string form.
     */
    public XBRLAttribute(QName attrName, URI attrValue) {
        this(attrName, new AnyURIValue(attrValue.toString()));
    }
    
    /**
     * A null type skips parsing and keeps the text as a string value. Otherwise parsing uses the
     * conversion rules from the fragment's container configuration and the fragment's namespace
     * context, so attrParent must be non-null on that path.
     */
    public XBRLAttribute(XMLFragment attrParent, QName attrName, String attrTextValue, SimpleType attrSimpleType) {
        this.attrName = attrName;
        try {
            if (attrSimpleType == null) {
               this.attrValue = new StringValue(attrTextValue); 
            } else {
                ConversionRules rules = attrParent.getContainer().getConfiguration().getUnderlyingConfiguration().getConversionRules();
                GroundedValue groundedAttrValue = attrSimpleType.getTypedValue(attrTextValue, attrParent.getXPathNamespaceContext(), rules);
                // reduce collapses a one-item result to a single atomic value, so ordinary simple
                // types land in the first branch.
                groundedAttrValue = groundedAttrValue.reduce();
                if (groundedAttrValue instanceof AtomicValue) {
                    this.attrValue = (AtomicValue) groundedAttrValue;
                } else if (groundedAttrValue instanceof AtomicArray) {
                    // A result with several items is stored as one string value built from the
                    // whole sequence's string value.
                    AtomicArray aa = (AtomicArray) groundedAttrValue;
                    this.attrValue = new StringValue(aa.getStringValue());
                } else {
                    // This exception is caught just below, so an unknown result shape also ends in
                    // the string fallback.
                    throw new RuntimeException("Don't know how to handle attribute value");
                }
            }
        } catch(Exception e) {
            //Fallback value.
           this.attrValue = new StringValue(attrTextValue); 
        }
        // The requested type is recorded even when parsing failed and the value fell back to a
        // string; a null type stays null.
        this.attrSimpleType = attrSimpleType;
        setParent(attrParent);
    }
    
    /**
     * Name, type and value are the same objects as the source's, not rebuilt; the parent is not
     * carried over.
     */
    public XBRLAttribute(XBRLAttribute attribute) {
        this.attrName = attribute.attrName;
        this.attrValue = attribute.attrValue;
        this.attrSimpleType = attribute.attrSimpleType;
    }
    
    public XBRLAttribute clone() {
        return new XBRLAttribute(this);
    }
    
    /**
     * Reduces the value to its string form and delegates; an XPathException from that conversion
     * surfaces as an unchecked RuntimeException.
     */
    public static boolean addAttribute(XMLFragment xf, NodeName attrName, SimpleType attrSimpleType, GroundedValue attrValue) {
        try {
            return addAttribute(xf, attrName, attrSimpleType, attrValue.getStringValue());
        } catch (XPathException e) {
            throw new RuntimeException("Cannot get string value of grounded value", e);
        }
    }

    /**
     * Returns true when the attribute was absent and added, or present with a different value that
     * was replaced, and false when the value already matched. Lookup is by namespace URI and local
     * name, so the prefix in attrName plays no part in finding an existing entry.
     */
    public static boolean addAttribute(XMLFragment xf, NodeName attrName, SimpleType attrSimpleType, String attrValue) {
        AttributeCollection addAttrs = xf.getAttributeList();
        int existingIndex = addAttrs.getIndex(attrName.getURI(), attrName.getLocalPart());
        boolean needsToChange = existingIndex < 0;
        if (existingIndex >= 0) {
            // Only these two list implementations are updated in place; with any other
            // implementation an existing attribute is left alone and false is returned.
            if (addAttrs instanceof XMLAttributesInDTS.NodeAttributeList) {
                String existingValue = ((XMLAttributesInDTS.NodeAttributeList)     addAttrs).getValue(existingIndex);
                if ((existingValue == null && attrValue != null) || (!existingValue.equals(attrValue))) {
                    ((XMLAttributesInDTS.NodeAttributeList) addAttrs).replaceAttribute(existingIndex, attrValue);
                    needsToChange = true;
                }
            } else if (addAttrs instanceof AttributeCollectionImpl) {
                String existingValue = ((AttributeCollectionImpl)     addAttrs).getValue(existingIndex);
                if ((existingValue == null && attrValue != null) || (!existingValue.equals(attrValue))) {
                    ((AttributeCollectionImpl) addAttrs).replaceAttribute(existingIndex, attrValue);
                    needsToChange = true;
                }
            }
        } else {
            // An absent attribute is appended with the given type; needsToChange is already true
            // for this path.
            xf.addAttribute(
                attrName,
                attrSimpleType,
                attrValue,
                (BuiltInAtomicType.ID.isSameType(attrSimpleType)) ? 2048 : 0);
        }
        // The hash is reset only when something changed and the fragment reports that its hash
        // uses this attribute's name, so rewriting an equal value keeps the cached hash.
        if (needsToChange && xf.isHashDependsOnAtribute(new QName(attrName.getURI(), attrName.getLocalPart()))) {
            xf.resetHash();
        }
        return needsToChange;
    }
    
    public static boolean addAttribute(XMLFragment xf, SimpleType attrSimpleType, QName attrQName, GroundedValue attrValue) {
        return addAttribute(xf, attrSimpleType, attrQName.getLocalPart(), attrValue, attrQName.getPrefix(), attrQName.getNamespaceURI());
    }
    
    public static boolean addAttribute(XMLFragment xf, SimpleType attrSimpleType, QName attrQName, String attrValue) {
        return addAttribute(xf, attrSimpleType, attrQName.getLocalPart(), attrValue, attrQName.getPrefix(), attrQName.getNamespaceURI());
    }
    
    /**
     * When the namespace equals the fragment's own, the caller's prefix is used unchanged. For
     * another non-empty namespace, an empty prefix or one equal to the fragment's prefix is
     * replaced by a generated one, and the prefix is declared unless it is already bound to that
     * namespace; an empty namespace gets no declaration. Example: fragment prefix "a" and
     * attribute prefix "a" in a different namespace yield a generated prefix, so the two do not
     * clash.
     */
    public static boolean addAttribute(XMLFragment xf, SimpleType attrSimpleType, String attrName, GroundedValue attrValue, String prefix, String uri) {
        if (xf.getURI().equals(uri)) {
            return addAttribute(xf, XMLTools.saxonCodedName(new QName(uri, attrName, prefix), xf.getNamePool()), attrSimpleType, attrValue);
        }
        String currentPrefix = xf.getPrefix();
        if (!"".equals(uri)) {
            if (prefix.equals(currentPrefix) || "".equals(prefix)) {
                prefix = xf.generatePrefix(uri);
            }
            String mapping = xf.getNamespaceURI(prefix);
            if (!uri.equals(mapping)) {
                xf.addNamespace(prefix, uri);
            }
        }
        return addAttribute(xf, XMLTools.saxonCodedName(new QName(uri, attrName, prefix), xf.getNamePool()), attrSimpleType, attrValue);
    }

    /**
     * Same prefix handling as the GroundedValue form above, applied to a string value.
     */
    public static boolean addAttribute(XMLFragment xf, SimpleType attrSimpleType, String attrName, String attrValue, String prefix, String uri) {
        if (xf.getURI().equals(uri)) {
            return addAttribute(xf, XMLTools.saxonCodedName(new QName(uri, attrName, prefix), xf.getNamePool()), attrSimpleType, attrValue);
        }
        String currentPrefix = xf.getPrefix();
        if (!"".equals(uri)) {
            if (prefix.equals(currentPrefix) || "".equals(prefix)) {
                prefix = xf.generatePrefix(uri);
            }
            String mapping = xf.getNamespaceURI(prefix);
            if (!uri.equals(mapping)) {
                xf.addNamespace(prefix, uri);
            }
        }
        return addAttribute(xf, XMLTools.saxonCodedName(new QName(uri, attrName, prefix), xf.getNamePool()), attrSimpleType, attrValue);
    }

    /**
     * Writes an unqualified attribute whose xs:QName value is "prefix:local" or just "local". If
     * the value's namespace is the fragment's own, the fragment's prefix is used; if the value's
     * prefix equals the fragment's prefix, a fresh prefix is generated and declared; otherwise an
     * in-scope prefix bound to that namespace is reused.
     */
    public static boolean addAttribute(XMLFragment xf, String attrName, QName attrQName) {
        NodeName nodeName = new NoNamespaceName(attrName);
        String uri = attrQName.getLocalPart();
        String qNamePrefix = attrQName.getNamespaceURI();
        String qNameLocalPart = attrQName.getPrefix();
        String prefix = xf.getPrefix();
        if (qNamePrefix.equals(xf.getURI())) {
            return addAttribute(xf, nodeName, BuiltInAtomicType.QNAME, isEmpty(prefix) ? uri : prefix + ":" + uri);
        }
        if (qNameLocalPart.equals(prefix)) {
            qNameLocalPart = xf.generatePrefix(qNamePrefix);
            xf.addNamespace(qNameLocalPart, qNamePrefix);
            return addAttribute(xf, nodeName, BuiltInAtomicType.QNAME, qNameLocalPart + ":" + uri);
        }
        String namespace = null;
        // Takes the first in-scope binding for the value's namespace; the loop stops once a prefix
        // is found.
        Iterator<NamespaceBinding> attrNSIter = xf.getInScopeNamespaces().iterator();
        while(namespace == null && attrNSIter.hasNext()) {
            NamespaceBinding b = attrNSIter.next();
            if (b.getURI().equals(qNamePrefix)) {
                namespace = b.getPrefix();
            }
        }
        // With no binding, the value's own prefix is declared for its namespace, except when both
        // are empty, in which case the value is written without a prefix.
        if (namespace == null) {
            namespace = qNameLocalPart;
            if (!namespace.isEmpty() || !qNamePrefix.isEmpty()) {
                xf.addNamespace(namespace, qNamePrefix);
            }
        }
        // Example: namespace bound to "ns" and local part "foo" give "ns:foo"; a null, empty or
        // blank prefix gives "foo".
        return addAttribute(xf, nodeName, BuiltInAtomicType.QNAME, isEmpty(namespace) ? uri : namespace + ":" + uri);
    }

    /**
     * Same value handling as the previous method, but the attribute name itself is namespaced,
     * coded from attrQName through the fragment's name pool.
     */
    public static boolean addAttribute(XMLFragment xf, QName attrQName, QName attrValue) {
        NodeName nodeName = XMLTools.saxonCodedName(new QName(attrQName.getNamespaceURI(), attrQName.getLocalPart(), attrQName.getPrefix()), xf.getNamePool());
        String uri = attrValue.getLocalPart();
        String qNamePrefix = attrValue.getNamespaceURI();
        String qNameLocalPart = attrValue.getPrefix();
        String prefix = xf.getPrefix();
        if (qNamePrefix.equals(xf.getURI())) {
            return addAttribute(xf, nodeName, BuiltInAtomicType.QNAME, isEmpty(prefix) ? uri : prefix + ":" + uri);
        }
        if (qNameLocalPart.equals(prefix)) {
            qNameLocalPart = xf.generatePrefix(qNamePrefix);
            xf.addNamespace(qNameLocalPart, qNamePrefix);
            return addAttribute(xf, nodeName, BuiltInAtomicType.QNAME, qNameLocalPart + ":" + uri);
        }
        String namespace = null;
        Iterator<NamespaceBinding> attrNSIter = xf.getInScopeNamespaces().iterator();

        while(namespace == null && attrNSIter.hasNext()) {
            NamespaceBinding b = attrNSIter.next();
            if (b.getURI().equals(qNamePrefix)) {
                namespace = b.getPrefix();
            }
        }
        if (namespace == null) {
            namespace = qNameLocalPart;
            if (!namespace.isEmpty() || !qNamePrefix.isEmpty()) {
                xf.addNamespace(namespace, qNamePrefix);
            }
        }
        return addAttribute(xf, nodeName, BuiltInAtomicType.QNAME, isEmpty(namespace) ? uri : namespace + ":" + uri);
    }

    /**
     * Null and strings of only whitespace both count as empty.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Expects the fragment's attribute list to be an AttributeCollectionImpl. Returns true only
     * when a matching attribute was found and removed, resetting the hash under the same rule as
     * addAttribute.
     */
    public static boolean removeAttribute(XMLFragment xf, String attrLocalName, String attrURI) {
        AttributeCollectionImpl attrs = (AttributeCollectionImpl) xf.getAttributeList();
        int existingIndex = attrs.getIndex(attrURI, attrLocalName);
        if (existingIndex >= 0) {
            attrs.removeAttribute(existingIndex);
            if (xf.isHashDependsOnAtribute(new QName(attrURI, attrLocalName))) {
                xf.resetHash();
            }
            return true;
        }
        return false;
    }

    /**
     * Two XBRLAttributes match on name, type and value, with two string values compared by their
     * text. An AttributeImpl matches on expanded name and string value only, ignoring type. QName
     * equality ignores prefixes. Any other object, null included, raises a RuntimeException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof XBRLAttribute) {
            XBRLAttribute quickCompare = (XBRLAttribute) o;
            //First Compare the name
            if (!this.attrName.equals(quickCompare.attrName)) {
                return false;
            }
            //Second Compare the Type
            if (this.attrSimpleType == null ? quickCompare.attrSimpleType != null : !this.attrSimpleType.equals(quickCompare.attrSimpleType)) {
                return false;
            }
            //Third Compare the Value
            if (this.attrValue instanceof StringValue && quickCompare.attrValue instanceof StringValue) {
                if (!quickCompare.attrValue.toString().equals(this.attrValue.toString())) {
                    return false;
                }
            } else if (!this.attrValue.equals(quickCompare.attrValue)) {
                return false;
            }
            return true;
        } else if (o instanceof AttributeImpl) {
            AttributeImpl quickCompare = (AttributeImpl) o;
            //First Compare the name
            if (!this.attrName.equals(new QName(quickCompare.getURI(), quickCompare.getLocalPart(), quickCompare.getPrefix()))) {
                return false;
            }
            //Second Compare the Value
            if(!this.getStringValue().equals(quickCompare.getStringValue())){
                return false;
            }
            return true;
        } else {
            throw(new RuntimeException("Unexpected error cannot compare"));
        }
    }

    /**
     * The pattern comes from the Messages bundle under key XBRLAttribute.0 and receives the name
     * rendered by XMLTools.qnameToString3.
     */
    public String getFriendlyName() {
        return String.format(Messages.getString("XBRLAttribute.0"), XMLTools.qnameToString3(this.getNodeName())); //$NON-NLS-1$
    }

    public QName getNodeName() {
        return this.attrName;
    }

    public XMLFragment getParent() {
        return this.attrParent;
    }

    public SimpleType getSimpleType() {
        return attrSimpleType;
    }

    /**
     * If the value cannot be turned into a string, the exception message is returned in its place,
     * so callers get text either way.
     */
    public String getStringValue() {
        try {
            return this.attrValue.getStringValue();
        } catch (XPathException e) {
            return e.getMessage();
        }
    }

    public GroundedValue getValue() {
        return this.attrValue;
    }

    public XdmValue getXdmValue() {
        return XdmValue.wrap(this.attrValue);
    }

    /**
     * The hash follows the stored value that equals compares, not the parent, so an attribute and
     * its clone, which has no parent, hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getNodeName().hashCode();
        result = prime * result + getValue().hashCode();
        return result;
    }

    public void setParent(XMLFragment attrParent) {
        this.attrParent = attrParent;
    }
    
    /**
     * Replaces only the value; the stored simple type and the fragment's attribute list are left
     * untouched.
     */
    public void setValue(AtomicValue attrValue) {
        this.attrValue = attrValue;
    }
    
    /**
     * The new value is an xs:string whatever the stored simple type is.
     */
    public void setValue(String attrStrValue) {
        this.attrValue = new StringValue(attrStrValue);
    }

    @Override
    public String toString() {
        // Prints the name in QName's toString form and the value through its own toString, as
        // name="value".
        return this.attrName.toString() + "=\"" + this.attrValue + "\""; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
