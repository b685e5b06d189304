/*
 * Runs each variation listed in a conformance-suite index file through the XBRL validator and
 * writes the outcomes as an XHTML report. main parses the options, loads the index with Saxon and
 * resolves each testcase URI. For each variation it picks the entry file, loads that variation's
 * parameters into a shared parameter resolver, then loads and validates a fresh DTSContainer and
 * compares the outcome with the expected result element. Outcomes are added as table rows to a
 * JDOM page built up front, and the pass, fail and skip counters feed a summary table before the
 * page is written to a file or to standard output. The jdom* helpers copy Saxon nodes into JDOM
 * content, and fixWrongNamespaces moves that copied markup into the XHTML namespace.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationReportToStringSerializer;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class read SEC Conformance suite file and execute validation on all files listed in the conformance suite. The output
 * is in XHTML format
 */
public class LaunchEFMConformanceSuiteXHTML {

  /**
   * Namespace given to every element of the generated report, and the target namespace used by
   * fixWrongNamespaces.
   */
  private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";

  /**
   * Namespace of the testcase documents. It is bound to prefix "e" in the XPath compiler, and the
   * result-node check and fixWrongNamespaces also test for it.
   */
  private static final String EdgarNS = "http://edgar/2009/conformance";

  /**
   * Ends the JVM with status -1, so it never returns; code that runs after a usage() call can
   * assume the checked condition held.
   */
  public static void usage() {
    System.out
        .println("Usage: LaunchEFMConformanceSuite "
+ "{-f {Conformance suite file}} [-m] "
+ "[-x {exclusion pattern}] " + "[-o {Output file}] "
            + "[-t {test number,[test number]}] " + "[-p {propname=propvalue[,propname=propvalue]}] "
            + "[-d {DEBUG_LEVEL}]\n" + "DEBUG LEVEL can be OFF,TRACE,..., default is OFF");
    System.exit(-1);
  }

  /**
   * main forces this logger to Level.ALL; it carries the memory and timing lines and the total run
   * time.
   */
  private static final Logger log = LogManager.getLogger(LaunchEFMConformanceSuiteXHTML.class);

  /**
   * Transform an XdmValue containing nodes into a collection of jdom elements.
   */
  public static Collection<?> jdomNodeSet(XdmValue descriptionNodes) {
    return jdomNodeSet(descriptionNodes.iterator());
  }

  /**
   * Transform an Iterator in returned by {@link XdmValue#iterator()} method containing nodes to a Collection of jdom elements.
   */
  public static Collection<?> jdomNodeSet(XdmSequenceIterator iter) {
    // A Vector keeps the source nodes in document order. Null conversions are skipped, so the
    // result holds only Element and Text objects.
    Vector<Object> vEl = new Vector<Object>();
    while (iter.hasNext()) {
      // The cast assumes every item is a node; an atomic value in the sequence would throw
      // ClassCastException.
      XdmNode node = (XdmNode) iter.next();
      Object o = jdomNode(node);
      if (o != null)
        vEl.add(o);
    }
    return vEl;
  }

  /**
   * Only elements and text are converted. Any other node kind returns null and is left out of the
   * collection built by jdomNodeSet.
   */
  public static Object jdomNode(XdmNode node) {
    if (node.getNodeKind() == XdmNodeKind.ELEMENT)
      return jdomElement(node);
    else if (node.getNodeKind() == XdmNodeKind.TEXT)
      return jdomText(node);
    else
      return null;
  }

  private static Element jdomElement(XdmNode node) {
    // The copy keeps the source prefix and namespace URI, so copied content keeps its qualified
    // name.
    Element newEl = new Element(node.getNodeName().getLocalName(), node.getNodeName().getPrefix(), node.getNodeName()
        .getNamespaceURI());
    AxisIterator ai = node.getUnderlyingNode().iterateAxis((byte) 8); // namespace axis
    // Walks all namespaces in scope on the source node, inherited ones included, and redeclares
    // them on the copy.
    NodeInfo ni = ai.next();
    while (ni != null) {
      Object nsObj = (Object) ni;
      if (nsObj instanceof NamespaceNode) {
        NamespaceNode currentNs = (NamespaceNode) nsObj;
        String prefix = currentNs.getLocalPart();
        String uri = currentNs.getStringValue();
        // The reserved xml binding is skipped because it is always in scope and needs no
        // declaration.
        if ("xml".equals(prefix) && "http://www.w3.org/XML/1998/namespace".equals(uri)) {
          ni = ai.next();
          continue;
        }
        // The QName only carries a prefix and a URI; its local part is left empty.
        QName qNs = new QName(prefix, uri, "");
        Namespace ns = jdomNamespace(qNs);
        // The element's own namespace is already carried by the element itself, so only other
        // bindings become additional declarations.
        if (!newEl.getNamespace().equals(ns))
          newEl.addNamespaceDeclaration(ns);
      } else {
        // Any item on the namespace axis that is not a NamespaceNode stops the whole conversion.
        throw new RuntimeException("Internal error. Unknown returned object type");
      }
      ni = ai.next();
    }

    XdmSequenceIterator atIter = node.axisIterator(Axis.ATTRIBUTE);
    while (atIter.hasNext()) {
      XdmNode atNode = (XdmNode) atIter.next();
      Attribute at = jdomAttribute(atNode);
      newEl.setAttribute(at);
    }

    // Children are converted recursively through jdomNodeSet, so comments and processing
    // instructions inside the subtree are dropped.
    newEl.addContent(jdomNodeSet(node.axisIterator(Axis.CHILD)));
    return newEl;
  }

