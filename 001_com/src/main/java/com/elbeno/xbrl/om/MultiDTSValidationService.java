/*
 * Validates report files against one of several DTSs declared in a service description document.
 * init reads that document, validated against the validator schema, and builds one entry per dts
 * element: a loaded DTS with the instance URL to report under, or, when no url is given, an open
 * entry that keeps only properties. init must run before validate, which walks the entries that
 * init fills. validate tries a fast pass, then a full pass, over the loaded DTSs, and falls back
 * to loading the file with its own DTS under the open entry. Variables set through setVariable,
 * together with INSTANCE_FILENAME, are substituted into the chosen instance URL to give the
 * calculated file name.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.resolvers.DTSCatalogURIResolver;
import com.elbeno.xbrl.om.resolvers.LocalResourceURIResolver;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.resolvers.ZipCascadeURIResolver;
import com.elbeno.xbrl.util.SequenceIterable;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.value.AnyURIValue;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * This class can validate multiple files allowing each of those to have a different
 * DTS to validate with, matching those in a set that will "qualify" the instances for
 * validation by one or more of their DTSs.
 * <p/>
 */

public class MultiDTSValidationService
{
  private static Logger log = Logger.getLogger(MultiDTSValidationService.class);
  private static final String validatorSchemaNS = "http://www.reportingstandard.com/2009/validationService";
  private static final String validatorFileName = "validator-2009.xsd";
  private static final String validationSchemaURL = "http://www.reportingstandard.com/schemas/verifier/validator-2009.xsd";
  /**
   * One entry per dts element in document order; it stays null until init runs.
   */
  private ClsValidationDts[] dtss = null;
  /**
   * Entry whose dts element had no url; if several lack one, the last of them is kept here.
   */
  private ClsValidationDts openDTS = null;
  /**
   * Every DTS container, declared or open, is built on this processor, which is separate from the
   * one init uses to read the description document.
   */
  private Processor sharedProcessor = XMLTools.newProcessor(true);
  private Properties variables = new Properties();
  /**
   * Both flags are overwritten by init from the full and fast attributes; if an attribute is
   * absent, its predicate matches nothing and that pass is switched off.
   */
  private boolean fullValidation = true;
  private boolean fastValidation = true;
  /**
   * Set by setSystemId each time a file is matched, so it reflects the last file processed.
   */
  private String calculatedFileName = null;

  public MultiDTSValidationService()
  {
  }

  /**
   * Holds a DTS container that is null for the open entry, the resolved instance URL used to build
   * the calculated file name, and the properties passed when a container is created.
   */
  private class ClsValidationDts
  {
    DTSContainer dts = null;
    URI instanceUrl = null;
    Properties props = new Properties();
  }

