/*
 * Represents xbrli:scenario as a dimensions container whose dimension handling comes from
 * XBRLDimensionsContainer, to which getContainerQName reports the scenario element name. New nodes
 * come either from make, which names and type-annotates them, or from a parsed template. Between
 * two scenarios, equality defers to the superclass, and an empty scenario also equals null.
 * compScenarioEquals supplies a comparator in which null and empty scenarios count as the same.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.EqualsCache;
import com.elbeno.xbrl.util.HasEqualsCache;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * This class represents the xbrli:scenario element. An implementation for the
 * xbrli:segment element exists too.
 * 
 * Both elements exist in XBRL 2.1
 */
public class XBRLScenario extends XBRLDimensionsContainer implements HasEqualsCache {
    private static final long serialVersionUID = -641373297578687639L;
	/**
	 * QName for scenario
	 */
	public static final QName scenarioNode = new QName("http://www.xbrl.org/2003/instance", "scenario", "xbrli");
    public static final StructuredQName sqnScenarioNode = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "scenario");
	
	private XBRLScenario(DTSContainer container) {
		super(container);
	}

	private XBRLScenario(DTSContainer container, XBRLScenario template) {
		super(container, template);
	}

	/**
	 * The node name is set first, because the type annotation is then looked up from the node's
	 * configuration by that scenario element name.
	 */
	public static XBRLScenario make(DTSContainer container) {
		XBRLScenario tc = new XBRLScenario(container);
		tc.setNodeName(scenarioNode);
		tc.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(tc.getConfiguration(), scenarioNode));
		return tc;
	}

	/**
	 * Unlike make, this parsing constructor sets neither the node name nor the type annotation
	 * itself.
	 */
	public XBRLScenario(XMLFragment template) {
		super(template);
		replace(template);
	}

	protected XBRLScenario(XBRLScenario template) {
		super(template);
	}

    @Override
    public XBRLScenario clone() {
        return new XBRLScenario(this);
	}

    @Override
    public XBRLScenario clone(DTSContainer container) {
        return new XBRLScenario(container, this);
	}

    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) { // instance equality
            return true;
        }
        if (aThat instanceof XBRLScenario) {
            return super.equals(aThat);
        } else {
            // An empty scenario is equal to null, while a non-empty one is not. Objects of other
            // types, including an XBRLSegment, are never equal.
            if (this.isEmpty() && (aThat == null)) {
                return true;
            }
        }
        return false;
    }

	@Override
    public boolean s_equal2 (Object aThat) {
		return this.equals(aThat);
	}

	static EqualsCache.Equals<XBRLScenario> compScenarioEquals = new EqualsCache.Equals<XBRLScenario>() {
		@Override
		public boolean equals(XBRLScenario u, XBRLScenario v) {
			// Null and empty are treated alike. If exactly one side is null or empty, the result
			// is false; if u is null, the result is true. Otherwise u.equals(v) decides, so two
			// non-null empty scenarios still go through the superclass comparison.
			if (u == null || u.isEmpty()) {
				if (v != null && !v.isEmpty()) {
					return false;
				}
			} else if (v == null || v.isEmpty()) {
				return false;
			}
			if (u != null && !u.equals(v)) {
				return false;
			}
			return true;
		}
	};

	/**
	 * Supplies the scenario element name to the superclass.
	 */
	@Override
	QName getContainerQName() {
		return scenarioNode;
	}

}
