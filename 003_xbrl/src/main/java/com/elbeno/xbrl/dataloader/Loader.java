package com.elbeno.xbrl.dataloader;

import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.Mapper;
import com.elbeno.xbrl.mapper.filters.XBRLAndFilter;
import com.elbeno.xbrl.mapper.filters.XBRLCTimeFilter;
import com.elbeno.xbrl.mapper.filters.XBRLConceptNameFilter;
import com.elbeno.xbrl.mapper.filters.XBRLExplicitDimensionDefaultFilter;
import com.elbeno.xbrl.mapper.filters.XBRLExplicitDimensionScenarioFilter;
import com.elbeno.xbrl.mapper.filters.XBRLExplicitDimensionSegmentFilter;
import com.elbeno.xbrl.mapper.filters.XBRLFacetFilter;
import com.elbeno.xbrl.mapper.filters.XBRLFilterCompiler;
import com.elbeno.xbrl.mapper.filters.XBRLOrFilter;
import com.elbeno.xbrl.mapper.filters.XBRLRefFilter;
import com.elbeno.xbrl.mapper.filters.XBRLTimeFilter;
import com.elbeno.xbrl.mapper.instance.MapperContext;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperPeriod;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.transform.XBRLTransformationResult;
import com.elbeno.xbrl.transform.target.FactHandlerException;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.datatype.Duration;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.DateValue;

/**
 * This Class is a Loader. It contains a Hashtable of filters and another one with target drivers. Filters are compiled from a schema
 * compliant to loader-2008.xsd and driver information is compiled as well.
 * 
 * <p>
 * In order to work, a <strong>filter</strong> cannot declare a custom namespace. Only the namespaces registered in the
 * MapNamespaceResolver. </p>
 * <p>
 * A Loader can be built in two ways: through a configuration file or through a Mapper.
 * <ul>
 * <li> By using a configuration file which has been compiled against loader-2008.xsd. When the document is compiled all the drivers
 * referenced by it are also loaded and configured.
 * <li> By using a Mapper and a driver that needs to be applied to it.
 * </ul>
 * 
 * @see Mapper
 * @see MapperContext
 * @see DataLoaderDef
 */
public class Loader
{
  
  /**
   * Saved configuration file of the loader, if any.
   */
  private URI uriOfConfigFile = null;
  
  /**
   * URL for the loader schema.
   */
  public static String loaderSchemaURI = "http://www.loader-schemas.example/schemas/loader/loader-2008.xsd";
  
  /**
   * Data Targets referenced in the Loader.
   */
  private Hashtable<String, XBRLLoaderInterface> htDrivers = new Hashtable<String, XBRLLoaderInterface>();
  
  /**
   * Hashtable of data driver filters.
   */
  private Hashtable<String, XBRLFacetFilter> htEvents = new Hashtable<String, XBRLFacetFilter>();
  
  /**
   * Filters indexed by the concept name they refer to.
   */
  private Hashtable<QName, Collection<XBRLFacetFilter>> htFiltersByQName = new Hashtable<QName, Collection<XBRLFacetFilter>>();

  /**
   * Filters indexed by their identifier.
   */
  private Hashtable<String, XBRLFacetFilter> htFiltersById = new Hashtable<String, XBRLFacetFilter>();
  
  /**
   * Helper Hashtable that tells what a filter driver key is in a Loader.
   */
  private Hashtable <XBRLFacetFilter, String> htFilterDriverKey = new Hashtable<XBRLFacetFilter, String>();
  
  /**
   * String used to create new keys for events and drivers.
   */
  private static String keyIdentifierStr = "identifier";
  
  /**
   * Number used to create new keys for events and drivers.
   */
  private static int keyIdentifierNum = 0;
  

  /**
   * Constructor. Reads a loader from an existing configuration file.
   *
   * @param uriLoaderFile        The file to load the filter definitions from
   * @throws LoaderConfigurationFileException
   */
  protected Loader (URI uriLoaderFile) throws LoaderConfigurationFileException
  {
    // The URI must be set first; readConfigfile reads it from the field.
    setURI(uriLoaderFile);
    
    readConfigfile();
  }
  
  /**
   * Null Constructor. This can be accessed only by the static factory method.
   *
   */
  private Loader () 
  {
    
  }
  
  /**
   * Return a new key for an identifier for using in the Loader. 
   */
  public synchronized String getNewIdentifierKey()
  {
    String keyIdentifier = null;
    
    do
    {
      // The counter is static, so numbering continues across all Loader instances. A candidate
      // already used as an event key is skipped: with the counter at 2 and "identifier3" taken,
      // the result is "identifier4".
      keyIdentifierNum++;
      keyIdentifier = keyIdentifierStr + String.valueOf(keyIdentifierNum);
      
      if (htEvents.get(keyIdentifier) != null)
        keyIdentifier = null;
    } while (keyIdentifier == null);
    
    return keyIdentifier;
  }
  
  /**
   * Set the URI from which the configuration file is to be loaded. Use this method when migrating configuration URI.
   */
  public void setURI(URI uriConfigFile)
  {
    uriOfConfigFile = uriConfigFile;
  }

