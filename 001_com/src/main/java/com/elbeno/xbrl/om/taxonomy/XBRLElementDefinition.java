package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

/** This class is a base class for any element definitions in an XBRL taxonomy.
 * It could be a concept,dimension or tuple.
 * 
 *
 */
public  abstract  class XBRLElementDefinition extends XMLElementDefinition {
	private static final long serialVersionUID = 3970700386456109947L;

	/** Constructor for an XBRL Element in an XBRL Taxonomy
	 * 
	 * @param container the container for this Element.
	 */
	public XBRLElementDefinition(DTSContainer container) {
		super(container);
	}
	/** Do not call this constructor. Call the make static method
	 * 
	 * @param taxonomy The taxonomy to which this Element Belongs.
	 * @param targetNamespace The namespace of the concept
	 * @param type The type of the concept, an instance of the XBRLXSDTypeDefinition
	 * @param name The name of the concept.
	 * @param nillable If the concept is nillable
	 * @param abstractElement If the concept is abstract
	 * @param minOccurs minimum occurrences
	 * @param maxOccurs maximum occurrences
	 * @param substitutionGroup Found in substitution Group
	 */
	public XBRLElementDefinition(XBRLTaxonomy taxonomy,
	                String targetNamespace, XBRLXSDTypeDefinition type,
	                QName name, Boolean nillable, Boolean abstractElement,
	                int minOccurs, int maxOccurs, String substitutionGroup)
	{
	        // All arguments are passed on unchanged. No check is made here on the Boolean flags or
	        // the occurrence bounds, so a null flag or a maxOccurs below minOccurs reaches
	        // XMLElementDefinition as given.
	        super(taxonomy, targetNamespace, type, name, nillable, abstractElement,
	                        minOccurs, maxOccurs, substitutionGroup);
	}

	/** Constructor 
	 * 
	 * @param taxonomy THe taxonomy to which this fragment belongs too
	 * @param fragment The Fragment upon which this definition is based upon.
	 */
	  public XBRLElementDefinition(XBRLTaxonomy taxonomy, XMLFragment fragment){
		    // Builds the definition from an already parsed fragment and also records the owning
		    // taxonomy.
		    super(taxonomy, fragment);
	  }
	  /**  Constructor 
	   * 
	   * @param fragment  The Fragment upon which this definition is based upon. 
	   */
	  public XBRLElementDefinition( XMLFragment fragment){
		    // Builds the definition from the fragment alone, with no taxonomy given.
		    super( fragment);
	  }   
}
