package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * A link:usedOn element whose value is a QName. Equality and hashing go by that QName only.
 */
public class XBRLUsedOn extends XMLFragment {

	private static final long serialVersionUID = 735698193093607696L;
	
	/**
	 * Qualified name of the usedOn element
	 */
	public static final QName usedOnQName = new QName("http://www.xbrl.org/2003/linkbase", "usedOn", "link");

	/**
	 * Structured name of the usedOn element
	 */
	public static final StructuredQName sqnUsedOnQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "usedOn");
	
	
	private XBRLRoleAndArcroleTypes parent = null;

	/**
	 * Cast a generic XMLFragment to an UsedOn object
	 * 
	 * @param parent the parent node where the usedOn node
	 * will be added as child
	 * 
	 * @param element the generic XPointer to transform
	 * into the XBRL strong-typed node and add to the parent node
	 */
	public XBRLUsedOn(XBRLRoleAndArcroleTypes parent, XMLFragment element){
		super(element);
		this.replace(element);
		// Linking to the parent also registers this usedOn with it through addUsedOn.
		setParent(parent);
		
	}
	
	private XBRLUsedOn(final DTSContainer container){
		super(container);
	}
	
	/**
	 * Constructor with explicit definition: <br/>
	 * <br/>
	 * <code>
	 * &lt;link:usedOn&gt;link:roleTyperef&lt;/link:usedOn/&gt;<br/>
	 * </code><br/>
	 * @param name The usedOn QName
	 */
	public XBRLUsedOn(XBRLRoleAndArcroleTypes parent, QName name){
		super(parent.getContainer(), usedOnQName);
		//TypeAnnotation
		int type = XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), usedOnQName);
		//Set the extra flag bit on the type annotation
		type=type|0x20000000;
		this.setTypeAnnotation(type);
		setQName(name);
		// The QName is set before the parent because addUsedOn receives this object, whose equals
		// and hashCode read the QName.
		setParent(parent);
	}

	/**
	 * Static creator, constructor with explicit definition: <br/>
	 * <br/>
	 * <code>
	 * &lt;link:usedOn&gt;link:roleTyperef&lt;/link:usedOn/&gt;<br/>
	 * </code><br/>
	 * @param name The usedOn QName
	 * @return a usedOn with a reference to the name QName used
	 */
	public static XBRLUsedOn make(XBRLRoleAndArcroleTypes parent, QName name){
		return new XBRLUsedOn(parent, name);
	}
	
	
	/**
	 * Get the parent XBRL element parent of this element
	 * 
	 * @return the parent XBRL element of null if there is no parent
	 */
	@Override
	public XBRLRoleAndArcroleTypes getParentXBRL() {
		return parent;
	}
	
	/**
	 * Once a parent is set, later calls return without changing it; with no current parent, the
	 * new parent gets this usedOn through addUsedOn.
	 */
	public void setParent(XBRLRoleAndArcroleTypes parent){
		XBRLRoleAndArcroleTypes oparent = getParentXBRL();
		//nothing to do when a parent is already set or both are missing
		if(oparent!=null && oparent.equals(this.parent) || oparent==null && parent==null) return;
		if(oparent!=null){
			oparent.removeUsedOn(this);
		}
		this.parent=parent;
		if(parent!=null) parent.addUsedOn(this);
	}
	
	/**
	 * Set the used on QName reference
	 * @param name a not null QName reference
	 */
	public void setQName(QName name){
		setValue(name);
	}
	
	/**
	 * Get the usedOn value as QName
	 * 
	 * @return a qualified name
	 */
	public QName getQName(){
		return getQNameValue();
	}
	
	/**
	 * Returns true if the Names are equal
	 * Compare this element to another, when the other element owns a QName
	 * 
	 * @param other the element to test
	 * @return true if the other element has the same QName
	 */
	@Override
	public boolean s_equal2(Object other){
		// Same test as equals, so it also matches a bare QName.
		return equals(other);
	}

	/**
	 * Returns true if the Names are equal
	 * Compare this element to another, when the other element owns a QName
	 * 
	 * @param other the element to test
	 * @return true if the other element has the same QName
	 */
	@Override
	public boolean equals(Object other){
		// A usedOn also equals a bare QName with the same value, but QName.equals never matches a
		// usedOn, so this holds in one direction only.
		if(other instanceof QName){
			return getQName().equals((QName)other);
		}else if(other instanceof XBRLUsedOn){
			return equals(((XBRLUsedOn)other).getQName());
		}else return false;
	}
	
	@Override
	public int hashCode(){
		// Consistent with equals; requires the QName to be set before the object is hashed.
		return getQName().hashCode();
	}
	
	

	
}