  /**
   * Reads the prefix and URI from the underlying Saxon node; attribute copies take their namespace
   * from this.
   */
  private static Namespace jdomNamespace(XdmNode nsNode) {
    String prefix = nsNode.getUnderlyingNode().getPrefix();
    String uri = nsNode.getUnderlyingNode().getURI();
    return jdomNamespace(new QName(prefix, uri, ""));
  }

  /**
   * Transform a {@link QName} into {@link Namespace}
   */
  private static Namespace jdomNamespace(QName qName) {
    return Namespace.getNamespace(qName.getPrefix(), qName.getNamespaceURI());
  }

  private static Attribute jdomAttribute(XdmNode atNode) {
    Attribute newAt = null;
    try {
      // Takes the string value of the first item of the attribute's typed value.
      String value = atNode.getTypedValue().getUnderlyingValue().head().getStringValue();
      newAt = new Attribute(atNode.getNodeName().getLocalName(), value, jdomNamespace(atNode));
    } catch (XPathException e) {
      // On either failure the stack trace is printed and the method returns null.
      e.printStackTrace();
    } catch (SaxonApiException e) {
      e.printStackTrace();
    }
    return newAt;
  }

  private static Text jdomText(XdmNode textNode) {
    Text text = new Text(textNode.getStringValue());
    return text;
  }

