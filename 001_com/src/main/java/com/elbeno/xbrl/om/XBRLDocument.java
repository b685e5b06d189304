/*
 * Turns discovered XML documents into XBRL instances, taxonomies or linkbases, including Inline
 * XBRL 1.0 and 1.1 sources turned into instances, and keeps them in step with the DTS container
 * that owns them. Documents are reloaded into the container's Saxon configuration children-first,
 * after which the container holds a rebuilt replacement under the same DTS key. An id-to-node
 * table is shared by reflection with the Saxon linked-tree document and kept current by an "id"
 * property listener registered on the container. Taxonomy and linkbase files can be limited by a
 * signed list of allowed files, and documents can be saved, rebuilt from their generated node
 * tree, given leading comments, or guarded by an optional per-document lock.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMXMLBaseMustNotBeUsed;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateSchemaException;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.ixbrl.IXBRL1_1Processor;
import com.elbeno.xbrl.om.ixbrl.IXBRLProcessor;
import com.elbeno.xbrl.om.sax.DTSDiscoveryInfo;
import com.elbeno.xbrl.om.sax.NamespaceAndURI;
import com.elbeno.xbrl.om.sax.XBRLDocumentInfo;
import com.elbeno.xbrl.om.sax.XBRLTreeModelSchema;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.rs.lic.Verifier;
import com.saxonica.ee.schema.SchemaCompiler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.CommentImpl;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.z.IntHashMap;

import org.apache.logging.log4j.Level;

/**
 * Subclasses supply the root node factory, the id scan, DTS discovery, infoset reading and
 * document generation; the shared flow for configuration reload, ids, saving and comments is
 * implemented here on top of them.
 */
public abstract class XBRLDocument extends XMLDocumentURI
{
  private static final long	 serialVersionUID	  = 3054920292597541230L;
  /**
   * Each row pairs an official schema URI with its file name taken from the last '/', slash
   * included, so the suffix match in isOfficialURI needs a whole file name and not just the tail
   * of one.
   */
  private static Object		 theOfficialURIs[][]	= { { URI
      .create("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd"),
      "http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd".substring("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd".lastIndexOf('/')) },
      { URI.create("http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd"),
          "http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd".substring("http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd".lastIndexOf('/')) },
      { URI.create("http://www.xbrl.org/2003/xl-2003-12-31.xsd"),
          "http://www.xbrl.org/2003/xl-2003-12-31.xsd".substring("http://www.xbrl.org/2003/xl-2003-12-31.xsd".lastIndexOf('/')) },
      { URI.create("http://www.xbrl.org/2003/xlink-2003-12-31.xsd"),
              "http://www.xbrl.org/2003/xlink-2003-12-31.xsd".substring("http://www.xbrl.org/2003/xlink-2003-12-31.xsd".lastIndexOf('/')) } };

  /**
   * Static, so it is shared by every container in the process; only the two methods below read or
   * remove entries here.
   */
  protected static final Set<URI> wellKnownValidDocumentsCache = new HashSet<URI>();

  /**
   * The view is read-only but not a copy: later changes to the cache show through it.
   */
  public static Set<URI> getWellKnownValidDocuments()
  {
    return Collections.unmodifiableSet(wellKnownValidDocumentsCache);
  }

  /**
   * Returns only the URIs that were actually present and removed; absent URIs are skipped and a
   * URI listed twice is reported once.
   */
  public static Set<URI> removeWellKnownValidDocuments(Collection<URI> toBeRemoved)
  {
    Set<URI> result = new HashSet<URI>();
    for (URI uri : toBeRemoved)
    {
      if (wellKnownValidDocumentsCache.remove(uri))
        result.add(uri);
    }
    return result;
  }

  /**
   * The cache flag passed up is true only when the container already caches a document under this
   * document's URI code.
   */
  protected XBRLDocument(XBRLDocument doc) throws DTSDiscoveryException
  {
    super(doc, doc.getContainer().cacheContains(doc.getDocumentURICode()));
  }

  /**
   * A dynamic document never has its ids scanned by getElementsById; a new document counts as
   * differing from storage because it has never been saved.
   */
  protected XBRLDocument(DTSContainer container, boolean isDynamic)
  {
    super(container);
    this.isDynamic = isDynamic;
    bContentDiffersFromStored = true;
  }

  protected XBRLDocument(DTSContainer container)
  {
    this(container, false);
    bContentDiffersFromStored = true;
  }

  /**
   * After the wrapped document is copied, the URI is replaced by the one the container maps to
   * uriCode.
   */
  protected XBRLDocument(XMLDocumentURI documentUri, Integer uriCode, boolean cache) throws DTSDiscoveryException
  {
    this(documentUri, cache);
    setURI(this.getContainer().getCodeURI(uriCode));
    bContentDiffersFromStored = true;
  }

  /**
   * Copies the role, arcrole and id maps of a source XBRLDocument with HashMap.clone, which is
   * shallow: later puts and removes do not affect the other map, but the node objects are shared.
   */
  protected XBRLDocument(XMLDocumentURI documentUri, boolean cache) throws DTSDiscoveryException
  {
    super(documentUri, cache);
    if (documentUri instanceof XBRLDocument)
    {
      this.itemsById = (((XBRLDocument) documentUri).itemsById == null) ? null : (HashMap<String, NodeInfo>)((HashMap<String, NodeInfo>)((XBRLDocument) documentUri).itemsById).clone();
      this.arcroleRefs = (((XBRLDocument) documentUri).arcroleRefs == null) ? null : (HashMap<String, XBRLArcroleType>)((XBRLDocument) documentUri).arcroleRefs
          .clone();
      this.roleRefs = (((XBRLDocument) documentUri).roleRefs == null) ? null : (HashMap<String, XBRLRoleType>)((XBRLDocument) documentUri).roleRefs.clone();
      // The id listener moves with the maps: the source is unregistered first so it stops reacting
      // to id changes, then this document registers for its own root.
      if(this.getContainer() != null)
      {
        ((XBRLDocument)documentUri).unregisterChangeIdListener();
        this.registerChangeIdListener();
      }
    }
    bContentDiffersFromStored = true;
  }

  /**
   * The flag is cleared even when there is no root node, so a later registration attempt is not
   * blocked.
   */
  public void unregisterChangeIdListener()
  {
    if(bChangeIdListenerRegistered)
    {
      bChangeIdListenerRegistered = false;
      XBRLDocumentRootNode documentRoot = this.getDocumentRootNode();
      if(documentRoot != null)
        this.getContainer().removeChangeIdListener(documentRoot.getPhysicalRoot());
    }
  }
 
  public void registerChangeIdListener()
  {
    this.registerChangeIdListener(this.getDocumentRootNode());
  }
  
  /**
   * The flag is set before the null check, so with a null root nothing is registered and later
   * calls do nothing until unregisterChangeIdListener or removeIdOfElement clears the flag.
   */
  public void registerChangeIdListener(XBRLDocumentRootNode root)
  {
    if(!this.bChangeIdListenerRegistered)
    {
      this.bChangeIdListenerRegistered = true;
      if(root != null)
        this.getContainer().addChangeIdListener(root.getPhysicalRoot(), this.changeIdListener);
    }
  }
  
  
  /**
   * Reuses the container's cached XMLDocumentURI for this code when there is one; otherwise a new
   * one is built before the copying constructor runs.
   */
  protected XBRLDocument(DTSContainer container, Integer aURI, boolean cache, XBRLDTSDocument discoveryDoc) throws DTSDiscoveryException
  {
    this(initializeXMLDocumentURI(container, aURI, cache, discoveryDoc), aURI, cache);
  }

  /**
   * Hands the container's "id" listener over from oldDoc to this document; listeners are compared
   * by identity, so only oldDoc's own listener object is swapped.
   */
  protected XBRLDocument(DTSContainer container, XdmNode newDoc, XBRLDocument oldDoc)
  {
    super(container, newDoc, oldDoc);
    PropertyChangeListener [] listeners = container == null ? null : container.getPropertyChangeListeners("id");
    if(listeners != null)
    {
      for(PropertyChangeListener p : listeners)
      {
        if(p == oldDoc.changeIdListener )
        {
          container.removePropertyChangeListener("id", p);
          container.addPropertyChangeListener("id", this.changeIdListener);
        }
      }
    }
  }

  private static XMLDocumentURI initializeXMLDocumentURI(DTSContainer container, Integer aURI, boolean cache,
      XBRLDTSDocument discoveryDoc) throws DTSDiscoveryException
  {
    XMLDocumentURI result;
    if (container.cacheContains(aURI))
    {
      result = container.cacheGet(aURI);
    }
    else
    {
      result = new XMLDocumentURI(container, aURI, null, cache, discoveryDoc);
    }
    return result;
  }

  protected XBRLDocument(DTSContainer container, XdmNode document)
  {
    super(container, document);
  }

