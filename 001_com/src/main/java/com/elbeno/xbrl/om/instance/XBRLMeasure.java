package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * This class is intended for defining XBRL Units. It represents an xbrli:measure
 * element holding a QName value.
 */
public class XBRLMeasure extends XMLFragment {
    private static final long serialVersionUID = 6926472766614484637L;
    public static final QName measure = new QName("http://www.xbrl.org/2003/instance","measure", "xbrli");
	public static final StructuredQName sqnMeasure= new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "measure");

	private XBRLMeasure(DTSContainer container) {
		super(container);
	}

	/**
	 * This constructor is intended for parsing documents. It keeps the nodename as is.
	 *
	 * @param template
	 */
	public XBRLMeasure(XMLFragment template) {
		super(template);
		replace(template);
	}

	public XBRLMeasure(DTSContainer container, QName measureQName) {
		super(container, measure);
		// We need to set the Type.
		setTypeAnnotation(530); // XS_QNAME
		this.setValue(measureQName);
	}

	@Override
	public XBRLMeasure clone() {
		// Rebuilt from the measure QName only, in the same container; other attributes or content
		// of this node are not copied.
		return new XBRLMeasure(getContainer(), this.getMeasureValue());
	}

	@Override
	public XBRLMeasure clone(DTSContainer container) {
		return new XBRLMeasure(container, this.getMeasureValue());
	}

	public QName getMeasureValue() {
		QName q = this.getQNameValue();
		return q;
	}

	@Override
	public String toString() {
		QName id = this.getMeasureValue();
		// A missing value prints as "(null)" instead of throwing.
		if (id == null) {
			return "(null)";
		} else {
			// ISO 4217 measures print as the bare local part, so iso4217:EUR gives "EUR"; other
			// QNames use QName.toString, "{namespace}local".
			if ("http://www.xbrl.org/2003/iso4217".equals(id.getNamespaceURI()))  {
				return id.getLocalPart();
			} else {
				return id.toString();
			}
		}
	}
}
