/*
 * Watches the Saxon tree-building events of one XML document, passes each element on to the
 * wrapped builder, and records its XBRL pieces in an XBRLDocumentInfo and the DTSContainer.
 * Element and attribute events register ActionOnElementEnd callbacks. When the element closes,
 * endElement fetches the completed node from the builder, stores it in ni and runs those
 * callbacks, so each callback works on the finished node. Role and arcrole data for each element
 * sits in maps keyed by nesting depth and is dropped when the element closes, while stacks for
 * base URIs, extended links and in-scope roleRefs/arcroleRefs follow linkbase, instance, schema
 * and appinfo elements. Role and arcrole types that are not known yet are bound later through DTS
 * property change listeners.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.ParameterizedPropertyChangeListener;
import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLDocument.XBRLDocumentType;
import com.elbeno.xbrl.om.XBRLSimpleLink;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLNotStandardLocatorInExtendedLink;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfArcrole;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfRole;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionMultipleArcroleTypeDefinitions;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRootNode;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.gpl.GPLProcessor;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Header;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Header;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLInclude;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomyRootNode;
import com.elbeno.xbrl.om.taxonomy.XMLAppInfo;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.event.Builder;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Sits in the builder chain: each startElement and endElement is passed on to b, and the node that
 * b builds is what the end-of-element callbacks inspect.
 */
public class XBRLKeyElementsInterceptor extends XBRLSaxBuilder {
	/**
	 * Shared by all instances and filled once by the static block; completed elements with these
	 * names are added to the document's collected nodes.
	 */
	private static HashSet<QName> toCollectNodes=new HashSet<QName>();
	/**
	 * Collectable names whose element is currently open; a nested element with the same name is
	 * not collected again, so only the outermost one is.
	 */
	private HashSet<QName> collectingNode=new HashSet<QName>();
	/**
	 * Role types of the current schema keyed by roleURI, created lazily and handed to the schema
	 * root node, then reset to null, when the schema element ends.
	 */
	private LinkedHashMap<String,XBRLRoleType> collectedRoleTypes=null;
	/**
	 * Arcrole types of the current schema keyed by arcroleURI; a key that is already present here
	 * means a duplicate definition within that schema.
	 */
	private LinkedHashMap<String,XBRLArcroleType> collectedArcroleTypes=null;
	/**
	 * Element just completed; endElement sets it only for elements with end actions, it is valid
	 * while those actions run, and it is reset to null afterwards.
	 */
	private NodeInfo ni=null;
	private XBRLDocumentInfo documentInfo=null;
	/**
	 * Outer document infos saved while a linkbase embedded in a schema is read; they are restored
	 * in last-in, first-out order.
	 */
	private LinkedList<XBRLDocumentInfo> previousDdInfos=new LinkedList<XBRLDocumentInfo>();
	/**
	 * Holds the attribute fingerprints and the resource checks; null when no DTSContainer was
	 * given, which turns off all attribute handling.
	 */
	private KeyElementsInterceptorHelper h=null;
	/**
	 * These four maps are keyed by the depth (deepLevel) at which the attribute was read, so an
	 * element's end actions find its own values; endElement removes the entry of each closing
	 * level.
	 */
	private Map<Integer,String> roleMap=null; //roleURI for role:type hrefs and arcroles to arcroletypes
	private Map<Integer,String> arcroleMap=null;
	/**
	 * Role type found when xlink:role was read, or a promise with a null type that a listener
	 * completes later.
	 */
	private Map<Integer,XBRLRoleTypePromise> roleTypeMap=null;
	private Map<Integer,XBRLArcroleTypePromise> arcroleTypeMap=null;	
	
	/**
	 * Arcrole type found for the xlink:arcrole of the arc currently open; cleared after each arc
	 * ends so it cannot carry over to the next arc.
	 */
	private XBRLArcroleType arcroleType=null;

	/**
	 * Plain fields holding the last value read, so an end action sees whatever came last, which
	 * can come from a descendant if the element did not set the value itself.
	 */
	private String roleURI=null;
	private String arcroleURI=null;
	private String arcrole=null;
	private String label=null;
	private String href=null;
	/**
	 * QName of the standard extended link currently open (presentation, calculation, label,
	 * reference, definition or footnote), null outside them; it turns on the locator-name and
	 * missing-arcroleRef checks.
	 */
	private QName lbType=null;

	
	/**
	 * Stack of base URIs with the document system id at the bottom and one entry pushed per
	 * xml:base attribute; null when the system id is not a valid URI.
	 */
	private LinkedList<URI> resolvedBaseURI=null;
	/**
	 * roleRef and arcroleRef elements in scope, keyed by roleURI or arcroleURI; new maps are made
	 * when a linkbase, instance or appinfo element starts, and standard arcroles are added with
	 * null values while a standard link is open.
	 */
	private Map<String,XBRLRoleRef> inScopeRoleRefs=null;
	private Map<String,XBRLArcroleRef> inScopeArcroleRefs=null;
	private DTSContainer dts;
	/**
	 * Arcrole type codes used by the arcs of the extended link being read; a new map is made when
	 * an xlink:type of extended is read and is handed to that link when it ends.
	 */
	private HashMap<Integer, Integer> arcroleCount=null;
	/**
	 * One set per linkbase, instance or schema being read; extended links are added to the top
	 * set, and the set is given to the root node when that scope ends.
	 */
	private LinkedList<LinkedHashSet<XBRLExtendedLink>> collectedExtendedLinks=null;
	
	  
	static {
		//load the nodes that can be present in a linkbase for collection
		//or in schemas
		toCollectNodes.add(XBRLImport.importDocNode);
		toCollectNodes.add(XBRLInclude.includeDocNode);
		toCollectNodes.add(XBRLLinkbaseRef.standardLinkbaseRefQName);
		toCollectNodes.add(XBRLLinkbase.linkbaseDocNode);
		toCollectNodes.add(XBRLRoleRef.standardRoleRefQName);
		toCollectNodes.add(XBRLArcroleRef.standardArcroleRefQName);
		toCollectNodes.add(XBRLContext.contextNode);
		toCollectNodes.add(XBRLUnit.unitQNameNode);
		toCollectNodes.add(XBRLSchemaRef.standardSchemaRefQName);
	}
	
