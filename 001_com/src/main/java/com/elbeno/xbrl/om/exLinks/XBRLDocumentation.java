package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * The link:documentation element. It keeps a back reference to the XBRLAllowsDocumentation that
 * holds it, and getParentXBRL returns that same object.
 */
public class XBRLDocumentation extends XMLFragment {


	private static final long serialVersionUID = 8433809474589124299L;
	private static QName documentationNode = new QName("http://www.xbrl.org/2003/linkbase", "documentation", "link");
	private XBRLAllowsDocumentation parent = null;
	
	/**
	 * Constructor. It creates the documentation element from an already existing fragment and
	 * attaches it to the parent.
	 * @param parent the element that holds this documentation.
	 * @param ssc the fragment to create the documentation element from.
	 */
	public XBRLDocumentation(XBRLAllowsDocumentation parent, XMLFragment ssc) {
		// The parent must be non-null, because its container is read before anything else.
		super(parent.getContainer(), ssc);
		XBRLDocumentation newObject = this;
		newObject.setParent(parent);
	}
	
	/**
	 * Factory static method, opposed to the use of the Constructor.
	 * @param parent the element that holds this documentation.
	 * @param elementXMLFragment the fragment to create the documentation element from.
	 * @return XBRLDocumentation that is being created
	 */
	public static XBRLDocumentation make(XBRLAllowsDocumentation parent, XMLFragment elementXMLFragment) {
		XBRLDocumentation xbrlRet = new XBRLDocumentation(parent, elementXMLFragment);
		return xbrlRet;
	}
	
	/**
	 * Default XBRLDocumentation constructor. It creates an empty documentation element of linkbase namespace under the parent element.
	 * @param parent The parent element where this documentation needs to be added
	 */
	public XBRLDocumentation(XBRLAllowsDocumentation parent) {
		super(parent.getContainer());
		setNodeName(documentationNode);
		this.setParent(parent);
	}
	
	
	@Override
	public XMLFragment getParentXBRL(){
		return (XMLFragment)parent;
	}
	
	/**
	 * Returns the parent where this documentation element is located child of
	 * @return The parent in question.
	 */
	public XBRLAllowsDocumentation getHasDocumentationParent(){
		return this.parent;
	}
	
	/**
	 * Sets the new parent for this documentation element, removing the old one 
	 * @param parent The new parent to set the old to.
	 */
	public void setParent(XBRLAllowsDocumentation parent){
		// This does nothing when the new parent equals the current one. Otherwise it first
		// detaches from the old parent, then records and registers with the new one. Passing null
		// only detaches.
		XBRLAllowsDocumentation oldParent  = (XBRLAllowsDocumentation)this.getParentXBRL();
		if(oldParent == null || !oldParent.equals(parent)){
			if(oldParent != null)
				oldParent.removeDocumentation(this);
			// The field is updated before addDocumentation is called on the new parent.
			this.parent = parent;
			if(parent != null)
				parent.addDocumentation(this);
		}
	}

	/**
	 * This method is meant for the API convenience regarding this object.
	 * An empty value is replaced by an empty string.
	 * @return The String representation of the text contained in this documentation node.
	 */
	public String getText(){
		// A read of an empty value also stores an empty string value, so getText can change the
		// node. Only the first item's string is returned. Null is returned if extracting it fails.
		XdmValue val = getValue();
		String stringVal;
		if(XMLTools.isNullOrEmpty(val)){
			setValue(new StringValue(""));
			return "";
		}
		try {
			stringVal = val.getUnderlyingValue().head().getStringValue();
		} catch (XPathException e) {
			e.printStackTrace();
			stringVal = null;
		}
		return stringVal;
	}

	/**
	 * This method is meant for the API convenience regarding this object.
	 * @param value The text of this documentation node to be set.
	 */
	public void setText(String value){
		StringValue stringVal = new StringValue(value);
		setValue(stringVal);
	}


	@Override
	public XBRLDocumentation generateNode() throws XBRLSerializationException {
		return (XBRLDocumentation) super.generateNode();
	}

	@Override
	public void clear() throws Throwable {
		// The back reference is dropped before the superclass clears its own state.
		parent = null;
		super.clear();
	}
	


}
