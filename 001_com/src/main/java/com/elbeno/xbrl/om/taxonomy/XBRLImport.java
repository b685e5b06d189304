package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyDTSDiscovery;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionImportIsNotSchema;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.URITools;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * This class represents an import elements in a taxonomy
 *
 */
public class XBRLImport extends XMLFragment {
	private static final long serialVersionUID = -2352312085743092357L;
	public static QName  importDocNode = new QName("http://www.w3.org/2001/XMLSchema", "import", "xs");
	public static StructuredQName  sqnImportDocNode = new StructuredQName("xs","http://www.w3.org/2001/XMLSchema", "import");
	/**
	 * Fixed type annotation code, applied only by the namespace/schemaLocation constructor.
	 * XBRLInclude uses its own value.
	 */
	private static final int typeAnnotation = 1815;
	/**
	 * Memo for getContent. It holds only the document URI of the imported taxonomy, and the
	 * taxonomy is fetched from the container cache on each call.
	 */
	private URI contentURI = null;
		/**
		 * This is set before any work. After a null result or a thrown error, later calls return
		 * null without retrying, until clear() resets both fields.
		 */
		private boolean contentEvaluated = false;

	private XBRLImport(DTSContainer container)
			{
			        super(container);
			}

	/**
	 * Wraps an already parsed import fragment. No parent document is set here; the taxonomy
	 * constructor adds it.
	 */
	public XBRLImport(XMLFragment fragment){
	        super(fragment);
	        replace(fragment);
	}

	  /**
	    * Creates the import from the fragment and sets its parent XBRL Document.
	    * @param taxonomy parent taxonomy
	    * @param fragment fragment (usually imports) to be added
	    */
	public XBRLImport(XBRLTaxonomy taxonomy, XMLFragment fragment){
		this(fragment);
	    setRawParentXBRL(taxonomy.getDocumentRootNode());
	}
	
	/**  Create a new intstance of the fragment (usually imports) based on document root node parent taxonomy
	* @param  taxonomy parent taxonomy to which this fragment belongs to
	* @param namespace Namespace of import
	* @param schemaLocation URI location of the schema. This could be a relative URI
	*/
	public XBRLImport(XBRLTaxonomy taxonomy, String namespace, String schemaLocation)
	{
			// Builds a new xs:import from scratch. Its parent is the taxonomy's document root, not
			// the taxonomy object.
			super(taxonomy.getContainer(), importDocNode);
			setTypeAnnotation(typeAnnotation);
			setNamespace(namespace);
			setSchemaLocation(schemaLocation);
			setRawParentXBRL(taxonomy.getDocumentRootNode());
	}

	/**  Create a new instance of the fragment (usually imports) based on document root node parent taxonomy
	* @param  taxonomy parent to which this fragment belongs to
	* @param namespace Namespace of import
	* @param schemaLocation URI location of the schema. This could be a relative URI
	*/
	public static XBRLImport make(XBRLTaxonomy taxonomy, String namespace, String schemaLocation)
			{
			        return new XBRLImport(taxonomy, namespace, schemaLocation);
			}

	/**
	* Sets the namespace of the import element
	* @param namespace Namespace of import
	*/
	private void setNamespace(String namespace)
	{
			  addAttribute("namespace", namespace);
	}

	/**
	* Sets the schema location of the import element.
	* @param schemaLocation URI location of the schema. This could be a relative URI
	*/
	private void setSchemaLocation(String schemaLocation)
			{
			        addAttribute("schemaLocation", schemaLocation);
			}

	 @Override
	          public void clear() throws Throwable {
	                 // Resetting the memo makes the next getContent call resolve the import again.
	                 contentURI = null;
	                 contentEvaluated = false;
	                  super.clear();
	         }

	/** Gets the namespace attribute of the import element.
	* @return namespace 
	*/
	public String getNamespace()
	{
			  return getAttributeValue(new QName("namespace"));
	}

	   
	  /** Get the location of the Schema (AKA Taxonomy) that this import element is imported.
	   * 
	   * @return a String representation of the absolute URI schema location
	   */
	public String getSchemaLocation()
	{
		// Resolves the raw attribute against this element's base-uri, so a relative value comes
		// back absolute. getRawSchemaLocation returns the attribute as written.
		return getXPath().evaluateString("resolve-uri(_rs__xs:string(@schemaLocation),base-uri(.))");
	}
	/** Get the raw location of the Schema (AKA Taxonomy) that this import element is imported.
	   * 
	   * @return a string representation of the relative URI schema location.
	   */
		public String getRawSchemaLocation() {
				    return getAttributeValue(new QName("schemaLocation"));
				}

