/*
 * Renders an XBRL instance as an XML or HTML document by expanding template files whose
 * instruction elements, in a dedicated namespace, repeat their template over XPath selections,
 * date steps, linkbase trees, tree children, facts, dimension members or footnotes. init reads a
 * schema-validated configuration naming the root template plus constants, divisors, number formats
 * and label languages; startOfDocument records the instance and processContexts stores the period
 * count. sendToResult then expands the root template once per company key through the recursive
 * process method and serializes the collected nodes. Variables, depth, the current fact and
 * namespace bindings live in instance fields shared by every level of that recursion.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.dts.CompanyKey;
import com.elbeno.xbrl.dts.DTSExplorer;
import com.elbeno.xbrl.dts.InstanceExplorer;
import com.elbeno.xbrl.dts.InstanceExplorerRuntimeException;
import com.elbeno.xbrl.dts.LangsProvider;
import com.elbeno.xbrl.dts.Note;
import com.elbeno.xbrl.dts.VNotes;
import com.elbeno.xbrl.dts.XBRLTreeNode;
import com.elbeno.xbrl.dts.XBRLTreeRoot;
import com.elbeno.xbrl.mapper.filters.XBRLContextFilter;
import com.elbeno.xbrl.mapper.filters.XBRLExplicitDimensionScenarioFilter;
import com.elbeno.xbrl.mapper.filters.XBRLExplicitDimensionSegmentFilter;
import com.elbeno.xbrl.mapper.filters.XBRLFacetFilter;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.sax.XBRLTreeModelSchema;
import com.elbeno.xbrl.om.sax.XMLFragmentFactory;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTCombinationItemExplicit;
import com.elbeno.xbrl.om.xdt.XDTCombinationItemHead;
import com.elbeno.xbrl.om.xdt.XDTDimensionalPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTValidCombinationSet;
import com.elbeno.xbrl.transform.TransformProcessor;
import com.elbeno.xbrl.transform.XBRLTransformationResult;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.pattern.NameTest;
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
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.CommentImpl;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.ProcInstImpl;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.value.QNameValue;

import org.xml.sax.EntityResolver;

/**
 * 
 * This handler generates a result from a configuration file and an XBRL
 * instance. It could be used in the transformation of a report from an XBRL
 * format into another as long as the format can be controlled to some extent.
 * 
 */