  /**
   * Read and parse the loader configuration file.
   */
  private void readConfigfile() throws LoaderConfigurationFileException
  {
    // Schema aware Processor is needed
    Processor processor = XMLTools.newProcessor(true);
    
    // get the schema for the loader
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if(cl == null)
      cl = ClassLoader.getSystemClassLoader();
    
    // The classpath copy of the schema is tried first; only when it is missing is the schema
    // fetched from loaderSchemaURI.
    InputStream schemaIs = cl.getResourceAsStream("loader-2008.xsd");
    if (schemaIs == null)
    {
      System.err.println("WARNING! the schema for loader-2008.xsd couldn't be found as a resource. The official URL will be used instead");
      
      try
      {
        // If the resource isn't found we revert to the URL of the schema
        URI uriLoaderSchema = URI.create(loaderSchemaURI);
        URL urlLoaderSchema = uriLoaderSchema.toURL();
      
        schemaIs = urlLoaderSchema.openStream();
      }catch (MalformedURLException e)
      {
        throw new LoaderConfigurationFileException("MalformedURLException is", e);
      } catch (IOException e)
      {
        throw new LoaderConfigurationFileException("IOException is", e);
      }
    }
    
    Source schemaSource = new StreamSource(schemaIs);
    // The system id is always the official schema URI, even when the stream came from the
    // classpath, so relative references inside the schema resolve against that URI.
    schemaSource.setSystemId(loaderSchemaURI);
    try
    {
      processor.getSchemaManager().load(schemaSource);
    } catch (SaxonApiException e)
    {
      throw new LoaderConfigurationFileException("SaxonApi error in mapper schema " + loaderSchemaURI, e);
    } finally
    {
      try
      {
        schemaIs.close();
      } catch (IOException e)
      {
        // the schema has been read already, nothing more is needed from the stream
      }
    }
    
    // retrieve the schema validator
    SchemaValidator schemaValidator = processor.getSchemaManager().newSchemaValidator();
    
    // we set the semantics to "strict" meaning that element(:qName) (as well as other references to elements in the schema)
    // conform to the schema, that is these elements MUST be defined in the schema. Only elements define in the schema have
    // a schema type assigned to them. Other elements have the xs:untyped or xs:anyType types.
    schemaValidator.setLax(false);
    
    /*
     * Once we have a schema loaded and proper parameters set we can start parsing the configuration file.
     */
    try
    {
      URI absURIFile = URITools.makeAbsolute(null, uriOfConfigFile);
      URL urlRepValidation = absURIFile.toURL();
      InputStream isRV = urlRepValidation.openStream();
      
      Source sourceRV = new StreamSource(isRV);
      // The absolute URI of the configuration file becomes the document base URI;
      // resolve-uri(@config, base-uri(.)) relies on it to resolve relative driver config paths.
      sourceRV.setSystemId(absURIFile.toString());
      
      // we build the tree with DocumentBuilder
      DocumentBuilder db = XMLTools.newDocumentBuilder(processor, TreeModel.TINY_TREE, schemaValidator);
      
      // at this point the configuration file is being loaded, parsed and validated
      XdmNode root;
      try
      {
        root = db.build(sourceRV);
      } finally
      {
        isRV.close();
      }
      
      NodeInfo rootNodeContext = root.getUnderlyingNode();
      
      // remove line numbering after the configuration file is loaded
      if (rootNodeContext instanceof DocumentImpl)
      {
        // Line numbering is stripped only when the underlying node is a linked-tree DocumentImpl;
        // other tree models are left as built.
        XMLTools.removeLineNumbering((DocumentImpl) rootNodeContext);
      }
      
      // we need to create an XPath Compiler in order to compile the XPath expression
      XPathCompiler xPathDynamicCompiler = processor.newXPathCompiler();
      // Schema awareness is required for the schema-element(lo:factFilter) tests below. They match
      // only validated elements declared as lo:factFilter or as members of its substitution group.
      xPathDynamicCompiler.setSchemaAware(true);

      ((IndependentContext) xPathDynamicCompiler.getUnderlyingStaticContext()).setNamespaceResolver(
          new MapNamespaceResolver());
      // import loader schema namespace
      xPathDynamicCompiler.importSchemaNamespace(MapNamespaceResolver.loaderNs);
      
      XPathSelector driversSelector = xPathDynamicCompiler.compile("/lo:transformer/lo:datatargets/lo:driver")
                                                             .load();
      XPathSelector driverIdSelector = xPathDynamicCompiler.compile("@id").load();
      XPathSelector driverClassSelector = xPathDynamicCompiler.compile("@class").load();
      XPathSelector configFileSelector = xPathDynamicCompiler.compile("resolve-uri(@config,base-uri(.))").load();
      
      XPathSelector eventsSelector = xPathDynamicCompiler.compile("/lo:transformer/lo:dataevents/lo:event")
                                                             .load();
      XPathSelector mapRefSelector = xPathDynamicCompiler.compile("@mapRef").load();
      XPathSelector driverRefSelector = xPathDynamicCompiler.compile("@driverRef").load();
      XPathSelector factFilterSelector = xPathDynamicCompiler.compile("./schema-element(lo:factFilter)").load();

      // Order matters: drivers are read first because each event checks its driverRef against
      // htDrivers, and shared filters are indexed before events so event filters can refer to them
      // by id through htFiltersById.
      XPathSelector filtersSelector = xPathDynamicCompiler.compile("/lo:transformer/lo:filters/schema-element(lo:factFilter)")
                                                             .load();

      driversSelector.setContextItem(root);
      
      XdmValue drivers= driversSelector.evaluate();
      
      // iterate driver definitions
      XdmSequenceIterator drvIter = drivers.iterator();
      
      while (drvIter.hasNext())
      {
        XdmNode driverInfoNode =  (XdmNode) drvIter.next();
        
        // get the driver id
        driverIdSelector.setContextItem(driverInfoNode);
        // evaluateSingle returns null when the attribute is missing and the result is dereferenced
        // directly, so every driver must carry both @id and @class.
        String driverId = driverIdSelector.evaluateSingle().getStringValue();
        
        // get the driver class name
        driverClassSelector.setContextItem(driverInfoNode);
        String driverClassName = driverClassSelector.evaluateSingle().getStringValue();
        
        // get the config file
        configFileSelector.setContextItem(driverInfoNode);
        String configFile = null;
        
        // @config is optional: with no attribute, resolve-uri returns the empty sequence and
        // evaluateSingle returns null, so the driver gets a null config URI.
        XdmItem configFileUri = configFileSelector.evaluateSingle();
        if (configFileUri != null)
          configFile = configFileUri.getStringValue();
        
        URI uriConfigFile = (configFile == null? null : new URI(configFile));
        
        // all good, driver loaded and ready for operation
        setDriverForKey(driverId, new DataLoaderDef(Class.forName(driverClassName), uriConfigFile).getLoader());
      }

      filtersSelector.setContextItem(root);
      
      XdmValue filters= filtersSelector.evaluate();
      
      // iterate filters definitions
      XdmSequenceIterator fltIter = filters.iterator();
      
      // index the shared filters by their identifier
      while (fltIter.hasNext())
      {
        XdmNode factFilterNode =  (XdmNode) fltIter.next();

        // htFiltersById holds only the shared filters compiled so far, so a filter can only
        // resolve references to filters that appear before it in the document.
        XBRLFacetFilter retFact = XBRLFilterCompiler.compileFilter(factFilterNode, xPathDynamicCompiler, htFiltersById);
        
        // A shared filter without an id is compiled but not indexed, so nothing can refer to it.
        if (retFact.getId() != null)
          htFiltersById.put(retFact.getId(), retFact);
      }

      eventsSelector.setContextItem(root);
      
      XdmValue events= eventsSelector.evaluate();
      
      // iterate event definitions
      XdmSequenceIterator evtIter = events.iterator();
      
      while (evtIter.hasNext())
      {
        XdmNode eventNode =  (XdmNode) evtIter.next();
        
        // get the event map reference identifier
        mapRefSelector.setContextItem(eventNode);
        String mapRefIdentifier = mapRefSelector.evaluateSingle().getStringValue();
        
        // get the event driver reference identifier
        driverRefSelector.setContextItem(eventNode);
        String driverRefIdentifier = driverRefSelector.evaluateSingle().getStringValue();
        
        // get the filter for the event
        factFilterSelector.setContextItem(eventNode);
        XdmNode filterNode = (XdmNode) factFilterSelector.evaluateSingle();
        XBRLFacetFilter eventFilter = XBRLFilterCompiler.compileFilter(filterNode, xPathDynamicCompiler, htFiltersById);

        // The duplicate check relies on put's return value, so the second filter is already stored
        // when the exception is raised; the constructor then fails and no Loader is returned.
        if(htEvents.put(mapRefIdentifier, eventFilter) != null)
          throw new LoaderConfigurationFileException("Duplicate filter for key " + mapRefIdentifier +" has been found.");
        
        // The event was already put in htEvents before this check, but the failure aborts the
        // whole load.
        if (htDrivers.get(driverRefIdentifier) == null)
          throw new LoaderConfigurationFileException("driverRef=" + driverRefIdentifier + " there is no such target defined");
        
        htFilterDriverKey.put(eventFilter, driverRefIdentifier);
        
        // Keeps htFiltersByQName in step with the events so getEventsForConcept can find them.
        recurseCheckFilterAndQNames(eventFilter);
      }
    }catch(MalformedURLException e)
    {
      throw new LoaderConfigurationFileException("URL Syntax Exception", e);
    } catch (IOException e)
    {
      throw new LoaderConfigurationFileException("IOException reading the configuration file", e);
    } catch (ClassNotFoundException e)
    {
      throw new LoaderConfigurationFileException("ClassNotFoundException reading the configuration file", e);
    } catch (URISyntaxException e)
    {
      throw new LoaderConfigurationFileException("URISyntaxException reading the configuration file", e);
    } catch (LoaderException e)
    {
      throw new LoaderConfigurationFileException("LoaderException reading the configuration file", e);
    } catch (SaxonApiException e)
    {
      throw new LoaderConfigurationFileException("SaxonApiException reading the configuration file", e);
    }
  }
  
