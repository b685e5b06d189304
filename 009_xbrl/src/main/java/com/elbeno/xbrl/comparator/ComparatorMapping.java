package com.elbeno.xbrl.comparator;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValueKey;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.util.Hashtable;
import java.util.Set;

import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.QNameValue;

/**
 * Two-way map: each old element maps to its new counterpart here, and the inverse table maps new
 * back to old. Hashtable rejects null keys and values, so neither side of a pair may be null.
 */
public class ComparatorMapping<T> extends Hashtable<T,T>
{
	// unique serial version ID
	private static final long serialVersionUID = 701398514064596701L;

	// the inverse map (inverse mapping) is used for direct access to the mapping elements
	private Hashtable<T,T> inverse = new Hashtable<T,T>();

	
	/**
	 * a copy with its own inverse table, so pairs added to the copy leave the original untouched
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized Object clone()
	{
		ComparatorMapping<T> copy = (ComparatorMapping<T>) super.clone();
		copy.inverse = (Hashtable<T,T>) inverse.clone();
		return copy;
	}
	
	/**
	 * adds a mapping pair to the mapping. All elements are synchronized with
	 * their mapping counterpart
	 * @param oldElement the old mapping element
	 * @param newElement the new mapping element
	 */
	public void addPair(T oldElement, T newElement)
	{
		T previous = put(oldElement,newElement);
		// Re-adding an old element with a different partner replaces the forward entry, and its
		// previous partner is dropped from the inverse table if it still points back here.
		if (previous != null)
		{
			inverse.remove(previous, oldElement);
		}
		inverse.put( newElement, oldElement);
	}
	
	
	/**
	 * deletes an old/new pair
	 * @param oldElement the old mapping element
	 * @param newElement the new mapping element
	 */
	public void delPair(T oldElement, T newElement)
	{
		remove(oldElement);
		// Each side is removed by its own key. If the arguments are not a pair added together, the
		// two tables drift apart.
		inverse.remove(newElement);
	}
	
	
	/**
	 * returns a (the ?) matching new element from an old element
	 * @param oldElement the old element
	 * @return the new element
	 */
	public T getPairOf(T oldElement)
	{
		return get(oldElement);
	}
	
	/**
	 * returns a (the ?) matching old element from a new element
	 * @param newElement the new element
	 * @return the old element 
	 */
	public T getReversePairOf(T newElement)
	{
		return inverse.get(newElement);
	}
	

	/**
	 * generates a report node within an XML fragment
	 * 
	 * @param rootNode
	 *            where to place the report node
	 * @param mappingName
	 *            the local name of the mapping node
	 * @param oldElementKeyName
	 *            the local name of the old element node of the pair
	 * @param newElementKeyName
	 *            the local name of the new element node of the pair
	 * @param resourcePath the path for relativisation of resources 
	 */
	public void generateNode(XMLFragment rootNode, String mappingName, String oldElementKeyName, String newElementKeyName, URI resourcePath)
	{
		DTSContainer container = rootNode.getContainer();
		Set<T> keys = keySet();
		
		for (T oldElement : keys)
		{
			T newElement = get(oldElement);
			// Pairs whose two elements are equal are not reported, so only changed mappings
			// appear. Their output order follows Hashtable iteration, which is unspecified.
			if (!oldElement.equals(newElement))
			{
				XMLFragment documentNode = new XMLFragment(container,mappingName,rootNode.getPrefix(),rootNode.getURI());
				rootNode.addChild(documentNode);
				XMLFragment keyNode = new XMLFragment(container,oldElementKeyName,rootNode.getPrefix(),rootNode.getURI());
				documentNode.addChild(keyNode);
				if (oldElement instanceof XBRLValueKey)
				{
					AtomicSequence xbrlKey = ((XBRLValueKey)oldElement).getValueKey();
					if (xbrlKey instanceof QNameValue)
					{
						QNameValue qualifiedName = (QNameValue) xbrlKey;
						String prefix = qualifiedName.getPrefix(); 
						// An unprefixed QName gets the prefix "pfx", bound to its namespace, so
						// that a value like "pfx:local" still resolves in the report.
						if (prefix == null || "".equals(prefix))
						{
							prefix = "pfx";
						}
						keyNode.addNamespace(new NamespaceBinding(prefix,qualifiedName.getNamespaceURI()));
						keyNode.setValue(prefix+":"+qualifiedName.getLocalName());
					}
					else if (xbrlKey instanceof AnyURIValue)
					{
						AnyURIValue link = (AnyURIValue) xbrlKey;
						try {
							URI linkURI = (URI) PJConverter.AnyURIValueToURI.INSTANCE.convert(link, URI.class, null);
							// The URI is written relative to resourcePath rather than as an
							// absolute link.
							keyNode.setValue(URITools.relativizeMore(resourcePath,linkURI).toString());
						} catch (XPathException e) {
							e.printStackTrace();
							keyNode.setValue(link.getStringValue());
						}
					}
					else
					{
						keyNode.setValue(xbrlKey.getStringValue());
					}
				}
				else
				{
					keyNode.setValue(oldElement.toString());
				}
				XMLFragment valueNode = new XMLFragment(container,newElementKeyName,rootNode.getPrefix(),rootNode.getURI());
				documentNode.addChild(valueNode);
				// The value side is encoded by the same rules as the key side.
				if (newElement instanceof XBRLValueKey)
				{
					AtomicSequence xbrlKey = ((XBRLValueKey)newElement).getValueKey();
					if (xbrlKey instanceof QNameValue)
					{
						QNameValue qualifiedName = (QNameValue) xbrlKey;
						String prefix = qualifiedName.getPrefix(); 
						if (prefix == null || "".equals(prefix))
						{
							prefix = "pfx";
						}
						valueNode.addNamespace(new NamespaceBinding(prefix,qualifiedName.getNamespaceURI()));
						valueNode.setValue(prefix+":"+qualifiedName.getLocalName());
					}
					else if (xbrlKey instanceof AnyURIValue)
					{
						AnyURIValue link = (AnyURIValue) xbrlKey;
						try {
							URI linkURI = (URI) PJConverter.AnyURIValueToURI.INSTANCE.convert(link, URI.class, null);
							valueNode.setValue(URITools.relativizeMore(resourcePath,linkURI).toString());
						} catch (XPathException e) {
							e.printStackTrace();
							valueNode.setValue(link.getStringValue());
						}
					}
					else
					{
						valueNode.setValue(xbrlKey.getStringValue());
					}
				}
				else
				{
					valueNode.setValue(newElement.toString());
				}
			}
		}
	}
	
}