	/**
	 * dts may be null; then h stays null and attribute() returns right after passing the attribute
	 * on, so no XBRL data is gathered.
	 */
	XBRLKeyElementsInterceptor(Builder b,DTSContainer dts) {
		super(b);
		this.dts=dts;
		if(dts!=null)
			h=dts.getKeyElementsInterceptorHelper();
	}
	
	/**
	 * Must run before startDocument for each document: it creates the documentInfo that
	 * startDocument clears and the depth-keyed maps that attribute and endElement use, all of
	 * which endDocument sets back to null.
	 */
	public void setSystemId(String systemId) {
		super.setSystemId(systemId);
		documentInfo=new XBRLDocumentInfo(dts);
		//build the base uri
		try {
			// The system id is the bottom base; for example, an xml:base of sub/ on an element of
			// file:/data/a/doc.xml resolves to file:/data/a/sub/.
			resolvedBaseURI=new LinkedList<URI>();
			resolvedBaseURI.push(new URI(systemId));
		} catch (URISyntaxException e) {
			// An invalid system id leaves no base stack, so xml:base attributes and setHREF are
			// skipped for this document.
			resolvedBaseURI=null;
		}
		roleTypeMap=new HashMap<Integer, XBRLRoleTypePromise>();
		arcroleTypeMap=new HashMap<Integer, XBRLArcroleTypePromise>();
		roleMap=new HashMap<Integer, String>();
		arcroleMap=new HashMap<Integer, String>();
		collectedExtendedLinks=new LinkedList<LinkedHashSet<XBRLExtendedLink>>();
	}
	
	/**
	 * Each document starts as NOT_AN_XBRL_DOCUMENT; the first element seen in startElement then
	 * decides its type.
	 */
	public void startDocument(int properties) throws XPathException {
		//first call super 
		super.startDocument(properties);
		documentInfo.clear();
		documentInfo.setXbrlDocumentType(XBRLDocumentType.NOT_AN_XBRL_DOCUMENT);		
	}

	/**
	 * Drops all per-document state before passing the event on; documentInfo is kept so that
	 * setXBRLDocumentInfo can hand it off afterwards.
	 */
	public void endDocument() throws XPathException {
		//get rid of the bundle
		if(resolvedBaseURI!=null) {
			resolvedBaseURI.clear();//should be empty
			resolvedBaseURI=null;
		}
		if(roleTypeMap!=null) {
			roleTypeMap.clear();
			roleTypeMap=null;
		}
		if(arcroleTypeMap!=null) {
			arcroleTypeMap.clear();
			arcroleTypeMap=null;
		}
		if(roleMap!=null) {
			roleMap.clear();
			roleMap=null;
		}
		if(arcroleMap!=null) {
			arcroleMap.clear();
			arcroleMap=null;
		}

		if(collectedExtendedLinks!=null) {
			collectedExtendedLinks.clear();
			collectedExtendedLinks=null;
		}

		if(inScopeArcroleRefs!=null) {
			inScopeArcroleRefs.clear();
			inScopeArcroleRefs=null;
		}
		
		if(inScopeRoleRefs!=null) {
			inScopeRoleRefs.clear();
			inScopeRoleRefs=null;
		}
		super.endDocument();
	}

	/**
	 * Hooks are looked up by the current depth; only elements that registered an action need their
	 * node fetched.
	 */
	public void endElement() throws XPathException {
		//get the current element in creation
		ActionOnElementEnd end=hooks.get(deepLevel);
		//might be a LinkedTreeBuilder
		if(end!=null && b instanceof LinkedTreeBuilder)
			ni=((LinkedTreeBuilder)b).getCurrentParentNode();
		
		// A LinkedTreeBuilder's current parent is the element being closed, so it is read before
		// b.endElement; a TinyBuilder exposes the element only once it is closed, so it is read
		// after.
		b.endElement();
		if(end!=null &&  b instanceof TinyBuilder) 
			ni=((TinyBuilder)b).getLastCompletedElement();
		
 	    // Actions run on the complete node, with all its attributes and children, and before the
 	    // depth-keyed entries below are removed, which setRoleType and setArcroleType rely on.
 	    if(end!=null)
			executeOnEndActions();
		
 	   // Removes this level's role and arcrole data so that a later sibling at the same depth does
 	   // not inherit it.
 	   roleTypeMap.remove(deepLevel);
 	   arcroleTypeMap.remove(deepLevel);
 	   roleMap.remove(deepLevel);
 	   arcroleMap.remove(deepLevel); 
 	   
 	  //Set the node to null to let GC make its job
 	  ni=null;
		super.endElement();
	}
	
