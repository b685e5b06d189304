/*
 * Represents xbrli:segment as a dimensions container, mirroring the scenario class.
 * getContainerQName reports the segment element name to XBRLDimensionsContainer, make builds a
 * named and type-annotated node in a container, and the template constructors wrap a parsed
 * fragment. Between two segments, equality defers to the superclass, and an empty segment also
 * equals null.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * This class represents the xbrli:segment element. An implementation for the
 * xbrli:scenario element exists too.
 *
 * Both elements exist in XBRL 2.1
 */
public class XBRLSegment extends XBRLDimensionsContainer {
    private static final long serialVersionUID = 8961850674585549152L;
    /**
	 * QName for segment.
	 */
	public static final QName segmentNode = new QName("http://www.xbrl.org/2003/instance", "segment", "xbrli");
	public static final StructuredQName sqnSegmentNode = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "segment");
	
	public XBRLSegment(XMLFragment template) {
		super(template);
		replace(template);
	}

	/**
	 * Only wraps the parsing constructor; no node name or type annotation is set.
	 */
	public static XBRLSegment make(XMLFragment template) {
		XBRLSegment result = new XBRLSegment(template);
		return result;
	}

	private XBRLSegment(DTSContainer container) {
		super(container);
	}

	private XBRLSegment(DTSContainer container, XBRLSegment template) {
		super(container, template);
	}

	public static XBRLSegment make(DTSContainer container) {
		XBRLSegment tc = new XBRLSegment(container);
		tc.setNodeName(segmentNode);
		// The type annotation is looked up by the segment element name, so the name is set first.
		tc.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(tc.getConfiguration(), segmentNode));
		return tc;
	}

	protected XBRLSegment(XBRLSegment template) {
		super(template);
	}

	@Override
	public XBRLSegment clone() {
		// clone() resets the node name to xbrli:segment after copying, whereas clone(container)
		// does not set the name itself.
		XBRLSegment c = new XBRLSegment(this);
		c.setNodeName(XBRLSegment.segmentNode);
		return c;
	}

    @Override
    public XBRLSegment clone(DTSContainer container) {
        return new XBRLSegment(container, this);
	}

	@Override
    public boolean equals(Object aThat) {
        if (this == aThat) { // instance equality
            return true;
        }
        if (aThat instanceof XBRLSegment) {
            return super.equals(aThat);
        } else {
            // An empty segment is equal to null. A scenario or any other type never equals a
            // segment.
            if (this.isEmpty() && (aThat == null)) {
                return true;
            }
        }
        return false;
    }

	@Override
    public boolean s_equal2 (Object aThat) {
		// Segment comparisons always use the same rules as equals.
		return this.equals(aThat);
	}

	@Override
	QName getContainerQName() {
		return segmentNode;
	}
}
