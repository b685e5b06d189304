/*
 * Models a rendering-hints resource tied to an extended link role. From its XML node it reads a
 * view mode (traditional, dimensional or form) and a preferred flag. For dimensional views it also
 * reads a rendertable that gives a primary item and an axis and order for each dimension. Reads
 * are lazy: getViewMode parses the mode element and the preferred flag on first use, and
 * getRenderHints turns the rendertable into a map from dimension QName to Info on first use.
 * Setters change these cached fields, and generateNode writes the element tree back out from them.
 * RenderHintsProcessor builds these objects and queries them by role.
 */
package com.elbeno.xbrl.om.renderhints;

import com.elbeno.xbrl.dts.Dimension;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * <p>Rendering hints for a XBRL role.</p>
 * <p>Its serialization is:</p>
 * <pre>
 * &lt;rh:{form|traditional|dimensional} preferred='(true|false)' /&gt;
 * 
 * &lt;rh:rendertable primary='QName of the axis that will be used as primary'&gt;
 * 		&lt;rh:dimension order='integer' axis='(X|Y|Z)'&gt;
 * 			QName of the Dimension
 * 		&lt;/rh:dimension&gt;
 * &lt;/rh:rendertable&gt;
 * </pre>
 * <p>preferred is valid for any type of template.</p>
 */
public class RenderHints extends XBRLResource {

	private static final long serialVersionUID = 4237388089682463633L;
	private final static QName traditional = new QName(RenderHintsProcessor.namespace, "traditional", RenderHintsProcessor.prefix);
	private final static QName dimensional = new QName(RenderHintsProcessor.namespace, "dimensional", RenderHintsProcessor.prefix);
	private final static QName form = new QName(RenderHintsProcessor.namespace, "form", RenderHintsProcessor.prefix);
	public final static QName renderingHintsNode = new QName(RenderHintsProcessor.namespace, "renderhints", RenderHintsProcessor.prefix);

	/**
	 * Maps a dimension QName to its axis letter and order. It stays null until getRenderHints
	 * parses the rendertable, and clear sets it back to null.
	 */
	private HashMap<QName, Info> renderHintsInformation = null;
	// 1 = traditional, 2 = dimensional, 4 = form, -1 = not yet known
	private int viewMode = -1;
	private QName primary = null;
	/**
	 * Null means not yet read; isPreferred reports null as false.
	 */
	private Boolean preferred = null;
	
	public RenderHints(XBRLExtendedLink extendedLinkRole, XMLFragment node) {
		super(extendedLinkRole, node);
	}


	private RenderHints(XBRLResource node) {
		super(node);
	}
	
	public static RenderHints make(XBRLResource node) {
		return new RenderHints(node);
	}
	
	public RenderHints(XBRLExtendedLink extendedLinkRole) {
		this(extendedLinkRole, true);
	}


