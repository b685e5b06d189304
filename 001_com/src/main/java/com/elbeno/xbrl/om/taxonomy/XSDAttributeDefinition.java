/*
 * Holds one XML Schema attribute declaration (name or ref, use, type, default, fixed, form and id)
 * and writes it back out as an "attribute" fragment. An instance is built either from explicit
 * values or from the unqualified attributes of a declaration node, and both constructors end in
 * checkValues. generateElement runs the same check again, so an instance changed through setters
 * (for example setType after setRef) is caught before output. Use is stored as an Integer code,
 * and the two getUse overloads convert between that code and its text. Equality and the cached
 * hash depend only on the name or the ref's local part, so setName and setRef reset the cache;
 * each of them also clears the other field, as setDefault and setFixed do.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.s9api.XdmNode;

public class XSDAttributeDefinition {

    /**
     * Codes held in use: getUse(String) and getUse(Integer) map "optional" to 1, "prohibited" to 2
     * and "required" to 3, in both directions.
     */
    public static final int OPTIONAL = 1;
    public static final int PROHIBITED = 2;
    public static final int REQUIRED = 3;
    private String name;
    /**
     * Null when no use was given; getUse() then returns null, and generateElement leaves the use
     * attribute out.
     */
    private Integer use;
    private QName type;
    private String _default;
    private String fixed;
    private String form;
    private String id;
    private QName ref;

    /**
     * Takes use in its text form. An unknown string makes getUse throw IllegalArgumentException
     * instead of XBRLInconsistentDTSException, and in that case checkValues never runs.
     */
    public XSDAttributeDefinition(String name, String use, QName type,
                                  String pDefault, String fixed, String form, String id, QName ref)
            throws XBRLInconsistentDTSException {
        this.name = name;
        this.use = getUse(use);
        this.type = type;
        this._default = pDefault;
        this.fixed = fixed;
        this.form = form;
        this.id = id;
        this.ref = ref;
        checkValues();
    }

    public XSDAttributeDefinition(DTSContainer container, XdmNode n)
            throws XBRLInconsistentDTSException {
        // The cast requires the node's underlying node to be an XMLFragment; any other kind throws
        // ClassCastException.
        XMLFragment frag = (XMLFragment) n.getUnderlyingNode();
        // Each attribute is looked up with an empty namespace, so only unqualified attributes on
        // the declaration count. checkValues treats a null field as an absent attribute.
        this.name = frag.getAttributeValue(new QName("", "name"));
        this.ref = frag.getAttributeQNameValue(new QName("", "ref"));
        this.use = getUse(frag.getAttributeValue(new QName("", "use")));
        this.type = frag.getAttributeQNameValue(new QName("", "type"));
        this._default = frag.getAttributeValue(new QName("", "default"));
        this.fixed = frag.getAttributeValue(new QName("", "fixed"));
        this.form = frag.getAttributeValue(new QName("", "form"));
        this.id = frag.getAttributeValue(new QName("", "id"));
        checkValues();
    }

    /**
     * Checks run in order, so an instance with both name and ref reports that conflict even if
     * fixed and default are also both set. Name and ref are mutually exclusive but one must be
     * present; fixed excludes default; a ref excludes form and type.
     */
    private void checkValues() throws XBRLInconsistentDTSException {
        if ((getName() != null) && (getRef() != null))
            throw new XBRLInconsistentDTSException(23, new Object[]{getName(), getRef()});
        if ((getName() == null) && (getRef() == null))
            throw new XBRLInconsistentDTSException(24, new Object[0]);
        if ((getFixed() != null) && (getDefault() != null))
            throw new XBRLInconsistentDTSException(25, new Object[]{getName() == null ? getRef() : getName()});
        if ((getRef() != null) && (getForm() != null))
            throw new XBRLInconsistentDTSException(26, new Object[]{getRef()});
        if ((getRef() != null) && (getType() != null))
            throw new XBRLInconsistentDTSException(27, new Object[]{getRef()});
    }


    /**
     * Matching is exact and case-sensitive: "required" gives 3, while "Required" throws.
     */
    public static Integer getUse(String use) throws IllegalArgumentException {
        if (use == null)
            return null;
        if ("optional".equals(use))
            return Integer.valueOf(1);
        if ("required".equals(use))
            return Integer.valueOf(3);
        if ("prohibited".equals(use))
            return Integer.valueOf(2);
        throw new IllegalArgumentException("Invalid argument value for use attribute " +
                use + " possible values are prohibited, required or optional");
    }

    /**
     * Inverse of getUse(String). Any value other than 1, 2 or 3 returns null, just like a null
     * input.
     */
    public static String getUse(Integer use) {
        if (use == null)
            return null;
        if (use.intValue() == 1)
            return "optional";
        if (use.intValue() == 2)
            return "prohibited";
        if (use.intValue() == 3)
            return "required";
        return null;
    }

    /**
     * Filled lazily by hashCode; null means it has not been computed yet.
     */
    private Integer cachedHash = null;

    public int hashCode() {
        if (this.cachedHash != null) {
            return this.cachedHash.intValue();
        }
        this.cachedHash = 1;
        // Only the name, or the local part of ref, feeds the hash: 31 * 1 + hash, so name "a"
        // (hash 97) gives 128. The value is kept until setName or setRef clears it; still set name or
        // ref before the instance goes into a hash set.
        this.cachedHash = Integer.valueOf(31 * this.cachedHash.intValue() + (getAttributeNameResolvingRef() == null ? 0 : getAttributeNameResolvingRef().hashCode()));
        return this.cachedHash.intValue();
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof XSDAttributeDefinition))
            return false;
        XSDAttributeDefinition other = (XSDAttributeDefinition) obj;
        // Only the name, or the ref's local part, is compared; use, type and the ref namespace are
        // ignored. In the HashSet of XSDComposition, a ref p:x and a name "x" therefore count as
        // the same attribute.
        if (getAttributeNameResolvingRef() == null) {
            return other.getAttributeNameResolvingRef() == null;
        }
        return getAttributeNameResolvingRef().equals(other.getAttributeNameResolvingRef());
    }


    /**
     * Prefers the name and drops the ref's namespace and prefix. It relies on name or ref being
     * set, as checkValues requires at construction.
     */
    private String getAttributeNameResolvingRef() {
        return getName() != null ? getName() : getRef().getLocalPart();
    }


    public String getName() {
        return this.name;
    }

    /**
     * Name and ref are exclusive, so setting a name drops the ref. Resetting the cache keeps
     * hashCode in step with equals.
     */
    public void setName(String name) {
        this.name = name;
        this.ref = null;
        this.cachedHash = null;
    }

    public String getUse() {
        return getUse(this.use);
    }

    public void setUse(String use) {
        this.use = getUse(use);
    }

    public QName getType() {
        return this.type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public String getDefault() {
        return this._default;
    }

    /**
     * Default and fixed are exclusive, so setting one clears the other and the fixed/default rule
     * of checkValues still holds.
     */
    public void setDefault(String pDefault) {
        this._default = pDefault;
        this.fixed = null;
    }

    public String getFixed() {
        return this.fixed;
    }

    public void setFixed(String fixed) {
        this.fixed = fixed;
        this._default = null;
    }

    public String getForm() {
        return this.form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public QName getRef() {
        return this.ref;
    }

    public void setRef(QName ref) {
        this.ref = ref;
        this.name = null;
        this.cachedHash = null;
    }

    /**
     * A failed checkValues surfaces as XBRLSerializationException wrapping the cause. The ref
     * branch writes ref, use, default, fixed and id; the name branch writes those plus form and
     * type.
     */
    public XMLFragment generateElement(DTSContainer container, NamespaceBinding context)
            throws XBRLSerializationException {
        try {
            checkValues();
        } catch (XBRLInconsistentDTSException e) {
            throw new XBRLSerializationException("Cannot serialize attribute definition", e);
        }

        XMLFragment el = new XMLFragment(container, "attribute", context);
        if (getRef() != null) {
            String prefix = getRef().getPrefix();
            if ((prefix != null) && (!"".equals(prefix))) {
                NamespaceBinding ns = new NamespaceBinding(prefix, getRef().getNamespaceURI());
                el.addAttribute("ref", prefix + ":" + getRef().getLocalPart());
                el.addNamespace(ns);
            } else {
                NamespaceBinding ns = new NamespaceBinding(getRef().getPrefix(), getRef().getNamespaceURI());
                el.addAttribute("ref", getRef().getLocalPart());
                el.addNamespace(ns);
            }
            if (getUse() != null) {
                el.addAttribute("use", getUse());
            }
            if (getDefault() != null) {
                el.addAttribute("default", getDefault());
            }
            if (getFixed() != null) {
                el.addAttribute("fixed", getFixed());
            }
            if (getId() != null) {
                el.addAttribute("id", getId());
            }
        } else if (getName() != null) {
            el.addAttribute("name", getName());
            if (getUse() != null) {
                el.addAttribute("use", getUse());
            }
            if (getDefault() != null) {
                el.addAttribute("default", getDefault());
            }
            if (getFixed() != null) {
                el.addAttribute("fixed", getFixed());
            }
            if (getId() != null) {
                el.addAttribute("id", getId());
            }
            if (getForm() != null) {
                el.addAttribute("form", getForm());
            }
            // Type is written only in the name branch, because checkValues rejects a type together
            // with a ref.
            QName typeName = getType();
            if (typeName != null) {
                String prefix = typeName.getPrefix();
                if ((prefix != null) && (!"".equals(prefix))) {
                    NamespaceBinding ns = new NamespaceBinding(prefix, typeName.getNamespaceURI());
                    if (ns.equals(context)) {
                        // the binding is in scope already; the QName value still needs its prefix
                        el.addAttribute("type", prefix + ":" + typeName.getLocalPart());
                    } else {
                        el.addAttribute("type", prefix + ":" + typeName.getLocalPart());
                        el.addNamespace(ns);
                    }
                } else {
                    // For an unprefixed type: if the context already binds the empty prefix to the
                    // type's namespace, the bare local name is enough. Otherwise
                    // XMLFragment.generatePrefix supplies a prefix P, the value becomes "P:int"
                    // for a type named int, and P is declared.
                    String purePrefix = "";
                    NamespaceBinding ns = new NamespaceBinding(purePrefix, typeName.getNamespaceURI());
                    if (ns.equals(context)) {
                        el.addAttribute("type", typeName.getLocalPart());
                    } else {
                        purePrefix = XMLFragment.generatePrefix(typeName.getNamespaceURI());
                        el.addAttribute("type", purePrefix + ":" +
                                typeName.getLocalPart());
                        el.addNamespace(new NamespaceBinding(purePrefix, typeName.getNamespaceURI()));
                    }
                }
            }
        }
        return el;
    }
}