  /**
   * The source is parsed by the container with a tree model that wraps the linked tree, so the
   * result has the node classes the rest of this class casts to.
   */
  protected XBRLDocument(DTSContainer container, Source aDocument) throws SaxonApiException
  {
    super(container, container.buildDocument(aDocument, new XBRLTreeModelSchema(XBRLDocument.getTreeModel(), container)));
  }

  /**
   * Resets documentInfo when it reports itself empty; a null documentInfo is left alone.
   */
  public void checkCleanDocumentInfo()
  {
    if ((this.documentInfo != null) && (this.documentInfo.isEmpty()))
      this.documentInfo.clear();
  }

  /**
   * Two documents are equal when their DTS keys are equal, including both keys being null; the URI
   * is not compared.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    XBRLDocument xV;
    if ((o instanceof XBRLDocument))
    {
      xV = (XBRLDocument) o;
      Integer iU = this.getDTSKey();
      Integer aU = xV.getDTSKey();
      return (iU == null ? aU == null : iU.equals(aU));
    }
    else
    {
      return false;
    }
  }

  /**
   * The hash is computed once from the document URI and then reused; for a null URI it is 43 * 1 +
   * 0 = 43.
   */
  @Override
  public int hashCode()
  {
    if (cachedHash != null)
    {
      return cachedHash.intValue();
    }
    synchronized (this)
    {
      // synchronized is reentrant, so a call back into hashCode from getDocumentURI on the same
      // thread would reach here and is stopped instead of recursing.
      if (bInCacheHash)
      {
        throw new IllegalStateException("Recursive call to hashCode"); //$NON-NLS-1$
      }
      bInCacheHash = true;
      try
      {
        int h = 1;
        URI uri = this.getDocumentURI();
        cachedHash = Integer.valueOf(43 * h + (uri == null ? 0 : uri.hashCode()));
        return cachedHash.intValue();
      }
      finally
      {
        bInCacheHash = false;
      }
    }
  }

  /**
   * Depth-first reload: the loaded set of URI codes stops cycles between documents that import
   * each other, children are handled before this document's own changeConf, and null starts a
   * fresh set.
   */
  protected final XBRLDocument loadIntoConfiguration(DTSContainer container, HashSet<Integer> loaded)
      throws XBRLValidationException, 
      LicenseVerificationException
  {
    if (loaded == null)
      loaded = new HashSet<Integer>();
    if(!loaded.contains(this.getDocumentURICode()))
    {
      loaded.add(this.getDocumentURICode());
      boolean rc = requiresChangeConf(container);
      if (rc)
      {
        this.getContainer().shouldStop();
        for (Iterator<?> itP = this.getChildren(); itP.hasNext();)
        { 
          XMLDocumentURI xDoc = (XMLDocumentURI) itP.next();
          if (xDoc instanceof XBRLDocument)
            ((XBRLDocument) xDoc).loadIntoConfiguration(container, loaded);
        } 
        changeConf(container);
      }
    }
    // Returns whatever the container now holds under this DTS key, which after changeDocConf is
    // the replacement document rather than this object.
    return (XBRLDocument)getContainer().getCodeDocument(getDTSKey());
  }
 
  /**
   * When the container reports serialization method 1, a snapshot of the parsed root node is kept
   * once in oldSchemaNodes; the id table is dropped so it is rebuilt against the replacement tree.
   */
  protected boolean changeConf(DTSContainer container)
      throws XBRLValidationException, LicenseVerificationException
  {
    if ((this.oldSchemaNodes == null) && (getContainer().getSerializationMethod() == 1))
      this.oldSchemaNodes = new XdmNode(this.ddInfo.getRootNode());
    if (this.itemsById != null)
    {
      this.itemsById.clear();
      this.itemsById = null;
    }
    return changeDocConf(container);
  }

  
  /**
   * Both URIs are normalized first; an empty other URI yields the base itself, a null base yields
   * the normalized other URI. Example: base file:/a/b/c.xsd with other ../d.xsd resolves to
   * file:/a/d.xsd before the file-scheme fix-up.
   */
  public static URI resolveURI(URI baseURI, URI otherURI)
  {
    URI normalizedOtherURI = URI.create(otherURI.normalize().toString());
    URI result = normalizedOtherURI;
    if (baseURI != null)
    {
      URI normalizedBaseURI = URI.create(baseURI.normalize().toString());
      if (normalizedOtherURI.toString().length() == 0)
      {
        result = normalizedBaseURI;
      }
      else
      {
        result = normalizedBaseURI.resolve(normalizedOtherURI);
      }
    }
    return URI.create(URITools.fixFileSchemeURIToString(result));
  }

  /**
   * A new URI code is requested from the container for realURI before delegating.
   */
  public static XMLDocumentURI createDocument(DTSContainer container, URI realURI, Source aDocument,
      boolean bLoadIntoConfiguration, XBRLDTSDocument oldDiscoveryDoc) throws DTSDiscoveryException,
      LicenseVerificationException
  {
    return createDocument(container, container.getNewURICode(realURI), aDocument, bLoadIntoConfiguration, oldDiscoveryDoc);
  }
  
  /**
   * Creates the document, discovers its DTS, loads the container into the configuration
   * and returns the taxonomy registered under the given URI.
   */
  public static XMLDocumentURI createDynamicDocument(DTSContainer container, URI realURI, Source aDocument,
          boolean bLoadIntoConfiguration, XBRLDTSDocument oldDiscoveryDoc) throws DTSDiscoveryException,
          LicenseVerificationException, XBRLValidationException
  {
    XMLDocumentURI result = createDocument(container, container.getNewURICode(realURI), aDocument, bLoadIntoConfiguration, oldDiscoveryDoc);
    // Discovery has to run before the container load, because the load works on the documents
    // discovery has found.
    result.discoverDTS(oldDiscoveryDoc);
    container.loadIntoConfiguration();
    
    // Loading into the configuration can replace the document object, so the result is looked up
    // again by URI instead of returning the object created above.
    result = container.getTaxonomyByURI(realURI);
    
    return result;
  }


  /**
   * A cache hit returns the cached document as is, without rechecking its type or license.
   */
  public static XMLDocumentURI createDocument(DTSContainer container, Integer aURICode, Source aDocument,
      boolean bLoadIntoConfiguration, XBRLDTSDocument oldDiscoveryDoc) throws DTSDiscoveryException,
      LicenseVerificationException
  {
    if (container.cacheContains(aURICode))
    {
      return container.cacheGet(aURICode);
    }
    return createDocument(new XMLDocumentURI(container, aURICode, aDocument, false, oldDiscoveryDoc), bLoadIntoConfiguration);
  }


  /**
   * Returns the index of the first row whose file name ends actURI while actURI is not that
   * official URI itself, which flags a copy of an official schema at another location; -1
   * otherwise, including for the official URI. Example: a local copy named like the third row's
   * file returns 2.
   */
  public static int isOfficialURI(URI actURI)
  {
    int rc = -1;
    for (int i = 0; (i < theOfficialURIs.length) && (rc == -1); i++)
    {
      if (actURI.toString().endsWith((String) theOfficialURIs[i][1]) && (!actURI.equals(theOfficialURIs[i][0])))
        rc = i;
    }
    return rc;
  }
  