		 /**
	    * Returns the taxonomy instance associated with the imported content 
	    * It FIRST TRIES relative URI against current document and when this fails tries
	    * the static URI registered for the namespace.
	    * 
	    * @return the imported taxonomy, or null if there is none
	    */
		public XBRLTaxonomy getContent() {
		 try {
		   if (!contentEvaluated) {
		                 contentEvaluated = true;
		                 String uri = getRawSchemaLocation();
		                 // A missing or empty schemaLocation gives null, and that null stays
		                 // cached.
		                 if (uri == null || "".equals(uri))
		                         return null;
		  
		                 URI relativeURI;
		                 try {
		                         relativeURI = new URI(uri);
		                 } catch (URISyntaxException e) {
		                         // The error carries the parent document URI when known, otherwise
		                         // an empty string.
		                         String docuri = "";
		                         if (getParentXBRL() != null) {
		                        	 URI loc = getParentXBRL().getDocument().getDocumentURI();
		                                 if (loc != null)
		                                         docuri = loc.toString();
		                         }
		                         throw new XBRLValidationExceptionEncapsulateURISyntaxException(e, docuri, uri);
		                 }		  
		                 
		                 XMLDocumentURI fragment = null;
		                 String ns = getNamespace();
		                 // First look for an already loaded taxonomy for this namespace whose
		                 // normalized document URI equals the resolved location. A document is
		                 // loaded only if none matches. URI.resolve leaves an absolute location
		                 // unchanged; c.xsd against base dir/a.xsd gives dir/c.xsd.
		                 Iterator<XBRLTaxonomy> it = getContainer().getTaxonomyByNamespace(ns);
					   	URI baseURI = getBase();
					  	  URI targetURI = URITools.getNormalURI(baseURI.resolve(relativeURI));
		                 while (fragment == null && it.hasNext()) {
		                         XBRLTaxonomy compare = it.next();
		                         if ( URITools.getNormalURI(compare.getDocumentURI()).equals(targetURI) )
		                                 fragment = compare;
		                 } 
		                 try {
		                		 if ((fragment == null) || ( !(fragment instanceof XBRLTaxonomy)) ) {	
		                                 try {
		                                         // Then try the relative URI
		                                         fragment = XBRLDocument.createDocument(
		                                        		 getContainer(),
		                                                         XBRLDocument.resolveURI(baseURI, relativeURI),
		                                                         null, true, getParentDocument());
		                                 } catch (DTSDiscoveryException e) {
		                                         // If it fails on relative URI. Then try to create from static
		                                         // URI..
		                                         String policy = getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/dts-discovery-on-different-file-names");
		                                         // Policy comes from a container property. "error"
		                                         // rethrows the discovery failure. Any other value,
		                                         // including none, tries the static URI registered
		                                         // for the namespace, and "warning" also records an
		                                         // inconsistency when that load succeeds.
		                                         if ("error".equals(policy))
		                                                 throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
		                                         URI absolute = XBRL.getStaticURIforNamespace(getNamespace());
		                                         // With no static URI for the namespace, the original
		                                         // relative-load failure is reported.
		                                         if (absolute == null)
		                                                 throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
		                                         try {
		                                                 fragment = XBRLDocument.createDocument(
		                                                		  getContainer(),                                                          
		                                                                 XBRLDocument.resolveURI(baseURI, absolute),
		                                                                 null, true, getParentDocument());
		                                                 if ("warning".equals(policy))
		                                                         getContainer().addInconsistency(
		                                                                         new XBRLInconsistencyDTSDiscovery(
		                                                                                         e.getCode(),
		                                                                                         e.getMessage()));
		                                         } catch (DTSDiscoveryException e2) {
		                                                 // The first exception e is wrapped, not e2, so the
		                                                 // reported cause is the relative-load failure.
		                                                 throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
		                                         } catch (LicenseVerificationException e2) {
		                                                 throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(
		                                                                 e2, absolute.toString());
		                                         }
		                                 }
		                         }
		                 } catch (LicenseVerificationException e) {
		                         // License failures on the relative load report the schemaLocation
		                         // as parsed.
		                         throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(
		                                         e, relativeURI.toString());
		                 }
		                 if (fragment == null)
		                         return null;
		                 // A document that loads but is not a schema fails as ImportIsNotSchema.
		                 if (!(fragment instanceof XBRLTaxonomy)){
		                         throw new XBRLValidationExceptionImportIsNotSchema(this);
		                 }
		                 contentURI = ((XBRLTaxonomy)fragment).getDocumentURI();
		         }
		        // Returns whatever the container cache holds for contentURI at the time of the
		        // call.
		        return contentURI == null ? null : (XBRLTaxonomy) getContainer().cacheGet(contentURI);
		 } catch (XBRLValidationException e) {
		                 // Validation failures leave as the unchecked XBRLRuntimeException, so
		                 // callers see no checked exception.
		                 throw new XBRLRuntimeException(e.getMessage(), e);
		 }
		}


	/**
	 * Returns the attributes through a filter on the namespace and
	 * schemaLocation attributes.
	 */
	@Override
	public  Iterator<XBRLAttribute> getAttributes() {
	        return new AttributeFilter(super.getAttributes(),
	                        new QName[] { new QName("", "namespace"),
	                                        new QName("", "schemaLocation") }) {

	       @Override
	        public boolean shouldBeSkiped(XBRLAttribute attribute) {
	                return false;
	                }
	  };
	}
	
	  /** Generate this import element into the XBRL DOM.
	   * The schemaLocation attribute is written relative to the base URI
	   * where possible.
	   * 
	   * @return The import element node
	   * 
	   * @throws XBRLSerializationException 
	   */
	@Override
	 public XBRLImport generateNode() throws XBRLSerializationException {
	        // The base is read before super.generateNode() runs. The absolute location is then
	        // rewritten relative to it, and a location that is not a valid URI fails as
	        // XBRLSerializationException.
	        URI base = getBase();
	        super.generateNode();
	        try {
	                 addAttribute("schemaLocation", URITools.relativizeMore(base, new URI(getSchemaLocation())).toString());
	        return this;
	        } catch (URISyntaxException e) {
	                throw new XBRLSerializationException("URISyntaxException is:", e);
	        }
	 }
	    /**
	    * gets the friendly name for this section, built from the schema location
	    * and the friendly name of the parent taxonomy.
	    */
	 @Override
	 public String getFriendlyName() {
	         String parent;
	         // Falls back to a message string when there is no parent document.
	         XBRLTaxonomy tax = (XBRLTaxonomy) getParentDocument();
	         if (tax != null)
	                 parent = tax.getFriendlyName();
	         else
	                 parent = Messages.getString("XBRLImport.1");
	         return String.format(Messages.getString("XBRLImport.0"),
	                         getSchemaLocation(), parent);
	 }

}