  /**
   * Read the service description document to initialize the validation service.
   *
   * @param serviceUrl Where to load the service description document from.
   * @param baseUri    The web address from which the web application will be running.
   * @throws XBRLInitializationException
   */
  public void init(URI serviceUrl, URI baseUri) throws XBRLInitializationException
  {
    // This processor only reads and validates the description document, in strict schema
    // validation mode.
    Processor p = XMLTools.newProcessor(true);
    // Each resolver wraps the one built before it, and the outermost one is installed for schema
    // loading and reused below to look up the validator schema.
    XBRLSchemaURIResolver xbrlResolver = new XBRLSchemaURIResolver(null);
    DTSCatalogURIResolver catResolver = new DTSCatalogURIResolver(xbrlResolver);
    ZipCascadeURIResolver zipResolver = new ZipCascadeURIResolver((URIResolver) catResolver);
    TaxonomyPackageURIResolver tpcResolver = new TaxonomyPackageURIResolver((URIResolver) zipResolver);
    LocalResourceURIResolver webResolver = new LocalResourceURIResolver((URIResolver) tpcResolver);
    p.getSchemaManager().setSchemaURIResolver(webResolver);
    ((EnterpriseConfiguration) p.getUnderlyingConfiguration()).setSchemaValidationMode(Validation.STRICT);
    InputStream stream = null;
    // The validator schema is searched for in this order: the context class loader (or the system
    // loader when there is none), system resources, the resolver chain on the official URL, and
    // finally a direct download from that URL.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (null == cl) cl = ClassLoader.getSystemClassLoader();
    stream = cl.getResourceAsStream(validatorFileName);
    if (null == stream)
    {
      stream = ClassLoader.getSystemResourceAsStream(validatorFileName);
    }
    if (null == stream)
    {
      try
      {
        Source source = webResolver.resolve(validationSchemaURL, null);
        if (source instanceof SAXSource)
        {
          stream = ((SAXSource) source).getInputSource().getByteStream();
        }
        else if (source instanceof StreamSource)
        {
          stream = ((StreamSource) source).getInputStream();
        }
        else
        {
          stream = null;
        }
      }
      catch (TransformerException e)
      {
        stream = null;
      }
    }
    if (null == stream)
    {
      log.warn("WARNING! the schema for " + validatorFileName + " couldn't be found as a resource. The official URL will be used instead");
      try
      {
        stream = URI.create(validationSchemaURL).toURL().openStream();
      }
      catch (MalformedURLException e)
      {
        throw new XBRLInitializationException("MalformedURLException is", e);
      }
      catch (IOException e)
      {
        throw new XBRLInitializationException("IOException is", e);
      }
    }
    StreamSource schemaSource = new StreamSource(stream);
    // The system id lets references inside the schema resolve against its official location even
    // when the bytes come from a local resource.
    schemaSource.setSystemId(validationSchemaURL);
    try
    {
      p.getSchemaManager().load(schemaSource);
      SchemaValidator validator = p.getSchemaManager().newSchemaValidator();
      validator.setLax(false);
      DocumentBuilder builder = XMLTools.newDocumentBuilder(p, XBRLDocument.getTreeModel(), validator);
      // The description document is opened from serviceUrl and closed right after parsing,
      // whatever the outcome.
      InputStream serviceStream = serviceUrl.toURL().openStream();
      XdmNode treeRoot;
      try
      {
        treeRoot = builder.build(new StreamSource(serviceStream));
      }
      finally
      {
        serviceStream.close();
      }
      NodeInfo rootInfo = treeRoot.getUnderlyingNode();
      // Line numbering is removed only when the tree uses the linked-tree DocumentImpl.
      if (rootInfo instanceof DocumentImpl)
      {
        XMLTools.removeLineNumbering((DocumentImpl) rootInfo);
      }
      // Each expression is compiled once and reused for every dts node by resetting its context
      // item.
      XPathCompiler compiler = p.newXPathCompiler();
      compiler.declareNamespace("v", validatorSchemaNS);
      compiler.importSchemaNamespace(validatorSchemaNS);
      XPathSelector dtss = compiler.compile("v:XBRLValidationService/v:dts").load();
      XPathSelector nameS = compiler.compile("v:name/text()").load();
      XPathSelector urlS = compiler.compile("v:url").load();
      XPathSelector instUrl = compiler.compile("v:instanceUrl").load();
      XPathSelector propsS = compiler.compile("v:property").load();
      XPathSelector fullS = compiler.compile("v:XBRLValidationService[@full = true()]").load();
      XPathSelector fastS = compiler.compile("v:XBRLValidationService[@fast = true()]").load();

      fullS.setContextItem(treeRoot);
      fullValidation = fullS.effectiveBooleanValue();
      fastS.setContextItem(treeRoot);
      fastValidation = fastS.effectiveBooleanValue();
      dtss.setContextItem(treeRoot);
      XdmValue value = dtss.evaluate();
      // The array is sized from the count of dts elements, so idx walks 0 to size-1 as each is
      // filled.
      this.dtss = new ClsValidationDts[value.size()];
      int idx = 0;
      XdmSequenceIterator dtsIt = value.iterator();
      while (dtsIt.hasNext())
      {
        XdmNode dtsNode = (XdmNode) dtsIt.next();
        nameS.setContextItem(dtsNode);
        String dtsName = nameS.evaluateSingle().getStringValue();
        urlS.setContextItem(dtsNode);
        XdmValue urlValue = urlS.evaluate();
        URI[] urls = null;
        if (urlValue.size() > 0)
        {
          urls = new URI[urlValue.size()];
          int urlIdx = 0;
          XdmSequenceIterator urlIt = urlValue.iterator();
          while (urlIt.hasNext())
          {
            XdmNode urlNode = (XdmNode) urlIt.next();
            try
            {
              AnyURIValue uriVal = (AnyURIValue) urlNode.getUnderlyingNode().atomize();
              String uriS = uriVal.getStringValue();
              urls[urlIdx] = baseUri.resolve(uriS);
              urlIdx++;
            }
            catch (XPathException xpe)
            {
              throw new XBRLInitializationException("XPathException reading URI", xpe);
            }
          }
        }
        this.dtss[idx] = new ClsValidationDts();

        propsS.setContextItem(dtsNode);
        XdmValue propValues = propsS.evaluate();
        // Properties come from property elements with name and value attributes; a repeated name
        // keeps its last value.
        for (XdmItem prop : new SequenceIterable(propValues))
        {
          XdmNode n = (XdmNode) prop;
          String name = n.getAttributeValue(new QName("name"));
          String value1 = n.getAttributeValue(new QName("value"));
          this.dtss[idx].props.setProperty(name, value1);
        }
        try
        {
          this.dtss[idx].dts = DTSContainer.newCompatibleContainer(sharedProcessor, this.dtss[idx].props);
        }
        catch (LicenseVerificationException lve)
        {
          throw new XBRLInitializationException("DTS: " + dtsName + " cannot be loaded due to limits in the used license ", lve);
        }
        this.dtss[idx].dts.setName(dtsName);
        // A dts without url keeps only its name-less properties and instance URL: its container is
        // set to null so both matching passes skip it, and validate builds a fresh container for
        // each file instead.
        if (null != urls)
        {
          try
          {
            this.dtss[idx].dts.load(urls);
          }
          catch (DTSDiscoveryException dde)
          {
            throw new XBRLInitializationException("DTS: " + dtsName + " contains DTS Discovery Errors: " + dde.getMessage(), dde);
          }
          catch (LicenseVerificationException lve)
          {
            throw new XBRLInitializationException("DTS: " + dtsName + " cannot be loaded due to limits in the used license", lve);
          }
        }
        else
        {
          this.dtss[idx].dts = null;
          openDTS = this.dtss[idx];
        }
        instUrl.setContextItem(dtsNode);
        XdmNode curInstNode = (XdmNode) instUrl.evaluateSingle();
        AnyURIValue atom = (AnyURIValue) curInstNode.getUnderlyingNode().atomize();
        // instanceUrl is resolved against baseUri like the DTS urls, and may hold $(...) variables
        // that are replaced per file by setSystemId.
        this.dtss[idx].instanceUrl = baseUri.resolve(atom.getStringValue());
        idx++;
      }
    }
    catch (SaxonApiException ex)
    {
      throw new XBRLInitializationException(
              "SaxonApiException during servlet initialization: " + ex.getMessage(), ex
      );
    }
    catch (MalformedURLException e)
    {
      throw new XBRLInitializationException(
              "MalformedURLException during servlet initialization: " + e.getMessage(), e
      );
    }
    catch (IOException e)
    {
      throw new XBRLInitializationException(
              "IOException during servlet initialization: " + e.getMessage(), e
      );
    }
    catch (XPathException e)
    {
      throw new XBRLInitializationException(
              "XPathException during servlet initialization: " + e.getMessage(), e
      );
    }
    finally
    {
      // Only the schema stream is closed here, and close failures are ignored because the service
      // is already built or failing for another reason.
      if (null != stream)
      {
        try
        {
          stream.close();
        }
        catch (IOException e)
        {
          ;
        }
        stream = null;
      }
    }
  }

