package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionIncludeIsNotSchema;
import com.elbeno.xbrl.util.URITools;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/** This class represent an XBRL Include element in an xml document including an XBRL Taxonomy
 * 
 *
 */
public class XBRLInclude extends XMLFragment {

	private static final long serialVersionUID = 7658573354174430666L;
	public static QName  includeDocNode = new QName("http://www.w3.org/2001/XMLSchema", "include", "xs");
	public static StructuredQName  sqnIncludeDocNode = new StructuredQName("xs","http://www.w3.org/2001/XMLSchema", "include");
	/**
	 * Fixed type annotation code, set only by the schemaLocation constructor. It differs from
	 * XBRLImport's value.
	 */
	private static final int typeAnnotation = 1878;	
	 private XBRLInclude(DTSContainer container) {
	
	 				super(container);
	        }
	 
	/** Do not call this constructor. Call the make method
	 * 
	 * @param taxonomy The taxonomy file that introduces this include.
	 * @param schemaLocation The schema location of the included schema
	 */
	 public XBRLInclude( XBRLTaxonomy taxonomy, String schemaLocation) 
			{
			        // Here the node name is set after the attribute. The parent is the taxonomy's
			        // document root.
			        super(taxonomy.getContainer() );
			        setTypeAnnotation(typeAnnotation);
			        setSchemaLocation(schemaLocation);
			        setNodeName(includeDocNode);
			        setRawParentXBRL(taxonomy.getDocumentRootNode());
	 }
	 
	 /**
	   * Create a new instance of the fragment (usually includes) based on document root node parent taxonomy
	   * @param  taxonomy parent taxonomy to which this fragment belongs to
	   * @param schemaLocation URI location of the schema. This could be a relative URI
	   */
	  public static XBRLInclude make(XBRLTaxonomy taxonomy, String schemaLocation){
	          return new XBRLInclude(taxonomy, schemaLocation);
	 }
	    //Attach include to a Fragment
	  public XBRLInclude(XMLFragment fragment) {
	          super(fragment);
	          replace(fragment);
	  }
	  /** Adds the fragment (usually includes) to the DTSContainer and sets it parent XBRL Document.
	    * @param taxonomy parent taxonomy
	    * @param fragment fragment (usually includes) to be added
	    */
	   public XBRLInclude(XBRLTaxonomy taxonomy, XMLFragment fragment){
		    // Takes the container from the taxonomy and does not call replace, unlike the
		    // single-argument constructor.
		    super(taxonomy.getContainer(), fragment);
		    setRawParentXBRL(taxonomy.getDocumentRootNode());
		   }
	  
	  /**
	   * Sets the schema location of the fragment (usually includes).
	   * 
	   * @param schemaLocation schemaLocation to be set
	   */
	  private void setSchemaLocation(String schemaLocation){
	          addAttribute("schemaLocation", schemaLocation);
	  }
		 @Override
		          public void clear() throws Throwable {
		                 // Resetting the memo makes the next getContent call load the include
		                 // again.
		                 contentURI = null;
		                 contentEvaluated = false;
		                  super.clear();
		         }
		 	  /** Property of schemaLocation Of the include 
		 	  * 
		 	  * @return absolute URI of included Schema (or Taxonomy) as a String
		 	  * 
		 	  */    
	 public String getSchemaLocation(){
	          // Resolves the raw attribute against this element's base-uri, so a relative value
	          // comes back absolute.
	          return getXPath().evaluateString("resolve-uri(_rs__xs:string(@schemaLocation),base-uri(.))");
	  }

		  public String getRawSchemaLocation() {
		  return getAttributeValue(new QName("schemaLocation"));
		  	}

	 
	  /** Generate the DOM elements associated with this element.
	  * The schemaLocation attribute is written relative to the base URI
	  * where possible.
	  * 
	  * @return The include element node
	  * @throws XBRLSerializationException 
	  */
	  @Override
	  public XBRLInclude generateNode() throws XBRLSerializationException {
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
	 * Memo for getContent, holding the included document's URI. The flag is set before any work,
	 * so a null result or an error is not retried until clear().
	 */
	private URI contentURI = null;
	private boolean contentEvaluated = false;
	
	 /**get content Taxonomy instance associated with the included content.
	    * The schema location is resolved against the base URI of this element.
	    * 
	    * @return taxonomy which is included
	    */
	public XBRLTaxonomy getContent() {
	 try {
		 if (!contentEvaluated) {
	                 contentEvaluated = true;
	                 String uri = getRawSchemaLocation();
	                 if (uri == null || "".equals(uri))
	                         return null;
	  
	                 URI relativeURI;
	                 try {
	                         relativeURI = new URI(uri);
	                 } catch (URISyntaxException e) {
	                         // Stays empty when there is no parent or no container document URI.
	                         String docuri = "";
	                         if (getParentXBRL() != null) {
	                                 URI loc = getContainerDocumentURI();
	                                 if (loc != null)
	                                         docuri = loc.toString();
	                         }
	                         throw new XBRLValidationExceptionEncapsulateURISyntaxException(e, docuri, uri);
	                 }
	  
	                 XMLDocumentURI fragment = null;
	                 try {
	                		// There is no lookup by namespace and no static URI fallback. The
	                		// location resolved against getBase() is loaded directly, and any
	                		// discovery failure is rethrown.
	                		fragment = XBRLDocument.createDocument(
	                        		 getContainer(),
	                                 XBRLDocument.resolveURI( getBase(),
	                                                 relativeURI), null, true,
	                                                 getParentDocument());
	                         
	                 } catch (DTSDiscoveryException e) {
	                         throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
	                       }
				   catch (LicenseVerificationException e) {
	                   throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(e, relativeURI.toString());
	                 } 
	                 if (fragment == null)
	                         return null;
	  
	                 // A document that loads but is not a schema fails as IncludeIsNotSchema.
	                 if (!(fragment instanceof XBRLTaxonomy))
	                         throw new XBRLValidationExceptionIncludeIsNotSchema(this);
	                 contentURI = ((XBRLTaxonomy) fragment).getDocumentURI();         
	         }
	         // Returns whatever the container cache holds for contentURI at the time of the call.
	         return contentURI == null ? null : 
	                    (XBRLTaxonomy) getContainer().cacheGet(contentURI);
		 } catch (XBRLValidationException e) {
	         // Validation failures leave as the unchecked XBRLRuntimeException.
	         throw new XBRLRuntimeException(e.getMessage(), e);
		 }     
}
 	    	
}