  /**
   * Writes the Loader to a configuration file. Each referenced driver is also asked to write its
   * own configuration. Filters are written out.
   * @param container  The DTS to use as a cache for XML elements
   * @throws LoaderException
   */
  public void writeConfigFile(DTSContainer container) throws LoaderException
  {
    // set namespace binding
    NamespaceBinding loaderNsBinding = new NamespaceBinding ("", MapNamespaceResolver.loaderNs);
    
    // create the loader XMLDocument and root element
    XMLFragment rootFragment = new XMLFragment(container, "transformer", loaderNsBinding);
    // schemaLocation pairs the loader namespace with loaderSchemaURI so the written file validates
    // on reading.
    rootFragment.addAttribute(
        new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "xsi"), 
        MapNamespaceResolver.loaderNs + " " + loaderSchemaURI);
    
    XMLDocumentImpl document = new XMLDocumentImpl(rootFragment);
    
    // do the data targets
    XMLFragment drivers = new XMLFragment(container, "datatargets", loaderNsBinding);
    rootFragment.addChild(drivers);
    for(String drvKey: getDriverKeys())
    {
      XBRLLoaderInterface loaderInf = this.getDriverForKey(drvKey); 

      XMLFragment driverFrag = new XMLFragment(container, "driver", loaderNsBinding);
      driverFrag.addAttribute("id", drvKey);
      driverFrag.addAttribute("class", loaderInf.getClass().getCanonicalName());
      
      URI configFile = loaderInf.getConfigFile();
      if (configFile != null)
      {
        // Stored relative to the loader's own configuration file, so that on reading it resolves
        // again through resolve-uri against the document base URI.
        configFile = URITools.relativizeMore(uriOfConfigFile, configFile);
        driverFrag.addAttribute("config", configFile.toString());
      }
      
      drivers.addChild(driverFrag);

      // and now we need to save the driver config as well
      loaderInf.writeConfigFile(container);
    }
    