public class HTMLReportHandler extends XBRLReportHandler implements XBRLTransformationResult, XPathVariableResolver,
        LangsProvider {
    /**
     * Used both as the system id of the configuration schema and as the location fetched when the
     * schema is not on the classpath, so relative references inside the schema resolve against it
     * either way.
     */
    private static final String HTMLReportSchemaURI = "http://www.xbrl-transformer.example/schemas/transformer/HTMLReport.xsd";
    /**
     * Parsed templates keyed by file URI, each stored with the file's modification time;
     * getTemplate reparses an entry only when the file on disk is newer, and readConfigFile
     * empties the whole cache.
     */
    private Map<URI, ClsTemplateAndLastModifiedDate> cacheTemplates = new HashMap<URI, ClsTemplateAndLastModifiedDate>();
    /**
     * Configuration file location; while it is null, init reads nothing and the report runs with
     * the field defaults below.
     */
    private URI uriConfigFile = null;
    /**
     * Set only by readConfigFile, resolved against the configuration file's base URI; sendToResult
     * expands this template, so a configuration must have been read first.
     */
    private URI uriOfRootTemplate = null;
    /**
     * Shared variable table keyed by name without the dollar sign. Values are mostly strings ready
     * to be pasted into XPath (for example "true()" or a formatted number); XBRL_Node holds a
     * node. Constants from the configuration go into the same table, so a constant with a built-in
     * name is overwritten once iteration starts.
     */
    private Map<String, Object> cacheVariables = new HashMap<String, Object>();
    /**
     * Divisor for numeric facts without a per-concept entry; with 1000 and the default pattern,
     * 1234567 is shown as 1,234.57.
     */
    private Double divideNumericValuesBy = 1.0;
    /**
     * Per-concept divisors from the configuration, checked before the default divisor in
     * setFactValue.
     */
    private Map<QName, Double> htDivideBy = new HashMap<QName, Double>();
    /**
     * Positive values get grouping and two decimals, negatives are wrapped in parentheses without
     * a minus sign: -1234.5 is rendered as (1,234.50).
     */
    private DecimalFormat defaultDecimalFormat = new DecimalFormat("#,##0.00;(#,##0.00)");
    /**
     * Per-concept number formats; a concept missing here falls back to defaultDecimalFormat.
     */
    private Map<QName, DecimalFormat> htFormats = new HashMap<QName, DecimalFormat>();
    private int globalDepthLevel = 0;
    /**
     * Last number handed to a footnote; updateFactVars increments it for each note still numbered
     * -1, so notes are numbered in the order their facts are first rendered.
     */
    private int notesCounter = 0;
    /**
     * Tree roots per DTS container and per link type and role, so repeated Link iterators over the
     * same linkbase do not rebuild the trees.
     */
    private Map<DTSContainer, Map<LinkTypeAndRole, Collection<XBRLTreeRoot>>> cacheWalkers = new HashMap<DTSContainer, Map<LinkTypeAndRole, Collection<XBRLTreeRoot>>>();
    /**
     * Preferred label languages in order, passed to every getLabel call; the first label returned
     * is the one placed into the variables.
     */
    private List<String> lang = new LinkedList<String>();
    /**
     * Set in startOfDocument; Select, XBRLIf, XBRLEval and expr: text evaluate against it, so it
     * must be set before sendToResult.
     */
    private XBRLInstance instance = null;
    /**
     * Last fact handed to a nested Facts expansion; contextNode="Fact" expressions evaluate
     * against it and it keeps that value after the loop ends.
     */
    private XBRLFactItem currentFact;
    /**
     * Variable names below are the keys of cacheVariables, referenced from templates as $name and
     * filled in by the iterators while they expand.
     */
    private static final String sXBRL_NODE = "XBRL_Node";
    /**
     * Holds the textual period of the date step being expanded, written by both the Dates and the
     * Facts iterators.
     */
    private static final String sXBRL_CurrentDateStep = "XBRL_CurrentDateStep";
    private static final String sXBRL_TreeRootNode = "XBRL_TreeRootNode";
    private static final String sXBRL_TreeParentNode = "XBRL_TreeParentNode";
    private static final String sXBRL_TreeCurrentNode = "XBRL_TreeCurrentNode";
    /**
     * Holds globalDepthLevel as a string, updated when a Children iterator is entered and again
     * when it is left.
     */
    private static final String sXBRL_DepthLevel = "XBRL_DepthLevel";
    private static final String sXBRL_ChildNumber = "XBRL_ChildNumber";
    private static final String sXBRL_FactValue = "XBRL_FactValue";
    private static final String sXBRL_TreeCurrentDimNode = "XBRL_TreeCurrentDimNode";
    private static final String sXBRL_NoteNumber = "XBRL_NoteNumber";
    private static final String sXBRL_NoteContent = "XBRL_NoteContent";
    /**
     * Holds "true()" or "false()", telling a template whether the iterator that produced it has
     * another item after the current one.
     */
    private static final String sXBRL_HasNext = "XBRL_HasNext";
    private static final String sXBRL_TreeCurrentNodeIsAbstract = "XBRL_TreeCurrentNode_IsAbstract";
    private static final String sXBRL_HasDimensions = "XBRL_HasDimensions";
    private static final String sXBRL_FactQName = "XBRL_FactQName";
    /**
     * Filled in processContexts with the number of date steps of the single company in the
     * instance.
     */
    private static final String sXBRL_NumberOfPeriods = "XBRL_NumberOfPeriods";

    /**
     * Namespace bindings for template expressions: instruction elements add their declared
     * prefixes before evaluating and remove them afterwards, and startOfDocument makes the
     * instance root's namespace context the fallback.
     */
    private HTMLHandlerNamespaceContext localNS = new HTMLHandlerNamespaceContext();

    /**
     * Cache entry pairing a parsed template with the modification time of the file it was read
     * from.
     */
    private class ClsTemplateAndLastModifiedDate {
        XMLDocumentImpl template;
        long lastModified;
    }

    /**
     * Cache key for cacheWalkers combining a link type QName and a role URI string.
     */
    private class LinkTypeAndRole {
        private QName linkType;
        private String role;

        @Override
        public boolean equals(Object obj) {
            // Both fields must be equal, so two Link iterators with the same link type and role
            // share one cached set of tree roots.
            if (obj instanceof LinkTypeAndRole) {
                return linkType.equals(((LinkTypeAndRole) obj).linkType) && role.equals(((LinkTypeAndRole) obj).role);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // XOR of both field hashes, matching equals, which compares the same two fields.
            return linkType.hashCode() ^ role.hashCode();
        }
    }

    /**
     * builds a new result
     * 
     * @param tp
     *            TransformProcessor instance
     */
    public HTMLReportHandler(TransformProcessor tp) {
        super(tp);
    }

    /**
     * Expands the root template once for each company key into one shared ProcessResult, turns the
     * collected nodes into a document with listNodesToXdmNode and streams it into the caller's
     * Result using the transformer's output properties.
     */
    public void sendToResult(DTSContainer dts, Result result) throws TransformerException {
        try {
            ProcessResult mainProcessResult = new ProcessResult();
            Iterator<CompanyKey> itCompanyKeys = ie.getCompanyKeys();
            while (itCompanyKeys.hasNext()) {
                CompanyKey companyKey = itCompanyKeys.next();
                // The top-level call has no current tree node, no facet filters and an unbounded
                // depth limit, so Children iterators directly under the root template are not
                // restricted until a Link or Facts template sets a limit.
                process(
                        getTemplate(dts, uriOfRootTemplate).getDocumentElement().getChildren(),
                        uriOfRootTemplate,
                        companyKey,
                        null,
                        new LinkedList<XBRLFacetFilter>(),
                        Integer.MAX_VALUE,
                        mainProcessResult);
            }

            Source result2 = listNodesToXdmNode(dts.getConfiguration(), mainProcessResult.content).asSource();
            // A fresh configuration with validation off is used for serialization only, leaving
            // the DTS configuration's settings untouched.
            Configuration config = new Configuration();
            config.setValidation(false);
            PipelineConfiguration pipe = config.makePipelineConfiguration();
            // Attribute defaults are not expanded, so the output carries only attributes written
            // in the templates or produced by them.
            pipe.setExpandAttributeDefaults(false);
            pipe.setSerializing(true);
            Receiver r = config.getSerializerFactory().getReceiver(result, pipe, getTransformer().getOutputProperties());
            // Redundant namespace declarations are collapsed before the nodes reach the
            // serializer.
            r = new NamespaceReducer(r);
            Sender.send(result2, r, null);

        } catch (XPathException e) {
            // Each checked failure is rethrown as a TransformerException whose message names the
            // original exception type and keeps it as cause.
            throw new TransformerException("XPathException", e);
        } catch (MalformedURLException e) {
            throw new TransformerException("MalformedURLException", e);
        } catch (IOException e) {
            throw new TransformerException("IOException", e);
        } catch (SaxonApiException e) {
            throw new TransformerException("SaxonApiException", e);
        }
    }

    /**
     * Returns a clone of the cached template because process consumes child lists and rewrites
     * attributes of what it expands; the cached copy stays pristine for the next use.
     */
    private XMLDocumentImpl getTemplate(DTSContainer dts, URI uriTemplate) throws MalformedURLException, IOException,
            SaxonApiException {
        ClsTemplateAndLastModifiedDate clsTemplate = cacheTemplates.get(uriTemplate);
        if (clsTemplate == null) {
            clsTemplate = new ClsTemplateAndLastModifiedDate();
            // File(URI) only accepts file: URIs, so templates must be local files.
            File file = new File(uriTemplate);
            loadTemplateFile(dts, clsTemplate, file);
            cacheTemplates.put(uriTemplate, clsTemplate);
        } else {
            File file = new File(uriTemplate);
            // The cached template is reparsed in place when the file is newer than at the last
            // load; an unchanged file keeps the old parse.
            if (clsTemplate.lastModified < file.lastModified())
                loadTemplateFile(dts, clsTemplate, file);
        }
        return clsTemplate.template.clone();
    }

    /**
     * Parses a template into the linked tree model through the DTS configuration, temporarily
     * changing the shared error listener and parse options, and restores all of them in the
     * finally block even when parsing fails.
     */
    private void loadTemplateFile(DTSContainer dts, ClsTemplateAndLastModifiedDate clsTemplate, File file)
            throws IOException, SaxonApiException {
        // The modification time is recorded before parsing, so a later comparison in getTemplate
        // is made against the state the parse saw.
        clsTemplate.lastModified = file.lastModified();

        FileInputStream fis = new FileInputStream(file);
        StreamSource ss = new StreamSource(fis);
        // The absolute system id gives the parsed nodes a base URI, which XBRLTemplate uses to
        // resolve its @template attribute relative to this file.
        ss.setSystemId(file.getAbsoluteFile());

        // This tree model builds XMLFragment element nodes, which process relies on to recognize
        // instruction and output elements.
        XBRLTreeModelSchema tms = new XBRLTreeModelSchema(TreeModel.LINKED_TREE, dts, new XMLFragmentFactory(dts));
        DocumentBuilder db = XMLTools.newDocumentBuilder(dts.getConfiguration(), tms, null);
        db.setDTDValidation(false);
        Configuration config = dts.getConfiguration().getUnderlyingConfiguration();
        URIResolver resolver = config.getURIResolver();
        UnfailingErrorListener el = config.getErrorListener();
        // Errors from this parse go to a separate listener instead of the configuration's usual
        // one, which is put back in the finally block.
        XBRLSchemaErrorListener newErrorListener = new XBRLSchemaErrorListener();
        ParseOptions po = config.getParseOptions();
        int oldMode = po.getDTDValidationMode();
        int oldSchemaMode = po.getSchemaValidationMode();
        EntityResolver oldResolver = po.getEntityResolver();
        boolean oldCheck = po.isCheckEntityReferences();

        // Every option changed below is captured first so the finally block can return the shared
        // configuration to its prior state.
        boolean cache = po.isContinueAfterValidationErrors();
        try {
            config.setErrorListener(newErrorListener);
            po.setCheckEntityReferences(true);
            // The configuration's URI resolver is reused for entities only when it also implements
            // EntityResolver; otherwise the existing entity resolver stays.
            if (resolver instanceof EntityResolver)
                po.setEntityResolver((EntityResolver) resolver);
            // No DTD validation: the document builder sets its own DTD mode (strip), so a lax mode
            // set here would only leave the parser's validation feature on in the shared options,
            // and a template without a DOCTYPE would fail.
            // templates are XHTML: no schema validation, whatever the container's default
            po.setSchemaValidationMode(Validation.SKIP);
            // Validation errors do not stop the build, so a template is loaded even when the
            // parser reports problems.
            po.setContinueAfterValidationErrors(true);
            XdmNode node = db.build(ss);
            NodeInfo ni = node.getUnderlyingNode();
            // Only linked-tree documents have their line numbering removed; other node kinds pass
            // through unchanged.
            if (ni instanceof DocumentImpl) {
                XMLTools.removeLineNumbering((DocumentImpl) ni);
            }
            clsTemplate.template = new XMLDocumentImpl(node);

        } finally {
            // Restoring in finally matters because the configuration is shared by the whole DTS; a
            // failed template parse must not leave altered options behind.
            config.setErrorListener(el);
            po.setDTDValidationMode(oldMode);
            po.setSchemaValidationMode(oldSchemaMode);
            po.setEntityResolver(oldResolver);
            po.setCheckEntityReferences(oldCheck);
            po.setContinueAfterValidationErrors(cache);
            fis.close();
        }

    }

    /**
     * Output of one expansion: content holds the produced nodes in order, and factsAdded counts
     * facts and selected nodes used inside it, which skipEmptyLines reads to drop rows that used
     * none.
     */
    private class ProcessResult {
        private List<NodeInfo> content = new LinkedList<NodeInfo>();
        private int factsAdded;
    }

    private void process(Collection<NodeInfo> list, URI uriDTStemplate, CompanyKey companyKey, XBRLTreeNode currentNode,
            List<XBRLFacetFilter> filters, Integer depthLevelLimit, ProcessResult mainProcessResult)
            throws TransformerException {
        try {
            // Always takes the first remaining node and removes it at the end of the pass, so the
            // collection must be mutable and nodes are handled in document order.
            while (!list.isEmpty()) {
                NodeInfo ni = list.iterator().next();
                if (ni instanceof XMLFragment) {
                    XMLFragment xf = (XMLFragment) ni;
                    // Only elements in the instruction namespace are interpreted; an unknown local
                    // name there raises an error instead of being copied.
                    if (xf.getURI().equals(HTMLHandlerNamespaceContext.htmlReportInstructionNs)) {
                        String name = xf.getLocalPart();
                        XPathOnXMLFragment xpath = xf.getXPath();
                        if ("XBRLTemplate".equals(name)) {
                            StringBuilder logger = new StringBuilder();
                            logger.append("Evaluating template:");
                            try {
                                // @template is resolved against the instruction's own base URI and
                                // then against the current template URI, so a relative path is
                                // taken from the file containing the instruction.
                                String path = xpath.evaluateString("resolve-uri(@template,base-uri(.))");
                                if (path == null)
                                    path = "";
                                logger.append("\nURI: " + path);

                                URI uriTemplate = uriDTStemplate.resolve(path);
                                XMLDocumentImpl document = getTemplate(xf.getContainer(), uriTemplate);
                                String iterator = xpath.evaluateString("@iterator");
                                if (iterator == null)
                                    iterator = "";
                                logger.append("\nIterator: " + iterator);
                                String role = xpath.evaluateString("@role");
                                if (role == null)
                                    role = "";
                                logger.append("\nRole: " + role);
                                String expression = xpath.evaluateString("@expression");
                                if (expression == null)
                                    expression = "";
                                logger.append("\nExpression: " + expression);
                                String inExpressionContextNode = xpath.evaluateString("@contextNode");
                                if (inExpressionContextNode == null)
                                    inExpressionContextNode = "";
                                logger.append("\nContext Node: " + inExpressionContextNode);
                                String dateStep = xpath.evaluateString("@dateStep");
                                if (dateStep == null)
                                    dateStep = "";
                                logger.append("\nDateStep: " + dateStep);

                                // @depth is added to globalDepthLevel to form the depth limit
                                // handed to Link, Facts and other nested expansions.
                                Integer depthLevel = xpath.evaluateNumber("@depth").intValue();
                                logger.append("\nDepth: " + depthLevel);

                                String str_skipEmptyLines = xpath.evaluateString("@skipEmptyLines");
                                if (str_skipEmptyLines == null)
                                    str_skipEmptyLines = "";
                                logger.append("\nSkip empty lines: " + str_skipEmptyLines);
                                // Boolean(String) is true only for "true" in any letter case, so a
                                // missing or empty attribute turns the option off.
                                Boolean skipEmptyLines = new Boolean(str_skipEmptyLines);

                                String str_linkType = xpath.evaluateString("@linkType");
                                if (str_linkType == null)
                                    str_linkType = "";
                                logger.append("\nLink type: " + str_linkType);

                                QName qnLinkType = null;
                                // A link type written as prefix:local is turned into a QName using
                                // the namespace bound to that prefix on the instruction element;
                                // an empty attribute leaves the link type null.
                                if (!"".equals(str_linkType)) {
                                    int idx = str_linkType.indexOf(':');
                                    String nsLink = xf.getURIForPrefix(str_linkType.substring(0, idx), false);
                                    qnLinkType = new QName(nsLink, str_linkType.substring(idx + 1));
                                }
                                String str_startingNode = xpath.evaluateString("@startingNode");
                                if (str_startingNode == null)
                                    str_startingNode = "";
                                logger.append("\nStarting Node: " + str_startingNode);

                                QName qnStartingNode = null;
                                // @startingNode is parsed the same way; when it is absent the Link
                                // iterator expands every root tree.
                                if (!"".equals(str_startingNode)) {
                                    int idx = str_startingNode.indexOf(':');
                                    String nsLink = xf.getURIForPrefix(str_startingNode.substring(0, idx), false);
                                    qnStartingNode = new QName(nsLink, str_startingNode.substring(idx + 1));
                                }

                                String dimensionFilterScenario = xpath.evaluateString("@dimensionFilterScenario");
                                if (dimensionFilterScenario == null)
                                    dimensionFilterScenario = "";
                                logger.append("\nDimension Filter Scenario: " + dimensionFilterScenario);

                                QName dimNameScenario = null;
                                // The literal "Nothing" marks that no scenario dimension is
                                // wanted; any other value is read as prefix:local and resolved on
                                // the instruction element.
                                if (!"Nothing".equals(dimensionFilterScenario)) {
                                    int idx = dimensionFilterScenario.indexOf(':');
                                    String ns = xf.getURIForPrefix(dimensionFilterScenario.substring(0, idx), false);
                                    dimNameScenario = new QName(ns, dimensionFilterScenario.substring(idx + 1));
                                }

                                String dimensionFilterSegment = xpath.evaluateString("@dimensionFilterSegment");
                                if (dimensionFilterSegment == null)
                                    dimensionFilterSegment = "";
                                logger.append("\nDimension Filter Segment: " + dimensionFilterSegment);

                                QName dimNameSegment = null;
                                if (!"Nothing".equals(dimensionFilterSegment)) {
                                    int idx = dimensionFilterSegment.indexOf(':');
                                    String ns = xf.getURIForPrefix(dimensionFilterSegment.substring(0, idx), false);
                                    dimNameSegment = new QName(ns, dimensionFilterSegment.substring(idx + 1));
                                }

                                // Select evaluates @expression against the instance or the current
                                // fact and expands the template once per selected node, publishing
                                // that node as XBRL_Node; each node counts as a fact for
                                // skipEmptyLines.
                                if ("Select".equals(iterator)) {
                                    XdmNode contextNode = null;
                                    // Namespaces declared on the instruction are made visible to
                                    // the expression only while it is evaluated; they are removed
                                    // again before iterating.
                                    addDefinedNamespaces(xf);
                                    XdmValue nodeset;
                                    try {

                                        // An empty or missing contextNode defaults to the
                                        // instance, matching XBRLIf and XBRLEval.
                                        if ("Instance".equals(inExpressionContextNode)
                                                || "".equals(inExpressionContextNode))
                                            nodeset = instance.evaluateList(expression);
                                        else if ("Fact".equals(inExpressionContextNode))
                                            nodeset = currentFact.getXPath().evaluateList(expression);
                                        else if ("This".equals(inExpressionContextNode)) {
                                            logger.append("\nContext node \"This\" cannot be used in a Select template type. Valid values are \"Instance\" or \"Fact\"");
                                            throw new TransformerException(logger.toString());
                                        } else {
                                            logger.append("\nUnrecognized contextNode value ");
                                            logger.append(inExpressionContextNode);
                                            logger.append(" while evaluating a expression in XBRLIf element");
                                            throw new TransformerException(logger.toString());
                                        }
                                    } catch (RuntimeException e) {
                                        logger.append(documentException(e));
                                        throw new TransformerException(logger.toString());
                                    }
                                    removeDefinedNamespaces(xf);
                                    XdmSequenceIterator itNodes = nodeset.iterator();
                                    while (itNodes.hasNext()) {
                                        // The cast means the expression must select nodes; an
                                        // atomic result raises a ClassCastException here.
                                        contextNode = (XdmNode) itNodes.next();
                                        cacheVariables.put(sXBRL_NODE, contextNode);
                                        updateHasNext(itNodes.hasNext());
                                        mainProcessResult.factsAdded++;
                                        ProcessResult processResult = new ProcessResult();
                                        // Each iteration expands a fresh clone because process
                                        // empties and rewrites the children it is given.
                                        XMLDocumentImpl newDocument = document.clone();
                                        process(
                                                newDocument.getDocumentElement().getChildren(),
                                                uriTemplate,
                                                companyKey,
                                                currentNode,
                                                new LinkedList<XBRLFacetFilter>(filters),
                                                depthLevelLimit,
                                                processResult);
                                        mainProcessResult.content.addAll(processResult.content);
                                        mainProcessResult.factsAdded += processResult.factsAdded;
                                    }
                                } else if ("Dates".equals(iterator)) {
                                    // Dates expands the template once per date step of the company
                                    // that has at least one context; the first context supplies
                                    // both the period text and XBRL_Node.
                                    for (Iterator<String> itDates = ie.getDateStepIterator(companyKey); itDates
                                            .hasNext();) {
                                        String key = itDates.next();
                                        List<XBRLContext> ctx = ie.getVectorForKey(companyKey, key);
                                        if (ctx.size() > 0) {
                                            XBRLContext context = ctx.get(0);
                                            String str_date_step = InstanceExplorer.getStringOfPeriod(context
                                                    .getPeriod());
                                            cacheVariables.put(sXBRL_CurrentDateStep, str_date_step);
                                            cacheVariables.put(sXBRL_NODE, context.getDocument());
                                            updateHasNext(itDates.hasNext());
                                            ProcessResult processResult = new ProcessResult();
                                            XMLDocumentImpl newDocument = document.clone();
                                            process(
                                                    newDocument.getDocumentElement().getChildren(),
                                                    uriTemplate,
                                                    companyKey,
                                                    currentNode,
                                                    new LinkedList<XBRLFacetFilter>(filters),
                                                    depthLevelLimit,
                                                    processResult);
                                            mainProcessResult.content.addAll(processResult.content);
                                            mainProcessResult.factsAdded += processResult.factsAdded;
                                        }
                                    }
                                } else if ("Link".equals(iterator)) {
                                    // Tree roots are cached per DTS container and then per link
                                    // type and role, so they are computed once for each
                                    // combination.
                                    Map<LinkTypeAndRole, Collection<XBRLTreeRoot>> cache = cacheWalkers.get(instance
                                            .getContainer());
                                    if (cache == null) {
                                        cache = new HashMap<LinkTypeAndRole, Collection<XBRLTreeRoot>>();
                                        cacheWalkers.put(instance.getContainer(), cache);
                                    }
                                    LinkTypeAndRole ltr = new LinkTypeAndRole();
                                    ltr.linkType = qnLinkType;
                                    ltr.role = role;
                                    Collection<XBRLTreeRoot> cr = cache.get(ltr);
                                    if (cr == null) {
                                        cr = new DTSExplorer(instance.getContainer()).getRoots(ltr.role, ltr.linkType);
                                        cache.put(ltr, cr);
                                    }

                                    for (Iterator<XBRLTreeRoot> itWalk = cr.iterator(); itWalk.hasNext();) {
                                        XBRLTreeNode treeNode = itWalk.next();

                                        // A root is expanded directly when no starting node was
                                        // given or the root's own concept has the requested QName;
                                        // otherwise its descendants are searched and the first
                                        // match is expanded instead.
                                        if (qnStartingNode == null
                                                || ((treeNode.getNode() instanceof XMLElementDefinition) && ((XMLElementDefinition) treeNode
                                                        .getNode()).getQName().equals(qnStartingNode))) {
                                            // Both the root and the parent variables get the first
                                            // label of the tree root in the preferred languages.
                                            cacheVariables.put(sXBRL_TreeRootNode, treeNode.getLabel(lang.iterator())
                                                    .iterator().next());
                                            cacheVariables.put(sXBRL_TreeParentNode, treeNode.getLabel(lang.iterator())
                                                    .iterator().next());
                                            updateConceptVars(treeNode.getNode());
                                            updateHasNext(itWalk.hasNext());
                                            ProcessResult processResult = new ProcessResult();
                                            XMLDocumentImpl newDocument = document.clone();
                                            process(
                                                    newDocument.getDocumentElement().getChildren(),
                                                    uriTemplate,
                                                    companyKey,
                                                    treeNode,
                                                    new LinkedList<XBRLFacetFilter>(filters),
                                                    depthLevel.intValue() + globalDepthLevel,
                                                    processResult);
                                            // With skipEmptyLines, a tree whose expansion used no
                                            // facts is dropped, and its output is not added.
                                            if (skipEmptyLines && processResult.factsAdded == 0)
                                                continue;
                                            mainProcessResult.content.addAll(processResult.content);
                                            mainProcessResult.factsAdded += processResult.factsAdded;
                                        } else {
                                            // Searches the whole subtree below this root, depth
                                            // first, for the starting concept.
                                            XBRLTreeNode tNode = recurseFindNode(treeNode, qnStartingNode);
                                            if (tNode != null) {
                                                cacheVariables.put(sXBRL_TreeRootNode,
                                                        tNode.getLabel(lang.iterator()).iterator().next());
                                                cacheVariables.put(sXBRL_TreeParentNode,
                                                        tNode.getLabel(lang.iterator()).iterator().next());
                                                cacheVariables.put(sXBRL_TreeCurrentNode,
                                                        tNode.getLabel(lang.iterator()).iterator().next());
                                                updateConceptVars(tNode.getNode());
                                                updateHasNext(itWalk.hasNext());
                                                ProcessResult processResult = new ProcessResult();
                                                XMLDocumentImpl newDocument = document.clone();
                                                process(
                                                        newDocument.getDocumentElement().getChildren(),
                                                        uriTemplate,
                                                        companyKey,
                                                        tNode,
                                                        new LinkedList<XBRLFacetFilter>(filters),
                                                        depthLevel.intValue() + globalDepthLevel,
                                                        processResult);
                                                if (skipEmptyLines && processResult.factsAdded == 0)
                                                    continue;
                                                mainProcessResult.content.addAll(processResult.content);
                                                mainProcessResult.factsAdded += processResult.factsAdded;
                                            }
                                        }
                                    }
                                }

                                else if ("Children".equals(iterator)) {

                                    // A negative limit means unlimited; otherwise children are
                                    // expanded only while globalDepthLevel is below the limit.
                                    // With limit 2 the levels 0 and 1 expand, and a Children
                                    // nested at level 2 produces nothing.
                                    if (depthLevelLimit.intValue() < 0
                                            || (depthLevelLimit.intValue() >= 0
                                                    && globalDepthLevel < depthLevelLimit.intValue())) {
                                        // The level is raised before the children are expanded so
                                        // nested Children see the deeper level, and it is lowered
                                        // again after the loop.
                                        globalDepthLevel++;
                                        cacheVariables.put(sXBRL_DepthLevel, String.valueOf(globalDepthLevel));
                                        // Children needs a tree node from an enclosing Link or
                                        // Children expansion; at top level it is null and the
                                        // expansion fails.
                                        if (currentNode == null) {
                                            logger.append("\nInside iterator Children, the parent node is null.\nMost likely the iterator is not inside another Link iterator.");
                                            throw new TransformerException(logger.toString());
                                        }
                                        cacheVariables.put(sXBRL_TreeParentNode, currentNode.getLabel(lang.iterator())
                                                .iterator().next());
                                        XBRLTreeNode[] children = currentNode.getChildren();
                                        int cnt = 0;
                                        // ChildNumber is zero based, while HasNext is computed
                                        // after incrementing: with three children the counters are
                                        // 0, 1, 2 and HasNext is true, true, false.
                                        for (XBRLTreeNode child : children) {
                                            cacheVariables.put(sXBRL_TreeCurrentNode, child.getLabel(lang.iterator())
                                                    .iterator().next());
                                            cacheVariables.put(sXBRL_ChildNumber, String.valueOf(cnt));
                                            updateConceptVars(child.getNode());
                                            ProcessResult processResult = new ProcessResult();
                                            XMLDocumentImpl newDocument = document.clone();
                                            cnt++;
                                            updateHasNext(cnt < children.length);
                                            process(
                                                    newDocument.getDocumentElement().getChildren(),
                                                    uriTemplate,
                                                    companyKey,
                                                    child,
                                                    new LinkedList<XBRLFacetFilter>(filters),
                                                    depthLevelLimit,
                                                    processResult);
                                            // Same skipEmptyLines rule as for Link: a child whose
                                            // expansion used no facts contributes nothing.
                                            if (!(skipEmptyLines && processResult.factsAdded == 0)) {
                                                mainProcessResult.content.addAll(processResult.content);
                                                mainProcessResult.factsAdded += processResult.factsAdded;
                                            }
                                        }
                                        globalDepthLevel--;
                                        cacheVariables.put(sXBRL_DepthLevel, String.valueOf(globalDepthLevel));
                                    }
                                }

                                else if ("Facts".equals(iterator)) {
                                    // Facts needs the tree node of an enclosing Link or Children
                                    // to know which concept to look up.
                                    if (currentNode == null) {
                                        logger.append("\nInside iterator Facts, the parent node is null.\nMost likely the iterator is not inside another Link or Children iterator.");
                                        throw new TransformerException(logger.toString());
                                    }
                                    XMLFragment concept = currentNode.getNode();
                                    List<XBRLFact> selectedFacts = new LinkedList<XBRLFact>();
                                    // Only item concepts produce fact rows; tuple concepts and
                                    // other node kinds produce no output here.
                                    if (concept instanceof XBRLItem) {
                                        // One context filter is added to this level's filter list
                                        // and has its context swapped for each context, so the
                                        // list grows by a single entry however many contexts there
                                        // are.
                                        XBRLContextFilter contextFilter = new XBRLContextFilter(null, null);
                                        filters.add(contextFilter);
                                        // For each date step, facts of the concept from every
                                        // context in that step that pass all filters are gathered
                                        // and then expanded; selectedFacts is cleared per step so
                                        // steps do not mix.
                                        for (Iterator<String> itDates = ie.getDateStepIterator(companyKey); itDates
                                                .hasNext();) {
                                            String key = itDates.next();
                                            List<XBRLContext> ctx = ie.getVectorForKey(companyKey, key);
                                            selectedFacts.clear();
                                            for (Iterator<XBRLContext> itContexts = ctx.iterator(); itContexts
                                                    .hasNext();) {
                                                XBRLContext context = itContexts.next();
                                                contextFilter.setContext(context);
                                                XBRLPeriod period = context.getPeriod();
                                                String str_date_step = InstanceExplorer.getStringOfPeriod(period);
                                                cacheVariables.put(sXBRL_CurrentDateStep, str_date_step);

                                                for (Iterator<XBRLFactItem> it = instance.getInstanceRootNode()
                                                        .getItems((XBRLItem) concept); it.hasNext();) {
                                                    XBRLFactItem nextFact = it.next();
                                                    boolean passesAllFilters = true;
                                                    // The filter loop stops at the first filter that
                                                    // rejects the fact.
                                                    for (Iterator<XBRLFacetFilter> itFilters = filters.iterator(); passesAllFilters
                                                            && itFilters
                                                                    .hasNext();) {
                                                        XBRLFacetFilter filter = itFilters.next();
                                                        passesAllFilters = passesAllFilters
                                                                && filter.matches(nextFact, getFilterContext());
                                                    }
                                                    if (passesAllFilters) {
                                                        selectedFacts.add(nextFact);
                                                    }
                                                }
                                            }
                                            // A date step with no matching fact still yields one
                                            // expansion, with an empty XBRL_FactValue and fact
                                            // variables reset, so templates can print a blank cell
                                            // for it.
                                            if (selectedFacts.size() == 0) {
                                                cacheVariables.put(sXBRL_FactValue, "");
                                                updateFactVars(null);
                                                ProcessResult processResult = new ProcessResult();
                                                XMLDocumentImpl newDocument = document.clone();
                                                process(
                                                        newDocument.getDocumentElement().getChildren(),
                                                        uriTemplate,
                                                        companyKey,
                                                        currentNode,
                                                        new LinkedList<XBRLFacetFilter>(filters),
                                                        depthLevel.intValue() + globalDepthLevel,
                                                        processResult);
                                                mainProcessResult.content.addAll(processResult.content);
                                                mainProcessResult.factsAdded += processResult.factsAdded;
                                                updateHasNext(false);
                                            } else {
                                                for (Iterator<XBRLFact> itFact = selectedFacts.iterator(); itFact
                                                        .hasNext();) {
                                                    // Each selected fact counts toward factsAdded, which
                                                    // is what lets skipEmptyLines keep rows that show at
                                                    // least one fact.
                                                    mainProcessResult.factsAdded++;
                                                    XBRLFactItem fact = (XBRLFactItem) itFact.next();
                                                    // XBRL_FactValue is formatted with the divisor and
                                                    // pattern configured for the concept, falling back
                                                    // to the defaults.
                                                    setFactValue(fact, ((XBRLItem) concept).getQName());
                                                    updateFactVars(fact);
                                                    // The fact becomes the context for
                                                    // contextNode="Fact" expressions inside the nested
                                                    // expansion.
                                                    currentFact = fact;
                                                    updateHasNext(itFact.hasNext());
                                                    ProcessResult processResult = new ProcessResult();
                                                    XMLDocumentImpl newDocument = document.clone();
                                                    process(
                                                            newDocument.getDocumentElement().getChildren(),
                                                            uriTemplate,
                                                            companyKey,
                                                            currentNode,
                                                            new LinkedList<XBRLFacetFilter>(filters),
                                                            depthLevel.intValue() + globalDepthLevel,
                                                            processResult);
                                                    mainProcessResult.content.addAll(processResult.content);
                                                    mainProcessResult.factsAdded += processResult.factsAdded;
                                                }
                                            }
                                        }
                                    } else if (concept instanceof XBRLTuple) {
                                        // tuples are not processed
                                    }
                                } else if ("DimMembers".equals(iterator)) {
                                    // DimMembers uses the concept of the current tree node; it
                                    // needs an enclosing tree iterator the same way Facts does.
                                    XMLFragment concept = currentNode.getNode();

                                    // When neither a scenario nor a segment dimension is named,
                                    // the template is expanded once with no extra filter.
                                    if ("Nothing".equals(dimensionFilterScenario)
                                            && "Nothing".equals(dimensionFilterSegment)) {
                                        ProcessResult processResult = new ProcessResult();
                                        XMLDocumentImpl newDocument = document.clone();
                                        process(
                                                newDocument.getDocumentElement().getChildren(),
                                                uriTemplate,
                                                companyKey,
                                                currentNode,
                                                new LinkedList<XBRLFacetFilter>(filters),
                                                depthLevel.intValue() + globalDepthLevel,
                                                processResult);
                                        mainProcessResult.content.addAll(processResult.content);
                                        mainProcessResult.factsAdded += processResult.factsAdded;
                                    }
                                    // For a scenario dimension, each explicit member of that
                                    // dimension found in the primary item's valid scenario
                                    // combinations gives one expansion with the member's label as
                                    // XBRL_TreeCurrentDimNode.
                                    if (!"Nothing".equals(dimensionFilterScenario)) {

                                        XDTInfosetConsumer xc = getTransformer().getXDTInfosetConsumer(
                                                concept.getContainer());

                                        XDTDimensionalPrimaryItem xdPrim = xc.getPrimaryItem(((XBRLItem) concept)
                                                .getQName());
                                        for (Iterator<XDTValidCombinationSet> itVCS = xdPrim.getScenarioCombinations()
                                                .iterator(); itVCS.hasNext();) {
                                            XDTValidCombinationSet vcs = itVCS.next();
                                            for (Iterator<XDTCombinationItemHead> itHeads = vcs.iterator(); itHeads
                                                    .hasNext();) {
                                                XDTCombinationItemHead head = itHeads.next();

                                                if (head.getDimensionName().equals(dimNameScenario)
                                                        && (head instanceof XDTCombinationItemExplicit)) {
                                                    XDTCombinationItemExplicit head2 = (XDTCombinationItemExplicit) head;
                                                    QName value = head2.getValue();
                                                    XBRLRoleType rl = xc.getXdt()
                                                            .getContainer()
                                                            .getStaticRoleTypeByURI(
                                                                    "http://www.xbrl.org/2003/role/label");
                                                    // The tree node is built only to look up the member
                                                    // concept's label under the standard label role.
                                                    XBRLTreeNode treeNode = new XBRLTreeNode(null, xc.getXdt()
                                                            .getContainer().getConcept(value), null, rl, null);
                                                    cacheVariables.put(sXBRL_TreeCurrentDimNode,
                                                            treeNode.getLabel(lang.iterator()).iterator().next());
                                                    // The nested expansion gets a copy including this
                                                    // member's filter; removing it afterwards keeps
                                                    // members of later iterations from accumulating
                                                    // filters.
                                                    XBRLExplicitDimensionScenarioFilter dim = new XBRLExplicitDimensionScenarioFilter(
                                                            null, dimNameScenario, value);
                                                    filters.add(dim);
                                                    updateHasNext(itHeads.hasNext());
                                                    ProcessResult processResult = new ProcessResult();
                                                    XMLDocumentImpl newDocument = document.clone();
                                                    process(
                                                            newDocument.getDocumentElement().getChildren(),
                                                            uriTemplate,
                                                            companyKey,
                                                            currentNode,
                                                            new LinkedList<XBRLFacetFilter>(filters),
                                                            depthLevel.intValue() + globalDepthLevel,
                                                            processResult);
                                                    mainProcessResult.content.addAll(processResult.content);
                                                    mainProcessResult.factsAdded += processResult.factsAdded;
                                                    filters.remove(dim);
                                                }

                                            }
                                        }
                                    }

                                    // Segment dimensions are handled like scenario dimensions,
                                    // using the segment combinations and a segment filter.
                                    if (!"Nothing".equals(dimensionFilterSegment)) {
                                        XDTInfosetConsumer xc = getTransformer().getXDTInfosetConsumer(
                                                concept.getContainer());
                                        XDTDimensionalPrimaryItem xdPrim = xc.getPrimaryItem(((XBRLItem) concept)
                                                .getQName());
                                        for (Iterator<XDTValidCombinationSet> itVCS = xdPrim.getSegmentCombinations()
                                                .iterator(); itVCS.hasNext();) {
                                            XDTValidCombinationSet vcs = itVCS.next();
                                            for (Iterator<XDTCombinationItemHead> itHeads = vcs.iterator(); itHeads
                                                    .hasNext();) {
                                                XDTCombinationItemHead head = itHeads.next();
                                                if (head.getDimensionName().equals(dimNameSegment)
                                                        && (head instanceof XDTCombinationItemExplicit)) {
                                                    XDTCombinationItemExplicit head2 = (XDTCombinationItemExplicit) head;
                                                    QName value = head2.getValue();
                                                    XBRLTreeNode treeNode = new XBRLTreeNode(null,
                                                            xc.getXdt().getContainer().getConcept(value), null, xc
                                                                    .getXdt().getContainer()
                                                                    .getStaticRoleTypeByURI(
                                                                            "http://www.xbrl.org/2003/role/label"),
                                                            null);
                                                    cacheVariables.put(sXBRL_TreeCurrentDimNode,
                                                            treeNode.getLabel(lang.iterator()).iterator().next());
                                                    XBRLExplicitDimensionSegmentFilter dim = new XBRLExplicitDimensionSegmentFilter(
                                                            null, dimNameSegment, value);
                                                    filters.add(dim);
                                                    updateHasNext(itHeads.hasNext());
                                                    ProcessResult processResult = new ProcessResult();
                                                    XMLDocumentImpl newDocument = document.clone();
                                                    process(
                                                            newDocument.getDocumentElement().getChildren(),
                                                            uriTemplate,
                                                            companyKey,
                                                            currentNode,
                                                            new LinkedList<XBRLFacetFilter>(filters),
                                                            depthLevel.intValue() + globalDepthLevel,
                                                            processResult);
                                                    mainProcessResult.content.addAll(processResult.content);
                                                    mainProcessResult.factsAdded += processResult.factsAdded;
                                                    filters.remove(dim);
                                                }
                                            }
                                        }
                                    }

                                } else if ("Footnotes".equals(iterator)) {
                                    // Footnotes gathers the distinct notes of all fact note lists
                                    // (duplicates detected with contains), sorts them with
                                    // InstanceExplorer.notesOrderer and expands the template once
                                    // per note.
                                    List<Note> notes = new LinkedList<Note>();
                                    for (Iterator<VNotes> itNotes = ie.getVNotes(); itNotes.hasNext();) {
                                        VNotes vNotes = itNotes.next();
                                        for (Iterator<Note> itNote = vNotes.iterator(); itNote.hasNext();) {
                                            Note note = itNote.next();
                                            if (!notes.contains(note))
                                                notes.add(note);
                                        }
                                    }
                                    Collections.sort(notes, InstanceExplorer.notesOrderer);
                                    for (Iterator<Note> itNote = notes.iterator(); itNote.hasNext();) {
                                        Note note = itNote.next();
                                        String nodeName = "";
                                        StringBuilder sb = new StringBuilder();
                                        // Note content is the concatenated text of the note's
                                        // elements; when that text is empty, the plain string
                                        // value of the note resource is used.
                                        for (Iterator<XMLFragment> itNoteElems = note.getRes().getElements(); itNoteElems
                                                .hasNext();) {
                                            XMLFragment xfNoteElem = itNoteElems.next();
                                            sb.append(xfNoteElem.toString());
                                        }
                                        nodeName = sb.toString();
                                        if ("".equals(nodeName))
                                            nodeName = note.getRes().getStringValue();
                                        // XBRL_NoteNumber carries the number already given to the
                                        // note, which updateFactVars assigns when the note's fact
                                        // is rendered.
                                        cacheVariables.put(sXBRL_NoteNumber, String.valueOf(note.getNumber()));
                                        cacheVariables.put(sXBRL_NoteContent, nodeName);
                                        updateHasNext(itNote.hasNext());

                                        ProcessResult processResult = new ProcessResult();
                                        XMLDocumentImpl newDocument = document.clone();
                                        process(
                                                newDocument.getDocumentElement().getChildren(),
                                                uriTemplate,
                                                companyKey,
                                                currentNode,
                                                new LinkedList<XBRLFacetFilter>(filters),
                                                depthLevel.intValue() + globalDepthLevel,
                                                processResult);
                                        mainProcessResult.content.addAll(processResult.content);
                                        mainProcessResult.factsAdded += processResult.factsAdded;
                                    }

                                } else {
                                    // A missing or unrecognized iterator expands the template
                                    // exactly once with the current node and filters.
                                    ProcessResult processResult = new ProcessResult();
                                    XMLDocumentImpl newDocument = document.clone();
                                    process(
                                            newDocument.getDocumentElement().getChildren(),
                                            uriTemplate,
                                            companyKey,
                                            currentNode,
                                            new LinkedList<XBRLFacetFilter>(filters),
                                            depthLevel.intValue() + globalDepthLevel,
                                            processResult);
                                    mainProcessResult.content.addAll(processResult.content);
                                    mainProcessResult.factsAdded += processResult.factsAdded;
                                }
                            } catch (RuntimeException e) {
                                logger.append(documentException(e));
                                throw new TransformerException(logger.toString(), e);
                            } catch (SaxonApiException e) {
                                logger.append(documentException(e));
                                throw new TransformerException(logger.toString(), e);
                            }

                        } else if ("XBRLIf".equals(name)) {
                            StringBuilder logger = new StringBuilder();
                            logger.append("Processing XBRLIf:");

                            // The XBRLIf expression has variables replaced before evaluation, so
                            // values such as "true()" from XBRL_HasNext become part of the XPath.
                            String expression = xpath.evaluateString("@expression");
                            if (expression == null)
                                expression = "";
                            expression = replaceVars(expression);

                            XdmNode contextNode = null;
                            String inExpressionContextNode = xpath.evaluateString("@contextNode");
                            if (inExpressionContextNode == null)
                                inExpressionContextNode = "";
                            addDefinedNamespaces(xf);
                            Boolean ares;
                            if ("Instance".equals(inExpressionContextNode) || "".equals(inExpressionContextNode))
                                ares = instance.getInstanceRootNode().getXPath().evaluateBoolean(expression);
                            else if ("Fact".equals(inExpressionContextNode))
                                ares = currentFact.getXPath().evaluateBoolean(expression);
                            else if ("This".equals(inExpressionContextNode))
                                ares = xpath.evaluateBoolean(expression);
                            else {
                                throw new TransformerException("Unrecognized contextNode value "
                                        + inExpressionContextNode + " while evaluating a expression in XBRLIf element");
                            }
                            removeDefinedNamespaces(xf);
                            if (ares) {
                                // Only the XBRLThen or XBRLElse child is looked up, using the res
                                // prefix; a missing branch produces no output.
                                XdmItem thenEl = xpath.evaluateNode("res:XBRLThen");
                                if (thenEl != null) {
                                    ProcessResult processResult = new ProcessResult();
                                    // The branch's children are expanded within the current
                                    // template, so relative @template paths inside still resolve
                                    // against uriDTStemplate.
                                    process(
                                            ((XMLFragment) thenEl.getUnderlyingValue()).getChildren(),
                                            uriDTStemplate,
                                            companyKey,
                                            currentNode,
                                            new LinkedList<XBRLFacetFilter>(filters),
                                            depthLevelLimit,
                                            processResult);
                                    mainProcessResult.content.addAll(processResult.content);
                                    mainProcessResult.factsAdded += processResult.factsAdded;
                                }
                            } else {
                                XdmItem elseEl = xpath.evaluateNode("res:XBRLElse");
                                if (elseEl != null) {
                                    ProcessResult processResult = new ProcessResult();
                                    process(
                                            ((XMLFragment) elseEl.getUnderlyingValue()).getChildren(),
                                            uriDTStemplate,
                                            companyKey,
                                            currentNode,
                                            new LinkedList<XBRLFacetFilter>(filters),
                                            depthLevelLimit,
                                            processResult);
                                    mainProcessResult.content.addAll(processResult.content);
                                    mainProcessResult.factsAdded += processResult.factsAdded;
                                }
                            }
                        } else if ("XBRLEval".equals(name)) {
                            // XBRLEval evaluates @expression as a string and emits the result as a
                            // text node, with variables replaced both before evaluation and in the
                            // result.
                            StringBuilder logger = new StringBuilder();
                            logger.append("Processing XBRLEval:");
                            String expression = xpath.evaluateString("@expression");
                            if (expression == null)
                                expression = "";
                            logger.append("\nExpression before variable replacements:" + expression);
                            expression = replaceVars(expression);
                            logger.append("\nExpression after variable replacements:" + expression);
                            String inExpressionContextNode = xpath.evaluateString("@contextNode");
                            if (inExpressionContextNode == null)
                                inExpressionContextNode = "";
                            logger.append("\nContext Node:" + inExpressionContextNode);
                            XdmNode contextNode = null;
                            addDefinedNamespaces(xf);
                            String result_;
                            if ("Instance".equals(inExpressionContextNode) || "".equals(inExpressionContextNode))
                                result_ = instance.getInstanceRootNode().getXPath().evaluateString(expression);
                            else if ("Fact".equals(inExpressionContextNode))
                                result_ = currentFact.getXPath().evaluateString(expression);
                            else if ("This".equals(inExpressionContextNode))
                                result_ = xpath.evaluateString(expression);
                            else {
                                throw new TransformerException("Unrecognized contextNode value "
                                        + inExpressionContextNode + " while evaluating a expression in XBRLIf element");
                            }
                            if (result_ == null)
                                result_ = "";
                            removeDefinedNamespaces(xf);
                            // Replacing again lets a result that contains $names or starts with
                            // "expr:" be expanded once more; an empty result produces no node.
                            result_ = replaceVars(result_);
                            if (result_.length() > 0) {
                                TextImpl newText = new TextImpl(result_);
                                mainProcessResult.content.add(newText);
                            }
                        } else
                            throw new TransformerException("Invalid element found");

                        xpath.clear();

                    } else {
                        // A plain output element has every live attribute rewritten with variables
                        // replaced, so attributes such as class or href can carry $names.
                        AttributeCollectionImpl attrib = (AttributeCollectionImpl) xf.getAttributeList();
                        for (int j = 0; j < attrib.getLength(); j++) {
                            if (!attrib.isDeleted(j)) {
                                String valattr = replaceVars(attrib.getValue(j));
                                xf.addAttribute(new QName(attrib.getURI(j), attrib.getLocalName(j)), valattr);
                            }
                        }
                        ProcessResult processResult = new ProcessResult();
                        process(
                                xf.getChildren(),
                                uriDTStemplate,
                                companyKey,
                                currentNode,
                                new LinkedList<XBRLFacetFilter>(filters),
                                depthLevelLimit,
                                processResult);
                        // The expanded children replace the element's original children, and the
                        // element itself is added to the output.
                        xf.setChildrenClone(null, processResult.content);
                        mainProcessResult.content.add(xf);
                        mainProcessResult.factsAdded += processResult.factsAdded;
                    }
                } else if (ni instanceof TextImpl) {
                    // Text nodes have variables replaced in place; text that becomes empty is
                    // dropped from the output.
                    String result = replaceVars(((TextImpl) ni).getStringValue());
                    if (result.length() > 0) {
                        ((TextImpl) ni).replaceStringValue(result);
                        mainProcessResult.content.add(ni);
                    }
                } else if (ni instanceof CommentImpl) {
                    mainProcessResult.content.add(ni);
                } else {
                    // Any other node kind, processing instructions included, stops the expansion
                    // with an error.
                    throw new TransformerException("Unknown element type");
                }
                // The node is removed only after it has been handled, so the loop ends once every
                // node is consumed.
                list.remove(ni);
            }
        } catch (XBRLSerializationException e) {
            throw new TransformerException("XBRLSerializationException during process", e);
        } catch (MalformedURLException e) {
            throw new TransformerException("MalformedURLException during process", e);
        } catch (IOException e) {
            throw new TransformerException("IOException during process", e);
        }
    }

    /**
     * Depth-first, preorder search of the node's descendants (not the node itself) for the first
     * element definition with the given QName; returns null when none matches.
     */
    private XBRLTreeNode recurseFindNode(XBRLTreeNode currentNode, QName qnStartingNode) {
        XBRLTreeNode[] children = currentNode.getChildren();
        for (int i = 0; i < children.length; i++) {
            if ((children[i].getNode() instanceof XMLElementDefinition)
                    && ((XMLElementDefinition) children[i].getNode()).getQName().equals(qnStartingNode)) {
                return children[i];
            } else {
                XBRLTreeNode tNode = recurseFindNode(children[i], qnStartingNode);
                if (tNode != null)
                    return tNode;
            }
        }
        return null;
    }

    /**
     * Builds a message with the exception's class name and message, followed by each non-null
     * message along its cause chain; causes are listed only when the top-level message is
     * non-null.
     */
    private String documentException(Exception e) {
        StringBuilder logger = new StringBuilder("\n\nException ");
        logger.append(e.getClass().getCanonicalName());
        logger.append("\n");
        String eMsg = e.getLocalizedMessage();
        if (eMsg != null) {
            logger.append(eMsg);
            for (Throwable t2 = e.getCause(); t2 != null; t2 = t2.getCause()) {
                String t2Msg = t2.getLocalizedMessage();
                if (t2Msg != null) {
                    logger.append("\n");
                    logger.append(t2Msg);
                }
            }
        }
        return logger.toString();
    }

    /**
     * Undoes addDefinedNamespaces by deleting, by namespace URI, each binding declared on the
     * element.
     */
    private void removeDefinedNamespaces(XMLFragment xf) {
        NamespaceBinding[] nss = xf.getNamespaceList();
        if (nss != null) {
            for (int i = 0; i < nss.length; i++) {
                localNS.delNamespace(nss[i].getURI());
            }
        }
    }

    /**
     * Binds every prefix declared on the element in localNS, making them visible to the XPath
     * evaluated through it.
     */
    private void addDefinedNamespaces(XMLFragment xf) {
        NamespaceBinding[] nss = xf.getNamespaceList();
        if (nss != null) {
            for (int i = 0; i < nss.length; i++) {
                localNS.addNamespace(nss[i].getPrefix(), nss[i].getURI());
            }
        }
    }

    /**
     * Stored as XPath function calls so that after substitution an expression like "$XBRL_HasNext"
     * reads "true()" and stays valid XPath.
     */
    private void updateHasNext(boolean value) {
        cacheVariables.put(sXBRL_HasNext, value ? "true()" : "false()");
    }

    /**
     * Publishes whether the concept is abstract and whether the XDT consumer knows it as a primary
     * item. For a node that is not an element definition, only the abstract flag is reset and
     * XBRL_HasDimensions keeps its previous value.
     */
    private void updateConceptVars(XMLFragment xf) {
        if (xf instanceof XMLElementDefinition) {
            cacheVariables.put(sXBRL_TreeCurrentNodeIsAbstract,
                    ((XMLElementDefinition) xf).isAbstract() ? "true()" : "false()");
            XDTInfosetConsumer xdtConsumer = getTransformer().getXDTInfosetConsumer(xf.getContainer());
            if (xdtConsumer != null) {
                XDTDimensionalPrimaryItem prim = xdtConsumer.getPrimaryItem(((XMLElementDefinition) xf).getQName());
                cacheVariables.put(sXBRL_HasDimensions, prim != null ? "true()" : "false()");
            } else {
                cacheVariables.put(sXBRL_HasDimensions, "false()");
            }
        } else {
            cacheVariables.put(sXBRL_TreeCurrentNodeIsAbstract, "false()");
        }
    }

    /**
     * Publishes the fact's footnote number and QName. Notes still numbered -1 receive the next
     * value of notesCounter; when a fact has several notes, the last one's number ends up in
     * XBRL_NoteNumber. Without a fact or notes, the number is "-1".
     */
    private void updateFactVars(XMLFragment xf) {
        if (xf instanceof XBRLFact) {
            VNotes vn = ie.getFactNotes((XBRLFact) xf);
            if (vn != null) {
                Iterator<Note> it = vn.iterator();
                if (!it.hasNext())
                    cacheVariables.put(sXBRL_NoteNumber, "-1");
                else {
                    for (; it.hasNext();) {
                        Note note = it.next();
                        if (note != null) {
                            if (note.getNumber() == -1) {
                                notesCounter++;
                                note.setNumber(notesCounter);
                            }
                            cacheVariables.put(sXBRL_NoteNumber, String.valueOf(note.getNumber()));
                        }
                    }
                }
            } else
                cacheVariables.put(sXBRL_NoteNumber, "-1");
            QName qn = ((XBRLFact) xf).getElementDefinition().getQName();
            // Written as an XPath constructor call, so for namespace "n" and local name "Assets"
            // the variable reads QName("n","Assets") and can be pasted into an expression.
            cacheVariables.put(sXBRL_FactQName, "QName(\"" + qn.getNamespaceURI() + "\",\"" + qn.getLocalPart() + "\")");
        } else {
            cacheVariables.put(sXBRL_NoteNumber, "-1");
            cacheVariables.put(sXBRL_FactQName, "");
        }
    }

    /**
     * Formats a numeric fact: the decimal or fraction value is divided by the concept's divisor,
     * else the default, and formatted with the concept's pattern, else the default. With 2500000,
     * divisor 1000 and the default pattern the result is "2,500.00". Non-numeric facts use their
     * string value; other kinds leave XBRL_FactValue unchanged.
     */
    private void setFactValue(XBRLFactItem fact, QName qnConcept) throws XBRLSerializationException {
        if (fact instanceof XBRLFactNumeric) {
            XBRLFactNumeric numFact = (XBRLFactNumeric) fact;
            double dVal;
            if (numFact.isNumber())
                dVal = numFact.getBigDecimal().doubleValue();
            else
                dVal = numFact.getFractionValue();
            Double doubDivBy = htDivideBy.get(qnConcept);
            if (doubDivBy == null) {
                doubDivBy = divideNumericValuesBy.doubleValue();
            }
            dVal = dVal / doubDivBy.doubleValue();
            DecimalFormat format = htFormats.get(qnConcept);
            if (format == null)
                format = defaultDecimalFormat;
            cacheVariables.put(sXBRL_FactValue, format.format(dVal));
        } else if (fact instanceof XBRLFactNonNumeric) {
            cacheVariables.put(sXBRL_FactValue, fact.getStringValue());
        }
    }

    private String replaceVars(String expression) {
        // This acts as a preprocessor for Saxon evaluator
        if (expression.contains("$") || expression.startsWith("expr:")) {
            // Substitution runs before the expr: check, so variable values can form part of the
            // evaluated expression.
            expression = replaceVarNamesWithValues(expression);
            // Text starting with "expr:" has the prefix removed and the rest evaluated as XPath on
            // the instance root; "expr:string($XBRL_NumberOfPeriods)" with the count 4 yields "4".
            if (expression.startsWith("expr:"))
                expression = instance.getInstanceRootNode().getXPath().evaluateString(expression.substring(5));
            if (expression == null)
                expression = "";

            return expression;
        }
        return expression;
    }

    /**
     * Replaces each $name with its stored value. A name starts with a letter or underscore and
     * goes on with letters, digits or underscores. Unknown names and NodeInfo values stay as
     * $name, and the scan moves past that dollar sign; after a replacement the scan resumes at the
     * same position, so text within the value is examined too. "$XBRL_DepthLevel+1" with depth "2"
     * becomes "2+1".
     */
    private String replaceVarNamesWithValues(String expression) {
        int i = 0;
        while (true) {
            i = expression.indexOf('$', i);
            if (i < 0)
                break;
            int j = i + 1;
            while (j < expression.length()
                    && ((j == i + 1 && Character.isLetter(expression.charAt(j))) || (expression.charAt(j) == '_') || (j > i + 1 && Character
                            .isLetterOrDigit(expression.charAt(j)))
                    || (expression.charAt(j) == '_')))
                j++;
            String alabel = expression.substring(i + 1, j);
            Object aval = cacheVariables.get(alabel);
            if (aval instanceof NodeInfo)
                aval = null;
            String val = (aval == null) ? "$" + alabel : aval.toString();
            StringBuilder sbExpression = new StringBuilder();
            sbExpression.append(expression.substring(0, i));
            sbExpression.append(val);
            sbExpression.append(expression.substring(j));
            expression = sbExpression.toString();
            if (aval == null)
                i++;
        }
        return expression;
    }

    /**
     * The handler is its own result object, so state from earlier documents persists in its
     * fields.
     */
    public XBRLTransformationResult createNewResult(DTSContainer dts) {
        // every call to createNewResult will return this instance
        return this;
    }

    public void endOfDocument() {
    }

    /**
     * Configuration is read only when a file was set; without one, sendToResult has no root
     * template.
     */
    public void init() throws DataTargetConfigurationFileException {
        if (uriConfigFile != null)
            readConfigFile();
    }

    /**
     * Loads the report schema from the classpath or, failing that, from its URI, then parses the
     * configuration with strict validation against it. It clears template and variable caches,
     * resolves the root template against the configuration's base URI and reads constants,
     * divisors, number formats and languages.
     */
    private void readConfigFile() throws DataTargetConfigurationFileException {

        Processor processorSchema = XMLTools.newProcessor(true);
        processorSchema.getSchemaManager().setSchemaURIResolver(new XBRLSchemaURIResolver(null));
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null)
            cl = ClassLoader.getSystemClassLoader();
        // The schema is looked up at the classpath root under this exact resource name.
        InputStream is = cl.getResourceAsStream("HTMLReport.xsd");

        if (is == null) {
            System.err
                    .println("WARNING! the schema for HTMLReport.xsd couldn't be found as a resource. The official URL will be used instead");
            try {
                java.net.URL url = java.net.URI.create(HTMLReportSchemaURI).toURL();
                is = url.openStream();
            } catch (MalformedURLException e) {
                throw new DataTargetConfigurationFileException("MalformedURLException is", e);
            } catch (IOException e) {
                throw new DataTargetConfigurationFileException("IOException is", e);
            }
        }
        Source reconciliationSchema = new StreamSource(is);
        // The fixed system id makes relative references inside the schema resolve the same way
        // whether it came from the classpath or the network.
        reconciliationSchema.setSystemId(HTMLReportSchemaURI);

        try {
            processorSchema.getSchemaManager().load(reconciliationSchema);
        } catch (SaxonApiException e) {
            throw new DataTargetConfigurationFileException("Schema error in HTMLReport schema " + HTMLReportSchemaURI
                    + "", e);
        } finally {
            // The schema stream is closed whether loading succeeds or fails.
            XMLTools.closeSource(reconciliationSchema);
        }

        Source sourceConfigFile = null;
        try {
            sourceConfigFile = new StreamSource(uriConfigFile.toURL().openStream());
            sourceConfigFile.setSystemId(uriConfigFile.toURL().toExternalForm());
            SchemaValidator sv = processorSchema.getSchemaManager().newSchemaValidator();
            // Strict validation rejects a configuration whose elements the schema does not
            // declare, and it also types the @concept attributes read below.
            sv.setLax(false);

            DocumentBuilder db = XMLTools.newDocumentBuilder(processorSchema, TreeModel.LINKED_TREE, sv);
            XdmNode xdmnode = db.build(sourceConfigFile);
            NodeInfo ni = xdmnode.getUnderlyingNode();
            if (ni instanceof DocumentImpl) {
                XMLTools.removeLineNumbering((DocumentImpl) ni);
            }
            // Clearing variables drops XBRL_NumberOfPeriods as well, so processContexts must run
            // after init for that value to exist.
            cacheTemplates.clear();
            cacheVariables.clear();

            XPathCompiler xpath = processorSchema.newXPathCompiler();
            xpath.importSchemaNamespace(HTMLHandlerNamespaceContext.htmlReportConsNs);
            ((IndependentContext) xpath.getUnderlyingStaticContext()).setNamespaceResolver(localNS);
            // Resolving against the element's base URI makes a relative template path relative to
            // the configuration file.
            XPathSelector template = xpath
                    .compile(
                            "resolve-uri(/conf:report/conf:template,base-uri(/conf:report/conf:template))")
                    .load();
            template.setContextItem(xdmnode);
            XdmItem val = template.evaluateSingle();
            String templateURI = val.getStringValue();

            uriOfRootTemplate = new URI(templateURI);

            // Compiled once and reused for each constant by changing the context item.
            XPathSelector constantName = xpath.compile("@name").load();

            XPathSelector constants = xpath.compile("/conf:report/conf:constant").load();
            constants.setContextItem(xdmnode);
            for (XdmSequenceIterator itValue = constants.evaluate().iterator(); itValue.hasNext();) {
                XdmNode nodeConstant = (XdmNode) itValue.next();
                constantName.setContextItem(nodeConstant);
                XdmItem item = constantName.evaluateSingle();
                String conName = item.getStringValue();
                // The constant value is the element's atomized typed value as a string, stored
                // under its @name.
                String conValue = nodeConstant.getUnderlyingNode().atomize().getStringValue();
                cacheVariables.put(conName, conValue);
            }

            XPathSelector divideNumericValuesBy = xpath
                    .compile("/conf:report/conf:defaultDivideNumericValuesBy").load();
            divideNumericValuesBy.setContextItem(xdmnode);
            val = divideNumericValuesBy.evaluateSingle();
            String str_divideNumericValuesBy = "";
            if (val != null)
                str_divideNumericValuesBy = val.getStringValue();
            // An absent or empty element leaves the default divisor of 1.0 in place.
            if (!"".equals(str_divideNumericValuesBy)) {
                this.divideNumericValuesBy = new Double(str_divideNumericValuesBy);
            }

            XPathSelector divideBy = xpath.compile("/conf:report/conf:divideNumericValuesBy").load();
            divideBy.setContextItem(xdmnode);
            // Each entry's text is the divisor, keyed by the QName held in its @concept attribute;
            // entries without that attribute are ignored.
            for (XdmSequenceIterator iterator = divideBy.evaluate().iterator(); iterator.hasNext();) {
                XdmNode n = (XdmNode) iterator.next();
                Double doubleVal = new Double(n.getStringValue());
                // attribute node test (kind 2) on the attribute axis (2)
                NameTest test = new NameTest(2, "", "concept", n.getUnderlyingNode().getNamePool());
                NodeInfo attrNode = n.getUnderlyingNode().iterateAxis((byte) 2, test).next();
                if (attrNode != null) {
                    // The cast relies on schema validation having typed @concept as a QName.
                    QNameValue atomize = (QNameValue) attrNode.atomize();
                    QName qn = new QName(atomize.getNamespaceURI(), atomize.getLocalName(), atomize.getPrefix());
                    htDivideBy.put(qn, doubleVal);
                }
            }

            XPathSelector decimalFormatPattern = xpath.compile("/conf:report/conf:formatPattern").load();
            decimalFormatPattern.setContextItem(xdmnode);
            val = decimalFormatPattern.evaluateSingle();
            if (val != null) {
                // The configured pattern replaces the built-in default for every concept without
                // its own format.
                defaultDecimalFormat = new DecimalFormat(val.getStringValue());
            }

            XPathSelector formats = xpath.compile("/conf:report/conf:format").load();
            formats.setContextItem(xdmnode);
            // Per-concept patterns are keyed by @concept the same way as the per-concept divisors.
            for (XdmSequenceIterator iterator = formats.evaluate().iterator(); iterator.hasNext();) {
                XdmNode n = (XdmNode) iterator.next();
                String conceptFormat = n.getStringValue();
                // attribute node test (kind 2) on the attribute axis (2)
                NameTest test = new NameTest(2, "", "concept", n.getUnderlyingNode().getNamePool());
                NodeInfo attrNode = n.getUnderlyingNode().iterateAxis((byte) 2, test).next();
                if (attrNode != null) {
                    QNameValue atomize = (QNameValue) attrNode.atomize();
                    QName qn = new QName(atomize.getNamespaceURI(), atomize.getLocalName(), atomize.getPrefix());
                    DecimalFormat fmt = new DecimalFormat(conceptFormat);
                    htFormats.put(qn, fmt);
                }
            }

            XPathSelector defaultLang = xpath.compile("/conf:report/conf:langs").load();
            defaultLang.setContextItem(xdmnode);
            val = defaultLang.evaluateSingle();
            // Defaults to "en"; the value is split on commas without trimming, so "en, fr" yields
            // "en" and " fr". Tokens are appended to the existing list, which is not cleared
            // first.
            String str_langs = "en";
            if (val != null && !"".equals(val.getStringValue()))
                str_langs = val.getStringValue();
            StringTokenizer st = new StringTokenizer(str_langs, ",");
            while (st.hasMoreTokens()) {
                lang.add(st.nextToken());
            }
        } catch (XPathException e) {
            throw new DataTargetConfigurationFileException("XPathException ", e);
        } catch (MalformedURLException e) {
            throw new DataTargetConfigurationFileException("MalformedURLException ", e);
        } catch (IOException e) {
            throw new DataTargetConfigurationFileException("IOException ", e);
        } catch (URISyntaxException e) {
            throw new DataTargetConfigurationFileException("URISyntaxException ", e);
        } catch (SaxonApiException e) {
            throw new DataTargetConfigurationFileException("SaxonApiException ", e);
        } finally {
            XMLTools.closeSource(sourceConfigFile);
        }
    }

    /**
     * After the base class processes the contexts, the single company's number of date steps is
     * stored as XBRL_NumberOfPeriods.
     */
    public void processContexts(Iterator<XBRLContext> itCtxs) {
        super.processContexts(itCtxs);
        Iterator<CompanyKey> itCk = ie.getCompanyKeys();
        while (itCk.hasNext()) {
            CompanyKey companyKey = itCk.next();
            // A further key after the current one means several companies, which stops processing
            // with an InternalError.
            if (itCk.hasNext())
                throw new InternalError(
                        "The report contains information for more than a single company.\nThis is not supported");
            try {
                String strPeriods = String.valueOf(ie.getDateStepNumKeys(companyKey));
                cacheVariables.put(sXBRL_NumberOfPeriods, strPeriods);
            } catch (InstanceExplorerRuntimeException e) {
                throw new InternalError("Unknown code for period ???");

            }

        }
    }

    public void setConfigFile(URI configFile) {
        uriConfigFile = configFile;
    }

    public URI getConfigFile() {
        return uriConfigFile;
    }

    /**
     * The instance is stored before the base class runs; localNS then falls back to the instance
     * root's namespaces and becomes the instance XPath's namespace context, so template prefixes
     * and instance prefixes both resolve.
     */
    public void startOfDocument(XBRLInstance xi) throws FactHandlerException {
        instance = xi;
        super.startOfDocument(xi);
        localNS.setFallBackNamespaceContext(xi.getInstanceRootNode().getXPathNamespaceContext());
        XPathOnXMLFragment xpath = xi.getInstanceRootNode().getXPath();
        xpath.setNamespaceContext(localNS);
    }

    public Iterator<String> getLangs() {
        return lang.iterator();
    }

    /**
     * Replaces the language list in place, keeping the same list object.
     */
    public void setLangs(Collection<String> langs) {
        if (lang == null)
            lang = new LinkedList<String>();
        lang.clear();
        lang.addAll(langs);
    }

    /**
     * Lets XPath reach the variables directly: only names without a namespace are looked up, and
     * the raw stored object, such as the node under XBRL_Node, is returned.
     */
    public Object resolveVariable(QName qname) {

        if ("".equals(qname.getNamespaceURI()))
            return cacheVariables.get(qname.getLocalPart());
        return null;
    }

    /**
     * Output is available only as a stream through sendToResult; this handler has no result
     * object.
     */
    public Object getResult() throws TransformerException {
        throw new TransformerException(
                "Cannot obtain the result of an HTMLReportHandler as an object. Use sendToResult(Result) instead");
    }

    public void showNewLangsAddedMessage() {
        // noop
    }

    /**
     * Fixed values: setEoyMonth ignores its argument, so these two always report 0 and 11.
     */
    public int getBoyMonth() {
        return 0;
    }

    public int getEoyMonth() {
        return 11;
    }

    public void setEoyMonth(int eoyMonth) {
        // noop
    }

    public int askUserNewEoyMonth() {
        throw new UnsupportedOperationException("This operation cannot be implemented for the HTMLReportHandler");
    }

    /**
     * Facts are always shown with their own sign, since no sign modifier is applied here.
     */
    public boolean isNegated(XBRLFactItem fact) {
        // this handler does not care whether an item has a sign-modifier
        return false;
    }

    public QName getDefaultUnit() {
        throw new UnsupportedOperationException(
                "Every numeric fact MUST have a unit in the mapping configuration file. The default MUST never apply.");
    }

    /**
     * Wraps the collected top-level nodes in one document: each element is passed to
     * setDocumentElement in order, comments and processing instructions are added, and text nodes
     * at this level are left out.
     */
    private XdmNode listNodesToXdmNode(Processor processor, List<NodeInfo> list) {
        XMLDocumentImpl result = new XMLDocumentImpl(processor.getUnderlyingConfiguration());
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof XMLFragment)
                result.setDocumentElement((XMLFragment) obj);
            else {
                if (obj instanceof CommentImpl)
                    result.addComment((CommentImpl) obj);
                else if (obj instanceof ProcInstImpl)
                    result.addProcessingInstruction((ProcInstImpl) obj);
            }
        }
        return result.getXdmNode();
    }
}
