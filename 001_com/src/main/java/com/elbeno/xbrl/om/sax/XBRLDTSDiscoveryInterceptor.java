/*
 * Sits between parser events and a Saxon tree builder, forwarding every event to the wrapped
 * builder b while scanning the stream for DTS discovery. The root element classifies the document
 * into a DTSDiscoveryInfo. Reference elements become DTSDocumentReference objects whose targets
 * are resolved against nested xml:base values, and extended links are checked for arcs repeating a
 * from/to pair. Work that needs the finished node is deferred with addAction and run from
 * endElement once the node is captured in ni. setSystemId must come before startDocument, because
 * it creates the info object.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyDTSDiscovery;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRedefineError;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionXLINKErrorDuplicateArcs;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.exLinks.XLinkElement;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Header;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Header;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLInclude;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import net.sf.saxon.event.Builder;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

import org.xml.sax.SAXParseException;

public class XBRLDTSDiscoveryInterceptor extends XBRLSaxBuilder {
	
	// see also XBRLInstance.xbrlinstanceNamespace;
	private static QName xmlBase = new QName("http://www.w3.org/XML/1998/namespace","base","xml");

	private static QName xsiSchemaLocation = new QName("http://www.w3.org/2001/XMLSchema-instance","schemaLocation","xsi");
	
	/**
	 * Receives discovery results; while a linkbase nested in a taxonomy is open it is an embedded
	 * info, and the outer one waits on previousDdInfos.
	 */
	private DTSDiscoveryInfo dInfo = null;
	private LinkedList<DTSDiscoveryInfo> previousDdInfos = new LinkedList<DTSDiscoveryInfo>();
	/**
	 * Opened at the start of a reference element, filled by its attribute events, then filed and
	 * cleared by the next endElement.
	 */
	private DTSDocumentReference currentDTSReference = null;
	/**
	 * Node captured in endElement just before end actions run, so each action sees the element
	 * being closed.
	 */
	private NodeInfo ni = null;
	
	/**
	 * Key 0 holds the document base and other keys the xml:base of open elements by depth; the
	 * TreeMap iterates outermost first, so resolving each value against the previous one gives the
	 * effective base.
	 */
	private TreeMap<Integer,String> basesMap = new TreeMap<Integer,String>();
	
	private DTSContainer dts;

	/**
	 * Non-null only inside an extended link; maps each seen from/to pair to its arc node.
	 */
	private Map<FromToPair, NodeInfo> duplicateArcsDetector = null; 
	/**
	 * Built from an element's from and to attributes and complete once both have been seen.
	 */
	private FromToPair currentArcEntry = null;
	
	XBRLDTSDiscoveryInterceptor(Builder b, DTSContainer dts)    {
		super(b);
		this.dts = dts;
	}
	
	
	@Override
	public void setBaseURI(final String baseURI)    {
		b.setBaseURI(baseURI);
		
		// The first call stores the base as is; later absolute bases replace entry 0 and relative
		// ones resolve against it, e.g. ".../b/c.xml" plus "d/e.xml" becomes ".../b/d/e.xml".
		if(basesMap.size()==0)   {
		   basesMap.put(0, baseURI);
		} else {
			final URI uri = URI.create(baseURI);
			if(uri.isAbsolute())   {   // the norm: first level of base
				basesMap.put(0, baseURI);
			}	else {
				basesMap.put(0, URI.create(basesMap.get(0)).resolve(baseURI).toString());
			}
		}
	}
	
	@Override
	public void setSystemId(final String systemId)    {
		b.setSystemId(systemId);
		// Overwrites entry 0, so the system id wins over any earlier base, and starts a fresh info
		// object for this document.
		basesMap.put(0,systemId);
		dInfo = new DTSDiscoveryInfo(URI.create(systemId));
	}
	
	@Override
	public void startDocument(final int properties) throws XPathException  {
		b.startDocument(properties);
		// NOT_AN_XBRL_DOCUMENT marks that no root has been seen yet; the first startElement
		// replaces it.
		dInfo.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.NOT_AN_XBRL_DOCUMENT);
	}
	
	@Override
	public void startElement(final NodeName elemName, final SchemaType type, final int location, final int properties)
			throws XPathException   {
		super.startElement(elemName, type, location, properties);
		b.startElement(elemName, type, location, properties);
		
		// Documents whose root was not recognised stay UNKNOWN, and each later element is tested
		// against the inline XBRL header names until one switches the type to IXBRL.
		if(dInfo.getXbrlDocumentType() == XBRLDocument.XBRLDocumentType.UNKNOWN)    {
			final StructuredQName elName = elemName.getStructuredQName();
			// check inline XBRL namespaces
			if(IX10Header.sqnIX.equals(elName) || IX11Header.sqnIX.equals(elName))  {
				dInfo.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.IXBRL);
			}
			
		}	else if(dInfo.getXbrlDocumentType() == XBRLDocument.XBRLDocumentType.NOT_AN_XBRL_DOCUMENT)    {
		   // we are in the root
			final QName elName = elemName.getStructuredQName().toJaxpQName();
		
			// Root branch: the root name picks the type, and an end action stores the root node
			// once it is complete.
			if(XBRLInstance.docNodeName.equals(elName))    {
				dInfo.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.INSTANCE);
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() {
						dInfo.setRootNode(ni);
					}
				});
			} else if(XBRLTaxonomy.schemaNodeName.equals(elName))    {
				dInfo.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.TAXONOMY);
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() {
						dInfo.setRootNode(ni);
					}
				});
			} else if(XBRLLinkbase.linkbaseDocNode.equals(elName))    {
				dInfo.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.LINKBASE);
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() {
						dInfo.setRootNode(ni);
					}
				});
			} else    {
				dInfo.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.UNKNOWN);
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() {
						dInfo.setRootNode(ni);
					}
				});
			}
			
		} else    {
			final QName elName = elemName.getStructuredQName().toJaxpQName();

			// A linkbase inside a taxonomy gets its own embedded info: the enclosing info is
			// pushed, one end action records the linkbase as the embedded root and the other
			// restores the enclosing info.
			if(dInfo.getXbrlDocumentType() ==XBRLDocument.XBRLDocumentType.TAXONOMY && XBRLLinkbase.linkbaseDocNode.equals(elName))    {
				previousDdInfos.push(dInfo);
				dInfo = dInfo.createEmbedded();
				dInfo.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.LINKBASE);
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() {
						dInfo.setRootNode(ni);
					}
				});
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() {
						dInfo = previousDdInfos.pop();
					}
				});
			}
			
			// Each reference element opens a reference tied to the current document; its target
			// and role or namespace come from the attribute events that follow.
			if(XBRLSchemaRef.standardSchemaRefQName.equals(elName))    {
				currentDTSReference = new DTSDocumentReference(dInfo.getThisDocumentAbsoluteURI(),
						DTSDocumentReference.ReferenceType.SCHEMAREF);
			}    else if(XBRLLinkbaseRef.standardLinkbaseRefQName.equals(elName))    {
			    currentDTSReference = new DTSDocumentReference(dInfo.getThisDocumentAbsoluteURI(),
						DTSDocumentReference.ReferenceType.LINKBASEREF);
			}    else if(XBRLRoleRef.standardRoleRefQName.equals(elName))    {
			    currentDTSReference = new DTSDocumentReference(dInfo.getThisDocumentAbsoluteURI(),
						DTSDocumentReference.ReferenceType.ROLEREF);
			}    else if(XBRLArcroleRef.standardArcroleRefQName.equals(elName))    {
			    currentDTSReference = new DTSDocumentReference(dInfo.getThisDocumentAbsoluteURI(),
						DTSDocumentReference.ReferenceType.ARCROLEREF);
			}	else if(XBRLImport.importDocNode.equals(elName))    {
			    currentDTSReference = new DTSDocumentReference(dInfo.getThisDocumentAbsoluteURI(),
						DTSDocumentReference.ReferenceType.IMPORT);
			}	else if(XBRLInclude.includeDocNode.equals(elName))    {
			    currentDTSReference = new DTSDocumentReference(dInfo.getThisDocumentAbsoluteURI(),
						DTSDocumentReference.ReferenceType.INCLUDE);
			}	else if(XBRLLocator.standardLocQName.equals(elName))    {
			    currentDTSReference = new DTSDocumentReference(dInfo.getThisDocumentAbsoluteURI(),
						DTSDocumentReference.ReferenceType.LOC);
			} else if(XBRLTaxonomy.redefine.equals(elName))   {
				// A redefine element fails discovery when it ends, carrying the completed node in
				// the error.
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() throws XPathException {
						
						throw new XPathException(new XBRLValidationExceptionRedefineError(
								dInfo.getThisDocumentAbsoluteURI(),
							    ni));
					}
				});
			}
		}
	}
	
	@Override
	public void attribute(final NodeName elemName, final SimpleType simpleType, final CharSequence value,
			final int locationId,final int properties) throws XPathException {
		b.attribute(elemName,simpleType, value, locationId,properties);
		final QName elName = elemName.getStructuredQName().toJaxpQName();
		
		try {
			if(xmlBase.equals(elName))    {
				// Stored under the current depth and removed when that element ends, so the base
				// applies only inside it.
				this.basesMap.put(deepLevel, value.toString());
				this.addAction(new ActionOnElementEnd()    {
					@Override
					public void onElementEnd() {
						basesMap.remove(deepLevel);
						}
				});
			} else if(xsiSchemaLocation.equals(elName))    {
				// we have to build the base for this first
				URI base = null;
				
				// Resolves bases outermost first, e.g. {0: ".../x/doc.xsd", 2: "sub/"} gives
				// ".../x/sub/"; a base that is not a valid URI raises URISyntaxException, rethrown
				// below as an XPathException.
				for(final String b : basesMap.values())   {
					if(base == null)   {
						base = new URI(b);
					}  else  {
						base = base.resolve(b);
					}
				}
				
				dInfo.addSchemaLocation(value.toString(), base);
			}
			

			if(currentDTSReference != null)    {
				// The target comes from the href attribute or any attribute named schemaLocation,
				// after the well-known host correction, which is reported to dts.
				if(XLinkElement.href.equals(elName))   {
				    // we need to deal with XBRLorg constant failure.
				    currentDTSReference.setTargetDocument(new URI(fixStandardWellKnownSchemaURLs(value.toString(), dts, dInfo.getThisDocumentAbsoluteURI())));
				} else if("schemaLocation".equals(elemName.getLocalPart()))    {
					currentDTSReference.setTargetDocument(new URI(
					    fixStandardWellKnownSchemaURLs(value.toString(), dts, dInfo.getThisDocumentAbsoluteURI())
					    ));					
				} else if(elemName.getURI().equals("") && ("roleURI".equals(elemName.getLocalPart()) ||
						"arcroleURI".equals(elemName.getLocalPart())) )   {
				  // roleURI and arcroleURI without a namespace, and any attribute named namespace,
				  // share one slot; for an import, endElement uses that namespace to look up a
				  // static location.
				  currentDTSReference.setRoleOrArcroleURI(value.toString());
				}	else if("namespace".equals(elemName.getLocalPart()))    {
					currentDTSReference.setRoleOrArcroleURI(value.toString());
				}
			}
			
			// ----------------------------------------------------------------------
			// Duplicate arc detection
			// ---------------------------------------------------------------------
			if(XLinkElement.type.equals(elName) && "extended".equals(value.toString()))   {
			   // A fresh detector is dropped when its extended element ends, so pairs are compared
			   // only within one extended link.
			   duplicateArcsDetector = new HashMap<FromToPair, NodeInfo>();
			   addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					duplicateArcsDetector = null;
				}
			  });
			} else if(duplicateArcsDetector != null)   {
				// Whichever of from and to comes first creates the pair; the second completes it,
				// looks it up and adds an end action that either fails with both arcs or stores
				// this arc under the pair and clears it.
				if(XLinkElement.from.equals(elName))    {
					if(currentArcEntry==null) {
						currentArcEntry = new FromToPair();
						currentArcEntry.from = value.toString(); 
					} else    {
						currentArcEntry.from = value.toString();
						
						final NodeInfo otherArc = duplicateArcsDetector.get(currentArcEntry);
						if(otherArc != null)    {
							this.addAction(new ActionOnElementEnd() {
								@Override
								public void onElementEnd() throws XPathException {
									throw new XPathException(
											new XBRLValidationExceptionXLINKErrorDuplicateArcs(ni,otherArc));
								}
							});
						} else   {
						    this.addAction(new ActionOnElementEnd() {
							  @Override
							  public void onElementEnd() throws XPathException {
								duplicateArcsDetector.put(currentArcEntry, ni);
								currentArcEntry = null;
							  }
						    });
						}
					}
					
				} else if(XLinkElement.to.equals(elName))    {
					if(currentArcEntry==null) {
						currentArcEntry = new FromToPair();
						currentArcEntry.to = value.toString(); 
					} else    {
						currentArcEntry.to = value.toString();
						final NodeInfo otherArc = duplicateArcsDetector.get(currentArcEntry);
						if(otherArc != null)    {
							this.addAction(new ActionOnElementEnd() {
								@Override
								public void onElementEnd() throws XPathException {
								  throw new XPathException(
										  new XBRLValidationExceptionXLINKErrorDuplicateArcs(ni,otherArc));
							  }
							});
						}
						else   {this.addAction(new ActionOnElementEnd() {
							@Override
							public void onElementEnd() throws XPathException {
								duplicateArcsDetector.put(currentArcEntry, ni);
								currentArcEntry = null;
							}
						  });
						}
					}
				}
			}
			
		} catch (URISyntaxException e) {
			// Wraps URI syntax errors so the builder pipeline sees an XPathException.
			throw new XPathException(new SAXParseException(null, null ,e));
		}
	}
	
	/**
	 * Helper method to fix external URLs on the fly ...
	 *  
	 * @param uri the URL to check
	 * @param dts container that receives the inconsistency report, may be null
	 * @param network this URI is just for the error report
	 * @return the corrected URL, or the given one if no correction applies
	 */
	public static String fixStandardWellKnownSchemaURLs(final String uri, final DTSContainer dts, final URI network)    {
	   // Catch well know cases.
		if(uri != null && uri.startsWith("http://xbrl.org/"))    {
			// 16 is the length of the matched prefix, so the rest of the path is kept and only the
			// host gains the www form; a null dts, as passed by SchemaLocationAndBaseURI, skips
			// the inconsistency 640 report.
			final String fixedURI = "http://www.xbrl.org/"+uri.substring(16);
			if(dts!=null)   {
				dts.addInconsistency(new XBRLInconsistencyDTSDiscovery(
					640, network ,URI.create(uri),URI.create(fixedURI),dts));
		    }
			return(fixedURI);
		}
		return(uri);
	}
	
	@Override
	public void endElement() throws XPathException  {
		// The closing node is captured only when an end action is pending; a linked tree exposes
		// it as the current parent before the builder ends it, a tiny tree only as the last
		// completed element afterwards.
		final ActionOnElementEnd aoee = hooks.get(this.deepLevel);
		if(aoee != null && (b instanceof LinkedTreeBuilder) )   {
			ni = ((LinkedTreeBuilder)(b)).getCurrentParentNode(); // current node end only known after completed  
			
		}
			
		b.endElement();
		
		if(aoee != null && (b instanceof TinyBuilder))    {
			ni = ((TinyBuilder) b).getLastCompletedElement();   // only known after endElement
			
		}


		if(currentDTSReference != null)    {
			final URI doc = currentDTSReference.getTargetDocument();
			
			// An import with no schemaLocation is reported, and when its namespace has a known
			// static location, that location becomes the target.
			if(currentDTSReference.getType() == DTSDocumentReference.ReferenceType.IMPORT && doc == null)    {
				final String roleOrArcroleURI = currentDTSReference.getRoleOrArcroleURI();
				dts.getValidationReport().addInconsistency(new XBRLInconsistencyDTSDiscovery(640, 
						"Found import of namespace "+roleOrArcroleURI+" but no schemaLocation provided. RS processor will supply one if the schema an official schema can be found!"));
				final URI staticURI = XBRL.getStaticURIforNamespace(roleOrArcroleURI);
				if(staticURI != null) {
					currentDTSReference.setTargetDocument(staticURI);
				}
			}
			
           // References still lacking a target are not filed; the rest are resolved against the
           // bases and lose their fragment, e.g. a loc href "b.xsd#c" under ".../x/doc.xml"
           // becomes ".../x/b.xsd".
           if( currentDTSReference.getTargetDocument() != null)   {
             URI base = null;
			
		     for(final String b : basesMap.values())   {
		        if(base == null)   {
		 	       base = URI.create(b);
		        }  else  {
			       base = base.resolve(b);
		        }
		      }
		 
		     currentDTSReference.setTargetDocument(URITools.removeFragment(
		    		 base.resolve(currentDTSReference.getTargetDocument())));
		     dInfo.getDtsChildrenDocuments().add(currentDTSReference);
           }
		 currentDTSReference = null;
		}
		
		// End actions run after ni is set and the reference is filed, so they see the closed node.
		executeOnEndActions();
		super.endElement();
	}
	
	/**
	 * After a complete parse, every embedded info has been popped, so this returns the document's
	 * own info.
	 */
	public DTSDiscoveryInfo getDTSDiscoveryInfo()   {
		return(dInfo);
	}
	
	
	@Override
	public void namespace(final NamespaceBinding ns,final int properties) throws XPathException {
		// Each declared namespace URI except the default undeclaration and the xml namespace is
		// passed to dts before forwarding.
		if(!(ns.isDefaultUndeclaration() || ns.isXmlNamespace())) dts.informPossibleNamespaceGhist(ns.getURI());
		super.namespace(ns, properties);
	}

	/**
	 * Map key compared by the from and to labels only, null-safe, so two arcs with equal labels
	 * hit the same entry.
	 */
	private static class FromToPair    {
		String from;
		String to;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			
			result = prime * result
					+ ((from == null) ? 0 : from.hashCode());
			result = prime * result
					+ ((to == null) ? 0 : to.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final FromToPair other = (FromToPair) obj;
			if (from == null) {
				if (other.from != null)
					return false;
			} else if (!from.equals(other.from))
				return false;
			if (to == null) {
				if (other.to != null)
					return false;
			} else if (!to.equals(other.to))
				return false;
			return true;
		}

	 
		
	}
}