    // do write filters, time filters first
    if (htFiltersById.size() > 0)
    {
      XMLFragment filtersFrag = new XMLFragment(container, "filters", loaderNsBinding);
      rootFragment.addChild(filtersFrag);
      
      // Time filters are written before all other shared filters. The reader compiles shared
      // filters in document order and passes htFiltersById as it stands, so filters that refer to
      // time filters only resolve when those time filters precede them.
      Vector<XBRLFacetFilter> timeFilters = new Vector<XBRLFacetFilter>();
      Vector<XBRLFacetFilter> otherFilters = new Vector<XBRLFacetFilter>();
      
      for (XBRLFacetFilter eventFlt: htFiltersById.values())
      {
        if (eventFlt instanceof XBRLCTimeFilter)
          timeFilters.add(eventFlt);
        else
          otherFilters.add(eventFlt);
      }
      
      for (XBRLFacetFilter eventFlt: timeFilters)
      {
        filtersFrag.addChild(eventFlt.createFilterNode(container));
      }

      for (XBRLFacetFilter eventFlt: otherFilters)
      {
        filtersFrag.addChild(eventFlt.createFilterNode(container));
      }
      
    }
    
    // then the events
    XMLFragment filters = new XMLFragment(container, "dataevents", loaderNsBinding);
    rootFragment.addChild(filters);
    for(String eventKey: getEventKeys())
    {
      XBRLFacetFilter eventFilter = this.getEventForKey(eventKey);
      
      XMLFragment eventFrag = new XMLFragment(container, "event", loaderNsBinding);
      eventFrag.addAttribute("mapRef", eventKey);
      
      // write out the driver associated with the event
      String driverKey = htFilterDriverKey.get(eventFilter);
      // Looked up through the filter object itself, so each event filter must still be the same
      // instance that was registered with its driver key.
      eventFrag.addAttribute("driverRef", driverKey);
      
      eventFrag.addChild(eventFilter.createFilterNode(container));
      
      filters.addChild(eventFrag);
    }
    