	public RenderHints(XBRLExtendedLink extendedLinkRole, boolean define) {
		super(extendedLinkRole, renderingHintsNode, define);
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.exLinks.XBRLResource#generateNode()
	 */
	@Override
	public RenderHints generateNode() throws XBRLSerializationException {
		super.generateNode();
		this.resetElements();

		// getViewMode parses the current node when no mode was set. A mode that is still -1 cannot
		// be written, so serialization fails.
		int mode = this.getViewMode();
		if (mode < 0) throw new XBRLSerializationException("Not enought information to serialize resource!");

		// Codes 1, 2 and 4 map to the three element names; any other non-negative code, such as 3,
		// produces an element named undefined.
		XMLFragment modeElement = new XMLFragment(this.getContainer(), mode == 1 ? traditional.getLocalPart() : (mode == 2 ? dimensional.getLocalPart() : (mode == 4 ? form.getLocalPart() : "undefined")), RenderHintsProcessor.prefix, RenderHintsProcessor.namespace);
		this.addChild(modeElement);

		// preferred is written only when true, and readPreferred reads a missing attribute back as
		// false.
		if (this.isPreferred()) {
			modeElement.addAttribute("preferred", "true");
		}
		

		// Only dimensional mode (2) carries a rendertable.
		if (mode == 2) {
			// add rendertable
			XMLFragment rendertable = new XMLFragment(this.getContainer(), "rendertable", RenderHintsProcessor.prefix, RenderHintsProcessor.namespace);
			this.addChild(rendertable);

			// QName equality ignores the prefix, so a primary in the hints namespace with local
			// name traditional is left out, the same way getRenderHints drops it when reading.
			if (primary != null&&!new QName(RenderHintsProcessor.namespace, "traditional").equals(primary)) {
				rendertable.addAttribute("primary", primary);
			}
			
			if (renderHintsInformation != null) {
				// HashMap iteration has no fixed order, so dimension elements come out unordered
				// and the order attribute carries the sequence.
				for (final Map.Entry<QName, Info> info : renderHintsInformation.entrySet()) {
					XMLFragment dimElement = new XMLFragment(this.getContainer(), "dimension", RenderHintsProcessor.prefix, RenderHintsProcessor.namespace);
					dimElement.addAttribute("order", Integer.toString(info.getValue().position));
					dimElement.addAttribute("axis", info.getValue().axis);
					dimElement.setValue(XMLTools.qnameValue(info.getKey()));
					rendertable.addChild(dimElement);
				}
			}
		}
		return this;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.exLinks.XBRLResource#isComplexType()
	 */
	@Override
	public boolean isComplexType() {
		return true;
	}

	
	public int getViewMode() {
		// -1 is the only sentinel, so a node with no recognized mode element is parsed again on
		// every call.
		if (viewMode == -1) viewMode = getViewModeFromNode();
		return viewMode;
	}
	
	private int getViewModeFromNode() {
		// the first child element names the view mode
		XdmSequenceIterator iter = this.getDocument().axisIterator(Axis.CHILD);

		while (iter.hasNext()) {
			XdmNode node = (XdmNode)iter.next();
			if (node.getNodeKind().equals(XdmNodeKind.ELEMENT)) {
				if (traditional.equals(XMLTools.javaxQName(node.getNodeName()))) {
					readPreferred(node);
					return 1;
				} else if (dimensional.equals(XMLTools.javaxQName(node.getNodeName()))) {
					readPreferred(node);
					return 2;
				} else if (form.equals(XMLTools.javaxQName(node.getNodeName()))) {
					readPreferred(node);
					return 4;
				}
				return -1;
			}
		}

		return -1;
	}

	private void readPreferred(XdmNode node) {
		// A missing attribute means false. Otherwise the value is parsed as an XML Schema boolean,
		// so "true" or "1" gives true and anything else gives false.
		String attr = node.getAttributeValue(new net.sf.saxon.s9api.QName("preferred"));
		if (attr == null) {
			preferred = false;
			return;
		}
		Object value = BooleanValue.fromString(attr);
		preferred =  value.equals(BooleanValue.TRUE);
	}
	
	public void setPreferred(boolean value) {
		preferred = value;
	}
	
	public boolean isPreferred() {
		// Called for its side effect, because parsing the mode element is what fills preferred
		// from the node.
		getViewMode();
		if (preferred == null) return false;
		return preferred;
	}
	
	public void setPrimary(QName primary) {
		this.primary = primary;
	}

	/**
	 * @return the renderHintsInformation
	 */
	private HashMap<QName, Info> getRenderHints() {
		if (this.renderHintsInformation == null) {
			// The map is assigned before parsing, so setAxisDimension, reached from the loop below
			// through getInfo, gets this same map and does not start the parse again.
			this.renderHintsInformation = new HashMap<>();
			
			XdmSequenceIterator iter = this.getDocument().axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(RenderHintsProcessor.namespace, "rendertable"));
			if (iter.hasNext()) {
				
				XdmNode rendertablenode = (XdmNode)iter.next();
				XdmSequenceIterator attriter = rendertablenode.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName("primary"));
				if (attriter.hasNext()) {
					QName prim = XMLTools.javaxQName((XdmNode)attriter.next());
					// A primary naming the traditional element is treated as none, and primary
					// stays null.
					if (!prim.equals(new QName(RenderHintsProcessor.namespace, "traditional"))) {
						primary = prim;
					}
				}
				
				iter = rendertablenode.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(RenderHintsProcessor.namespace, "dimension"));
				while (iter.hasNext()) {
					XdmNode node = (XdmNode)iter.next();
					QName qn = XMLTools.javaxQName(node);
					String axis = node.getAttributeValue(new net.sf.saxon.s9api.QName("axis"));
					// A missing or non-numeric order attribute throws NumberFormatException out of
					// this lazy read.
					int order = Integer.parseInt(node.getAttributeValue(new net.sf.saxon.s9api.QName("order")));
					// When the same dimension appears twice, the later element's axis and order
					// overwrite the earlier one's.
					setAxisDimension(axis, order, qn);
				}
			} 
		}
		return renderHintsInformation;
	}



	/**
	 * Returns the Info for a dimension and adds an empty one if there is none. Any call first
	 * triggers the rendertable parse through getRenderHints.
	 */
	private Info getInfo(QName qname) {
		Info info = getRenderHints().get(qname);
		if (info == null) {
			info = new Info();
			getRenderHints().put(qname, info);
		}
		
		return info;
	}
	

	/**
	 * Since getInfo parses the node first, values set here add to or override those read from the
	 * rendertable, and a later read does not replace them.
	 */
	public void setAxisDimension(String axis, int order, QName dimension) {
		Info info = getInfo(dimension);
		info.axis = axis;
		info.position = order;
	}
	


	/**
	 * Maps the hinted axis to a position code: X = 2, Y = 3, Z = 1, none = -1.
	 */
	public int getPreferredPosition(XBRLItem only, Dimension<?> axis) {
		// Looks up the hint by the dimension's name and matches the axis letter without regard to
		// case. The item argument is not used.
		Info info = getRenderHints().get(axis.getName());
		
		if (info != null) {
			if ("x".equalsIgnoreCase(info.axis)) return 2;
			else if ("y".equalsIgnoreCase(info.axis)) return 3;
			else if ("z".equalsIgnoreCase(info.axis)) return 1;
		}

		return -1;
	}


	public int getPreferredIndex(XBRLItem only, Dimension<?> axis) {
		Info info = getRenderHints().get(axis.getName());
		// Returns the stored order, whether read from the node or set, or -1 when the dimension
		// has no hint.
		if (info != null) return info.position; 
		return -1;
	}

	public QName getPrimaryItem() {
		// Forces the rendertable parse, which is where primary is read from the node.
		getRenderHints();
		return primary;
	}

	
	@Override
	public void clear() throws Throwable {
		this.preferred = null;
		this.primary = null;
		// Setting the map to null makes a later getRenderHints parse the node again.
		if (this.renderHintsInformation != null) {
			this.renderHintsInformation.clear();
			this.renderHintsInformation = null;
		}
		super.clear();
	}

	/**
	 * Holds one dimension's hint: the axis letter as written (getPreferredPosition expects X, Y or
	 * Z) and its order.
	 */
	private static class Info {
		String axis; 
		int position;
	}
	
}