  /**
   * Transform a string containing HTML into a Collection containing JDOM elements
   * 
   * @throws JDOMException
   */
  public static Collection<?> textToJDomNodes(String string) throws JDOMException {
    Vector<Object> col = new Vector<Object>();
    SAXBuilder sxb = new SAXBuilder();
    try {
      // A synthetic <doc> root lets a fragment with several top-level nodes, or plain text, parse
      // as one well-formed document; only the root's content is returned.
      Document doc = sxb.build(new StringReader("<doc>" + string + "</doc>"));
      Element docElement = doc.getRootElement();
      Iterator<?> iter = docElement.getContent().iterator();
      while (iter.hasNext()) {
        Object o = iter.next();
        if (o instanceof Element) {
          Element oel = (Element) o;
          // Each node is cloned so it has no parent and can be added to another element, because
          // JDOM refuses content that still belongs to a parent.
          col.add(oel.clone());
        } else if (o instanceof Text) {
          Text oel = (Text) o;
          col.add(oel.clone());
        } else if (o instanceof Comment) {
          Comment oel = (Comment) o;
          col.add(oel.clone());
        } else if (o instanceof ProcessingInstruction) {
          ProcessingInstruction oel = (ProcessingInstruction) o;
          col.add(oel.clone());
        } else if (o instanceof CDATA) {
          CDATA oel = (CDATA) o;
          col.add(oel.clone());
        } else if (o instanceof EntityRef) {
          EntityRef oel = (EntityRef) o;
          col.add(oel.clone());
        }
      }
    } catch (JDOMException e) {
      // Parse errors go to the caller, where main falls back to plain text. I/O errors are only
      // printed, and whatever was collected so far is returned.
      throw e;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return col;
  }

  /**
   * testNumber counts executed variations and countSkiped counts skipped ones, so testNumber +
   * countSkiped + 1 is the 1-based position of the current variation across all testcases. This is
   * the number that -t selects and the report shows.
   */
  public static void main(String[] args) {
    try {
      String confSuiteFile = null;
      String excludePatterns = null;
      String debugLevel = "OFF";
      String outputFile = null;
      boolean bShowMemoryUsage = false;
      Properties dtsProps = new Properties();

      int countError = 0;
      int countOk = 0;
      int countSkiped = 0;
      int testNumber = 0;
      HashSet<Integer> hsIncludedTests = null;

      // Options are read left to right. Each option that takes a value checks that one more
      // argument exists and moves i onto it, so a repeated option overrides the earlier one,
      // except -t, whose numbers add up in a single set.
      for (int i = 0; i < args.length; i++) {
        if ("-f".equals(args[i])) {
          if (args.length <= i + 1)
            usage();
          confSuiteFile = args[++i];
        } else if ("-m".equals(args[i])) {
          bShowMemoryUsage = true;
        } else if ("-x".equals(args[i])) {
          if (args.length <= i + 1)
            usage();
          excludePatterns = args[++i];
        } else if ("-o".equals(args[i])) {
          if (args.length <= i + 1)
            usage();
          outputFile = args[++i];
        } else if ("-p".equals(args[i])) {
          if (args.length <= i + 1)
            usage();
          // Clearing here means only the last -p list survives.
          dtsProps.clear();
          // readProperties returns the index of the last argument it consumed, and the loop's i++
          // then moves to the next option.
          i = readProperties(++i, args, dtsProps);
        } else if ("-t".equals(args[i])) {
          if (args.length <= i + 1)
            usage();
          if (hsIncludedTests == null)
            hsIncludedTests = new HashSet<Integer>();
          // readList may consume several arguments. For example "-t 3,4 7" adds 3, 4 and 7, and
          // stops at the first argument that is not numeric.
          i = readList(++i, false, args, hsIncludedTests);
        } else if ("-d".equals(args[i])) {
          if (args.length <= i + 1)
            usage();
          debugLevel = args[++i];
        } else {
          usage();
        }
      }

      // The level is forced no matter what -d says; -d reaches the validator only through the
      // log-level property below.
      LogUtils.setLevel(log, Level.ALL);

      dtsProps.put("http://www.reportingstandard.com/properties/log-level", debugLevel);

      // One resolver instance is shared by all variations. It is cleared and refilled before each
      // validation, so the variations must run one after another.
      EFMConformanceParameterResolver parameterResolver = new EFMConformanceParameterResolver();

      // The validation processors run in the listed order.
      dtsProps.setProperty("http://www.reportingstandard.com/properties/processors-sequence",
          "XBRL21Core,XBRLDimensions,UTR,EFM");
      dtsProps.put("http://www.reportingstandard.com/properties/efm-parameter-resolver", parameterResolver);

      // This is checked after parsing so that -f can appear anywhere on the command line.
      if (confSuiteFile == null)
        usage();

      Processor xproc = XMLTools.newProcessor(false);
      XPathCompiler xpc = xproc.newXPathCompiler();
      xpc.declareNamespace("e", EdgarNS);
      DocumentBuilder builder = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
      XdmNode xbrl = builder.build(new java.io.File(confSuiteFile));

      // The whole page is built in memory and serialized only after every variation has run.
      Document page = new Document();
      page.setDocType(new DocType("html", "-//W3C//DTD XHTML 1.0 Strict//EN",
          "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));

      Element html = new Element("html", XHTMLNS);
      page.addContent(html);
      Element head = new Element("head", XHTMLNS);
      html.addContent(head);
      Element title = new Element("title", XHTMLNS);
      title.setText("Compliance report with the XBRL Conformance suite");
      head.addContent(title);

      Element style = new Element("style", XHTMLNS);
      head.addContent(style);
      Attribute styleType = new Attribute("type", "text/css");
      style.setAttribute(styleType);
      // The testOK and testFail classes mark the pass and fail cells set further down.
      style.setText("td.testOK { background: lightgreen; }\n" + "td.testFail { background: red; }");

      Element body = new Element("body", XHTMLNS);
      html.addContent(body);
      Element pageH2 = new Element("h2", XHTMLNS);
      pageH2.setText("Compliance report with the XBRL Conformance suite");
      body.addContent(pageH2);
      Date d = new Date(System.currentTimeMillis());
      // The pattern prints an ISO-style timestamp with milliseconds and a numeric zone offset.
      SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

      Element header3 = new Element("h3", XHTMLNS);
      header3.setText("Date executed: " + dtf.format(d));
      body.addContent(header3);

      Element outTable = new Element("table", XHTMLNS);
      Attribute border1 = new Attribute("border", "1");
      outTable.setAttribute(border1);
      body.addContent(outTable);

      // Resolves each testcases/testcase/@uri against the base URI of its own element, which
      // yields one absolute URI string per testcase.
      XPathSelector xps = xpc.compile("for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))").load();
      xps.setContextItem(xbrl);

      // Every expression is compiled once and loaded into a fresh selector each time it is used.
      // The relative ones are evaluated with a variation, parameter or result node as context.
      XPathExecutable execSelExecName = xpc.compile("/e:testcase/e:name");
      XPathExecutable execSelExecDesc = xpc.compile("/e:testcase/e:description/*");
      XPathExecutable execSelVariation = xpc.compile("/e:testcase/e:variation");
      XPathExecutable execSelId = xpc.compile("@id");
      XPathExecutable execSelDescText = xpc.compile("e:description/text()");
      XPathExecutable execSelNameText = xpc.compile("e:name/text()");
      // The data child marked readMeFirst is preferred; the alternative below takes every data
      // child and is used only when this one gives nothing.
      XPathExecutable execSelFirstFile = xpc
          .compile("for $i in e:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))");
      XPathExecutable execSelFirstFileAlt = xpc.compile("for $i in e:data/* return resolve-uri($i,base-uri($i))");
      XPathExecutable execSelResult = xpc.compile("e:result/*");
      XPathExecutable execSelParameters = xpc.compile("e:data/e:parameter");
      XPathExecutable execSelpName = xpc.compile("data(@name)");
      XPathExecutable execSelpDatatype = xpc.compile("data(@datatype)");
      XPathExecutable execSelpValue = xpc.compile("data(@value)");
      XPathExecutable execSeverity = xpc.compile("@severity");
      XPathExecutable execErrNum = xpc.compile("@num");

      Iterator<XdmItem> iter = xps.iterator();
      // Start time for the total execution time logged at the end.
      long now = System.currentTimeMillis();
      while (iter.hasNext()) {
        XdmItem item = iter.next();
        String strURI = item.getStringValue();
        URI uri = new URI(strURI);
        // Setting the system id keeps the testcase's base URI, so relative data paths inside it
        // resolve against its own location.
        StreamSource fstc = new StreamSource(uri.toURL().openStream());
        fstc.setSystemId(strURI);
        DocumentBuilder builder2 = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
        XdmNode testcases = builder2.build(fstc);

        XPathSelector selExecName = execSelExecName.load();
        selExecName.setContextItem(testcases);

        // When the testcase has no name, the header cell is left empty.
        XdmItem testcaseNameItem = selExecName.evaluateSingle();
        String testcaseName1 = "";
        if (testcaseNameItem != null) {
          testcaseName1 = testcaseNameItem.getStringValue();
        }

        Element tr01 = new Element("tr", XHTMLNS);
        outTable.addContent(tr01);
        Element td01 = new Element("td", XHTMLNS);
        tr01.addContent(td01);
        td01.setAttribute("style", "background: darkgreen; color: white;");
        td01.setText(testcaseName1);

        XPathSelector selExecDesc = execSelExecDesc.load();
        selExecDesc.setContextItem(testcases);

        XdmValue valueDesc = selExecDesc.evaluate();

        // A description row appears only when the description has element children; a text-only
        // description adds no row here.
        if (valueDesc != null && valueDesc.size() > 0) {
          Element tr0101 = new Element("tr", XHTMLNS);
          outTable.addContent(tr0101);

          Element td0101 = new Element("td", XHTMLNS);
          tr0101.addContent(td0101);
          td0101.setAttribute("style", "background: lightblue; color: black;");

          // The copied nodes are moved into the XHTML namespace so they display as HTML.
          Collection<?> col = jdomNodeSet(valueDesc);
          for (Object o3 : col)
            if (o3 instanceof Element)
              fixWrongNamespaces((Element) o3);
          td0101.addContent(col);

        }

        XPathSelector selVariation = execSelVariation.load();
        selVariation.setContextItem(testcases);

        // Each variation gets one outer row holding a nested table with three rows: a header (id,
        // position, description, name), the outcome cells, and the entry file path.
        Iterator<XdmItem> iterVars = selVariation.iterator();
        while (iterVars.hasNext()) {
          Element tr02 = new Element("tr", XHTMLNS);
          outTable.addContent(tr02);
          Element td02 = new Element("td", XHTMLNS);
          tr02.addContent(td02);

          Element table02 = new Element("table", XHTMLNS);
          td02.addContent(table02);
          Attribute at02 = new Attribute("border", "1");
          table02.setAttribute(at02);
          Attribute at03 = new Attribute("width", "100%");
          table02.setAttribute(at03);

          Element tr03 = new Element("tr", XHTMLNS);
          table02.addContent(tr03);

          XdmItem var = iterVars.next();
          XPathSelector selId = execSelId.load();
          selId.setContextItem(var);
          String id = "";
          XdmItem idItem = selId.evaluateSingle();
          if (idItem != null)
            id = idItem.getStringValue();

          XPathSelector selDescText = execSelDescText.load();
          selDescText.setContextItem(var);
          // Only the first text node child of e:description is used.
          String desc = selDescText.evaluateSingle().getStringValue();

          XPathSelector selNameText = execSelNameText.load();
          selNameText.setContextItem(var);
          String name = selNameText.evaluateSingle().getStringValue();

          Element td03 = new Element("td", XHTMLNS);
          tr03.addContent(td03);
          // The shown number is the variation's position. For example, after 4 executed and 2
          // skipped variations it shows 7.
          td03.setText("Id: " + id + " n\u00ba:" + (testNumber + countSkiped + 1) + " Description: " + desc);

          Element td04 = new Element("td", XHTMLNS);
          td04.setText("Name: " + name);
          tr03.addContent(td04);

          Element tr04 = new Element("tr", XHTMLNS);
          table02.addContent(tr04);

          XPathSelector selFirstFile = execSelFirstFile.load();
          selFirstFile.setContextItem(var);
          XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
          String varF = null;
          if (selFirstFileResult != null)
            varF = selFirstFileResult.getStringValue();

          // With no readMeFirst file, the variation must have exactly one data child. Otherwise
          // varF becomes empty and the problem is reported on standard error.
          if (varF == null || varF.trim().isEmpty()) {
            XPathSelector selFirstFileAlt = execSelFirstFileAlt.load();
            selFirstFileAlt.setContextItem(var);
            XdmValue lstX = selFirstFileAlt.evaluate();

            if (lstX.size() != 1) {
              System.err
                  .println("Test number: "
                    + testNumber
                    + " conformance suite error. Multiple files exist in the test case and none of them are marked as readMeFirst=true()");
              varF = "";
            } else {
              varF = lstX.itemAt(0).getStringValue();

            }

          }

          // A variation is skipped when its entry file matches the -x regular expression as a
          // whole string, or when -t was given and its position is not in the set. A skipped
          // variation still raises countSkiped, so positions keep advancing.
          if ((excludePatterns != null && varF.matches(excludePatterns))
              || (hsIncludedTests != null && !hsIncludedTests.contains(testNumber + countSkiped + 1))) {
            Element td05 = new Element("td", XHTMLNS);
            td05.setText("Execution excluded");
            tr04.addContent(td05);
            countSkiped++;
            continue;
          } else
            testNumber++;

          // Collects the detail text shown in the second outcome cell.
          StringBuffer result = new StringBuffer();

          boolean bError = false;
          boolean bInconsistencies = false;
          // -1 means no exception code was captured. The report checkers treat a non-negative
          // value as an error found without a report.
          int errNum = -1;

          DTSContainer dts = null;
          XBRLDocument doc = null;
          XBRLValidationReport report = null;
          long dtsCreationTime = 0;
          long dtsLoadingTime = 0;
          long dtsValidationTime = 0;

          try {

            if (bShowMemoryUsage) {
              long total = Runtime.getRuntime().totalMemory();
              long free = Runtime.getRuntime().freeMemory();
              log.info("Test number: " + (testNumber + countSkiped) + " Memory at 1: T=" + total + " F=" + free + " U="
                  + (total - free) + " L=\"" + varF + "\"");
            }

            XPathSelector selParameters = execSelParameters.load();
            selParameters.setContextItem(var);
            XdmValue allParameters = selParameters.evaluate();
            XdmSequenceIterator paramIter = allParameters.iterator();
            // Removes the parameters left over from the previous variation.
            parameterResolver.clear();

            // Derives the default testcase name from the file name: the text after the last '/' up
            // to the first '.', '-', 'n' or 'g' after it. For "dir/601gd.htm" the slash is at 3
            // and 'g' at 7 comes before '.' at 9, so the name is "601".
            int idx = varF.lastIndexOf('/');
            int idx2 = varF.indexOf('.', idx);
            if (idx2 < 0)
              idx2 = varF.length();
            int idx3 = varF.indexOf('-', idx);
            if (idx3 < 0)
              idx3 = varF.length();
            if (idx3 < idx2)
              idx2 = idx3;
            idx3 = varF.indexOf('n', idx);
            if (idx3 < 0)
              idx3 = varF.length();
            if (idx3 < idx2)
              idx2 = idx3;
            idx3 = varF.indexOf('g', idx);
            if (idx3 < 0)
              idx3 = varF.length();
            if (idx3 < idx2)
              idx2 = idx3;
            parameterResolver.setDefaultTestCaseName(varF.substring(idx + 1, idx2));

            // Each e:parameter gives a name, a datatype QName resolved against the parameter
            // node's namespaces, and a string value, which are registered in the resolver together
            // with the node.
            while (paramIter.hasNext()) {
              XdmNode nodeParam = (XdmNode) paramIter.next();

              XPathSelector selExecSelpName = execSelpName.load();
              XPathSelector selExecSelpDatatype = execSelpDatatype.load();
              XPathSelector selExecSelpValue = execSelpValue.load();

              selExecSelpName.setContextItem(nodeParam);
              String pName = selExecSelpName.evaluateSingle().getStringValue();

              selExecSelpDatatype.setContextItem(nodeParam);
              javax.xml.namespace.QName pType = XMLTools.javaxQName(selExecSelpDatatype.evaluateSingle()
                  .getStringValue(), nodeParam);

              selExecSelpValue.setContextItem(nodeParam);
              String pValue = selExecSelpValue.evaluateSingle().getStringValue();

              parameterResolver.addParameter(pName, pType, pValue, nodeParam);
            }

            // Each variation gets a new empty container built from the shared properties.
            URI uriF = new URI(varF);
            // The three time intervals cover container creation, loading and validation; they are
            // logged only with -m.
            long lap0 = System.currentTimeMillis();
            dts = DTSContainer.newEmptyContainer(dtsProps);
            long lap1 = System.currentTimeMillis();
            doc = dts.load(uriF);
            long lap2 = System.currentTimeMillis();
            report = dts.validate();
            long lap3 = System.currentTimeMillis();
            dtsCreationTime = (lap1 - lap0);
            dtsLoadingTime = (lap2 - lap1);
            dtsValidationTime = (lap3 - lap2);
            // Validation exceptions count as errors, and inconsistencies count as warnings.
            bError = report.getExceptionsCount() > 0 ? true : false;
            bInconsistencies = report.getInconsistenciesCount() > 0 ? true : false;
          } catch (XBRLRuntimeException e) {
            bError = true;
            result.append(" ");
            result.append(XBRLValidationException.documentException(e));
            result.append("\n");
            errNum = e.getCode();
          } catch (DTSDiscoveryException e) {
            bError = true;
            result.append(" ");
            result.append(XBRLValidationException.documentException(e));
            result.append("\n");
            errNum = e.getCode();
          } catch (LicenseVerificationException e) {
            // License and initialization failures end the whole run with status -1.
            e.printStackTrace();
            System.exit(-1);
          } catch (XBRLInitializationException e) {
            e.printStackTrace();
            System.exit(-1);
          } catch (NumberFormatException e) {
            // A number format failure inside the run is recorded as an error with code 9999.
            bError = true;
            result.append(" ");
            result.append(XBRLValidationException.documentException(e));
            result.append("\n");
            errNum = 9999;
          }

          // The expected outcome is the first child of e:result; when there is none, the variation
          // is expected to be valid.
          XPathSelector selResult = execSelResult.load();
          selResult.setContextItem(var);
          XdmNode resultNode = (XdmNode) selResult.evaluateSingle();
          if (resultNode == null) {
            String strRes = "valid";

            // When the file is expected to be valid, any error or inconsistency is a failure, and
            // the serialized report is added to the detail text.
            if ("valid".equalsIgnoreCase(strRes) && (bError || bInconsistencies)) {
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testFail");
              td05.setAttribute(at06);
              td05.setText("NOT PASS. Expected valid - result is invalid");
              tr04.addContent(td05);
              countError++;
              if (report != null) {
                XBRLValidationReportToStringSerializer serializer = new XBRLValidationReportToStringSerializer();
                report.serialize(serializer);
                result.append(serializer.getReportString());
              }
            } else if ("valid".equalsIgnoreCase(strRes) && !bError && !bInconsistencies) {
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testOK");
              td05.setAttribute(at06);
              td05.setText("OK. Expected valid - result is valid");
              tr04.addContent(td05);
              countOk++;
            } else {
              Element td05 = new Element("td", XHTMLNS);
              td05.setText("UNKNOWN. Expected " + strRes + " result is " + bError);
              tr04.addContent(td05);
              countError++;
            }
          } else if ("assert".equals(resultNode.getNodeName().getLocalName())
              && EdgarNS.equals(resultNode.getNodeName().getNamespaceURI())) {
            // An e:assert gives the expected severity in @severity and the expected code in @num.
            XPathSelector selSeverity = execSeverity.load();
            selSeverity.setContextItem(resultNode);
            String strRes = selSeverity.evaluateSingle().getStringValue();

            XPathSelector selErrNum = execErrNum.load();
            selErrNum.setContextItem(resultNode);

            int compareErrNum = Integer.parseInt(selErrNum.evaluateSingle().getStringValue());
            // An expected error passes whenever any error occurred; a matching code only changes
            // the message. For example, expected code 5 with codes 3 and 5 gives the first OK
            // text, while code 3 alone gives the second. Because of short-circuiting,
            // reportContainsError is called only when bError is true.
            if (("err".equalsIgnoreCase(strRes) && bError)
                && reportContainsError(report, compareErrNum, errNum, result)) {
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testOK");
              td05.setAttribute(at06);
              td05.setText("OK. Expected invalid - result is invalid");
              tr04.addContent(td05);

              countOk++;
            } else if ("err".equalsIgnoreCase(strRes) && bError) {
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testOK");
              td05.setAttribute(at06);
              td05.setText("OK. Expected error number " + compareErrNum
                  + " cannot be found, but errors was detected");
              tr04.addContent(td05);

              countOk++;
            } else if ("err".equalsIgnoreCase(strRes) && !bError) {
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testFail");
              td05.setAttribute(at06);
              td05.setText("NOT PASS. Expected invalid - result is valid");
              tr04.addContent(td05);

              countError++;
            } else if (("wrn".equalsIgnoreCase(strRes) && bInconsistencies)
                && reportContainsWarning(report, compareErrNum, errNum, result)) {
              // Warnings follow the same scheme as errors but use the inconsistency list, checked
              // through reportContainsWarning.
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testOK");
              td05.setAttribute(at06);
              td05.setText("OK. Expected warning - result is warnings generated");
              tr04.addContent(td05);

              countOk++;
            } else if ("wrn".equalsIgnoreCase(strRes) && bInconsistencies) {
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testOK");
              td05.setAttribute(at06);
              td05.setText("OK. Expected warning number " + compareErrNum
                  + " cannot be found, but warning was detected");
              tr04.addContent(td05);

              countOk++;
            } else if ("wrn".equalsIgnoreCase(strRes) && !bInconsistencies) {
              Element td05 = new Element("td", XHTMLNS);
              Attribute at06 = new Attribute("class", "testFail");
              td05.setAttribute(at06);
              td05.setText("NOT PASS. Expected warning - result is warning not generated");
              tr04.addContent(td05);

              countError++;
            } else {
              // Any other severity value is counted as a failure.
              Element td05 = new Element("td", XHTMLNS);
              td05.setText("UNKNOWN. Expected " + strRes + " result is " + bError);
              tr04.addContent(td05);

              countError++;
            }
          } else {
            // A result element that is not an e:assert in the testcase namespace is counted as a
            // failure.
            Element td05 = new Element("td", XHTMLNS);
            td05.setText("UNKNOWN node in conformance suite." + resultNode.getNodeName() + " validation result is "
                + bError);
            tr04.addContent(td05);

            countError++;
          }

          Element td06 = new Element("td", XHTMLNS);

          try {
            // The detail text is turned into HTML markup and parsed. If that markup is not
            // well-formed, the raw text is used instead.
            Collection<?> col = textToJDomNodes(TextTools.textToHTML(result.toString()));
            for (Object o3 : col)
              if (o3 instanceof Element)
                fixWrongNamespaces((Element) o3);
            td06.setContent(col);
          } catch (JDOMException e) {
            td06.setText(result.toString());
          }
          tr04.addContent(td06);

          Element tr05 = new Element("tr", XHTMLNS);
          table02.addContent(tr05);
          Element td07 = new Element("td", XHTMLNS);
          Attribute at07 = new Attribute("colspan", "2");
          td07.setAttribute(at07);
          // The full entry file path fills the last row across both columns.
          td07.setText(varF);
          tr05.addContent(td07);

          if (bShowMemoryUsage) {
            // Garbage collection runs first so that the used-memory figure reflects what survives
            // the variation.
            System.gc();
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            log.info("Test number: " + (testNumber + countSkiped) + " Memory at 2: T=" + total + " F=" + free + " U="
                + (total - free));
            log.info("DTS Creation time: " + TimeUtils.toTime(dtsCreationTime) + " DTS Loading time: "
                + TimeUtils.toTime(dtsLoadingTime) + " DTS Validation time: " + TimeUtils.toTime(dtsValidationTime));
          }

          // Releases the loaded model of each variation before the next one. Any Throwable is
          // caught, so a cleanup failure is only logged and the run goes on.
          try {
            if (doc != null)
              doc.clear();

            if (dts != null)
              dts.clear();

            if (report != null)
              report.clear();

          } catch (Throwable e) {
            log.error("Exception thrown during memory cleanup on test #" + (testNumber + countSkiped) + "!");
          }

          // Dropping the references lets the cleared objects be collected before the next
          // variation loads.
          doc = null;
          dts = null;
          report = null;
        }
      }

      // The summary table lists the failed, passed and skipped counts.
      Element table03 = new Element("table", XHTMLNS);
      body.addContent(table03);

      Element tr05 = new Element("tr", XHTMLNS);
      table03.addContent(tr05);
      Element td07 = new Element("td", XHTMLNS);
      tr05.addContent(td07);
      td07.setText("Not passed:");

      Element td08 = new Element("td", XHTMLNS);
      tr05.addContent(td08);
      td08.setText((new Integer(countError)).toString());

      Element tr06 = new Element("tr", XHTMLNS);
      table03.addContent(tr06);
      Element td09 = new Element("td", XHTMLNS);
      tr06.addContent(td09);
      td09.setText("Passed:");

      Element td10 = new Element("td", XHTMLNS);
      tr06.addContent(td10);
      td10.setText((new Integer(countOk)).toString());

      Element tr07 = new Element("tr", XHTMLNS);
      table03.addContent(tr07);
      Element td11 = new Element("td", XHTMLNS);
      tr07.addContent(td11);
      td11.setText("Not executed:");

      Element td12 = new Element("td", XHTMLNS);
      tr07.addContent(td12);
      td12.setText((new Integer(countSkiped)).toString());

      // Pretty-printed output; the declared UTF-8 encoding matches the writer below.
      Format ft = Format.getPrettyFormat();
      ft.setEncoding("UTF-8");
      XMLOutputter outputter = new XMLOutputter(ft);
      String s = outputter.outputString(page);
      File f = outputFile != null ? new File(outputFile) : null;
      if (outputFile != null) {
        // The writer encodes in UTF-8 to match the encoding declared in the output.
        Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        fw.write(s);

        fw.flush();
        fw.close();
      } else
        System.out.println(s);

      long now2 = System.currentTimeMillis();
      log.info("Total execution time " + TimeUtils.toTime(now2 - now));
      if (f != null)
        log.info("Log witten to file " + f.toURI().toString() + "\"");
      f = null;
    } catch (URISyntaxException e) {
      // These failures come from loading the index or a testcase, or from building a URI. They
      // abort the loop, so no report is written, and the process still exits with status 0.
      e.printStackTrace();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SaxonApiException e) {
      e.printStackTrace();
    }
    System.exit(0);
  }

  /**
   * Without a report, the result is true only when a load exception code was captured; otherwise
   * an explanation is added. With a report, the method scans the inconsistencies and adds the
   * first message whose code equals compareErrNum, or a notice followed by every message separated
   * by " \n".
   */
  private static boolean reportContainsWarning(XBRLValidationReport report, int compareErrNum, int errNum,
      StringBuffer result) {
    if (report == null && errNum >= 0)
      return true;
    else if (report == null && errNum < 0 && compareErrNum >= 0) {
      result.append("Validation report is empty, no error was detected and expected error is " + compareErrNum);
      return false;
    } else if (report == null) {
      result
          .append("Validation report is empty, detected error is " + errNum + " expected error is " + compareErrNum);
      return false;
    }

    // The scan stops at the first match, so later inconsistencies with the same code are not
    // reported.
    Iterator<XBRLInconsistency> iter = report.getInconsistencies();
    StringBuffer sbAllErrors = new StringBuffer();
    while (iter.hasNext()) {
      XBRLInconsistency e = iter.next();
      if (e.getCode() == compareErrNum) {
        result.append(e.getMessage());
        return true;
      }
      if (sbAllErrors.length() > 0)
        sbAllErrors.append(" \n");
      sbAllErrors.append(e.getMessage());
    }

    result.append("None of the errors matches the expected error!\n");
    result.append(sbAllErrors);
    return false;
  }

  /**
   * Works like reportContainsWarning but scans validation exceptions and adds their documented
   * form. A captured errNum counts as a match even when it differs from compareErrNum.
   */
  private static boolean reportContainsError(XBRLValidationReport report, int compareErrNum, int errNum,
      StringBuffer result) {
    if (report == null && errNum >= 0)
      return true;
    else if (report == null && errNum < 0 && compareErrNum >= 0) {
      result.append("Validation report is empty, no error was detected and expected error is " + compareErrNum);
      return false;
    } else if (report == null) {
      result
          .append("Validation report is empty, detected error is " + errNum + " expected error is " + compareErrNum);
      return false;
    }

    Iterator<XBRLValidationException> iter = report.getExceptions();
    StringBuffer sbAllErrors = new StringBuffer();
    while (iter.hasNext()) {
      XBRLValidationException e = iter.next();
      if (e.getCode() == compareErrNum) {
        result.append(XBRLValidationException.documentException(e));
        return true;
      }
      if (sbAllErrors.length() > 0)
        sbAllErrors.append(" \n");
      sbAllErrors.append(XBRLValidationException.documentException(e));
    }

    result.append("None of the errors matches the expected error!\n");
    result.append(sbAllErrors);
    return false;
  }

  /**
   * Fixes wrong namespace values that shouldn't exist If the document that we have is supposed to represent a HTML page
   * namespaces should be mostly invisible and supposed to stick to XHTML namespace (except when a third party namespace like
   * MathML namespace is present
   */
  private static Element fixWrongNamespaces(Element el) {
    // Elements in the testcase namespace or in no namespace move to the XHTML namespace with an
    // empty prefix; elements in any other namespace keep theirs.
    if (el.getNamespaceURI().equals(EdgarNS)) {
      Namespace xhtmlNs = Namespace.getNamespace("", XHTMLNS);
      el.setNamespace(xhtmlNs);
    } else if (el.getNamespaceURI().equals("")) {
      Namespace xhtmlNs = Namespace.getNamespace("", XHTMLNS);
      el.setNamespace(xhtmlNs);
    }

    // Iterating over a copy allows declarations to be removed inside the loop.
    List<?> lst = new ArrayList<Object>(el.getAdditionalNamespaces());
    for (Object oNs : lst) {
      if (oNs instanceof Namespace) {
        el.removeNamespaceDeclaration((Namespace) oNs);
      }
    }

    // The recursion goes as deep as the elements are nested.
    for (Object oChild : el.getChildren()) {
      if (oChild instanceof Element) {
        fixWrongNamespaces((Element) oChild);
      }
    }

    return el;
  }

  /**
   * Joins the following arguments, each trimmed and with no separator, until one starts with "-",
   * then splits the joined text on commas into name=value pairs. For example "-p a=1, b=2 -d X"
   * gives a=1 and b=2.
   */
  private static int readProperties(int i, String[] args, Properties dtsProps) {
    if (args.length == i)
      return i;

    StringBuffer sb = new StringBuffer();
    int j;
    for (j = i; j < args.length; j++) {
      String argument = args[j].trim();
      if (argument.startsWith("-"))
        break;
      sb.append(argument);
    }
    // Index of the last consumed argument, so that main's loop increment lands on the next option.
    i = (j - 1);
    if (sb.length() == 0)
      usage();
    StringTokenIterator sti = new StringTokenIterator(sb.toString(), ",");

    Item itm = null;
    while ((itm = sti.next()) != null) {
      String token = itm.getStringValue();
      int idx = token.indexOf("=");
      // A pair without '=' ends the program through usage. Only the first '=' splits, so a value
      // may contain more of them.
      if (idx < 0)
        usage();
      String propName = token.substring(0, idx);
      String propValue = token.substring(idx + 1);
      dtsProps.setProperty(propName, propValue);
    }
    return i;
  }

  /**
   * Recursively consumes arguments while they parse as comma-separated integers. A leading comma
   * is stripped only on the first call, where a lone "," moves on to the next argument.
   */
  private static int readList(int i, boolean bSkipComma, String[] args, HashSet<Integer> hs) {
    // When the arguments run out, the index equals args.length and main's loop ends after its
    // increment.
    if (args.length == i)
      return i;

    String whatToProcess = args[i].trim();
    if (!bSkipComma) {
      if (whatToProcess.startsWith(",")) {
        whatToProcess = whatToProcess.substring(1).trim();
      }
      if (whatToProcess.isEmpty())
        return readList(++i, true, args, hs);
    }
    try {
      StringTokenIterator sti = new StringTokenIterator(whatToProcess, ",");
      Item itm = null;
      while ((itm = sti.next()) != null) {
        int test = Integer.parseInt(itm.getStringValue());
        hs.add(test);
      }
    } catch (NumberFormatException e) {
      // The first argument that is not numeric is left for main: returning i - 1 makes main's i++
      // land on it. For "-t 3,4 -d X", parsing "-d" fails and main then reads -d. Numbers parsed
      // from that argument before the failure stay in the set.
      return i - 1;
    }
    return readList(++i, true, args, hs);
  }

}