  /**
   * Tries '/', then '\\', then ':' and cuts at the last occurrence of the first mark found;
   * "C:\in\a.xml" gives "a.xml", and a name without any mark is returned unchanged.
   */
  private String lastPartOf(String name)
  {
    char[] dirMarks = new char[]{'/', '\\', ':'};
    for (char c : dirMarks)
    {
      int pos = name.lastIndexOf(c);
      if (pos >= 0) return name.substring(pos + 1);
    }
    return name;
  }

  /**
   * Validate the provided file against the definitions given in the
   * service description.
   *
   * @param vFile          The file to validate.
   * @param resultConsumer The one to call with the result.
   * @return true if the instance matched with at least one of the declared DTSs.
   * @throws IOException Exception thrown in case of some unrecoverable read issue.
   */
  public boolean validate(MultiDTSValidationFile vFile, MultiDTSValidationHandler resultConsumer) throws IOException
  { //find a match and see without taking a second look
    // Stays false only if no declared DTS accepts the file and there is no open entry; errors
    // caught in the outer handlers are reported but leave it false.
    boolean resolved = false;
    try
    {
      if (this.fastValidation && !resolved)
      {
        // The first DTS in document order that accepts the file wins; the fast pass passes 10 to
        // isInstanceOfThisDTS and the full pass below passes 20.
        for (ClsValidationDts i : dtss)
        {
          if (null != i.dts)
          {
            XBRLInstance candidate = i.dts.isInstanceOfThisDTS(vFile, 10);
            if (null != candidate)
            {//process the instance in this dts
              setSystemId(i.instanceUrl.toString(), vFile.getName());
              validateAndProcess(i.dts, candidate, resultConsumer);
              resolved = true;
              break;
            }
          }
        }
      }
      if (this.fullValidation && !resolved)
      {
        for (ClsValidationDts i : dtss)
        {
          if (null != i.dts)
          {
            XBRLInstance candidate = i.dts.isInstanceOfThisDTS(vFile, 20);
            if (null != candidate)
            {//process the instance in this dts
              setSystemId(i.instanceUrl.toString(), vFile.getName());
              validateAndProcess(i.dts, candidate, resultConsumer);
              resolved = true;
              break;
            }
          }
        }
      }
      // The open entry gets a new container per file, so DTSs discovered from one file are not
      // reused for the next.
      if (!resolved && openDTS != null)
      {
        XBRLInstance instIn = null;
        setSystemId(openDTS.instanceUrl.toASCIIString(), vFile.getName());
        DTSContainer dts = DTSContainer.newCompatibleContainer(sharedProcessor, openDTS.props);
        InputSource src = new InputSource(vFile.getInputStream());
        SAXSource saxSrc = new SAXSource(src);
        // A zip without a single instance has no instance file: its name stands in, as when the
        // declared DTSs are tried, and the read error is reported.
        File instanceFile = vFile.getInstanceFile();
        saxSrc.setSystemId(instanceFile != null ? instanceFile.toURI().toString() : vFile.getName());
        //additionally install a schemaURI resolver for open DTS to be able to work with
        //unpacked DTSs
        String fAddrPrefix = openDTS.instanceUrl.toASCIIString();
        int lastSlash = fAddrPrefix.lastIndexOf('/');
        if (lastSlash == -1)
          lastSlash = fAddrPrefix.length() - 2;
        fAddrPrefix = fAddrPrefix.substring(0, lastSlash + 1);
        // References that fall under that prefix are read from the instance file's own directory
        // on disk, and all others go to the container's existing resolver.
        if (instanceFile != null)
        {
          String sAddrPrefix = instanceFile.getParentFile().toURI().toASCIIString();
          dts.installDTSURIResolver(new SimpleMatchURIResolver(fAddrPrefix, sAddrPrefix, dts.getDTSURIResolver()));
        }
        try
        {
          instIn = (XBRLInstance) dts.load(saxSrc);
        }
        catch (DTSDiscoveryException e)
        {
          // Discovery and license failures are handed to the consumer as a report with no
          // instance, and the file still counts as resolved.
          XBRLValidationReport tmp = new XBRLValidationReport(dts);
          tmp.addException(new XBRLValidationException(510, e));
          resultConsumer.processReport(null, tmp);
          resolved = true;
        }
        catch (LicenseVerificationException lve)
        {
          XBRLValidationReport tmp = new XBRLValidationReport(dts);
          tmp.addException(new XBRLValidationException(504, lve));
          resultConsumer.processReport(null, tmp);
          resolved = true;
        }
        if (null != instIn)
        {
          validateAndProcess(dts, instIn, resultConsumer);
          resolved = true;
        }
      }
    }
    catch (XBRLInitializationException xie)
    {
      // Initialization and license failures from any pass are reported with no instance, and the
      // method returns the value resolved had before the failure.
      XBRLValidationReport tmp = new XBRLValidationReport(null);
      tmp.addException(new XBRLValidationException(511, xie));
      resultConsumer.processReport(null, tmp);
    }
    catch (LicenseVerificationException lie)
    {
      XBRLValidationReport tmp = new XBRLValidationReport(null);
      tmp.addException(new XBRLValidationException(504, lie));
      resultConsumer.processReport(null, tmp);
    }
    return resolved;
  }