  /**
   * Picks the subtype from the type that discovery found; if none matched, Inline XBRL 1.0 and
   * then 1.1 are tried, and when nothing matches the input XMLDocumentURI is returned unchanged.
   */
  public static XMLDocumentURI createDocument(XMLDocumentURI d, boolean isLoadIntoConfiguration)
      throws LicenseVerificationException, DTSDiscoveryException
  {
    DTSDiscoveryInfo dInfo = d.getDTSDiscoveryInfo();
    XBRLDocument resultom = null;
    DTSContainer aCont = d.getContainer();
    if (dInfo.hasErrors())
    {
      // Discovery errors are merged into the container's report first, so they stay recorded
      // although only the first exception travels as the cause.
      XBRLValidationReport vR = dInfo.getValidationReport(aCont);
      aCont.getValidationReport().merge(vR);
      throw new DTSDiscoveryException(13, vR.getExceptions().next(), aCont.getRelativeURI(d.getDocumentURI()));
    }
    // Valid document
    switch (dInfo.getXbrlDocumentType())
    {
      case INSTANCE:
        resultom = new XBRLInstance(d, isLoadIntoConfiguration);
        break;
      case TAXONOMY:
        resultom = new XBRLTaxonomy(d, isLoadIntoConfiguration);
        // Only taxonomies and linkbases pass through the license check; instances, including those
        // built from Inline XBRL, are never checked.
        checkLicense(d.getDocumentURI());
        break;
      case LINKBASE:
        resultom = new XBRLLinkbase(d, isLoadIntoConfiguration);
        checkLicense(d.getDocumentURI());
        break;
      default:
    }
    
    // The Inline XBRL path is entered only when no standard type matched, so a document is
    // converted by at most one processor.
    if (resultom == null && XBRLInstance.isIXBRL(d))
    {
      // we have an Inline XBRL Document
      aCont.firePropertyChangeEvent("IxbrlStart", null, d);
      XBRLInstance currentInstance = null;
      try
      {
        
        IXBRLProcessor ixbrlProcessor;
        try
        {
          ixbrlProcessor = IXBRLProcessor.create(aCont);
        }
        catch (XBRLValidationException | XBRLInitializationException ex)
        {
          // A processor that cannot be created is reported as a discovery failure carrying the
          // document URI as text.
          throw new DTSDiscoveryException(10, ex, null, d.getDocumentURI().toString());
        }
        
        // The processor works on the original source; an instance it returns directly is put into
        // the cache only when loading into the configuration, any other result is wrapped in a new
        // XBRLInstance.
        XMLDocumentURI instanceSource = ixbrlProcessor.getXBRLInstanceSource(d.getOldDocument().asSource());
        if (instanceSource instanceof XBRLInstance)
        {
          currentInstance = (XBRLInstance)instanceSource;
          if (isLoadIntoConfiguration)
            aCont.cachePut(currentInstance);
        }  
        else
          currentInstance = new XBRLInstance(instanceSource, isLoadIntoConfiguration);
        
        // Only the URI code is captured, because the instance object can be replaced by a later
        // configuration load; the listener looks it up again by code.
        final int instanceURICode = currentInstance.getDocumentURICode();

        // Deduplication is opt-in through the container property; the listener removes itself on
        // CLEARED, ERROR or LOADED, so it acts on at most one LOADED event.
        if (Boolean.parseBoolean(aCont.getProperties().getProperty("http://www.reportingstandard.com/IXBRLProcessor/deduplicate")))
          aCont.addPropertyChangeListener("STATUS_CHANGED", new PropertyChangeListener()
          {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
              DTSContainer.Status newStatus = (DTSContainer.Status) evt.getNewValue();
              if (newStatus == DTSContainer.Status.CLEARED || newStatus == DTSContainer.Status.ERROR || newStatus == DTSContainer.Status.LOADED)
                aCont.removePropertyChangeListener("STATUS_CHANGED", this);
              if (newStatus != DTSContainer.Status.LOADED)
                return;
              XBRLInstance loadedInstance = aCont.getInstanceByURI(instanceURICode);
              if (loadedInstance != null)
                loadedInstance.deduplicate();
            }
          });
          
        // Once the container reaches INFOSET the extended links of the converted source are
        // cleared, and the listener removes itself so this happens once.
        aCont.addPropertyChangeListener("STATUS_CHANGED", new PropertyChangeListener()
        {
          @Override
          public void propertyChange(PropertyChangeEvent evt)
          {
            try{
            DTSContainer.Status newStatus = (DTSContainer.Status) evt.getNewValue();
            if (newStatus != DTSContainer.Status.INFOSET)
              return;
            aCont.removePropertyChangeListener("STATUS_CHANGED", this);

            // The links are copied into a list first so that clearing them does not disturb the
            // iterator over the root node.
            LinkedList<XBRLExtendedLink> extendedLinks = new LinkedList<XBRLExtendedLink>();
            for (@SuppressWarnings("unchecked")
            Iterator<XBRLExtendedLink> it = instanceSource.getDocumentRootNode().getExtendedLinks(); it.hasNext();)
            {
              XBRLExtendedLink eL = it.next();
              extendedLinks.add(eL);
            }
            for (XBRLExtendedLink el : extendedLinks)
            {
              el.clear();
            }
          }
          catch(Throwable ex)
          {          
            ex.printStackTrace();
          }
          }
          
        });
        
        resultom = currentInstance;
      }
      catch (XBRLValidationException ex)
      {
        // Validation failures during conversion are added to the container report before being
        // wrapped, so they appear there as well as in the thrown exception.
        aCont.getValidationReport().addException(ex);
        throw new DTSDiscoveryException(13, ex, d.getDocumentURI());
      }
      finally
      {
        aCont.firePropertyChangeEvent("IxbrlEnd", null, d);
      }
    }
    
