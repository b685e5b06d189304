/*
 * Supplies a mapper with facts taken from other XBRL instance files, driven by a small XML
 * configuration file that picks a copy mode and either accepts any DTS or lists the files of the
 * allowed DTS. init reads and schema-validates that file into the mode, the anyDTS flag and the
 * URI array; save writes the same structure back. startOfDocument loads every source instance into
 * the output's container and keeps only those that match the allowed DTS; endOfDocument releases
 * that DTS. In the two copy-all modes whole instances are merged into the output, at the start or
 * at the end. In copyMatchingValues mode, getNumberOfValues gathers matching source facts into a
 * list, and the per-value getters read that list by itemID.
 */
package com.elbeno.xbrl.mapper.source;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.HasMapperFacts;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapperFileSaveInterface;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBRLFileDataSource implements XBRLDataSource
{

   /**
    * Used as the system id of the embedded schema when init loads it, and written by save as the
    * noNamespaceSchemaLocation of the generated configuration root.
    */
   private static String schemaURI = "http://www.xbrl-mapper.example/schemas/source/XBRLDataSourceFileSchema.xsd";

   /**
    * Embedded schema for the configuration file: one mode element with one of three enumerated
    * values, followed by either a single empty anyDTS element or one or more file elements holding
    * anyURI values.
    */
   private static String schemaContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                                         "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\">\n" + 
                                         "	<xs:element name=\"XBRLDataSource\">\n" + 
                                         "		<xs:complexType>\n" + 
                                         "			<xs:sequence>\n" + 
                                         "				<xs:element ref=\"mode\"/>\n" + 
                                         "				<xs:choice>\n" + 
                                         "					<xs:element ref=\"anyDTS\"/>\n" + 
                                         "					<xs:element ref=\"file\" maxOccurs=\"unbounded\"/>\n" + 
                                         "				</xs:choice>\n" + 
                                         "			</xs:sequence>\n" + 
                                         "		</xs:complexType>\n" + 
                                         "	</xs:element>\n" + 
                                         "	<xs:element name=\"anyDTS\">\n" + 
                                         "		<xs:simpleType>\n" + 
                                         "			<xs:restriction base=\"xs:string\">\n" + 
                                         "				<xs:length value=\"0\"/>\n" + 
                                         "			</xs:restriction>\n" + 
                                         "		</xs:simpleType>\n" + 
                                         "	</xs:element>\n" + 
                                         "	<xs:element name=\"file\" type=\"xs:anyURI\"/>\n" + 
                                         "	<xs:element name=\"mode\">\n" + 
                                         "		<xs:simpleType>\n" + 
                                         "			<xs:restriction base=\"xs:string\">\n" + 
                                         "				<xs:enumeration value=\"copyAllAtBeginning\"/>\n" + 
                                         "				<xs:enumeration value=\"copyAllAtEnd\"/>\n" + 
                                         "				<xs:enumeration value=\"copyMatchingValues\"/>\n" + 
                                         "			</xs:restriction>\n" + 
                                         "		</xs:simpleType>\n" + 
                                         "	</xs:element>\n" + 
                                         "</xs:schema>\n";

   private static Logger log = LogManager.getLogger(XBRLFileDataSource.class);

   private URI uriOfConfigFile = null;

   /**
    * True when instances of any DTS are accepted; false means uris lists the files that make up
    * the only allowed DTS.
    */
   private boolean isAnyDTSValid = false;

   /**
    * DTS entry points read from the file elements, in document order; filled only when anyDTS is
    * absent.
    */
   private URI[] uris = null;

   /**
    * Built from uris in startOfDocument and cleared and dropped in endOfDocument, so it lives only
    * for one document run.
    */
   private DTSContainer allowedDTS = null;

   /**
    * Source instances that passed the DTS check in startOfDocument; the copy-all merges and
    * computeMatchingFacts all read from this list.
    */
   private Vector<XBRLInstance> matchingInstances = null;

   /**
    * Facts found by the latest getNumberOfValues call; itemID in every per-value getter indexes
    * into this list.
    */
   private Vector<XBRLFact> matchingFacts = null;

   /**
    * The three mode codes correspond one to one to the schema's mode enumeration strings; init and
    * save convert between them.
    */
   public static final int copyAllAtBeginning = 10;

   public static final int copyAllAtEnd = 20;

   public static final int copyMatchingValues = 30;

   /**
    * Zero matches no mode code, so nothing is copied until init or createConfigFileContent sets a
    * mode.
    */
   private int mode = 0;

   @Override
   public void createConfigFileContent()
   {
      // Defaults for a new configuration: copy matching values, taken from instances of any DTS.
      mode = copyMatchingValues;
      isAnyDTSValid = true;
   }

   @Override
   public void endOfDocument(XBRLInstance mappedInstance)
   {
      log.debug("endOfDocument");
      // Merging here rather than in startOfDocument lets the mapped values be written before the
      // source content is added.
      if (mode == copyAllAtEnd)
      {
         log.debug("mode is copyAllAtEnd going to merge all matching instances content to output instance");

         for (final XBRLInstance i : matchingInstances)
         {
            mappedInstance.merge(i);
         }
      }
      // The allowed DTS exists only when a file list was configured; any failure while clearing it
      // is swallowed so that the reference is always released.
      if (!isAnyDTSValid)
      {
         try
         {
            allowedDTS.clear();
         }
         catch (final Throwable ignored)
         {
            XMLTools.noopThrowableIgnored(ignored);
         }
         // Dropping the reference makes the next startOfDocument build a fresh container from
         // uris.
         allowedDTS = null;
      }
   }

   @Override
   public void endOfFact(String name, QName parentType)
   {

   }

   @Override
   public URI getConfigFile()
   {
      return uriOfConfigFile;
   }

   @Override
   public XBRLContext getContext(String value, int itemID, XBRLContext destinationContext)
   {
      // Only item facts carry a context; a clone is returned so that the destination never shares
      // the source's context object. Tuples yield null.
      final XBRLFact f = matchingFacts.get(itemID);
      if (f instanceof XBRLFactItem)
      {
         return ((XBRLFactItem) f).getContext().clone();
      }
      return null;
   }

   @Override
   public Object getFootnote(String value, int itemID, XBRLFact destinationItem)
   {
      // Copies the source fact's footnotes straight into the destination instance rather than
      // returning them, so the result is always null. It looks up fact-footnote relationships
      // through the source fact's own container.
      final XBRLFact item = matchingFacts.get(itemID);
      final XBRLArcroleType footnotearcrole = item.getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/fact-footnote");
      Iterator it = item.getFromRelationships(footnotearcrole);
      while (it.hasNext())
      {
         final XBRLRelationship inputrel = (XBRLRelationship) it.next();
         final XBRLExtendedLink inputParent = inputrel.getParentXBRL();
         XBRLExtendedLink createdLinkbase = null;
         final Iterator it2 = destinationItem.getInstance().getDocumentRootNode().getExtendedLinks();
         // Reuses the first extended link in the destination root whose role URI and element name
         // both match the source link; otherwise a new footnote linkbase with the source role is
         // created below.
         while (it2.hasNext() && createdLinkbase == null)
         {
            createdLinkbase = (XBRLExtendedLink) it2.next();
            if (!createdLinkbase.getRoleType().getRoleAndArcroleURI().equals(inputParent.getRoleType().getRoleAndArcroleURI()) || !createdLinkbase.getNodeName().equals(inputParent.getNodeName()))
            {
               createdLinkbase = null;
            }
         }
         if (createdLinkbase == null)
         {
            createdLinkbase = new FootnoteLinkbase(destinationItem.getInstance(), inputParent.getRoleType());
         }
         XBRLResource createdResource = null;
         final XMLFragment src = inputrel.getTo();
         // Only resource targets are copied: the element, then clones of its attributes and child
         // elements, then its value, with the new linkbase as its parent. Any other target is
         // skipped.
         if (src instanceof XBRLResource)
         {
            createdResource = new XBRLResource(((XBRLResource) src).getParentXBRL(), ((XBRLResource) src).getNodeName(), false);
            createdResource.setRawParentXBRL(createdLinkbase);
            Iterator it3 = src.getAttributes();
            while (it3.hasNext())
            {
               final XBRLAttribute attr = (XBRLAttribute) it3.next();
               createdResource.addAttribute(attr.clone());
            }
            it3 = src.getElements();
            while (it3.hasNext())
            {
               final XMLFragment child = (XMLFragment) it3.next();
               createdResource.addChild(child.clone());
            }
            createdResource.setValue(src.getValue());
         }
         if (createdResource != null)
         {
            XBRLRelationship newRel;
            try
            {
               // Links the destination fact to the copied resource under the same arc type and
               // arcrole, then clones the source arc's attributes onto it.
               newRel = new XBRLRelationship(createdLinkbase, inputrel.getType(), destinationItem, createdResource, footnotearcrole, null, false);
               final Iterator it3 = inputrel.getAttributes();
               while (it3.hasNext())
               {
                  final XBRLAttribute a = (XBRLAttribute) it3.next();
                  newRel.addAttribute(a.clone());
               }
            }
            catch (final XBRLValidationException ignore)
            {
               // A failed copy is logged rather than thrown, so the remaining footnotes and the
               // mapping still go ahead.
               log.error("Cannot copy footnote relationship to destination fact", ignore);
            }
         }
      }
      return null;
   }

   @Override
   public String getFootnoteLang(String value, int itemID, XBRLFact destinationItem, Object footnote)
   {
      return null;
   }

   @Override
   public XBRLNumber.ExactitudeMode getFormat(String value, int itemID, XBRLContext destinationContext, XBRLUnit destinationUnit)
   {
      // Non-numeric facts report DECIMALS so that callers always receive a mode.
      final XBRLFact f = matchingFacts.get(itemID);
      if (f instanceof XBRLFactNumeric)
      {
         final XBRLFactNumeric n = (XBRLFactNumeric) f;
         return n.getFormat();
      }
      return XBRLNumber.ExactitudeMode.DECIMALS;
   }

   @Override
   public String getFormatValue(String value, int itemID, XBRLContext destinationContext, XBRLUnit destinationUnit)
   {
      final XBRLFact f = matchingFacts.get(itemID);
      if (f instanceof XBRLFactNumeric)
      {
         final XBRLFactNumeric n = (XBRLFactNumeric) f;
         // Returns the decimals attribute for DECIMALS-format facts and the precision for other
         // numeric facts when isNumber holds. Any other case falls through to "INF", for example a
         // precision-format fact for which isNumber is false.
         if (n.getFormat() == XBRLNumber.ExactitudeMode.DECIMALS)
         {
            return n.getDecimals();
         }
         else
         {
            if (n.isNumber())
            {
               return n.getPrecision();
            }
         }
      }

      return "INF";
   }

   @Override
   public int getNumberOfValues(String value, MapperFact f)
   {
      // In the copy-all modes the content is merged as whole instances, so reporting zero values
      // stops per-value copying. That also means matchingFacts is never indexed in those modes.
      if (mode != copyMatchingValues)
      {
         return 0;
      }
      // The list is reused and emptied on each call, so itemIDs from an earlier call point at
      // different facts afterwards. matchingInstances must already be filled by startOfDocument.
      if (matchingFacts == null)
      {
         matchingFacts = new Vector<>();
      }
      else
      {
         matchingFacts.clear();
      }
      for (final XBRLInstance instance : matchingInstances)
      {
         computeMatchingFacts(f, instance.getInstanceRootNode());
      }
      return matchingFacts.size();
   }

   /**
    * Builds a stack of the mapper fact's ancestors by following getMapperParent until a parent
    * that is not a MapperFact. That last parent, such as a section, ends up on top and the direct
    * parent at the bottom. The stack then drives recurseProcess down from this instance's root.
    */
   private void computeMatchingFacts(MapperFact f, XBRLFactsList roots)
   {
      final MapperFact input = f;
      final Stack<HasMapperFacts> stack = new Stack<>();
      while (f != null)
      {
         final HasMapperFacts h = f.getMapperParent();
         stack.push(h);
         if (h instanceof MapperFact)
         {
            f = (MapperFact) h;
         }
         else
         {
            f = null;
         }
      }
      recurseProcess(stack, roots, input);
   }

   /**
    * Pops the current level and handles two cases. If the stack is now empty, the popped entry was
    * the input's direct parent, so the input concept's facts under currentRoot are added to
    * matchingFacts. Otherwise it finds the facts of the next ancestor concept under currentRoot
    * and recurses into each tuple-like one with its own copy of the stack, then clears the stack
    * to end this loop. For example, if fact F sits in tuple T inside section S, the stack is [T,
    * S]. Popping S leads to T's tuples, and inside each one F's facts are collected.
    */
   private void recurseProcess(Stack<HasMapperFacts> stack, XBRLFactsList currentRoot, MapperFact input)
   {
      while (!stack.isEmpty())
      {
         stack.pop();
         if (stack.empty())
         {
            computeHasFacts2(input.getConceptElement(), currentRoot, matchingFacts);
         }
         else
         {
            final MapperFact mf = (MapperFact) stack.peek();
            final List<XBRLFact> l = new LinkedList<>();
            computeHasFacts2(mf.getConceptElement(), currentRoot, l);
            for (final XBRLFact f : l)
            {
               if (f instanceof XBRLFactsList)
               {
                  // Each branch needs its own copy because the recursive call pops entries, and
                  // sibling tuples must start from the same remaining path.
                  final Stack<HasMapperFacts> copy = new Stack<>();
                  copy.addAll(stack);
                  recurseProcess(copy, (XBRLFactsList) f, input);
               }
            }
            stack.clear();
         }

      }
   }

   private void computeHasFacts2(XMLElementDefinition concept, XBRLFactsList parent, List<XBRLFact> target)
   {
      // Items and tuples are looked up through different accessors on the parent list. Concepts of
      // any other kind add nothing.
      if (concept instanceof XBRLItem)
      {
         final Iterator it = parent.getItems((XBRLItem) concept);
         while (it.hasNext())
         {
            final XBRLFactItem f = (XBRLFactItem) it.next();
            target.add(f);
         }
      }
      else if ((Object) concept instanceof XBRLTuple)
      {
         final Iterator it = parent.getTuples((XBRLTuple) (Object) concept);
         while (it.hasNext())
         {
            final XBRLFactTuple f = (XBRLFactTuple) it.next();
            target.add(f);
         }
      }

   }

   @Override
   public Object getSampleData(Object sampleData) throws MapException
   {
      File sampleFile = null;
      // A String is treated as a file path and, like a File, is wrapped in a StreamSource. A
      // Source passes through unchanged, and anything else is rejected.
      if (sampleData instanceof String || sampleData instanceof File)
      {
         if (sampleData instanceof File)
         {
            sampleFile = (File) sampleData;
         }
         else
         {
            sampleFile = new File(sampleData.toString());
         }
         return new StreamSource(sampleFile);
      }
      else
      {
         if (sampleData instanceof Source)
         {
            return sampleData;
         }
         else
         {
            throw new MapException("Cannot transform input into a Source object");
         }
      }
   }

   @Override
   public XBRLUnit getUnit(String value, int itemID, XBRLContext destinationContext, XBRLUnit unit)
   {
      // Numeric facts give a clone of their unit so that the destination does not share the
      // source's unit object; other facts give null.
      final XBRLFact f = matchingFacts.get(itemID);
      if (f instanceof XBRLFactNumeric)
      {
         final XBRLFactNumeric n = (XBRLFactNumeric) f;
         return n.getUnit().clone();
      }
      return null;
   }

   @Override
   public AtomicValue getValue(String value, int itemID, XBRLContext destinationContext, SimpleType type) throws MapException
   {
      // Returns the source fact's underlying typed value as is; the destination context and the
      // requested type are not applied.
      final AtomicValue u = (AtomicValue) (Object) matchingFacts.get(itemID).getValue().getUnderlyingValue();
      return u;
   }

   @Override
   public void init() throws MapConfigurationFileException
   {
      // setConfigFile must have been called first, since the configuration file is the only source
      // of mode and DTS settings.
      if (uriOfConfigFile == null)
      {
         throw new MapConfigurationFileException("The configuration file is missing for the XBRLFileDataSource driver");
      }
      final Processor processor = XMLTools.newProcessor(true);
      final EnterpriseConfiguration config = (EnterpriseConfiguration) (Object) processor.getUnderlyingConfiguration();
      // load xml schema
      final XBRLSchemaURIResolver schemaURIResolver = new XBRLSchemaURIResolver(null);
      // The configuration schema is compiled from the embedded string with STRICT validation, so
      // the file must follow that schema or the build below fails.
      processor.getSchemaManager().setSchemaURIResolver(schemaURIResolver);
      // strict schema validation
      config.setSchemaValidationMode(Validation.STRICT);
      final StreamSource sourceSchema = new StreamSource(new StringReader(schemaContent));
      sourceSchema.setSystemId(schemaURI);
      try
      {
         processor.getSchemaManager().load(sourceSchema);
      }
      catch (final SaxonApiException e)
      {
         throw new MapConfigurationFileException("Schema error in schema for CSV mapping", e);
      }
      try
      {
         // now we schema validate the config file
         final URI url = URITools.makeAbsolute(null, uriOfConfigFile);
         final StreamSource source = new StreamSource(url.toURL().openStream());
         final XdmNode doc;
         try
         {
            // Builds a linked tree while validating against the loaded schema; the source is
            // closed even when parsing fails.
            doc = XMLTools.newDocumentBuilder(processor, TreeModel.LINKED_TREE, processor.getSchemaManager().newSchemaValidator()).build(source);
         }
         finally
         {
            XMLTools.closeSource(source);
         }
         if (doc.getUnderlyingNode() instanceof DocumentImpl)
         {
            XMLTools.removeLineNumbering((DocumentImpl) doc.getUnderlyingNode());
         }

         // create xpath evaluation
         final XPathCompiler compiler = processor.newXPathCompiler();
         // The configuration elements have no namespace, so the default element namespace for
         // these paths is set to none.
         compiler.importSchemaNamespace("");
         final XPathSelector modeSelection = compiler.compile("/XBRLDataSource/mode").load();
         final XPathSelector anyDTSCountSelection = compiler.compile("count(/XBRLDataSource/anyDTS) > 0").load();

         final XPathSelector fileSelection = compiler.compile("/XBRLDataSource/file").load();
         modeSelection.setContextItem(doc);
         final XdmItem item = modeSelection.evaluateSingle();
         final String modeAsString = item.getStringValue();

         // Schema validation limits mode to the three enumerated strings, so one of these branches
         // always applies.
         if ("copyAllAtBeginning".equals(modeAsString))
         {
            mode = copyAllAtBeginning;
         }
         else
         {
            if ("copyAllAtEnd".equals(modeAsString))
            {
               mode = copyAllAtEnd;
            }
            else
            {
               if ("copyMatchingValues".equals(modeAsString))
               {
                  mode = copyMatchingValues;
               }
            }
         }

         anyDTSCountSelection.setContextItem(doc);
         final XdmAtomicValue a = (XdmAtomicValue) anyDTSCountSelection.evaluateSingle();

         // The anyDTS check is a boolean count expression, so the result is an atomic xs:boolean
         // rather than a node.
         if (a.getBooleanValue())
         {
            isAnyDTSValid = true;
         }
         else
         {
            fileSelection.setContextItem(doc);
            final XdmValue value = fileSelection.evaluate();

            // The array is sized to the number of file elements and filled in document order; each
            // string must parse as a URI or init fails with URISyntaxException.
            uris = new URI[value.size()];

            final XdmSequenceIterator it = value.iterator();
            int i = 0;
            while (it.hasNext())
            {
               final XdmNode n = (XdmNode) it.next();
               final String path = n.getStringValue();
               uris[i] = new URI(path);
               i += 1;
            }
         }
      }
      catch (final MalformedURLException e)
      {
         throw new MapConfigurationFileException("MalformedURLExceltion is", e);
      }
      catch (final IOException e)
      {
         throw new MapConfigurationFileException("IOException is", e);
      }
      catch (final SaxonApiException e)
      {
         throw new MapConfigurationFileException("SaxonApiException is", e);
      }
      catch (final URISyntaxException e)
      {
         throw new MapConfigurationFileException("URISyntaxException is", e);
      }
   }

   @Override
   public boolean isConfigfileRequired()
   {
      return true;
   }

   @Override
   public boolean isInputFileRequired()
   {
      return true;
   }

   @Override
   public boolean isNil(String value, int itemID, XMLElementDefinition xmlElement)
   {
      // Reports the nil flag of the matched source fact; the given element definition is not
      // consulted.
      final XBRLFact f = matchingFacts.get(itemID);
      return f.isNil();
   }

   @Override
   public void save(MapperFileSaveInterface mfsi) throws MapException
   {
      final DTSContainer config = mfsi.getContainer();
      // Writes the same structure that init reads, pointing the schema location attribute at the
      // embedded schema's system id.
      final XMLFragment root = new XMLFragment(config, "XBRLDataSource");
      final QName attrQN = new QName("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation", "xsi");
      root.addAttribute(attrQN, schemaURI);

      final XMLDocumentImpl doc = new XMLDocumentImpl(root);
      doc.addComment(" Configuration file for XBRLFileDataSource content ");
      final XMLFragment modeElement = new XMLFragment(config, "mode");
      // Each known mode code writes its enumeration string; any other code leaves the mode element
      // without a value.
      if (mode == copyAllAtBeginning)
      {
         modeElement.setValue("copyAllAtBeginning");
      }
      else
      {
         if (mode == copyAllAtEnd)
         {
            modeElement.setValue("copyAllAtEnd");
         }
         else
         {
            if (mode == copyMatchingValues)
            {
               modeElement.setValue("copyMatchingValues");
            }
         }
      }
      root.addChild(modeElement);
      // Writes either the empty anyDTS marker or one file element per configured URI, matching the
      // schema's choice.
      if (isAnyDTSValid)
      {
         final XMLFragment anyDTSElement = new XMLFragment(config, "anyDTS");
         root.addChild(anyDTSElement);
      }
      else
      {
         for (final URI uri : uris)
         {
            final XMLFragment fileElement = new XMLFragment(config, "file");
            fileElement.setValue(uri.toString());
            root.addChild(fileElement);
         }
      }

      try
      {
         XMLTools.saveDocumentFile(new File(uriOfConfigFile), doc);
      }
      catch (final FileNotFoundException e)
      {
         throw new MapException("FileNotFoundException, cannot serialize configuration file. ", e);
      }
      catch (final IOException e)
      {
         throw new MapException("IOException, cannot serialize configuration file. ", e);
      }
   }

   @Override
   public void setConfigFile(URI uriOfConfigFile)
   {
      this.uriOfConfigFile = uriOfConfigFile;

   }

   @Override
   public void startOfDocument(XBRLInstance mappedInstance, Object[] sourceData, DTSLoadingBarInterface loadingBar) throws MapException
   {
      final DTSContainer c = mappedInstance.getContainer();
      // With a file list configured, the allowed DTS is loaded into a new container that shares
      // the output container's configuration and properties.
      if (!isAnyDTSValid)
      {
         try
         {
            allowedDTS = DTSContainer.newCompatibleContainer(c.getConfiguration(), c.getProperties());
            allowedDTS.load(uris);
         }
         catch (final DTSDiscoveryException e)
         {
            throw new MapException("DTSDiscoveryException is", e);
         }
         catch (final LicenseVerificationException e)
         {
            throw new MapException("LicenseVerificationException is", e);
         }
      }

      // The list is created only once and then appended to; nothing here empties it.
      if (matchingInstances == null)
      {
         matchingInstances = new Vector<>();
      }
      for (final Object o : sourceData)
      {
         if (o instanceof Source)
         {
            // Removing the stream and reader leaves only the system id, so the instance is read
            // from that location.
            if (o instanceof StreamSource)
            {
               final StreamSource s = (StreamSource) o;
               s.setInputStream(null);
               s.setReader(null);
            }

            try
            {
               // Each instance is read into the output instance's container. Objects that are not
               // a Source are ignored.
               final XBRLInstance i = new XBRLInstance(c, (Source) o, false);
               try
               {
                  i.readInfoset();
               }
               catch (final XBRLValidationException e)
               {
                  throw new MapException("XBRLValidationException is", e);
               }
               XBRLInstance validInstance = null;
               if (isAnyDTSValid)
               {
                  validInstance = i;
               }
               else
               {
                  // When only the allowed DTS is accepted, an instance that does not belong to it
                  // comes back as null and is left out.
                  validInstance = allowedDTS.isInstanceOfThisDTS(i, 10);
               }
               if (validInstance != null)
               {
                  matchingInstances.add(validInstance == null ? i : validInstance);
               }

            }
            catch (SaxonApiException | DTSDiscoveryException e)
            {
               MapException me = null;
               if (e instanceof SaxonApiException)
               {
                  me = new MapException("SaxonApiException is", e);
               }
               else if (e instanceof DTSDiscoveryException)
               {
                  me = new MapException("DTSDiscoveryException is", e);
               }
               throw me;
            }
         }
      }

      // In copyAllAtBeginning mode every matching instance is merged into the output before any
      // mapping takes place.
      if (mode == copyAllAtBeginning)
      {
         // simply bulk copy instances content to output
         for (final XBRLInstance i : matchingInstances)
         {
            mappedInstance.merge(i);
         }
      }

   }

   @Override
   public void startOfFact(String name, QName parentType)
   {

   }

   @Override
   public boolean isTupleSourceRequired()
   {
      return false;
   }

   @Override
   public String getSourceReference(String value, int itemID, XBRLContext destinationContext, SimpleType type)
   {
      // The same fixed description is returned for every value.
      return "Another XBRL file where a matching fact exists";
   }

   @Override
   public boolean verifyRule(MapperSection section)
   {
      return true;
   }

   @Override
   public Object[] getMapIdentifierReferences(String value)
   {
      // This source exposes no map identifier references.
      return null;
   }

   @Override
   public void setContainer(DTSContainer c)
   {
      
   }

}