	/**
	 * Called only from an end action, so ni is the completed element.
	 */
	private void collectNode(){ 
		documentInfo.getCollectedNodes().add(ni);		
	}

	/**
	 * Dispatches on the attribute's name fingerprint. Each xlink:type value registers the end
	 * action that files the element in documentInfo and binds its role and arcrole types once the
	 * element is complete, and the other XLink attributes are stored in fields or depth-keyed maps
	 * for those actions.
	 */
	public void attribute(NodeName name,SimpleType type, CharSequence sequence,int locationId, int properties) throws XPathException {
		super.attribute(name,type,sequence,locationId,properties);
		
		if(h==null) return; //not in a XBRL context
		
		int id = name.getFingerprint();
		
		if (id == h.xlinkTypeFP) {
			if("resource".equals(sequence)) {
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() {
 						documentInfo.addResource(ni,label);
 						setRoleType();
						setHREF();
 						//run the first matching check registered for the resource namespace
 						XdmNode node=new XdmNode(ni);
 	 					// Checks are grouped by the namespace of the resource element; the first
 	 					// check whose XPath is true on the node runs its post-action and ends the
 	 					// loop, and a check that throws SaxonApiException is skipped.
 	 					List<KeyElementsInterceptorHelper.CheckResource> list=h.checks.get(node.getNodeName().getNamespaceURI());
 	 					if(list!=null)
 						for(KeyElementsInterceptorHelper.CheckResource c:list) {
 	 						XPathSelector sel=c.xpathCheck.load();
 	 						try {
 								sel.setContextItem(node);
 								if(sel.effectiveBooleanValue()) {
 								 c.postActions.doNode(ni, c.param);
 								 return;
 								}
 							} catch (SaxonApiException e) {
 							}
 						}
					}
					
				});
			} else if ("simple".equals(sequence)) {
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() {
 						setRoleType();
						setHREF();
						// Cleared after each simple link so that its roleURI, arcroleURI and href
						// are not seen by a later element.
						roleURI=null;
						arcroleURI=null;
						href=null;
					}					
				});
			} else if ("extended".equals(sequence)) {
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() {
 						documentInfo.addExtendedLinkNode(ni);
 						setRoleType();
 						setArcrolesCount();
 						// The link goes into the set of the innermost linkbase, instance or schema
 						// scope, so such a scope must be open.
 						collectedExtendedLinks.peek().add((XBRLExtendedLink) ni);
 						dts.addDocumentToDTS((XBRLDTSDocument)ni);
					}
				});
				// Made at attribute time, before any child arc is read, so the arcs of this link
				// record their codes in this map; the next extended link gets a new map.
				arcroleCount=new HashMap<Integer, Integer>();
 			} else if ("arc".equals(sequence)) {
 				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {
 						documentInfo.addRelationship(ni,arcrole);
						setRoleType();
						setArcroleType();
						// Reset so that the next arc does not reuse this arc's arcrole type.
						arcroleType=null;
					}
				});
			}   else if ("locator".equals(sequence)) {
 				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {
						//check if locator is of the right type
						if(lbType!=null) {
							// Inside a standard linkbase link only the standard loc element may
							// act as a locator; any other element name is reported along with the
							// link type.
							QName nQName=((XMLFragment)ni).getNodeName();
							if(!XBRLLocator.standardLocQName.equals(nQName))
								dts.getValidationReport().addException(new XBRLNotStandardLocatorInExtendedLink(nQName,lbType));
						}
 						documentInfo.addLocator(ni,label);
						setRoleType();
						setHREF();
					}
				});
			} 
		} else if (id == h.xlinkRoleFP) {
 			// Each xlink:role stores a promise for this depth even when no type is found;
 			// setRoleType then either applies the type or waits for it through a listener.
 			String roleValue=sequence.toString();
 			roleMap.put(deepLevel, roleValue);
 			XBRLRoleRef ref=null;

  			// Outside a linkbase, instance or appinfo scope no roleRef is looked up and viaRoleRef
  			// stays null.
  			if(inScopeRoleRefs!=null)
 					ref=inScopeRoleRefs.get(roleValue);
 				
 			// A role type that the DTS already tracks is taken by its code; otherwise a role type
 			// known statically for the URI is tried.
 			if(dts.isRoleTypeUsed(roleValue)) {
  				Integer roleCode=dts.getRoleCode(roleValue);
  				XBRLRoleType roleType=dts.getRoleType(roleCode);
  				if(roleType!=null) {  					
  					XBRLRoleTypePromise promise=new XBRLRoleTypePromise();
  					promise.roleType=roleType;
  					promise.viaRoleRef=ref;
  					roleTypeMap.put(deepLevel,promise);
  				} else {
  					XBRLRoleTypePromise promise=new XBRLRoleTypePromise();
  					promise.roleType=null;
  					promise.viaRoleRef=ref;
  					roleTypeMap.put(deepLevel,promise);
  				}
 	    	} else {
				XBRLRoleType roleType = dts.getStaticRoleTypeByURI(
						roleValue);
				if (roleType != null) {
					XBRLRoleTypePromise promise = new XBRLRoleTypePromise();
					promise.roleType = roleType;
					promise.viaRoleRef = ref;
					roleTypeMap.put(deepLevel, promise);
				} else {// not used and not found - the role type is resolved later
						// through a listener
					XBRLRoleTypePromise promise = new XBRLRoleTypePromise();
					promise.roleType = null;
					promise.viaRoleRef = ref;
					roleTypeMap.put(deepLevel, promise);
				}
			}
 		} else if (id == h.roleURIFP) {
 			// Read later by the end actions of roleType and roleRef elements.
 			roleURI=sequence.toString();
 			roleMap.put(deepLevel, roleURI);
 		}  else if (id == h.arcroleURIFP) {
 			arcroleURI=sequence.toString();
 			arcroleMap.put(deepLevel, arcroleURI);
 		}  else if (id == h.xlinkArcroleFP) {
 			arcrole=sequence.toString();
 			arcroleMap.put(deepLevel, arcrole);
 			XBRLArcroleRef ref=null;

  			if(inScopeArcroleRefs!=null) {
 					ref=inScopeArcroleRefs.get(arcrole);
 					// Standard arcroles merged for the open link are stored with null values, so
 					// get returns null for them too; the key test below is what tells a merged
 					// arcrole apart from one that lacks an arcroleRef.
 					if(ref==null) {
 						if(lbType!=null){
 							//need to check if we are an extended link to check if unseen arcrole is standard
 							//in any case that is different from the standard arcroles, a arcroleRef is required
  	 						if(!DTSContainer.isStandardArcrole(arcrole)) { //arcrole is not an arcrole defined in the spec
   	 							//if we do not find the required arcroleRef, report the error
  								if(!inScopeArcroleRefs.keySet().contains(arcrole))
 									dts.getValidationReport().addException(new 
 										XBRLValidationExceptionInvalidUseOfArcrole("ArcroleType definition "+ arcrole + " not found due to missing arcroleRef"));
 							}
 						}
 					}
 				}// no else part here, because it might be a custom link
 				
   	 		// Unlike roles, a used arcrole whose type is not found by its code stores no promise
   	 		// and leaves arcroleType null, so setArcroleType falls back to a listener.
   	 		if(dts.isArcroleTypeUsed(arcrole)) {
  	 				Integer arcroleCode=dts.getArcroleCode(arcrole);
 	 				arcroleType=dts.getArcroleType(arcroleCode);
   	 				if(arcroleType!=null) { 
 	 					XBRLArcroleTypePromise promise=new XBRLArcroleTypePromise();
 	 					promise.arcroleType=arcroleType;
 	 					promise.viaArcroleRef=ref;
  	 					arcroleTypeMap.put(deepLevel, promise);
  	 				}
 	 		} else {//check if arcroleType is a standard one
 	 			 // Falls back to arcrole types that are known by URI without any schema.
 	 			 arcroleType=dts.getStaticArcroleTypeByURI(arcrole);
 	 			 if(arcroleType!=null) {
 	 				XBRLArcroleTypePromise promise=new XBRLArcroleTypePromise();
	 					promise.arcroleType=arcroleType;
 	 					promise.viaArcroleRef=ref;
 	 					arcroleTypeMap.put(deepLevel, promise);
 	 			 } else {//not used and not found - the arcrole type is resolved later through a listener
 	 				XBRLArcroleTypePromise promise=new XBRLArcroleTypePromise();
 					promise.arcroleType=null;
 					promise.viaArcroleRef=ref;
 					arcroleTypeMap.put(deepLevel, promise);
 	 			}
 	 		}
  		} else if (id == h.xlinkLabelFP) {
 			label=sequence.toString();
 		} else if (id == h.xlinkHrefFP) {
 			href=sequence.toString();
 		} else if (id == h.xmlBase) {
 			//is there the XMLbase in the URI
 			if(resolvedBaseURI!=null) {
 				// Each xml:base resolves against the innermost base, so nested bases build on each
 				// other; the end action pops it when the element closes.
 				URI uri=resolvedBaseURI.peek();
 				resolvedBaseURI.push(uri.resolve(sequence.toString()));
 			 	addAction( new ActionOnElementEnd() {
 			 		public void onElementEnd() throws XPathException {
 			 			resolvedBaseURI.pop();
 			 		}
 			 	});
 			}
 		} else if(id==h.gplAttribute) { 
 			addAction( new ActionOnElementEnd(){
 				 public void onElementEnd()throws XPathException {
 	 				// Adds the node only when a processor named GPLabels is part of the processing
 	 				// sequence; that processor is fetched or created by name.
 	 				if(dts.isProcessorInProcessorsSequence("GPLabels")) {
 	 					((GPLProcessor )dts.getOrCreateProcessor("GPLabels")).addNode(ni,null);
 	 				}
 				 }
 			});
 		}
 		
 		//test if is a id to collect
 		if(type.isSameType(BuiltInAtomicType.ID)){
 			// Sits outside the fingerprint chain, so any ID-typed attribute is also indexed by its
 			// value in the id table of the document being built.
 			final String id2=sequence.toString();
 			addAction(new ActionOnElementEnd(){
				@Override
				public void onElementEnd() {
 					// Done only when the tree root is a document node; a tree rooted at an element
 					// gets no id table.
 					NodeInfo ni2=getCurrentRoot();
 					if(ni2 instanceof DocumentInfo) {
 						XBRLDocument.getOrCreateTableId((DocumentInfo)ni2).put(id2,ni);
 					}
				}
 			});
 			
 		}

	}

 	
	/**
	 * A code that is used again still maps to 0, so the map records which arcrole codes the link
	 * uses, not how often.
	 */
	private void incArcroleUse(int code,Map<Integer, Integer> arcroleCount) {
 		 arcroleCount.put(code, 0);//let if remaining a flag 
 			//the count is done when the passive side gets a primary role type 
 	}

	/**
	 * Does nothing unless the completed node is an extended link.
	 */
	private void setArcrolesCount() {
		if(ni instanceof XBRLExtendedLink) {
			((XBRLExtendedLink)ni).setArcrolesMapCount(arcroleCount);
		} 
	}

 
	/**
	 * Calls super first, registers collection, forwards the event to b, then classifies the
	 * document and opens or updates scopes for this element; the element's node is available only
	 * to the end actions.
	 */
	public void startElement(NodeName name,SchemaType type, int locationId,int properties)throws XPathException {
		super.startElement(name,type,locationId,properties);
		QName nodeName=name.getStructuredQName().toJaxpQName();
 		//load the start node id if the node is in the the collect list
  		if(toCollectNodes.contains(nodeName) && !collectingNode.contains(nodeName)) {
 			collectingNode.add(nodeName);
 			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() {
					collectNode();
					collectingNode.remove(nodeName);
				}
			});
  		}

 		//We emit the event to chain interceptors if any
		b.startElement(name,type,locationId,properties);
 		
 		//now do the interception
		 if(documentInfo.getXbrlDocumentType()==XBRLDocumentType.UNKNOWN) {
 			// An UNKNOWN document becomes IXBRL as soon as an element with the qnIX name of
 			// IX10Header or IX11Header appears.
 			if(IX10Header.qnIX.equals(nodeName) || IX11Header.qnIX.equals(nodeName) )
 				documentInfo.setXbrlDocumentType(XBRLDocumentType.IXBRL);
		 } else if(documentInfo.getXbrlDocumentType()==XBRLDocumentType.NOT_AN_XBRL_DOCUMENT) {
  			// The first element of a NOT_AN_XBRL_DOCUMENT decides its type: the instance, schema
  			// and linkbase root names map to their types, and any other name maps to UNKNOWN.
  			if(XBRLInstance.docNodeName.equals(nodeName)) 
  				documentInfo.setXbrlDocumentType(XBRLDocumentType.INSTANCE);
 			else if(XBRLTaxonomy.schemaNodeName.equals(nodeName))
 				documentInfo.setXbrlDocumentType(XBRLDocumentType.TAXONOMY);
 			else if(XBRLLinkbase.linkbaseDocNode.equals(nodeName))	
 				documentInfo.setXbrlDocumentType(XBRLDocumentType.LINKBASE);
 			else 
 				documentInfo.setXbrlDocumentType(XBRLDocumentType.UNKNOWN);
 		} else if(documentInfo.getXbrlDocumentType()==XBRLDocumentType.TAXONOMY && XBRLLinkbase.linkbaseDocNode.equals(nodeName)) {
 			//need to creat a new documentInfo reference
 			addAction(new ActionOnElementEnd() {
 				@Override
 				public void onElementEnd() {
 					documentInfo=previousDdInfos.pop();
 				}	
 			});
 			// A linkbase inside a schema gets an embedded document info for its contents; the
 			// outer one is pushed here and restored by the end action registered just above.
 			previousDdInfos.push(documentInfo);
 			documentInfo=documentInfo.createEmbedded();
 				documentInfo.setXbrlDocumentType(XBRLDocumentType.LINKBASE);
 		}
  		
  		// Linkbase and instance roots, including a linkbase embedded in a schema, open a scope
  		// with a fresh extended-link set and fresh ref maps; the end action gives the set to the
  		// root node and empties the maps.
  		if(XBRLLinkbase.linkbaseDocNode.equals(nodeName)) {
 			//we entered in a new document scope
 			collectedExtendedLinks.push(new LinkedHashSet<XBRLExtendedLink>());
 			inScopeArcroleRefs=new HashMap<String,XBRLArcroleRef>();
 			inScopeRoleRefs=new HashMap<String,XBRLRoleRef>();
 			addAction(new ActionOnElementEnd() {
 				 public void onElementEnd() throws XPathException {
 					((XBRLLinkbaseRootNode)ni).setExtendedLinks(collectedExtendedLinks.pop());
 					documentInfo.removeAllExtendedLinks();
 					inScopeArcroleRefs.clear();
 					inScopeRoleRefs.clear();
 				}
 			});
  		} else if(XBRLRoleType.roleTypeQName.equals(nodeName)) {
   			// Recorded only when the completed node is an XBRLRoleType and a roleURI has been
   			// read.
   			addAction( new ActionOnElementEnd(){
				@Override
				public void onElementEnd() throws XPathException {
 					if(ni instanceof XBRLRoleType && roleURI!=null) {
 						if(collectedRoleTypes==null)
 							collectedRoleTypes=new LinkedHashMap<String,XBRLRoleType>();
 						collectedRoleTypes.put(roleURI,(XBRLRoleType)ni);
 						dts.addRoleType((XBRLRoleType)ni);
 					}
				}
			});
  		} else if(XBRLArcroleType.arcroleTypeQName.equals(nodeName)) {
  			addAction( new ActionOnElementEnd(){
				@Override
				public void onElementEnd() throws XPathException {
 					if(ni instanceof XBRLArcroleType && arcroleURI!=null) {
 						if(collectedArcroleTypes==null)
 							collectedArcroleTypes=new LinkedHashMap<String,XBRLArcroleType>();
 						// A second arcroleType with the same arcroleURI in the same schema is
 						// reported with both definitions, and the later one then replaces the
 						// earlier in the map.
 						if(collectedArcroleTypes.containsKey(arcroleURI)) {
 							XBRLArcroleType oldArc=collectedArcroleTypes.get(arcroleURI);
 							dts.getValidationReport().addException(new 
 	 	 							XBRLValidationExceptionMultipleArcroleTypeDefinitions((XBRLArcroleType)ni,oldArc));
 						}
 						collectedArcroleTypes.put(arcroleURI, (XBRLArcroleType)ni);
 						dts.addArcroleType((XBRLArcroleType)ni);
 					}
				}
			});
  		} else if(XBRLInstance.docNodeName.equals(nodeName)) { 
 			collectedExtendedLinks.push(new LinkedHashSet<XBRLExtendedLink>());
 			inScopeArcroleRefs=new HashMap<String,XBRLArcroleRef>();
 			inScopeRoleRefs=new HashMap<String,XBRLRoleRef>();
 			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
 					((XBRLInstanceRootNode)ni).setExtendedLinks(collectedExtendedLinks.pop());
 					documentInfo.removeAllExtendedLinks();
 					inScopeArcroleRefs.clear();
 					inScopeRoleRefs.clear();
				}
			});
		} else if (XMLAppInfo.appInfoDocNode.equals(nodeName)) {
			//an appinfo node opens a new scope for the refs,
			//which are cleared when it is completed
 			inScopeArcroleRefs=new HashMap<String,XBRLArcroleRef>();
 			inScopeRoleRefs=new HashMap<String,XBRLRoleRef>();
 			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
 					inScopeArcroleRefs.clear();
 					inScopeRoleRefs.clear();
				}
 			});
 		} else if(XBRLTaxonomy.schemaNodeName.equals(nodeName)) {
  	 		// The schema root pushes only an extended-link set; its end action passes the
  	 		// collected role types, arcrole types and links to the root node and resets them for
  	 		// the next schema.
  	 		collectedExtendedLinks.push(new LinkedHashSet<XBRLExtendedLink>());
  			addAction( new ActionOnElementEnd(){
				@Override
				public void onElementEnd() throws XPathException {
 					if(ni instanceof XBRLTaxonomyRootNode) {
	 					((XBRLTaxonomyRootNode)ni).setRoleTypes( collectedRoleTypes);
						collectedRoleTypes=null;
						((XBRLTaxonomyRootNode)ni).setArcroleTypes(collectedArcroleTypes);
						collectedArcroleTypes=null;
						((XBRLTaxonomyRootNode)ni).setExtendedLinks(collectedExtendedLinks.pop());
						documentInfo.removeAllExtendedLinks();
					}
				}
			});

  		} else if(XBRLRoleRef.standardRoleRefQName.equals(nodeName)) {
 			addAction( new ActionOnElementEnd(){
				@Override
				public void onElementEnd() throws XPathException {
  					// Keyed by the roleURI field, that is, the last roleURI attribute read before
  					// this element ended.
  					if(roleURI!=null && inScopeRoleRefs!=null) 
  						inScopeRoleRefs.put(roleURI,(XBRLRoleRef)ni);
				}
  			});
  		} else if(XBRLArcroleRef.standardArcroleRefQName.equals(nodeName)) {
   			addAction( new ActionOnElementEnd(){
				@Override
				public void onElementEnd() throws XPathException {
  					if(arcroleURI!=null && inScopeArcroleRefs!=null) 
 						inScopeArcroleRefs.put(arcroleURI,(XBRLArcroleRef)ni);
				}
				
			});
		} else if(PresentationLinkbase.lbType.equals(nodeName)) {
  			// Each standard link type sets lbType and pre-declares its standard arcroles with null
  			// values so that their arcs need no arcroleRef; both are undone when the link ends,
  			// and an enclosing scope must already have created inScopeArcroleRefs.
  			lbType=PresentationLinkbase.lbType;
  			//merge the standard arcrole type dict
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/parent-child", null);
 			
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/parent-child");
					lbType=null;
				}
  			});
  		} else if(CalculationLinkbase.lbType.equals(nodeName)) {
  			lbType=CalculationLinkbase.lbType;
  			//merge the standard arcrole type dict
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/summation-item", null);
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/summation-item");
					lbType=null;
				}
  			});
   		} else if(LabelLinkbase.lbType.equals(nodeName)) {
  			lbType=LabelLinkbase.lbType;
  			//merge the standard arcrole type dict
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/concept-label", null);
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
 					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/concept-label");
					lbType=null;
				}
  			});
  		} else if(ReferenceLinkbase.lbType.equals(nodeName)) {
  			lbType=ReferenceLinkbase.lbType;
  			//merge the standard arcrole type dict
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/concept-reference", null);
 			
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/concept-reference");
					lbType=null;
				}
  			});
 		} else if(DefinitionLinkbase.lbType.equals(nodeName)) {
  			lbType=DefinitionLinkbase.lbType;
  			//merge the standard arcrole type dict
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/essence-alias", null);
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/general-special", null);
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/requires-element", null);
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/similar-tuples", null);
		
 			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/essence-alias");
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/general-special");
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/requires-element");
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/similar-tuples");
					lbType=null;
				}
			});
 		}  else if(FootnoteLinkbase.lbType.equals(nodeName)) {
  			lbType=FootnoteLinkbase.lbType;
  			//merge the standard arcrole type dict
 			inScopeArcroleRefs.put("http://www.xbrl.org/2003/arcrole/fact-footnote", null);
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					inScopeArcroleRefs.remove("http://www.xbrl.org/2003/arcrole/fact-footnote");
					lbType=null;
				}
			});
  		}   else  if(XBRLSchemaRef.standardSchemaRefQName.equals(nodeName)){
 			// schemaRef and linkbaseRef pre-declare the linkbase arcrole only while they are open;
 			// like the link branches, they need in-scope arcroleRefs.
 			inScopeArcroleRefs.put("http://www.w3.org/1999/xlink/properties/linkbase", null);
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					inScopeArcroleRefs.remove("http://www.w3.org/1999/xlink/properties/linkbase");
				}
			});
 		} else if(XBRLLinkbaseRef.standardLinkbaseRefQName.equals(nodeName)){
 			inScopeArcroleRefs.put("http://www.w3.org/1999/xlink/properties/linkbase", null);
 			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					inScopeArcroleRefs.remove("http://www.w3.org/1999/xlink/properties/linkbase");
				}
			});
 		}
 		
 	}
 	
 	/**
 	 * Runs from an end action and reads the xlink:role entry at the closing element's depth;
 	 * elements without xlink:role are left untouched.
 	 */
 	private void setRoleType() {
  		String roleValue=roleMap.get(deepLevel);
  		if(roleValue!=null) {
 			XBRLRoleTypePromise roleT=roleTypeMap.get(deepLevel);
  			if(roleT!=null) {
 				if(roleT.roleType!=null ){ // exists and we can set the roleType
  					setRoleTypeToNode(ni,roleT.roleType,roleT.viaRoleRef);
 				}else {// look for adding a change listener
 					//we must add a property change listener to get in case the roleType is added
 					//later in the parsing
  					dts.addPropertyChangeListener("RoletypeAdd",new ParameterizedPropertyChangeListener(ni,roleValue) {
  	  	 				@Override
 	  					public void propertyChange(PropertyChangeEvent evt) {
   	  	 					NodeInfo ni=(NodeInfo)getParams()[0];
  	  	 					String roleURI=(String)getParams()[1];
  	  	 					Object newValue=evt.getNewValue();
  	  	 					if(newValue instanceof XBRLRoleType) {
  	  	 						if(roleURI.equals(((XBRLRoleType)newValue).getRoleAndArcroleURI())){
   	  	 							//remove the property listener
   	  	 							dts.removePropertyChangeListener("RoletypeAdd",this);
   	  	 							setRoleTypeToNode(ni,(XBRLRoleType)newValue,roleT.viaRoleRef);
  	  	 						}
  	  	 					}
  	 					}
  	 				});
  				}
 			}
  		}
  	}
 	
  	/**
  	 * Extended links store the type's code and register themselves in their DTS base, resources
  	 * and locators store the type, and simple links and arcs store nothing; any XMLFragment is
  	 * then recorded as a use of the role type.
  	 */
  	private void setRoleTypeToNode(NodeInfo ni,XBRLRoleType roleType,final XBRLRoleRef viaRoleRef) {
  		if(ni instanceof XBRLExtendedLink) {
 			Integer roleTypeCode=roleType.getCode();
 				((XBRLExtendedLink)ni).setRoleTypeCode(roleTypeCode);
  				((XBRLExtendedLink)ni).getDTSBase().addExtendedLink(((XBRLExtendedLink)ni).getDTSKey());
  		} else if(ni instanceof XBRLResource) {
 				((XBRLResource)ni).setRoleType(roleType);
}else if(ni instanceof XBRLLocator) {
 				((XBRLLocator)ni).setRoleType(roleType);
}else if(ni instanceof XBRLSimpleLink) {
  		}else if(ni instanceof XBRLArc) {
}
  		if(ni instanceof XMLFragment)
 			roleType.addUse((XMLFragment)ni);
 		//test the roleRef and if it is not null, test if it is on the current fragment
 		if(viaRoleRef!=null){
 			// One-shot listener: on the next RoletypeValidateRoleRef event it removes itself, and
 			// if the roleRef now points to a role type with a different URI, an invalid use of
 			// role is reported; a failure to resolve the reference is reported as it is.
 			dts.addPropertyChangeListener("RoletypeValidateRoleRef", new ParameterizedPropertyChangeListener() {
  				@Override
 	 			public void propertyChange(PropertyChangeEvent evt) {
  	 				dts.removePropertyChangeListener("RoletypeValidateRoleRef", this);
 	 				try {
 						XMLFragment frag=viaRoleRef.getReference();
 						//this part of code will validate the roleRef if the reference is fulfilled later in
  						//the parsing
  						
   						if(frag instanceof XBRLRoleType){
 	 						XBRLRoleType referencedObject=(XBRLRoleType)frag;
   	 						if(!referencedObject.getRoleAndArcroleURI().equals(roleType.getRoleAndArcroleURI()))
 	 							dts.getValidationReport().addException(new XBRLValidationExceptionInvalidUseOfRole(roleType.getRoleAndArcroleURI(),referencedObject.getRoleAndArcroleURI()));
 	 					}
 	 				} catch (XBRLValidationException e) {
 	 					dts.getValidationReport().addException(e);
 	 				}
 	 			}
 	 			
 	 		});
 		}
	}

  	/**
  	 * Handles only arcs with an xlink:arcrole at this depth; the type comes from the arcroleType
  	 * field set while the arc's attributes were read.
  	 */
  	private void setArcroleType() {
  		String arcroleValue=arcroleMap.get(deepLevel);
  		
  		if(arcroleValue!=null && ni instanceof XBRLArc  ) {
 			if(arcroleType!=null )  //exists and we can set the arcroleType
  				setArcroleTypeToNode((XBRLArc)ni,arcroleType,arcroleCount);
 			else { //we must add a property change listener to get in case the arcroleType is added
 				//later in the parsing
   				dts.addPropertyChangeListener("ArcroletypeAdd", new ParameterizedPropertyChangeListener(ni,arcroleValue,arcroleCount) {
  					@Override
 					public void propertyChange(PropertyChangeEvent evt) {
  	 					XBRLArc ni=(XBRLArc)getParams()[0];
  	 					String arcroleURI=(String)getParams()[1];
  	 					@SuppressWarnings("unchecked")
  	 					Map<Integer, Integer> arcroleCount=(Map<Integer, Integer>)getParams()[2];
  	 					Object newValue=evt.getNewValue();
  	 					if(newValue instanceof XBRLArcroleType) {
  	 						if(arcroleURI.equals(((XBRLArcroleType)newValue).getRoleAndArcroleURI())){
  	 							setArcroleTypeToNode(ni,(XBRLArcroleType)newValue,arcroleCount);
 	 	  						dts.removePropertyChangeListener("ArcroletypeAdd",this);
   	 	  					}
  	 	  				}
  	 				}
  	 			});
  			}
  					
  		}
  		
   	}
 
  	/**
  	 * Stores the type's code on the arc and flags that code in the link's map.
  	 */
  	private void setArcroleTypeToNode(XBRLArc arc,XBRLArcroleType arcroleType,Map<Integer, Integer> arcroleCount) {
  			int arcroleTypeCode=arcroleType.getCode();
  			arc.setArcroleTypeCode(arcroleTypeCode);
   			incArcroleUse(arcroleTypeCode,arcroleCount);//let if remaining a flag
 	  		//the count is done when the passive side gets a primary role type 
  	} 
  	
 	private void setHREF() {
 		if(href!=null && resolvedBaseURI!=null) {
 			URI fullURI=resolvedBaseURI.peek().resolve(href);
 			if(ni instanceof XBRLLocator) {
 			}
 			
 		}
 	}
 	
 	/**
 	 * Hands the document info to the URI object and drops it here; a new one exists only after the
 	 * next setSystemId, so this call belongs after the document has been parsed.
 	 */
 	public void setXBRLDocumentInfo(XMLDocumentURI docUri) {
		docUri.setXBRLDocumentInfo(documentInfo);//transfer the ref
		documentInfo=null;
	}
 	
 	/**
 	 * Result of an xlink:role lookup: the role type, or null while it is unknown, plus the roleRef
 	 * in scope for that role, if any.
 	 */
 	private static class XBRLRoleTypePromise {
 		XBRLRoleType roleType;
 		XBRLRoleRef viaRoleRef;
 	}
 	
 	/**
 	 * Result of an xlink:arcrole lookup: the arcrole type, or null while it is unknown, plus the
 	 * arcroleRef in scope for that arcrole, if any.
 	 */
 	private static class XBRLArcroleTypePromise {
 			XBRLArcroleType arcroleType;
 	 		XBRLArcroleRef viaArcroleRef;
 	}
 	
  }