    // Same flow as the 1.0 branch with the 1.1 processor; it runs only when neither a standard
    // type nor Inline XBRL 1.0 produced a document.
    if(resultom == null && XBRLInstance.isIXBRL1_1(d))
		{
			// we have an Inline XBRL Document
			aCont.firePropertyChangeEvent("IxbrlStart", null, d);
			XBRLInstance currentInstance = null;
			try
			{
				
				IXBRL1_1Processor ixbrlProcessor;
				try
				{
					ixbrlProcessor = IXBRL1_1Processor.create(aCont);
				}
				catch(XBRLValidationException | XBRLInitializationException ex)
				{
					throw new DTSDiscoveryException(10, ex, null, d.getDocumentURI().toString());
				}
				
				XMLDocumentURI instanceSource = ixbrlProcessor.getXBRLInstanceSource(d.getOldDocument().asSource());
				if(instanceSource instanceof XBRLInstance)
				{
					currentInstance = (XBRLInstance)instanceSource;				
					if(isLoadIntoConfiguration)
						aCont.cachePut(currentInstance);
				}	
				else
					currentInstance = new XBRLInstance(instanceSource, isLoadIntoConfiguration);			
				
				// Captured by code for the same reason as in the 1.0 branch: the loaded instance
				// is fetched fresh when LOADED arrives.
				final int instanceURICode = currentInstance.getDocumentURICode();
	
				if(Boolean.parseBoolean(aCont.getProperties().getProperty("http://www.reportingstandard.com/IXBRLProcessor/deduplicate")))
					aCont.addPropertyChangeListener("STATUS_CHANGED", new PropertyChangeListener()
					{
						@Override
						public void propertyChange(PropertyChangeEvent evt)
						{
							DTSContainer.Status newStatus = (DTSContainer.Status)evt.getNewValue();
							if(newStatus == DTSContainer.Status.CLEARED || newStatus == DTSContainer.Status.ERROR || newStatus == DTSContainer.Status.LOADED)
								aCont.removePropertyChangeListener("STATUS_CHANGED", this);
							if(newStatus != DTSContainer.Status.LOADED)
								return;
							XBRLInstance loadedInstance = aCont.getInstanceByURI(instanceURICode);
							if(loadedInstance != null)
								loadedInstance.deduplicate();
						}
					});
					
				// Clears the converted source's extended links at INFOSET and then stops
				// listening; errors are printed, not rethrown.
				aCont.addPropertyChangeListener("STATUS_CHANGED", new PropertyChangeListener()
				{
					@Override
					public void propertyChange(PropertyChangeEvent evt)
					{
						try{
						DTSContainer.Status newStatus = (DTSContainer.Status)evt.getNewValue();
						if(newStatus != DTSContainer.Status.INFOSET)
							return;
						aCont.removePropertyChangeListener("STATUS_CHANGED", this);
	
						LinkedList<XBRLExtendedLink> extendedLinks = new LinkedList<XBRLExtendedLink>();
						for(@SuppressWarnings("unchecked") Iterator<XBRLExtendedLink> it = instanceSource.getDocumentRootNode().getExtendedLinks();it.hasNext();)
						{
							XBRLExtendedLink eL = it.next();
							extendedLinks.add(eL);
						}
						for(XBRLExtendedLink el : extendedLinks)
						{
							el.clear();
						}
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}						
					}			
				});
				
				resultom = currentInstance;
			}				
			catch(XBRLValidationException ex)
			{
				aCont.getValidationReport().addException(ex);
				throw new DTSDiscoveryException(13, ex, d.getDocumentURI());
			}
			finally
			{
				aCont.firePropertyChangeEvent("IxbrlEnd", null, d);
			}
		}
    // A null result means no XBRL type matched, so the plain XML document is handed back.
    return resultom == null ? d : resultom;
  }

  //THROWS : LicenseVerificationException
  private static synchronized void checkLicense(URI documentURI) throws LicenseVerificationException
  {
    if (Platform.getVerifier().getFeature("LIM") == null)
      return;
    if (allowedFiles == null)
    {
      allowedFiles = new HashSet<URI>();
      readAllowedFiles();
    }
    // Matching uses URI.equals, so a listed URI has to match the document URI in exactly the same
    // form.
    if (!allowedFiles.contains(documentURI))
      throw new LicenseVerificationException(LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_DOES_NOT_ALLOWS_FUNCTIONALITY,
          "File out of the allowed files in the DTS is: " + documentURI.toString());
  }

  // THROWS : LicenseVerificationException
  private static void readAllowedFiles() throws LicenseVerificationException
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
    {
      loader = ClassLoader.getSystemClassLoader();
    }

    String fileName = "LicensedFiles.lic"; //$NON-NLS-1$
    InputStream is = null;
    if (loader != null)
    {
      is = loader.getResourceAsStream(fileName);
    }
    if (is != null)
    {
      BufferedReader rd = null;
      try
      {
        // The resource is decoded as windows-1252, the charset the list is read with.
        rd = new BufferedReader(new InputStreamReader(is, "windows-1252"));
      }
      catch (UnsupportedEncodingException ex)
      {
        XMLTools.closeCloseableSilently(is);
        // This should never happen because every proper distribution of the
        // JVM should support windows-1252
        throw new LicenseVerificationException(LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_IS_UNCHECKED,
                "License cannot be verified because the windows-1252 charset is not supported in this system trying to read " + fileName
                + ". Contact Acme Tools in order to fix the problem.");
      }
      loadLicensedFiles(rd);
      XMLTools.closeCloseableSilently(is);
      XMLTools.closeCloseableSilently(rd);
      return;
    }
    // Expects to find XBRLLIBRARYPATH by default
    String libraryPath = System.getenv("XBRLLIBRARYPATH");
    if (libraryPath != null)
    {
      // A backslash is added when the path has no trailing separator. Example: "/opt/lib" becomes
      // "/opt/lib\LicensedFiles.lic", while "/opt/lib/" becomes "/opt/lib/LicensedFiles.lic".
      if (!(libraryPath.endsWith("/") || libraryPath.endsWith("\\")))
      {
        fileName = libraryPath + "\\" + fileName; //$NON-NLS-1$
      }
      else
      {
        fileName = libraryPath + fileName;
      }
    }
    // Expects to find the file LicensedFiles.lic in the environment variable
    // XBRLLIBRARYPATH
    File licensedFiles = new File(fileName);
    try
    {
      FileReader fr = new FileReader(licensedFiles);
      loadLicensedFiles(new BufferedReader(fr));
      fr.close();
    }
    catch (IOException ex)
    {
      // The license is unchecked because the file does not exists in this case
      throw new LicenseVerificationException(LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND,
          "License file LicensedFiles.lic not found!");
    }
  }

  /**
   * Each listed value is added to allowedFiles and appended with '\n' to the text the signature is
   * checked against; any read, parse or signature failure empties the set before throwing.
   */
  private static void loadLicensedFiles(BufferedReader rd) throws LicenseVerificationException
  {
    String signature = "";
    String actLine, key, value;
    StringBuilder content = new StringBuilder();
    try
    {
      while ((actLine = rd.readLine()) != null)
      {
        // Lines whose first non-blank character is '#' or '!' are comments and are neither listed
        // nor signed.
        if (actLine.trim().indexOf('#') == 0 || actLine.trim().indexOf('!') == 0)
          continue;
        int equalsIdx = actLine.indexOf('=');
        // A line with '=' after its first character is key=value; a line without '=', or with '='
        // first, is taken whole as a file value.
        if (equalsIdx > 0)
        {
          key = actLine.substring(0, equalsIdx).trim();
          value = actLine.substring(equalsIdx + 1).trim();
        }
        else
        {
          key = "file"; //$NON-NLS-1 //Old format
          value = actLine.trim();
        }
        if ("".equals(value)) //$NON-NLS-1$
          continue;
        // Any key other than Signature counts as a file. Example: "file=a.xsd", "b.xsd" and
        // "Signature=…" give the signed text "a.xsd\nb.xsd\n"; if Signature appears twice, the
        // last one is used.
        if ("Signature".equals(key)) //$NON-NLS-1$
        {
          signature = value;
        }
        else
        {
          allowedFiles.add(new URI(value));
          content.append(value).append('\n');
        }
      }
    }
    catch (IOException | URISyntaxException ex)
    {
      allowedFiles.clear();
      throw new LicenseVerificationException(LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_IS_UNCHECKED,
              "Reading the licensed files content:", ex);
    }

    try
    {
      // The hex signature is turned into bytes and checked against the collected text; a mismatch
      // or a crypto error leaves no file allowed.
      if (!Verifier.verify(content.toString(), Verifier.convertHexToBinary(signature)))
      {
        allowedFiles.clear();
        throw new LicenseVerificationException(LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_BAD_SIGNATURE);
      }
    }
    catch (GeneralSecurityException ex)
    {
      allowedFiles.clear();
      throw new LicenseVerificationException(LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_BAD_SIGNATURE, ex);
    }
  }

  public abstract XBRLDocumentType getDTSDocumentType();

  public abstract String getDTSDocumentTypeName();

  @Override
  public abstract void discoverDTS(XBRLDTSDocument oldDiscoveryDoc) throws DTSDiscoveryException,
      LicenseVerificationException;

  public abstract void readInfoset() throws XBRLValidationException;

  /**
   * Runs discovery without a previous discovery document.
   */
  public void getDTS() throws DTSDiscoveryException, LicenseVerificationException
  {
    this.discoverDTS(null);
  }

 
  /*
   * The schemaLocation attribute in XML Schema contains a hint, not an absolute
   * directive. But this hint should be used if possible. We try to resolve the
   * uri. If we succeed we check out. If not we ignore it.
   */

  protected void processSchemaLocation(XBRLDTSDocument oldDiscoveryDoc) throws LicenseVerificationException
  {
    DTSContainer aCont = this.getContainer();
    if (LogUtils.isEnabledFor(aCont.log, Level.TRACE))
      aCont.log.log(Level.TRACE, "Processing schemaLocation attributes"); //$NON-NLS-1$
    // Starts empty so the warning below has a URI to print even when the failure happens before
    // any pair is read.
    URI aURI = URI.create(""); //$NON-NLS-1$
    try
    {
      if (ddInfo != null)
      {
        for (NamespaceAndURI aN : ddInfo.getSchemaLocation())
        {
          String az = aN.getNamespace();
          // Entries whose namespace starts with "##" carry a warning text after the two marker
          // characters instead of a namespace.
          if (az.startsWith("##"))// not a namespace: the rest is a warning message
          {
            if (LogUtils.isEnabledFor(aCont.log, Level.WARN)) 
              aCont.log.log(Level.WARN, az.substring(2));
            continue;
          }
          aURI = aN.getURI();
          processSchemaLocation(aCont, aN.getNamespace(), aURI);
        }
      }
      else
      {
        XdmValue l = this.getDocumentRootNode().getXPath().evaluateList("for $i in //@_rs__xsi:schemaLocation return $i");
        for (XdmSequenceIterator it = l.iterator(); it.hasNext();)
        {
          XdmItem anItem = it.next();
          String value = anItem.getStringValue();
          URI uri = ((XdmNode)anItem).getBaseURI();
          // The attribute holds whitespace-separated namespace and location pairs; a trailing
          // namespace with no location is dropped.
          StringTokenizer schLocTokenizer = new StringTokenizer(value);
          while (schLocTokenizer.hasMoreTokens())
          {
            String namespace = schLocTokenizer.nextToken();
            if (!schLocTokenizer.hasMoreTokens())
              break;
            // Each location is resolved against the base URI of the attribute node itself.
            aURI = resolveURI(uri, new URI(schLocTokenizer.nextToken()));

            processSchemaLocation(aCont, namespace, aURI);
          }
        }
      }
    }
    catch (URISyntaxException | TransformerException ex)
    {
      // If we cant do an absolute URI from it we will not resolve that reference.
      if (LogUtils.isEnabledFor(aCont.log, Level.WARN))
        aCont.log.log(Level.WARN, "The schema uri " + aURI.toString()
            + " is invalid. It is in the schemaLocation attribute. schemaLocation is a hint so this is not an error"); //$NON-NLS-1$
    }
    if (LogUtils.isEnabledFor(aCont.log, Level.TRACE))
      aCont.log.log(Level.TRACE, "End of processing schemaLocation"); //$NON-NLS-1$
  }
  
  /**
   * Decides whether the referenced schema must be loaded: trusted namespaces are checked against
   * the Saxon configuration without fetching, otherwise the URI is resolved and checked against
   * the schema compiler's existing documents.
   */
  private void processSchemaLocation(DTSContainer aCont, String namespace, URI aURI) throws LicenseVerificationException,
      TransformerException
  {
    Source aDocument = null;
    boolean bLoadIntoConfiguration = false;
    // True when the container has no URI code for aURI yet.
    boolean bIsResolved = aCont.getURICode(aURI) == null;
    // The second property applies only to namespaces accepted by XBRL.isXIINamespace; the && binds
    // tighter than ||, so the first property applies to every namespace.
    if (Boolean.parseBoolean(aCont.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-discovery-trust-namespaces-only"))
        || Boolean.parseBoolean(aCont.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-discovery-trust-namespaces-only-for-official-files")) && XBRL.isXIINamespace(namespace))
    {
      bLoadIntoConfiguration = !aCont.getConfiguration().getUnderlyingConfiguration().isSchemaAvailable(namespace);
    }
    else
    {
      aDocument = aCont.resolve(aURI);
      SchemaCompiler sc = aCont.getSchemaCompiler();
      // A source that cannot be resolved also leads to a load attempt; the null check comes first
      // so getSystemId is never called on null.
      bLoadIntoConfiguration = aDocument == null || sc.getExistingSchemaDocument(aDocument.getSystemId(), namespace) == null;
    }
    // When no load is needed and the URI is already known, the resolved source is closed and
    // nothing more happens.
    if (!bLoadIntoConfiguration && !bIsResolved)
      XMLTools.closeSource(aDocument);
    else
    {
      XMLDocumentURI d = aCont.cacheGet(aURI);
      if (d == null)
      {
        try
        {
          d = new XMLDocumentURI(aCont, aURI, aDocument, false, this);
          // Discovery failures here become warnings, since schemaLocation is only a hint.
          d = XBRLDocument.createDocument(d, true);
        }
        catch (DTSDiscoveryException ex)
        {
          if (LogUtils.isEnabledFor(aCont.log, Level.WARN))
            aCont.log.log(Level.WARN,
                this.getDocRelativeURIForErrorMessage() + "The schema " + aURI.toString()
                    + " is referenced in the schemaLocation attribute but cannot be loaded. schemaLocation is a hint so this is not an error"); //$NON-NLS-1$
        }
      }
      // Only taxonomies are loaded into the configuration; anything else found at the location, or
      // a failed creation, is ignored.
      if (d instanceof XBRLTaxonomy)
      {
        try
        {
          aCont.loadIntoConfiguration((XBRLTaxonomy) d);
        }
        catch (SchemaException ex)
        {
          if (LogUtils.isEnabledFor(aCont.log, Level.WARN))
            aCont.log.log(Level.WARN,
                this.getDocRelativeURIForErrorMessage() + "The schema uri " + aURI
                    + " cannot be loaded in the configuration due to a SchemaException. Error is: " + ex.getMessage()
                    + "\nThis is in the schemaLocation attribute. schemaLocation is a hint so this is not an error "); //$NON-NLS-1$
        }
      }
    }
  }
  
  /**
   * Returns an empty string when there is no document URI or no container root URI; otherwise the
   * root-relative path wrapped in a localized prefix for messages.
   */
  protected String getDocRelativeURIForErrorMessage()
  {
    String result = "";
    URI uri = this.getDocumentURI();
    if(uri != null)
    {
      URI rootUri = this.getContainer().getRootURI();
      if(rootUri != null)
        result = URITools.URItoFileString(URITools.relativizeMore(rootUri, uri).toString());
    }
    if(!result.isEmpty())
      result = String.format(Messages.getString("XBRLDocument.readingFilePrefix"), result); //$NON-NLS-1$
    return result;
  }
  

  /**
   * The container stores parent links by DTS key; the iterator maps each key back to the document
   * registered under it.
   */
  public Iterator<XBRLDocument> getParents()
  {
    return new XBRLDocumentIterator(this.getContainer().getParents(getDTSKey()), this.getContainer());
  }
  

  /**
   * Null and self are ignored so that a document never becomes its own parent.
   */
  public void addParent(XBRLDocument parent)
  {
    if (parent == null)
      return;
    if (parent == this)
      return;
    this.getContainer().addParent(this.getDTSKey(), parent.getDTSKey());
  }

  /**
   * The removal happens only when the container's document for that key is oldParent itself; once
   * the last parent is gone, the root node's extended links are removed.
   */
  public void delParent(XBRLDocument oldParent)
  {
    if (oldParent == null)
      return;
    Integer oldParentCode = oldParent.getDTSKey();
    if (this.getContainer().getCodeDocument(oldParentCode) != oldParent)
      return; // The old parent is not the parent id
    if (!this.getContainer().removeParent(this.getDTSKey(), oldParentCode))
      return;
    if (this.getContainer().getParentsCount(this.getDTSKey()) == 0)
      this.getDocumentRootNode().removeExtendedLinks();
  }

  public boolean addIdOfElement(XMLFragment newElement)
  {
    return addIdOfElement(newElement, newElement.getId());
  }

  /**
   * The id is put first and the previous mapping checked afterwards. A null or dead previous node
   * counts as added; the same or an equal node is accepted; any other node is put back and a
   * duplicate is thrown. Example: "c1" maps to A, adding B puts B, finds A, restores A and throws.
   */
  public boolean addIdOfElement(XMLFragment newElement, String id)
  {
    boolean bAdded = false;
    if (!(id == null || "".equals(id))) //$NON-NLS-1$
    {
      Map<String,NodeInfo> m = this.getElementsById();
      NodeInfo aNewElement = m.put(id, newElement);
      // Any successful add makes sure this document listens for later id changes of the element.
      if (aNewElement == null || (aNewElement instanceof XMLFragment && ((XMLFragment) aNewElement).isDead()))
      {
        bAdded = true;
        this.registerChangeIdListener();
      }
      else if (newElement != aNewElement)//
      {
        if (aNewElement.isSameNodeInfo(newElement) || aNewElement.equals(newElement))
        {
          bAdded = true;
          this.registerChangeIdListener();
          return true;
        }
        m.put(id, aNewElement);
        throw new XBRLDuplicateException("Duplicate element id in document " + id);
      }
    }
    return bAdded;
  }

  /**
   * Removes the id of the element tempElement from the XBRL Document.
   */
  public void removeIdOfElement(XMLFragment element)
  {
    if (itemsById != null)
    {
      removeIdOfElement(element.getId(), element);
    }
  }
  
  /**
   * The entry is removed only when it maps to this element or is absent; an empty table is dropped
   * together with the listener, so the next getElementsById attaches the table again and may
   * rescan.
   */
  public void removeIdOfElement(String id, XMLFragment element)
  {
    if (this.itemsById != null && id != null && !"".equals(id)) //$NON-NLS-1$
    {
      NodeInfo aNewElement = itemsById.get(id);
      if (aNewElement == null || aNewElement == element)
      {
        itemsById.remove(id);
        if(itemsById.size() == 0)
        {
          itemsById = null;
          bChangeIdListenerRegistered = false;
          this.getContainer().removePropertyChangeListener("id", changeIdListener);
        }
      }
    }
  }
  
  /**
   * A clash is checked against newId before anything changes; the element is then registered under
   * the id it reports itself, so it is expected to carry newId already. Nothing happens, the
   * modified flag included, while the table is not built.
   */
  public void changeElementId(XMLFragment element, String oldId, String newId) throws XBRLInconsistentDTSException 
  {
    if (this.itemsById != null)
    {
      NodeInfo aNewElement = itemsById.get(newId);
      if (aNewElement != null && aNewElement != element && !element.equals(aNewElement))
        throw new XBRLInconsistentDTSException(4, this.getFriendlyName(), oldId, newId);

      if (oldId != null && itemsById.containsKey(oldId))
          itemsById.remove(oldId);

      if(element != null && !"".equals(newId)) //$NON-NLS-1$
        addIdOfElement(element);
      // Subclasses update their own references to the id after the table change.
      updateUsedElementIds(element, oldId, newId);
      this.setModified(true);
    }
  }
  
  protected abstract void updateUsedElementIds(XMLFragment element, String oldId, String newId);
    
  /**
   * While true, getElementsById attaches the table without scanning, so ids can be registered one
   * by one during infoset reading.
   */
  public void setReadingInfoset(boolean bReadingInfoset)
  {
    this.bReadingInfoset = bReadingInfoset;
  }

  /**
   * Lazily attaches the map held by the Saxon document and fills it by scanning, except while
   * reading the infoset or for dynamic documents; scan failures are rethrown unchecked.
   */
  public Map<String,NodeInfo> getElementsById()
  {
    if (itemsById == null)
    {
      itemsById = getOrCreateTableId(this.getDocumentRootNode().getPhysicalRoot());      
      // Do not to read it again if it has been read; then, manual
      // adding and removal of ids can be supported.
      if (!bReadingInfoset && !isDynamic())
      {
        try
        {
          this.readElementsWithId();
        }
        catch (XBRLValidationException e)
        {
          throw new XBRLRuntimeException(e.getMessage(), e);
        }
      }
    }
    return this.itemsById;
  }
  
  /**
   * Reads the private idTable field declared on the document's own class by reflection; if it is
   * null, a new 256-slot map is stored back into it. If the field cannot be found, errors are
   * ignored and a map not linked to the document is returned.
   */
  public static Map<String, NodeInfo> getOrCreateTableId(DocumentInfo doc)
  {
    @SuppressWarnings("unchecked")
    Map<String,NodeInfo> idTable = null;
    Field tableField = null;
    try
    {
      tableField = doc.getClass().getDeclaredField("idTable"); //$NON-NLS-1$
      tableField.setAccessible(true);
      idTable = (Map<String, NodeInfo>) tableField.get(doc);
    }
    catch (Exception ex)
    {
      XMLTools.noopExceptionIgnored(ex);
    }
    if(idTable == null)
    {
      idTable = new HashMap<String, NodeInfo>(256);
      if(tableField != null)
        try
        {
          tableField.set(doc, idTable);
        }
        catch (Exception ex)
        {
          XMLTools.noopExceptionIgnored(ex);
        }
    }
    return idTable;
  }

  /**
   * Returns the linked tree's elementList field by reflection, or null when the field is absent or
   * unreadable.
   */
  @SuppressWarnings("unchecked")
  public static IntHashMap<List<NodeImpl>> getElementList(DocumentInfo doc)
  {
    IntHashMap<List<NodeImpl>> result = null;
    try
    {
      Field tableField = doc.getClass().getDeclaredField("elementList"); //$NON-NLS-1$
      tableField.setAccessible(true);
      result = (IntHashMap<List<NodeImpl>>) tableField.get(doc);
    }
    catch (Exception ex)
    {
      XMLTools.noopExceptionIgnored(ex);
    }
    return result;
  }

  /**
   * This and the next two lookups trigger the lazy build of the id table.
   */
  public Iterator <String>getAllUsedIds()
  {
    return this.getElementsById().keySet().iterator();
  }

  public boolean isIdUsed(String id)
  {
    return getElementsById().containsKey(id);
  }

  public XMLFragment getElementById(String id)
  {
    return (XMLFragment) getElementsById().get(id);
  }

  protected abstract void readElementsWithId() throws XBRLValidationException;

  /**
   * Method to overwrite the current document
   * 
   * @throws XBRLSerializationException
   */
  public void save() throws XBRLSerializationException
  // Throws : XBRLSerializationException
  {
    String canNotCreateDirMsg = null;
    
    try
    {
      URI uri = this.getDocumentURI();
      if (uri == null)
        throw new XBRLSerializationException("Document to be serialized does not have a valid document URI"); //$NON-NLS-1$
      File file = new File(uri);
      String fileName = file.getName();
      File dir = file.getParentFile(); 
      if(!dir.exists())
      {
        if(!dir.mkdirs())
        {
          canNotCreateDirMsg = String.format(Messages.getString("CANNOT_CREATE"), fileName, dir.toString());
        }
      }
      // The stream is closed in finally, so it is released even when serialization throws.
      FileOutputStream fout = new FileOutputStream(file);
      try
      {
        save(fout);
      }
      finally
      {
        fout.close();
      }
    }
    catch (IOException ex)
    {
      if (canNotCreateDirMsg != null)
        throw new XBRLSerializationException(canNotCreateDirMsg, ex); //$NON-NLS-1$
      else
        throw new XBRLSerializationException("IOException is: " + ex.getMessage(), ex); //$NON-NLS-1$
    }
  }

  /**
   * Method to write the file to the external data source
   * 
   * @param fout
   *          The FileOutputStream to write the data to
   * @throws IOException
   */
  public void save(OutputStream fout) throws IOException, XBRLSerializationException
  {
    save(fout, true);
  }

  /**
   * Method to write the file to the external data source
   * 
   * @param fout
   *          The FileOutputStream to write the data to
   * @param optimize
   *          true to execute optimizations to improve the serialization
   * @throws IOException
   */
  public void save(OutputStream fout, boolean optimize) throws IOException, XBRLSerializationException
  {
    boolean isInstance = this instanceof XBRLInstance && optimize;
    if(isInstance)
        ((XBRLInstance) this).getInstanceRootNode().setOptimizations(true);
    try
    {
      DTSLoadingBarInterface bar = this.getContainer().getRegisteredBar();
      if (bar != null)
      {
        // The progress bar moves 0, 50 and 100 around generating and writing.
        bar.setValue(0f);
        bar.setMessage(Messages.getString("SAVE_GENERATING"), Messages.getString("SAVE_TOOLTIP")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      XMLDocumentImpl docImpl = this.generateDocNode();
      if (bar != null)
      {
        bar.setValue(50f);
        bar.setMessage(Messages.getString("SAVE_WRITING"), Messages.getString("SAVE_TOOLTIP")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      XMLTools.saveDocumentOutputStream(fout, docImpl);
      if (bar != null)
      {
        bar.setValue(100f);
        bar.setMessage(Messages.getString("SAVE_END"), Messages.getString("SAVE_TOOLTIP")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      bContentDiffersFromStored = false;
    }
    finally
    {
      if(isInstance)
          ((XBRLInstance) this).getInstanceRootNode().setOptimizations(false);
    }
  }

  /**
   * A document given another URI is marked modified: its content is not stored there yet.
   */
  @Override
  public boolean setURI(URI newURI) throws DTSDiscoveryException
  {
    URI oldURI = getDocumentURI();
    boolean changed = super.setURI(newURI);
    // The document is marked modified only when the new URI is non-null and differs from the old
    // one; setting the same URI leaves both flags alone.
    if (getDocumentURI() != null && !getDocumentURI().equals(oldURI))
      setModified(true);
    return changed;
  }

  /**
   * The stored-difference flag only collects: it is OR'ed here and cleared only by save. Example:
   * setModified(true) then setModified(false) leaves modified false and differs-from-stored true.
   */
  public void setModified(boolean isModified)
  {
    this.bContentModified = isModified;
    this.bContentDiffersFromStored |= isModified;
  }

  public boolean isContentModified()
  {
    return bContentModified;
  }

  public boolean isContentDifferentFromStored()
  {
    return bContentDiffersFromStored;
  }
  
  /**
   * Rebuilds the document node from the current content when it has been modified.
   * @return True if the document is rewritten
   * @throws XBRLSerializationException
   */
  public boolean updateXML() throws XBRLSerializationException
  {
    if (!this.isContentModified())
      return false;
    URI uri = this.getDocumentURI();
    if (uri == null)
      throw new XBRLSerializationException("Document to be serialized does not have a valid document URI"); 

    XMLDocumentImpl docImpl = this.generateDocNode();
    Configuration config = getContainer().getConfiguration().getUnderlyingConfiguration();

    UnfailingErrorListener oldErrorListener = config.getErrorListener();
    XBRLSchemaErrorListener currentErrorListener = new XBRLSchemaErrorListener();

    DocumentBuilder docBuilder;

    try
    {
      // The configuration's error listener is swapped to collect the errors of this build and is
      // restored in finally, including on failure.
      config.setErrorListener(currentErrorListener);
      SchemaValidator schemaValidator = getContainer().getConfiguration().getSchemaManager().newSchemaValidator();
      docBuilder = XMLTools.newDocumentBuilder(getContainer().getConfiguration(), XBRLDocument.getTreeModel(), schemaValidator);
      docBuilder.setBaseURI(uri);
      try
      {
        XdmNode oldDoc = docBuilder.build(docImpl.getDocumentImpl());
        NodeInfo ui = oldDoc.getUnderlyingNode();
        if (ui instanceof DocumentImpl)
          XMLTools.removeLineNumbering((DocumentImpl) ui);
        this.setDocument(oldDoc);
      }
      catch (SaxonApiException ex)//new Document is not well formed
      {
        // When Saxon's summary message stands for exactly one collected error, that error itself
        // is thrown; otherwise a wrapper carries every collected error as suppressed.
        if(ex.getMessage().endsWith("or more validation errors were reported") && currentErrorListener.getErrors().size() == 1)
        {
          TransformerException err = currentErrorListener.getErrors().iterator().next();
          throw new XBRLSerializationException(err.getMessage(), err);
        }
        else
        {
          XBRLSerializationException myEx = new XBRLSerializationException("Nested SaxonApiException", ex);
          for (TransformerException err : currentErrorListener.getErrors())
          {
            myEx.addSuppressed(err);
          }
          throw myEx;
        }
      }

    }
    finally
    {
      config.setErrorListener(oldErrorListener);
    }

    this.setModified(false);
    return true;
  }

  protected abstract XBRLDocumentRootNode makeRootNode();

  @Override
  protected XBRLDocumentRootNode newRootNode()
  {
    // Root node creation is delegated to the subclass factory.
    return makeRootNode();
  }

  /**
   * Returns false when the document already belongs to this configuration and has document info.
   * Otherwise the tree is rebuilt under the container's configuration, a new DTS document replaces
   * this one under the same key, and true is returned.
   */
  protected boolean changeDocConf(DTSContainer container) 
      throws XBRLValidationException, LicenseVerificationException
  {
    XdmNode newSourceModel = null;
    Processor proc = container.getConfiguration();
    Configuration config = proc.getUnderlyingConfiguration();

    NodeInfo underlyingNode = this.getOldDocument().getUnderlyingNode();
    if (underlyingNode.getConfiguration() == config && this.documentInfo != null)
      return false;
    
    XBRLSchemaErrorListener currentErrorListener = new XBRLSchemaErrorListener();

    UnfailingErrorListener oldErrorListener = config.getErrorListener();

    XBRLTreeModelSchema currentTreeModel;
    // Errors are collected by a private listener during the rebuild; the configuration's own
    // listener is restored in finally.
    config.setErrorListener(currentErrorListener);
    DocumentBuilder docBuilder;
    try
    {
      currentTreeModel = new XBRLTreeModelSchema(getTreeModel(), container);
      docBuilder = XMLTools.newDocumentBuilder(proc, currentTreeModel, null);
      try
      {
        newSourceModel = docBuilder.build(this.getOldDocument().getUnderlyingNode());
        if (this instanceof XMLDocumentURI)
        {
          currentTreeModel.setXBRLDocumentInfo(this);
        }
        docBuilder.setTreeModel(null);
      }
      catch (SaxonApiException ex)//new Document is not well formed
      {  
        URI unresolvedURI = container.getRelativeURI(URITools.removeFragment(this.getDocumentURI()));
        if (ex.getCause() instanceof ValidationException)
        {
          ValidationException vEx = (ValidationException) ex.getCause();
          // After Saxon's summary message the first collected error supplies the location; column
          // -1 means only the line is known, so the line-only form of the error is used.
          if(ex.getMessage().endsWith("or more validation errors were reported"))
          {
            TransformerException tEx = currentErrorListener.getErrors().iterator().next(); 

            if(!(tEx instanceof SourceLocator))
              throw new XBRLValidationExceptionEncapsulateSchemaException(5, unresolvedURI.toString(), tEx.getMessage());
            SourceLocator locator = (SourceLocator)tEx;          
            if(!currentErrorListener.getErrors().isEmpty())
            {
              if(locator.getColumnNumber() == -1)
                throw new XBRLValidationExceptionEncapsulateSchemaException(11, 
                  locator.getLineNumber(), unresolvedURI.toString(), tEx.getMessage());
              throw new XBRLValidationExceptionEncapsulateSchemaException(10, 
                  locator.getLineNumber(), locator.getColumnNumber(), unresolvedURI.toString(), tEx.getMessage());
            }
          }

          // Without the summary message, the location is taken from the ValidationException cause
          // itself, with the same column -1 rule.
          if (vEx.getColumnNumber() == -1)
            throw new XBRLValidationExceptionEncapsulateSchemaException(11, vEx.getLineNumber(), unresolvedURI.toString(),
                    ex.getLocalizedMessage()); 
          throw new XBRLValidationExceptionEncapsulateSchemaException(10, vEx.getLineNumber(),
              vEx.getColumnNumber(), unresolvedURI.toString(), ex.getLocalizedMessage()); 
        }
        else
          throw new XBRLValidationExceptionEncapsulateSchemaException(5, unresolvedURI.toString(), ex.getLocalizedMessage()); //$NON-NLS-1$
      }
    }
    catch (XBRLRuntimeException ex)
    {
      XBRLValidationException xbrlValidationException = ex.getValidationException();
      XBRLInconsistency xbrlInconsistency = ex.getInconsistency();
      XBRLSerializationException xbrlSerializationException = ex.getSerializationException();
      // Wrapped validation errors get the file key and are rethrown; inconsistencies and
      // serialization errors are recorded on the container and processing goes on to the
      // replacement step.
      if (xbrlValidationException != null || xbrlInconsistency != null || xbrlSerializationException != null)
      {
        if (xbrlValidationException != null)
        {
          URI unresolvedURI = container.getRelativeURI(URITools.removeFragment(this.getDocumentURI()));
          xbrlValidationException.getValidationReportData().put(XBRLValidationErrorReport.ErrorValueKey.FILE, unresolvedURI.toString());
          throw xbrlValidationException;
        }
        else if (xbrlInconsistency != null)
        {
          this.getContainer().addInconsistency(xbrlInconsistency);
        }
        else if (xbrlSerializationException != null)
        {
          this.getContainer().addError(xbrlSerializationException);
        }
      }
      else
      {
        throw ex;
      }
    }
    finally
    {
      config.setErrorListener(oldErrorListener);
    }
    
    try
    {
      XBRLDTSDocument newDoc = makeXBRLDTSDocument(container, newSourceModel, this);
      // The replacement takes this document's DTS key, which is why loadIntoConfiguration looks
      // the result up by key afterwards.
      container.replaceDocument(this.getDTSKey(), newDoc);
      
      NodeInfo newUnderlyingNode = newSourceModel.getUnderlyingNode();
      if (newUnderlyingNode instanceof DocumentImpl)
      {
        XMLTools.removeLineNumbering((DocumentImpl) newUnderlyingNode);
        if(newDoc instanceof XBRLDocument)
        {
          NodeInfo newDocNode = newSourceModel.getUnderlyingNode();
          if (newDocNode instanceof DocumentImpl)
          {
            ElementImpl docElem = ((DocumentImpl)newDocNode).getDocumentElement();
            // The rebuilt document element becomes the new document's root node when it is an XBRL
            // root node, so the wrapper and the tree agree.
            if(docElem instanceof XBRLDocumentRootNode)
                ((XBRLDocument)newDoc).setRootNode((XBRLDocumentRootNode)docElem);
          }
        }
      }
      ((XBRLDocument)newDoc).ddInfo = null;
      ((XBRLDocument)newDoc).readElementsWithId();     
    }
    catch(XBRLInconsistentDTSException ex)
    {
      throw new XBRLValidationException(525, ex);
    }
    return true;
  }

  protected abstract XBRLDTSDocument makeXBRLDTSDocument(DTSContainer container, XdmNode newSourceModel, XBRLDocument oldDiscoveryDoc) throws XBRLInconsistentDTSException, LicenseVerificationException;

  
  /**
   * The linked tree is required: the code casts to linked-tree node classes and reads their
   * private fields by reflection.
   */
  public static TreeModel getTreeModel()
  {
    return TreeModel.LINKED_TREE;
  }

  public static enum XBRLDocumentType
  {
    /**
     * The negative codes belong to the three values that are not a concrete document kind.
     */
    UNKNOWN(-3), EXCEPTION_WHILE_READING_DOCUMENT(-2), NOT_AN_XBRL_DOCUMENT(-1), INSTANCE(0), TAXONOMY(1), LINKBASE(2), IXBRL(3);

    int code;

    XBRLDocumentType(int i)
    {
      code = i;
    }
  }

  /**
   * Reports any xml:base attribute in the document, naming the document registered under this key,
   * then validates XBRL children not already being validated and merges their reports.
   */
  @Override
  protected XBRLValidationReport validateEFM(EFMProcessor processor)
  {
    XBRLValidationReport vR = new XBRLValidationReport(getContainer());
    if (this.getDocumentRootNode() != null)
    {
      XdmValue aV = this.getDocumentRootNode().getXPath().evaluateList("//@xml:base");
      if (aV != null && aV.size() > 0)
        vR.addException(new EFMXMLBaseMustNotBeUsed(((XMLDocumentURI)getContainer().getCodeDocument(this.getDTSKey())).getDocumentURI()));
    }

    for (Iterator<?> it = this.getChildren(); it.hasNext();)
    {
      XMLDocumentURI f = (XMLDocumentURI) it.next();
      if (f instanceof XBRLDocument && !f.isOnValidation())
      {
        XBRLValidationReport vRc = processor.validate((XBRLDocument) f);
        vR.merge(vRc);
      }
    }
    return vR;
  }

  public abstract XMLDocumentImpl generateDocNode() throws XBRLSerializationException;
  
  /**
   * Deletes only the run of comments before the first non-comment document child; comments after
   * it stay. The first remaining child is then reindexed to 0.
   */
  public void removeComments()
  {
    DocumentImpl docImpl = this.getDocumentRootNode().getPhysicalRoot();
    NodeImpl child = docImpl.getFirstChild();

    if (!(child instanceof CommentImpl))
      return; // Nothing to do
    LinkedList<NodeImpl> commentList = new LinkedList<NodeImpl>();
    for (; child instanceof CommentImpl; child = child.getNextSibling())
    {
      commentList.add(child);
    }
    if (commentList.isEmpty())
      return;
    for (NodeImpl c : commentList)
      c.delete();

    NodeImpl firstChild = docImpl.getFirstChild();
    int index = 0;
    if (firstChild instanceof XMLFragment)
    {
      ((XMLFragment) firstChild).reindex(index);
      index++;
    }
  }
  
  /**
   * Returns the leading comments in document order, the same run that removeComments deletes.
   */
  public Collection<String> getComments()
  {
    LinkedList<String> result = new LinkedList<String>();
    DocumentImpl docImpl = this.getDocumentRootNode().getPhysicalRoot();
    for (NodeImpl child = docImpl.getFirstChild(); child instanceof CommentImpl; child = child.getNextSibling())
    {
      result.add(((CommentImpl)child).getStringValue());
    }
    return result;
  }
  
  
  /**
   * Each addComment places its comment after the leading comments already present, so the given
   * order is kept.
   */
  public void setComments(Collection<String> comments)
  {
    this.removeComments();
    for(String comment : comments)
      addComment(comment);
  }
  
  /**
   * Searches every document-level child, not only the leading ones, and rewrites the first
   * generator comment it finds; if none exists, a new one is added at the end of the leading
   * comments.
   */
  protected void processRSComment()
  {
    DocumentImpl docImpl = this.getDocumentRootNode().getPhysicalRoot();
    NodeInfo child = docImpl.getFirstChild();
    while (child != null)
    {
      if (child instanceof CommentImpl && isRSComment((NodeImpl) child))
      {
        ((NodeImpl)child).replaceStringValue(generateRSComment());
        return;
      }
      child = ((NodeImpl) child).getNextSibling();
    }
    // The comment was not found, so a new one is added
    this.addComment(generateRSComment());
  }

  /**
   * The version is filled in by String.format; isRSComment checks only the trimmed prefix, so
   * comments with other versions still match.
   */
  private String generateRSComment()
  {
    return String.format(" Generated with Acme Tools XBRL Taxonomy builder version %1$s - http://www.acmetools.example ", "20.26.1.1488");
  }
  
  private boolean isRSComment(NodeImpl n)
  {
    if(n.getStringValue().trim().startsWith("Generated with Acme Tools"))
      return true;
    
    return false;
  }

  /**
   * Inserts before the first non-comment document child, which is after the existing leading
   * comments; if there is no such child, the comment is appended at the end.
   */
  public void addComment(String comment)
  {
    CommentImpl commentNode = XMLFragment.createComment(comment);
    DocumentImpl docImpl = this.getDocumentRootNode().getPhysicalRoot();
    NodeInfo aNode = docImpl.getFirstChild();
    while(aNode instanceof CommentImpl)
    {
      aNode = ((NodeImpl)aNode).getNextSibling();
    }
    if(aNode == null)
    {
      XMLFragment.addChildNode(docImpl, commentNode);
    }
    else
      ((NodeImpl)aNode).insertSiblings(new NodeInfo[]{commentNode}, true, true);
  }
  
  /**
   * Before the archive is removed
   */
  @Override
  public void clear() throws Throwable
  {
    DTSContainer container = this.getContainer();
    if(container != null)
    {
      if(key != null)
      {
         container.removeAllParent(key);
         container.removeCodeDocument(key);
      }
    }
    if(container != null)
    {
      this.unregisterChangeIdListener();
      container.removePropertyChangeListener("id", changeIdListener);
      if(key != null)
      {
        container.delDocumentFromDTS(this);
      }
    }
    
    if (arcroleRefs != null)
      arcroleRefs.clear();
    if (roleRefs != null)
      roleRefs.clear();
    if (itemsById != null)
      itemsById.clear();
    arcroleRefs = null;
    roleRefs = null;
    itemsById = null;
    this.oldSchemaNodes = null;
    super.clear();
  }
  
  /**
   * Copied by the copying constructor and dropped in clear; no other code shown here reads them.
   */
  private HashMap<String, XBRLRoleType> roleRefs = null;
  private HashMap<String, XBRLArcroleType> arcroleRefs = null;

  /**
   * Set on the first hashCode call and reused after that.
   */
  protected Integer cachedHash = null;
  protected transient XdmNode oldSchemaNodes = null;
  /**
   * After the first getElementsById this is the same map object held by the Saxon document, when
   * the reflective field access succeeds.
   */
  private Map<String, NodeInfo> itemsById = null;
  private boolean bContentModified = false;
  /**
   * Set on construction and whenever the document is marked modified; cleared only by a successful
   * save.
   */
  protected boolean bContentDiffersFromStored = false;
  protected boolean infosetReaded = false;
  private boolean bReadingInfoset = false;
  private boolean bChangeIdListenerRegistered = false;
  /**
   * Null until the first license check; after that it holds the verified list, or stays empty if
   * reading failed.
   */
  private static HashSet<URI> allowedFiles = null;
  private boolean isDynamic = false;

  /**
   * Guards hashCode against reentry on the same thread.
   */
  private boolean bInCacheHash = false;
  private transient Lock LCK_instance = new ReentrantLock();

  /**
   * Per-thread timeout and callback read by lock().
   */
  private static ThreadLocal<LockInfo> lockInfo=new ThreadLocal<LockInfo>();

  /**
   * Returns the first roleRef node whose roleURI attribute equals roleUri, or null; roleUri must
   * not be null.
   */
  public XBRLRoleRef getRoleRef(String roleUri)
  {
    XMLFragment f = this.getDocumentRootNode();
    for (Iterator<XBRLRoleRef> it = new XMLFragment.NodeNameIterator<XBRLRoleRef>(f, XBRLRoleRef.standardRoleRefQName,
        XBRLRoleRef.class); it.hasNext();)
    {
      XBRLRoleRef rR = it.next();
      if (roleUri.equals(rR.getAttributeValue(XBRLRoleRef.roleURI)))
        return rR;
    }
    return null;
  }
  
  /**
   * Use with caution! May contain inconsistent stuff getDuring processing
   */
  @Deprecated
  public XBRLDocumentInfo getDocumentInfo()
  {
    return this.documentInfo; 
  }
  
  public boolean isDynamic()
  {
    return this.isDynamic;
  }

  /**
   * timeout is in milliseconds, 0 meaning wait without limit; callback runs when a timed wait
   * fails.
   */
  public static class LockInfo
  {
    private long timeout;
    private Runnable callback;

    public LockInfo(long timeout, Runnable callback)
    {
      this.timeout = timeout;
      this.callback = callback;
    }
  }

  
   /**
    * Negative values clear the setting; the value is stored per thread, so it affects only lock()
    * calls from the calling thread.
    */
   public static synchronized void setLockInfo(int l, Runnable r)
   {
     if(l<0)
     {
       unsetLockInfo();
       return;
     }
     lockInfo.set(new LockInfo(l,r));
   }
   
   public static synchronized void unsetLockInfo()
   {
     lockInfo.set(null);
   }
   
   /**
    * Without LockInfo on this thread, lock() blocks until the lock is free.
    */
   public void lock()
   {
     LockInfo i=lockInfo.get();
     if(i==null)
       i=new LockInfo(0,null);
     
     lock(i.timeout, i.callback);
   }
   /**
    * With a timeout, a failed tryLock runs the callback and returns without the lock; an interrupt
    * also returns without it. release() must only follow a lock() that actually acquired it, as
    * ReentrantLock.unlock throws otherwise.
    */
   private void lock(long l, Runnable r)
   {
     try
     {
       if(l==0)
       {
         LCK_instance.lock();
         return;
       }
       if(LCK_instance.tryLock(l,TimeUnit.MILLISECONDS))
         return;
       if(r!=null)
         r.run();
     }
     catch (InterruptedException e)
     {
     }
   }
   
   public void release()
   {
     LCK_instance.unlock();
   }

  
   /**
    * Turns "id" property changes of fragments into changeElementId calls, converting the old and
    * new values to strings; events from other sources are ignored.
    */
   private transient PropertyChangeListener changeIdListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      Object source = evt.getSource();
      if (source instanceof XMLFragment)
      {
        try
        {
          Object oldValue = evt.getOldValue();
          Object newValue = evt.getNewValue();
          changeElementId((XMLFragment)source, oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString());
        }
        catch (XBRLInconsistentDTSException ex)
        {
          // Inconsistency errors are rethrown unchecked so they propagate out of the event firing.
          throw new RuntimeException(ex);
        }
      }
    }
  };
  
  /**
   * Prints type name, URI and root node, each on its own line, with "<null>" when there is no root
   * node.
   */
  @Override
  public String toString()
  {
    XMLFragment node = this.getDocumentRootNode();
    URI uri = this.getDocumentURI();
    StringBuilder buff = new StringBuilder();
    String typeNameDoc = this.getDTSDocumentTypeName();
    if (typeNameDoc != null)
    {
      buff.append(typeNameDoc);
      buff.append("\n");
    }
    if(uri != null)
    {
      buff.append(uri.toString());
      buff.append("\n");
    }
    if (node == null)
      buff.append("<null>");
    else
      buff.append(node.toString());
    return buff.toString();
  }
  
  /**
   * Maps parent keys to documents through the container; a null key set yields an empty iterator,
   * and removal is not supported.
   */
  private static class XBRLDocumentIterator implements Iterator<XBRLDocument>
  {
    Iterator<Integer> it;
    DTSContainer cont;
    
    XBRLDocumentIterator(Set<Integer> i, DTSContainer cont)
    {
      this.cont = cont;
      it = i == null ? null : i.iterator();
    }

    @Override
    public boolean hasNext()
    {
      return it != null && this.it.hasNext();
    }

    @Override
    public XBRLDocument next()
    {
      Integer aCode = it.next();
      XBRLDocument d = (XBRLDocument)cont.getCodeDocument(aCode);
      return d;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Draws new ids until one is not in the id table; if the table is not built yet, the first id is
   * returned unchecked.
   */
  public String generateId()
  {
     
    String id=null;
    do
    {
      id=XMLFragment.generateId();
    }
    while(itemsById!=null&&itemsById.containsKey(id));
    return id;
  }

}
