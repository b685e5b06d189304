/*
 * Models the xbrli:identifier element of an XBRL context as an XML fragment whose identity is its
 * text value together with its scheme attribute. Nodes are either built from a parsed template or
 * created empty in a container through make. Both paths attach a schema type through setType.
 * Clones copy the fragment, optionally into another container. equals and hashCode use the same
 * two values, so the two methods agree.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.schema.ElementParticle;
import com.saxonica.ee.schema.ModelGroupParticle;
import com.saxonica.ee.schema.SequenceModelGroup;
import com.saxonica.ee.schema.UserComplexType;

import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;

public class XBRLIdentifier extends XMLFragment implements Cloneable {
    private static final long serialVersionUID = -631909302180611079L;

    public static final QName identifier = new QName("http://www.xbrl.org/2003/instance","identifier", "xbrli");
	public static final StructuredQName sqnIdentifier = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "identifier");

	/**
	 * The scheme attribute is unprefixed, so its QName has an empty namespace URI.
	 */
	public static final QName scheme = new QName("", "scheme");

	private XBRLIdentifier(final DTSContainer container) {
		super(container);
	}

	/**
	 * Parsing constructor: the type is taken from the template's container. A template without a
	 * container leaves the annotation untouched, because setType does nothing for a null
	 * container.
	 */
	public XBRLIdentifier(XMLFragment template) {
		super(template);
		setType(this, template.getContainer());
		replace(template);
	}

    public static XBRLIdentifier make(XMLFragment template) {
		XBRLIdentifier result = new XBRLIdentifier(template);
		setType(result, template.getContainer());
		return result;
	}

	/**
	 * Creates an empty identifier in the given container under the xbrli:identifier name. No
	 * scheme or value is set here.
	 */
	public static XBRLIdentifier make(DTSContainer container) {
		XBRLIdentifier result = new XBRLIdentifier(container);
		result.setNodeName(identifier);
		setType(result, container);
		return result;
	}

	/**
	 * Annotates the node with the type of the first element declared in the
	 * sequence of schema type 2008, if that type is a complex type.
	 */
	private static void setType(XBRLIdentifier node, DTSContainer container) {
		// A null container skips annotation entirely. Otherwise the casts below assume schema type
		// 2008 has a sequence content model whose first particle is an element declaration. Any
		// other shape throws ClassCastException, and an empty sequence fails at get(0).
		if (container != null) {
			Configuration config = node.getConfiguration();
			SchemaType type = config.getSchemaType(2008);
			if (type instanceof UserComplexType) {
                UserComplexType uct = (UserComplexType) type;
                ModelGroupParticle particle = (ModelGroupParticle) uct.getParticle();
                SequenceModelGroup group = (SequenceModelGroup) particle.getTarget();
                List<?> l = group.getParticles();
                ElementParticle elementParticle = (ElementParticle) l.get(0);
                ElementDecl decl = (ElementDecl) elementParticle.getTarget();
                // The node gets the type of that first child element, not the fingerprint of type
                // 2008 itself.
                int fingerprint = decl.getTypeFingerprint();
                node.setTypeAnnotation(fingerprint);
			}
		}
	}

	private XBRLIdentifier(XBRLIdentifier selected) {
		super(selected);
	}

	private XBRLIdentifier(DTSContainer container, XBRLIdentifier t) {
		super(container, t);
	}

    @Override
    public XBRLIdentifier clone() {
        return new XBRLIdentifier(this);
	}

    @Override
    public XBRLIdentifier clone(DTSContainer container) {
        return new XBRLIdentifier(container, this);
	}

    @Override
    public synchronized int hashCode() {
        // While cachedHash is non-null, the first computed value is returned on every later call.
        // The method is synchronized, so the check and the store are not interleaved between
        // threads.
        if (this.cachedHash != null) {
            return this.cachedHash;
        }
        final int prime = 31;
        int result = 1;
        String scheme = getAttributeValue (XBRLIdentifier.scheme);
        String id = getStringValue();
        // A null id and a null scheme each contribute 1, so an identifier with neither hashes to
        // 31*(31*1+1)+1 = 993. The string value goes in before the scheme, matching the two values
        // that equals compares.
        result = prime * result + (id == null ? 1 : id.hashCode());
        result = prime * result + (scheme == null ? 1 : scheme.hashCode());
        this.cachedHash = result;
        this.bChangeHashEnabled = true;
        return result;
    }

    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) { // instance equality
            return true;
        }
        // Two identifiers are equal when both their string values and their scheme attributes are
        // equal, with null matching only null. Any object that is not an XBRLIdentifier, including
        // null, is unequal.
        if (aThat instanceof XBRLIdentifier) {
            XBRLIdentifier that = (XBRLIdentifier) aThat;
            String id = this.getStringValue();
            String thatid = that.getStringValue();
            if (id == null) {
                if (thatid == null) {
                    // ok
                } else {
                    return false;
                }
            } else {
                if (!id.equals(thatid)) {
                    return false;
                }
            }
            String scheme = getAttributeValue (XBRLIdentifier.scheme);
            String thatscheme = that.getAttributeValue (XBRLIdentifier.scheme);
            if (scheme == null) {
                if (thatscheme == null) {
                    // ok
                } else {
                    return false;
                }
            } else {
                if (!scheme.equals(thatscheme)) {
                    return false;
                }
            }
    	    return true;
        }
        return false;
    }
}