    try
    {
      // now we save the document to the configuration file
      XMLTools.saveDocumentFile(new File(uriOfConfigFile), document);
    } catch (IOException e)
    {
      throw new LoaderException("Cannot write configuration file", e);
    }
  }
  
  /**
   * This called when there is a change in the events hashtable and allows to build up a lookup
   * table of conceptNames for facts that could match a filter through a QName. 
   *
   * @param filter An event filter or an element of a filter.
   */
  private void recurseCheckFilterAndQNames(XBRLFacetFilter filter)
  {
    // Only concept name filters are indexed; they are found by recursing through And and Or
    // filters. Time, reference and dimension filters add nothing. Indexing the same filter again
    // appends it again.
    if (filter instanceof XBRLConceptNameFilter)
    {
      XBRLConceptNameFilter cnf = (XBRLConceptNameFilter) filter;
      
      Collection<XBRLFacetFilter> filters = htFiltersByQName.get(cnf.getConceptName());
      if (filters == null)
      {
        filters = new Vector<XBRLFacetFilter>(1);
        
        htFiltersByQName.put(cnf.getConceptName(), filters);
      }
      
      filters.add(filter);
    }
    else if (filter instanceof XBRLAndFilter)
    {
      XBRLAndFilter af = (XBRLAndFilter) filter;
      
      for(XBRLFacetFilter filterAf: af)
        recurseCheckFilterAndQNames(filterAf);
    }
    else if (filter instanceof XBRLOrFilter)
    {
      XBRLOrFilter orf = (XBRLOrFilter) filter;
      
      for(XBRLFacetFilter filterOr: orf)
        recurseCheckFilterAndQNames(filterOr);
    }
    else if (filter instanceof XBRLTimeFilter)
    {
    }
  }
  
  /**
   * This is where the real transformation takes place. Every fact of the instance is matched against the
   * event filters and released to each driver.
   *  
   * @param instance The XBRL instance to load
   * @param loaderContext The loader context before starting the load/transformation
   * 
   * @throws LoaderException
   */
  public Object[] load(XBRLInstance instance, LoaderContext loaderContext) throws LoaderException
  {
    Vector<Object> uploadResults = new Vector<Object>();
    
    // now we match XBRL facts to definitions
    for (XBRLLoaderInterface xbrlLoader: htDrivers.values())
    {
      // The context is cleared in the finally block, so a driver never keeps it after this call,
      // even when processing fails.
      xbrlLoader.setLoaderContext(loaderContext);
      
      try
      {
        XBRLTransformationResult transfResult = null;
        
        try
        {
          // The result holder is created before startOfDocument. Its result is read only after
          // endOfDocument.
          transfResult = xbrlLoader.createNewResult(instance.getContainer());
          
          xbrlLoader.startOfDocument (instance);
        } catch (FactHandlerException e)
        {
          throw new LoaderException("FactHandlerException is: ", e);
        }
        
        // process contexts
        xbrlLoader.processContexts(instance.getInstanceRootNode().getContexts());
        
        // filter facts
        for (Iterator<?> iFacts = instance.getInstanceRootNode().iterator(); iFacts.hasNext();)
        {
          XBRLFact xbrlFact = (XBRLFact) iFacts.next();
          
            for (Iterator<String> iEvents = htEvents.keySet().iterator(); iEvents.hasNext();)
            {
              String fltIdentifier = iEvents.next();
              
              XBRLFacetFilter fltFact = htEvents.get(fltIdentifier);
              
              // An event goes only to the driver its driverRef names (htFilterDriverKey). The
              // filter context comes from the driver. A fact matching several events reaches
              // processFact once per event key.
              String eventDriverKey = htFilterDriverKey.get(fltFact);
              if (eventDriverKey != null && htDrivers.get(eventDriverKey) != xbrlLoader)
                continue;
              if (fltFact.matches(xbrlFact, xbrlLoader.getFilterContext()))
              {
                try
                {
                  xbrlLoader.processFact(fltIdentifier, xbrlFact);
                } catch (FactHandlerException e)
                {
                  throw new LoaderException("FactHandlerException", e);
                }
              }
            }
        }
        
        try
        {
          xbrlLoader.endOfDocument();
        } catch (FactHandlerException e)
        {
          throw new LoaderException("FactHandlerException is", e);
        }
        
        try
        {
          Object result = transfResult.getResult();
          
          // Null results are dropped, so the returned array can be shorter than the number of
          // drivers. Its order follows Hashtable iteration, not configuration order.
          if (result != null)
            uploadResults.add(result);
        } catch (TransformerException e)
        {
          throw new LoaderException("TransformerException is: ", e);
        }
      }
      finally
      {
        xbrlLoader.setLoaderContext(null);
      }
    }
    
    return uploadResults.toArray();
  }

  /**
   * Return a set of keys for the loader filter.
   * 
   * @return a set of identifiers of the filter dictionary
   */
  public Set<String> getEventKeys()
  {
    // if hash table is null this is just for safety
    if(htEvents == null)
      return new Hashtable<String, Object>().keySet();
    
    // This is the live key set: removing a key through it removes the event too.
    return htEvents.keySet();
  }

  /**
   * Return a set of keys for the loader data driver references.
   * 
   * @return a set of identifiers of the driver references dictionary
   */
  public Set<String> getDriverKeys()
  {
    // if hash table is null this is just for safety
    if(htDrivers == null)
      return new Hashtable<String, Object>().keySet();
    
    return htDrivers.keySet();
  }
  
  /**
   * Return the filter associated with the filter identifier. 
   * 
   * @param key the identifier to look up in the event table 
   * @return the filter associated with the specified key or null if there is none in the table
   */
  public XBRLFacetFilter getEventForKey(String key)
  {
    return htEvents.get(key);
  }

  /**
   * Return the driver associated with the driver identifier. 
   * 
   * @param key the identifier to look up in the driver table 
   * @return the data driver associated with the specified key or null if there is none in the table
   */
  public XBRLLoaderInterface getDriverForKey(String key)
  {
    return htDrivers.get(key);
  }
  
  /**
   * Set the data driver for the identifier.
   * A new driver can be added to the hash table or the existing will be replaced
   * The old driver is not closed.
   * 
   * @param key the driver identifier
   * @param driver the new data driver associated with the key
   */
  public void setDriverForKey(String key, XBRLLoaderInterface driver)
  {
    htDrivers.put(key, driver);
  }
  
  /**
   * Migration of the configuration file between taxonomy versions. Currently does nothing.
   * @param preMigrationInstance  The XBRL instance prior to schema migration
   * @param preURI The namespace URI of the source taxonomy as it was when filters were built
   * @param postURI The namespace URI of the target taxonomy will be when filters are saved.
   */
  public void migrateConfigFile(XBRLInstance preMigrationInstance, URI preURI, URI postURI)
  {
  }
  
  /**
   * Given a conceptQName it returns the set of filters that are potentially applicable to a conceptQName
   */
  public Collection <XBRLFacetFilter> getEventsForConcept(QName conceptQName)
  {
    // Returns null when no filter refers to the concept. The collection is the one held by the
    // index.
    return htFiltersByQName.get(conceptQName);
  }
  
  /**
   * Adds a new filter to the Loader. If the filter is already present it will be
   * overwritten and the eventual previous association filter -&gt; driver will be replaced.
   * @param filter The filter to add to the Loader.
   * @param filterKey The key for the filter to add to the Loader. If <code>null</code> an identifier
   *   will be automatically assigned.
   * @param driverKey The key for the driver associated with the filter.
   * @return The key assigned to the filter
   */
  public String addFilter(XBRLFacetFilter filter, String filterKey, String driverKey)
  {
    // Without a key, one is generated from the shared counter and is not already an event key.
    if (filterKey == null)
      filterKey = getNewIdentifierKey();
    
    htEvents.put(filterKey, filter);
    
    // Hashtable refuses null keys and values, so filter, filterKey and driverKey must all be
    // non-null.
    htFilterDriverKey.put(filter, driverKey);
    
    recurseCheckFilterAndQNames(filter);
    
    return filterKey;
  }

  /**
   * Remove a filter from the Loader. Does nothing if the filter doesn't exist in the Loader.
   * @param key The key of the filter to remove from the Loader
   */
  public void removeFilter(String key)
  {
    XBRLFacetFilter filter = htEvents.get(key);

    if (filter == null)
      return;

    htEvents.remove(key);

    htFilterDriverKey.remove(filter);

    recurseRemoveFilterQNames(filter);
  }

  /**
   * Removes the concept name filters contained in a filter from the conceptName lookup table.
   *
   * @param filter An event filter or an element of a filter.
   */
  private void recurseRemoveFilterQNames(XBRLFacetFilter filter)
  {
    if (filter instanceof XBRLConceptNameFilter)
    {
      QName conceptName = ((XBRLConceptNameFilter) filter).getConceptName();
      Collection<XBRLFacetFilter> filters = htFiltersByQName.get(conceptName);
      if (filters != null)
      {
        for (Iterator<XBRLFacetFilter> it = filters.iterator(); it.hasNext();)
        {
          if (it.next() == filter)
          {
            it.remove();
            break;
          }
        }
        if (filters.isEmpty())
          htFiltersByQName.remove(conceptName);
      }
    }
    else if (filter instanceof XBRLAndFilter)
    {
      for (XBRLFacetFilter filterAf: (XBRLAndFilter) filter)
        recurseRemoveFilterQNames(filterAf);
    }
    else if (filter instanceof XBRLOrFilter)
    {
      for (XBRLFacetFilter filterOr: (XBRLOrFilter) filter)
        recurseRemoveFilterQNames(filterOr);
    }
  }
  
  /**
   * Given a filter it tells the driver key associated with it. 
   * @param filter  The filter to look for
   * @return The associated driver key, or null if there is no association is present.
   */
  public String getDriverKeyForFilter(XBRLFacetFilter filter)
  {
    return htFilterDriverKey.get(filter);
  }

  /**
   * Compiles a Loader from an existing Mapper by using the supplied driver. Filters will be as restrictive as
   * the corresponding mapper fact definitions.
   * @param driverId Not used; the driver is stored in the Loader under the key "driver".
   * @param driverClassName Fully qualified classname of the driver class to use
   * @param driverConfigFile URI of the driver configuration file
   * @param mapper The Mapper to use as a base for all the data definitions.
   * @return The Loader compiled from the mapper.
   * @throws MapConfigurationFileException If the Loader cannot be built from the mapper.
   */
  public static Loader createMasterLoader(String driverId, String driverClassName, String driverConfigFile, Mapper mapper) throws MapConfigurationFileException
  {
    Loader transformer = null;
    try
    {
      transformer = new Loader();
      
      // The driver is created without a config file; the config is set below as an absolute URI.
      XBRLLoaderInterface dataDriver = new DataLoaderDef(Class.forName(driverClassName), null).getLoader();

      URI driverConfigURI = (driverConfigFile == null? null : new URI(driverConfigFile));

      dataDriver.setConfigFile(driverConfigFile == null ? null : URITools.makeAbsolute(null, driverConfigURI));
      
      // The driver is always stored under the fixed key "driver", whatever driverId is, and every
      // fact event is bound to that key.
      transformer.htDrivers.put("driver", dataDriver);
      
      // First we create a prototype time filter for each period of the contexts without segment or scenario:
      Hashtable<MapperPeriod, XBRLFacetFilter> htTimeFilters = new Hashtable<MapperPeriod, XBRLFacetFilter>();
      
      // First pass: only contexts with neither segment nor scenario create time filters, so those
      // filters carry a plain context's id. Contexts sharing a period share one filter, keyed by
      // MapperPeriod in htTimeFilters; only the first context met for each period names it.
      for (MapperContext mapperContext: mapper.getContexts())
      {
        if ((mapperContext.getEntity().getSegment() != null && !mapperContext.getEntity().getSegment().isEmpty()) ||
            (mapperContext.getScenario() != null && !mapperContext.getScenario().isEmpty()) )
          continue;
        
        MapperPeriod mapPeriod = mapperContext.getPeriod();
        
        if (htTimeFilters.get(mapPeriod) == null)
        {
          // the time filter gets the mapper-assigned ID of the context
          buildUpPeriodFilter(mapPeriod, mapperContext.getId(), transformer, htTimeFilters);
        }
      }
      
      // Now we create all other contexts:
      for (MapperContext mapperContext: mapper.getContexts())
      {
        if ((mapperContext.getEntity().getSegment() == null || mapperContext.getEntity().getSegment().isEmpty()) &&
            (mapperContext.getScenario() == null || mapperContext.getScenario().isEmpty()) )
          continue;
        
        MapperPeriod mapPeriod = mapperContext.getPeriod();
        
        XBRLFacetFilter xbrlFacetFilterPeriod = htTimeFilters.get(mapPeriod);
        
        XBRLFacetFilter hypercubeFilter = null;
        
        if (xbrlFacetFilterPeriod == null)
        {
          // the time filter gets an identifier of its own and the context refers to it
          XBRLFacetFilter timeFilter = buildUpPeriodFilter(mapPeriod, transformer.getNewIdentifierKey(), transformer, htTimeFilters);
          hypercubeFilter = (timeFilter == null ? null : new XBRLRefFilter(mapperContext.getId(), timeFilter));
        }else
        {
          // We do a simple reference filter to the period
          hypercubeFilter = new XBRLRefFilter(mapperContext.getId(), xbrlFacetFilterPeriod);
        }
        
        // check if dimensional segment needs to be processed 
        XBRLSegment segment = mapperContext.getEntity().getSegment();
        
        if (segment != null && !segment.isEmpty())
        {
          // get all explicitMember containers and
          // add a dimension filter for each one
          for (Iterator<?> typedValueElemIter = segment.getElements(); typedValueElemIter.hasNext();)
          {
            XMLFragment typedValueElem = (XMLFragment) typedValueElemIter.next();

            // if we found an explicitMember tag we filter on its dimension and member
            if(XDTProcessor.explicitMemberContainerQName.equals(typedValueElem.getNodeName()))
            {
          	
              QName dimensionQName = typedValueElem.getAttributeQNameValue(XDTProcessor.dimensionQName);
              QName memberQName = typedValueElem.getQNameValue();
              
              XBRLExplicitDimensionSegmentFilter dimensionFilter = 
                new XBRLExplicitDimensionSegmentFilter(hypercubeFilter == null? mapperContext.getId() : null, dimensionQName, memberQName);

              if (hypercubeFilter != null  && !(hypercubeFilter instanceof XBRLAndFilter))
              {
                // This wrapper keeps the outermost filter as the only one carrying the context id:
                // the And takes over the id and the inner filter's id is cleared, so htFiltersById
                // and references by id resolve to the combined filter. For a context c2 whose
                // period was first seen in c1, with one segment member, Ref(c2 to c1's time
                // filter) becomes And(c2){Ref(no id), SegmentDim(no id)}.
                XBRLAndFilter andDimensionFilter = new XBRLAndFilter(hypercubeFilter.getId());
                hypercubeFilter.setId(null);
                
                andDimensionFilter.add(hypercubeFilter);
                
                hypercubeFilter = andDimensionFilter;
              }
              
              if (hypercubeFilter instanceof XBRLAndFilter)
              {
                ((XBRLAndFilter) hypercubeFilter).add(dimensionFilter);
              }else
              {
                hypercubeFilter = dimensionFilter;
              }
            }
          }
        }
        
        // check if dimensional scenario needs to be processed 
        XBRLScenario scenario = mapperContext.getScenario();
        
        if (scenario != null && !scenario.isEmpty())
        {
          // get all explicitMember containers and
          // add a dimension filter for each one
          for (Iterator<?> typedValueElemIter = scenario.getElements(); typedValueElemIter.hasNext();)
          {
            XMLFragment typedValueElem = (XMLFragment) typedValueElemIter.next();

            // if we found an explicitMember tag we filter on its dimension and member
            if(XDTProcessor.explicitMemberContainerQName.equals(typedValueElem.getNodeName()))
            {
              QName dimensionQName = typedValueElem.getAttributeQNameValue(XDTProcessor.dimensionQName);
              QName memberQName = typedValueElem.getQNameValue();
              
              XBRLExplicitDimensionScenarioFilter dimensionFilter = 
                new XBRLExplicitDimensionScenarioFilter(hypercubeFilter == null? mapperContext.getId() : null, dimensionQName, memberQName);

              if (hypercubeFilter != null  && !(hypercubeFilter instanceof XBRLAndFilter))
              {
                XBRLAndFilter andDimensionFilter = new XBRLAndFilter(hypercubeFilter.getId());
                hypercubeFilter.setId(null);
                
                andDimensionFilter.add(hypercubeFilter);
                
                hypercubeFilter = andDimensionFilter;
              }
              
              if (hypercubeFilter instanceof XBRLAndFilter)
              {
                ((XBRLAndFilter) hypercubeFilter).add(dimensionFilter);
              }else
              {
                hypercubeFilter = dimensionFilter;
              }
            }
          }
        }
        
        // now we add our hypercubeFilter to the filter Hashtable
        if (hypercubeFilter != null)
          transformer.htFiltersById.put(hypercubeFilter.getId(), hypercubeFilter);
        
      }
      
      addFactIterator(mapper.getChildrenFacts(), transformer, dataDriver, mapper);
      
      return transformer;
    }catch (LoaderConfigurationFileException e)
    {
      throw new MapConfigurationFileException("LoaderConfigurationFileException", e);
    } catch (ClassNotFoundException e)
    {
      throw new MapConfigurationFileException("ClassNotFoundException", e);
    } catch (URISyntaxException e)
    {
      throw new MapConfigurationFileException("URISyntaxException", e);
    } catch (ValidationException e)
    {
      throw new MapConfigurationFileException("ValidationException", e);
    }
  }
  
  private static XBRLFacetFilter buildUpPeriodFilter(MapperPeriod mapPeriod, String id, Loader transformer, Hashtable<MapperPeriod, XBRLFacetFilter> htTimeFilters) throws ValidationException
  {
    XBRLFacetFilter timeFilter = null;
    
    // Instant: one start-date filter on date index 0. Duration: a duration filter plus start and
    // end date filters on indexes 1 and 2, the duration being computed from those same two dates.
    // Forever: no filter, nothing is registered and null is returned.
    if (mapPeriod.isInstant())
    {
      timeFilter = new XBRLCTimeFilter(
          id,
          new XBRLCTimeFilter.XBRLCTimeDateFilter(
              XBRLCTimeFilter.TimeFilterPosition.Start,
              new DateValue(
                  mapPeriod.getDate(0, true))));
    }else
    {
      if (mapPeriod.isForever())
      {
        // do nothing
      }else
      {
        Duration durationPeriod = TimeUtils.calculateDuration(
            mapPeriod.getGregorianCalendarDate(1), mapPeriod.getGregorianCalendarDate(2));
        
        timeFilter = new XBRLCTimeFilter(
            id,
            new XBRLCTimeFilter.XBRLCDurationDurationFilter(durationPeriod),
            new XBRLCTimeFilter.XBRLCTimeDateFilter(
                XBRLCTimeFilter.TimeFilterPosition.Start,
                new DateValue(
                    mapPeriod.getDate(1, true))),
            new XBRLCTimeFilter.XBRLCTimeDateFilter(
                XBRLCTimeFilter.TimeFilterPosition.End,
                new DateValue(
                    mapPeriod.getDate(2, true))));
      }
    }
    
    if (timeFilter != null)
    {
      htTimeFilters.put(mapPeriod, timeFilter);
      transformer.htFiltersById.put(timeFilter.getId(), timeFilter);
    }
    
    return timeFilter;
  }
  
  private static void addFactIterator(Iterator<MapperFact> facts, Loader transformer, XBRLLoaderInterface dataDriver, Mapper mapper) throws LoaderConfigurationFileException
  {
    if (facts == null)
      return;
    
    // The call sits in the loop update, so each fact is added and then its own children, depth
    // first.
    for (Iterator<MapperFact> iterator = facts; iterator.hasNext(); addFact(iterator.next(), transformer, dataDriver, mapper));
  }
  
  private static void addFact(MapperFact fact, Loader transformer, XBRLLoaderInterface dataDriver, Mapper mapper) throws LoaderConfigurationFileException
  {
    String factIdentifier = fact.getMapIdentifier();
    
    // Only items and tuples become events. Other fact types still get their children and data
    // source references processed.
    if (fact.getType() == MapperFact.Type.ITEM || fact.getType() == MapperFact.Type.TUPLE)
    {
      XBRLFacetFilter factFilter = new XBRLConceptNameFilter(
          null,
          fact.getConcept());
      
      if (fact.getContext() != null)
      {
        // The context filter is looked up by the context id, so this relies on createMasterLoader
        // having registered filters for the contexts before facts are added.
        XBRLRefFilter contextFilter = new XBRLRefFilter(
            null, transformer.htFiltersById.get(fact.getContext().getId()));
        
        // Default-member filters keep a fact of one mapper fact from also matching a context where
        // the dimension was set on a different child.
        XBRLFacetFilter [] innerMemberFilters = createDimensionDefaultsFilters(fact); 
        
        XBRLAndFilter xbrlAndFilter = new XBRLAndFilter(null);
        xbrlAndFilter.add(factFilter);
        xbrlAndFilter.add(contextFilter);
        
        for (XBRLFacetFilter xbrlFacetFilter: innerMemberFilters)
        {
          xbrlAndFilter.add(xbrlFacetFilter);
        }
        
        factFilter = xbrlAndFilter;
      }
      
      // Map identifiers must be unique across the whole fact tree; a repeat aborts building the
      // Loader.
      if (transformer.htEvents.put(factIdentifier, factFilter) != null)
        throw new LoaderConfigurationFileException("Duplicate filter for key " + factIdentifier +" has been found.");
      
      transformer.htFilterDriverKey.put(factFilter, "driver");
        
      transformer.recurseCheckFilterAndQNames(factFilter);
    }
    
    addFactIterator(fact.getChildrenFacts(), transformer, dataDriver, mapper);
    
    // register the data source references of the fact in the driver

    XBRLDataSource dataSource = fact.getSource();
    
    if (dataSource != null)
    {
      // One addMap call is made per reference id returned by the data source; a null array means
      // no references.
      Object[] imResult = dataSource.getMapIdentifierReferences(factIdentifier);
      
      if (imResult != null)
        for (Object refId: imResult)
        {
          dataDriver.addMap(factIdentifier, refId, dataSource);
        }
    }
  }

  /**
   * Creates filters for non set dimensions which have a default so that the default dimension
   * couldn't match two facts created with different mapper fact children.
   * @param mapperFact The MapperFact whose default values need to be filtered
   * 
   * @return An array of filters created.
   */
  private static XBRLFacetFilter [] createDimensionDefaultsFilters(MapperFact mapperFact)
  {
    List<XBRLFacetFilter> defaultDimensionsFilters = new ArrayList<XBRLFacetFilter>();
    
    XMLElementDefinition conceptElement = mapperFact.getConceptElement();
    
    MapperContext mapperContext = mapperFact.getContext();
    
    // Only handle concepts within contexts because this function is invoked only to build
    // filters for exact context dimensional filterings
    if (mapperContext != null)
    {
      XBRLScenario xbrlScenario = mapperContext.getScenario();
      
      XBRLSegment xbrlSegment = mapperContext.getEntity().getSegment();
      
      DTSContainer dtsContainer = conceptElement.getContainer();
      
      try
      {
        XDTProcessor xdtProcessor = XDTProcessor.create(dtsContainer);
        
        if (xdtProcessor != null)
        {
          XDTPrimaryItem xdtPrimaryItem = xdtProcessor.getPrimaryItem(conceptElement.getQName());
          
          if (xdtPrimaryItem != null)
          {
            for(QName dimensionQName: (Iterable<QName>) (Iterable<?>) GeneralIterable.asIterator(xdtPrimaryItem.allDimensionsInAllHypercubes()))
            {
              XDTDimension xdtDimension = xdtProcessor.getDimension(dimensionQName);
              
              if (xdtDimension.getDimensionType() == 1)
              {
                QName dimensionDefaultMemberQName = xdtDimension.getDefault();

                if (dimensionDefaultMemberQName != null)
                {
                  // now was the dimension set in the scenario? if this is the situation
                  // then there is no extra filter of mandatory default to pick.
                  boolean dimensionSet = false;
                  
                  // A dimension named by an explicit member in the scenario or the segment counts
                  // as set and gets no default filter.
                  if (xbrlScenario != null)
                  {
                    for (Iterator<?> scenarioChildren = GeneralIterable.asIterator(xbrlScenario.getElements()).iterator(); scenarioChildren.hasNext();)
                    {
                      XMLFragment scenarioChild  = (XMLFragment) scenarioChildren.next();
                      
                      // is this an explicit member container?
                      if (XDTProcessor.explicitMemberContainerQName.equals(scenarioChild.getNodeName()))
                      {
                        if (dimensionQName.equals(scenarioChild.getAttributeQNameValue(XDTProcessor.dimensionQName)))
                        {
                          dimensionSet = true;
                          break;
                        }
                      }
                    }
                  }
                  
                  if (!dimensionSet && xbrlSegment != null)
                  {
                    for (Iterator<?> segmentChildren = GeneralIterable.asIterator(xbrlSegment.getElements()).iterator(); segmentChildren.hasNext();)
                    {
                      XMLFragment segmentChild  = (XMLFragment) segmentChildren.next();
                      
                      // is this an explicit member container?
                      if (XDTProcessor.explicitMemberContainerQName.equals(segmentChild.getNodeName()))
                      {
                        if (dimensionQName.equals(segmentChild.getAttributeQNameValue(XDTProcessor.dimensionQName)))
                        {
                          dimensionSet = true;
                          break;
                        }
                      }
                    }
                  }
                  
                  if (!dimensionSet)
                  {
                    // Add the default explicit member filter
                    defaultDimensionsFilters.add(new XBRLExplicitDimensionDefaultFilter(null, dimensionQName, dimensionDefaultMemberQName));
                  }
                }
                
              }
            }
          }
        }
      } catch (LicenseVerificationException e)
      {
        // On a license or validation failure the stack trace is printed and the filters collected
        // so far are returned, possibly none.
        e.printStackTrace();
      } catch (XBRLValidationException e)
      {
        e.printStackTrace();
      }
    }
    
    // Never null: without a context, processor or primary item the array is empty.
    return defaultDimensionsFilters.toArray(new XBRLFacetFilter[defaultDimensionsFilters.size()]);
  }
}