  private void setSystemId(String uri, String sourceName)
  {
    Properties p = new Properties();
    for (Map.Entry<Object, Object> e : this.variables.entrySet())
    {
      p.put(e.getKey(), e.getValue());
    }
    p.put("INSTANCE_FILENAME", URITools.encodeUri(lastPartOf(sourceName)));
    this.calculatedFileName = substituteVars(uri, p);
  }

  /**
   * Get the calculated file name.
   *
   * @return the calculated instance file name for the last processed file.
   *         This file name is the result of substitutions for the system id and the given source_Filename
   */
  public String getCalculatedFileName()
  {
    return this.calculatedFileName;
  }

  private void validateAndProcess(DTSContainer dts, XBRLInstance instToValidate, MultiDTSValidationHandler resultConsumer) throws XBRLInitializationException
  {
    // The service variables are available to the DTS processors only while this file is validated,
    // and are cleared once the consumer has its report.
    dts.setVariablesForProcessors(this.variables);
    XBRLValidationReport result = new XBRLValidationReport(dts);
    try
    {
      instToValidate.readInfoset();
    }
    catch (XBRLValidationException e)
    {//if reading -meaning the most basic validation- determines errors.
      // A read error is collected rather than thrown, so DTS validation still runs and its
      // findings are merged into the same report.
      result.addException(e);
    }
    XBRLValidationReport ex = dts.validate(instToValidate);
    result.merge(ex);
    resultConsumer.processReport(instToValidate, result);
    dts.setVariablesForProcessors(null);
  }

  /**
   * Each variable replaces every literal $(name) in the text; "$(DIR)/$(INSTANCE_FILENAME)" with
   * DIR=out and a.xml gives "out/a.xml". Properties iteration order is unspecified, so a value
   * that itself holds $(...) may or may not be expanded.
   */
  private String substituteVars(String original, Properties variables)
  {
    String ret = original;
    for (Map.Entry<Object, Object> varname : variables.entrySet())
    {
      ret = ret.replace("$(" + varname.getKey() + ")", (String) varname.getValue());
    }
    return ret;
  }

  /**
   * Sets a variable of this service. Its name surrounded by $(...) in an instance URL
   * is replaced by its value when the calculated file name is built.
   *
   * @param name  The name of the process variable
   * @param value The value to use when there's a variable reference.
   */
  public void setVariable(String name, String value)
  {
    variables.setProperty(name, value);
  }
}
