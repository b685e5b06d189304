/*
 * Runs the function tests listed in an XBRL conformance registry and renders an XHTML pass/fail
 * report. main parses the options and loads the registry with Saxon. It follows each registry
 * entry with the chosen status to its function document, then to that document's test-case
 * document. Each variation is either skipped by pattern, range or list, or its input is loaded
 * into a fresh DTSContainer; its function call is then compiled with the formula processor's XPath
 * compiler, evaluated, and checked against the expected error or test expressions. Counters and an
 * error list are shared across all variations and feed a closing summary table, while the jdom*
 * helpers copy Saxon nodes into JDOM so suite documentation can be embedded in the report.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Runs the XBRL Functions conformance suite and writes an XHTML report with the results.
 */
public class LaunchFunctionsConformanceSuiteXHTML {
	/**
	 * Namespace of every element built for the report itself; the jdom helpers instead keep the
	 * namespace of the source nodes they copy.
	 */
	private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";
	/***
	 * Log.
	 */
	private static final Logger log = LogManager.getLogger(LaunchFunctionsConformanceSuiteXHTML.class);
	private static boolean debug = false;

	public LaunchFunctionsConformanceSuiteXHTML() {
	}

	/**
	 * Prints the option syntax and ends the process with status -1, so each argument check in main
	 * that calls it stops the run instead of reading past the end of args.
	 */
	public static void usage() {
		System.out
				.println(
"Usage: LaunchFunctionsConformanceSuiteXHTML {-f {Conformance suite file}} [-m] "+
	        "[-x {exclusion pattern}] " +
	        "[-r {starting test case number} {end test case number}] " +
	        "[-t {test number,[test number]}]" + 
	        " [-s {status filter REC|IWD}]" + 
	        " [-o {Output file}]"+
		    " [-d DEBUG_LEVEL].\nDEBUG LEVEL can be OFF,TRACE,... and applies to com.elbeno.xbrl.om.formula");
		System.exit(-1);
	}

	/***
	 * Generates an XMLFragment (internal JDOM specialized representation)
	 * from an {@linkplain XdmNode}.
	 */
	private static XMLFragment xdmNodeToXMLFragment(DTSContainer dts, XdmNode node) {
		// Builds the fragment recursively: name, prefix, base URI and the schema type fingerprint
		// with a constant OR'd in, then in-scope namespaces, attributes and children. main uses
		// the result only as the namespace context when compiling a variation's call, so prefixes
		// in scope on the variation element resolve in the call text.
		if (node.getNodeKind()!=XdmNodeKind.ELEMENT) throw new RuntimeException("Internal error. Expedted ELEMENT node type");
		QName qn = node.getNodeName();
		XMLFragment newFragment = new XMLFragment(dts,
				qn.getLocalName(),qn.getPrefix(),qn.getNamespaceURI());
		newFragment.setBase(node.getBaseURI());
		SchemaType st = node.getUnderlyingNode().getSchemaType();
		newFragment.setTypeAnnotation(st.getFingerprint() | 0x20000000);
		// Namespace nodes with an empty string value are skipped, so only bindings to a real URI
		// are copied; the node name's local part is the prefix, empty for the default namespace.
		XdmSequenceIterator xsi = node.axisIterator(Axis.NAMESPACE);
		while (xsi.hasNext()) {
			XdmNode namespaceNode = (XdmNode) xsi.next();
			qn = namespaceNode.getNodeName();
			if (qn!=null) {
				String attrPrefix = qn.getLocalName();
				String attrUri = namespaceNode.getStringValue();
				if (attrUri.length()>0) {
					newFragment.addNamespace(attrPrefix, attrUri);
				}
			}				
		}
		// Each attribute keeps its schema type and the string of the first item of its typed
		// value; Saxon's checked exceptions are rethrown unchecked, so one bad attribute stops the
		// whole conversion.
		xsi = node.axisIterator(Axis.ATTRIBUTE);
		while (xsi.hasNext()) {
			XdmNode attrNode = (XdmNode) xsi.next();
			try {
				st = attrNode.getUnderlyingNode().getSchemaType();
				String attrValue = attrNode.getTypedValue().getUnderlyingValue().head().getStringValue();
				newFragment.addAttribute(st, attrNode.getNodeName().getLocalName(), attrValue,
					attrNode.getUnderlyingNode().getPrefix(),attrNode.getUnderlyingNode().getURI());
			} catch (XPathException e) {
				throw new RuntimeException("Internal error. XPathException: "+e);
			} catch (SaxonApiException e) {
				throw new RuntimeException("Internal error. SaxonApiException: "+e);
			}
		}
		// Element children are converted by a recursive call; any other child kind is inserted as
		// its underlying Saxon node.
		xsi = node.axisIterator(Axis.CHILD);
		while (xsi.hasNext()) {
			XdmNode childNode = (XdmNode) xsi.next();
			if (childNode.getNodeKind()==XdmNodeKind.ELEMENT) {
				XMLFragment nf = xdmNodeToXMLFragment(dts, childNode);
				newFragment.insertChildren(new NodeInfo[]{nf}, false, true);
			} else {
				newFragment.insertChildren(new NodeInfo[]{childNode.getUnderlyingNode()}, true, true);
			}
		}
		return newFragment;
	}

	/**
	 * testNumber counts executed variations and countSkiped skipped ones, so before a variation
	 * runs testNumber+countSkiped is its zero-based position across all function documents, and
	 * that plus 1 is its shown number. After three executed and one skipped, the next variation is
	 * position 4, shown and anchored as 5.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		try {
						
				            // Shown numbers of failed variations, in run order; the summary turns
				            // them into links.
				            LinkedList<Integer> errors=new LinkedList<Integer>();
				                  String confSuiteFile = null;
				                  String excludePatterns = null;
				                  String outputFile = null;
				                  // Registry status that selects which function entries run; it is
				                  // inserted literally into the XPath that reads the registry.
				                  String status = "REC";//IWD
				                  boolean bShowMemoryUsage = false;
                        String debugLevel = "OFF";

				                  int countError=0;
				                  int countOk=0;
				                  int countSkiped=0;
				                  int testNumber=0;
				                  int startAt=0;
				                  // startAt and endsAt are inclusive zero-based positions; the
				                  // defaults let every position through.
				                  int endsAt=Integer.MAX_VALUE;
				                  // Null means no -t filter; otherwise it holds one-based test
				                  // numbers.
				                  HashSet<Integer> hsIncludedTests=null;
				                  // Zero-based positions given with -n; when non-empty, only these
				                  // positions run, on top of the other filters.
				                  ArrayList<Integer> testsToRun=new ArrayList<Integer>();
				                  // Options are read left to right; -r clears the -t set and -t
				                  // resets the range, so whichever of the two comes last decides.
				                  for (int i=0; i<args.length;i++) {
				                          if ("-f".equals(args[i])) {
				                                  if (args.length<=i+1) usage();
				                                  confSuiteFile = args[++i];
				                          } else if ("-m".equals(args[i])) {
				                        	  bShowMemoryUsage=true;				                        	  
				                          } else if ("-x".equals(args[i])) {
				                                  if (args.length<=i+1) usage();
				                                  excludePatterns=args[++i];
				                          } else if ("-o".equals(args[i])) {
				                                  if (args.length<=i+1) usage();
				                                  outputFile=args[++i];
				                          } else if ("-r".equals(args[i])) {
				                        	  if (args.length<=i+2) usage();
				                        	  // -r 5 10 gives startAt=4 and endsAt=9, so the
				                        	  // variations shown as nº 5 to nº 10 run.
				                        	  startAt=Integer.parseInt(args[++i])-1;
				                        	  endsAt=Integer.parseInt(args[++i])-1;
				                        	  hsIncludedTests=null;
				                          } else if ("-d".equals(args[i])) {
				                                  if (args.length<=i+1) usage();
				                                  debugLevel=args[++i];
				                          } else if ("-s".equals(args[i])) {
				                                  if (args.length<=i+1) usage();
				                                  status=args[++i];
				                          } else if ("-t".equals(args[i])) {
				                        	  if (args.length<i) usage();
				                        	  i++;
				                        	  //Set that forces to not use -t and -r in interleaved way
				                        	  startAt=0;
				                        	  endsAt=Integer.MAX_VALUE;
				                        	  if (hsIncludedTests == null) hsIncludedTests = new HashSet<Integer>();
				                        	  // readList returns the index of the last argument it
				                        	  // consumed, so the loop's own i++ moves to the next
				                        	  // unread option.
				                        	  i = readList(i, false, args, hsIncludedTests);
				                          } else if ("-n".equals(args[i])) {
                            	  		if (args.length<=i+1) usage();
                            	  		// Each -n adds one position; -n 7 stores 6.
                            	  		testsToRun.add(Integer.parseInt(args[++i])-1);				                          
				                          }
				                  }
                        
                        // The suite file is the only required option.
                        if (confSuiteFile==null) usage();
                                  
                        // The level applies to the formula and assertions loggers and to this
                        // class's logger; log4j's Level.toLevel gives DEBUG for a name it doesn't
                        // recognise.
                        Logger log1 = LogManager.getLogger("com.elbeno.xbrl.om.formula");
                        Logger log2 = LogManager.getLogger("com.elbeno.xbrl.om.assertions");
                        LogUtils.setLevel(log1, Level.toLevel(debugLevel));
                        LogUtils.setLevel(log2, Level.toLevel(debugLevel));
                        LogUtils.setLevel(log, Level.toLevel(debugLevel));
				
						// This processor parses the registry and is also passed to every
						// DTSContainer created per variation.
						Processor xproc = XMLTools.newProcessor(true);
						File fConfSuite = new File(confSuiteFile);
						DocumentBuilder db = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE,null);
						XdmNode xbrl = db.build(fConfSuite);
						XPathCompiler xpc = xproc.newXPathCompiler();
						// These prefixes exist only in xpc; the function calls themselves are
						// compiled by the formula processor's own compiler.
						xpc.declareNamespace("r","http://xbrl.org/2008/registry");
						xpc.declareNamespace("n","http://xbrl.org/2008/function");
						xpc.declareNamespace("c","http://xbrl.org/2008/conformance");
						xpc.declareNamespace("xlink","http://www.w3.org/1999/xlink");
						xpc.declareNamespace("xhtml","http://www.w3.org/1999/xhtml");
						xpc.declareNamespace("cfcn","http://xbrl.org/2008/conformance/function");
						
						//Report page 
						Document page = new Document();
						// The doctype and head declare strict XHTML and the two CSS classes that
						// later colour each variation's result cell.
						page.setDocType(new DocType(
								"html",
								"-//W3C//DTD XHTML 1.0 Strict//EN",
								"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
						Element html = new Element("html",XHTMLNS);
						page.addContent(html);
						Element head = new Element("head",XHTMLNS);
						html.addContent(head);
						Element title = new Element("title",XHTMLNS);
						title.setText("Compliance report with the XBRL Functions Conformance suite");
						head.addContent(title);
						Element style = new Element("style",XHTMLNS);
						head.addContent(style);
						Attribute styleType = new Attribute("type","text/css");
						style.setAttribute(styleType);
						style.setText("td.testOK { background: lightgreen; }\n"
								+"td.testFail { background: red; }");
						//Set body with title 
						Element body = new Element("body",XHTMLNS);
						html.addContent(body);
						Element pageH2 = new Element("h2",XHTMLNS); 
						pageH2.setText("Compliance report with the XBRL Functions Conformance suite");
						body.addContent(pageH2);
						Date d = new Date(System.currentTimeMillis());
						// Execution timestamp with milliseconds and numeric zone offset.
						SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						Element header3 = new Element("h3",XHTMLNS);
						header3.setText("Date executed: "+dtf.format(d));
						body.addContent(header3);
						// The outer table gets one light-blue row per function document, followed
						// by one row per variation, each holding a nested table.
						Element outTable = new Element("table",XHTMLNS);
						Attribute border = new Attribute("border","1");
						outTable.setAttribute(border);
						body.addContent(outTable);
						//Obtain the function documents registered with the requested status
						XPathSelector xps = xpc.compile("for $i in /r:registry/r:entry[r:status=\"" +status+ "\"]/r:url " 
								+" return doc(resolve-uri($i/@xlink:href,base-uri($i)))").load();
						// Each url href is resolved against its own element's base URI, so
						// relative links work wherever the suite file lives; the sequence yields
						// one document node per matching entry.
						xps.setContextItem(xbrl);
						//Selector for the test case document of each function
						XPathSelector selConformanceTest = xpc.compile("for $i in /n:function/n:conformanceTest " 
								+" return doc(resolve-uri($i/@xlink:href,base-uri($i)))").load();
						//Create XPath selectors
						XPathExecutable execSelExecDescription = xpc.compile("/c:testcase/c:documentation/xhtml:*");
						// Expressions are compiled once and loaded per use; each load gives a
						// fresh selector whose context item is set to the current document or
						// variation.
						XPathExecutable execSelVariation = xpc.compile("/c:testcase/c:variation");
						XPathExecutable execSelId = xpc.compile("@id");
						XPathExecutable execSelDescText = xpc.compile("c:documentation/xhtml:*");
						// Resolves the href of the input marked readMeFirst; that URI is loaded
						// into the DTS and matched against the exclusion pattern.
						XPathExecutable execSelFirstFile = xpc.compile("for $i in c:inputs/c:*"
                    +"[@readMeFirst = true()] return resolve-uri($i/@xlink:href,base-uri($i))");
						XPathExecutable execSelCall = xpc.compile("c:inputs/cfcn:call/text()");
						// Finds the input whose id equals the call's file attribute and resolves
						// its href; that document becomes the call's context item.
						XPathExecutable execSelCallContext = xpc.compile("for $i in c:inputs/c:*"
						   +"[@id = ../cfcn:call/@file] return resolve-uri($i/@xlink:href,base-uri($i))");
						XPathExecutable execSelResult = xpc.compile("c:outputs");
						XPathExecutable execSelError = xpc.compile("c:error");
						XPathExecutable execSelTest = xpc.compile("cfcn:test/text()");
						//For every function document
						Iterator<XdmItem> iter = xps.iterator();
						// Timing starts here, so the logged total covers running the variations
						// and writing the report but not the registry parse.
						long now = System.currentTimeMillis();
						// An unchecked Saxon error raised while iterating ends processing of all
						// remaining function documents; the catch below adds an orange row with
						// its message, and the summary is still written.
						try {
							while (iter.hasNext()) {
								XdmItem functionDoc = iter.next();
								//Save Test Case document DOM
								selConformanceTest.setContextItem(functionDoc);
								// The cast expects the function document to link exactly one
								// conformance test document.
								XdmNode testcases = (XdmNode) selConformanceTest.evaluate();
								//Add in output table its briefing
								XPathSelector selExecDescription = execSelExecDescription.load();
								selExecDescription.setContextItem(testcases);
								XdmValue descriptionNodes = selExecDescription.evaluate();
								Element tr01 = new Element("tr",XHTMLNS);
								outTable.addContent(tr01);
								Element td01 = new Element("td",XHTMLNS);
								tr01.addContent(td01);
								td01.setAttribute("style","background: lightblue");
								td01.addContent(jdomNodeSet(descriptionNodes));
								Element p01 = new Element("p",XHTMLNS);
								td01.addContent(p01);
								// The path shown is the test-case document relative to its
								// function document, URI-decoded.
								p01.setText("Test cases file: "+URITools.decodeUri(
										URITools.relativizeMore(((XdmNode)functionDoc).getDocumentURI(),
												testcases.getDocumentURI()).toString()));
								//For every variation in current DOM
								XPathSelector selVariation = execSelVariation.load();
								selVariation.setContextItem(testcases);
								Iterator<XdmItem> iterVars = selVariation.iterator();
								// Each variation gets a nested table: a header row with anchor,
								// id, number and a link down to the summary, then a result row,
								// then a row linking to the input file.
								while (iterVars.hasNext()) {
									Element tr02 = new Element("tr",XHTMLNS);
									outTable.addContent(tr02);
									Element td02 = new Element("td",XHTMLNS);
									tr02.addContent(td02);
									Element table02 = new Element("table",XHTMLNS);
									td02.addContent(table02);
									Attribute at02 = new Attribute("border","1");
									table02.setAttribute(at02);
									Attribute at03 = new Attribute("width","100%");
									table02.setAttribute(at03);
									Element tr03 = new Element("tr",XHTMLNS);
									table02.addContent(tr03);
									XdmItem var = iterVars.next();
									                 //Obtain its id
																					String id = "";
									XPathSelector selId = execSelId.load();
									selId.setContextItem(var);
									XdmItem idItem = selId.evaluateSingle();
									if (idItem!=null) id=idItem.getStringValue();
									//Obtain briefing
									XPathSelector selDescText = execSelDescText.load();
									selDescText.setContextItem(var);
									XdmValue desc = selDescText.evaluate();
									Element td03 = new Element("td",XHTMLNS);
									tr03.addContent(td03);
									Element href = new Element("a",XHTMLNS);
									// This anchor name equals the number later stored in errors
									// for the same variation, so the summary links land here.
									href.setAttribute("name",""+(testNumber+countSkiped+1));
									td03.addContent(href);
									td03.addContent(new Text("Id: "+id+" nº:"+(testNumber+countSkiped+1)));
									Element hrefDown = new Element("a",XHTMLNS);
									// (dn) jumps to the anchor named down in the summary table.
									hrefDown.setAttribute("href","#down");
									hrefDown.setText("(dn)");
									td03.addContent(hrefDown);
									Element td04 = new Element("td",XHTMLNS);
                  td04.addContent(jdomNodeSet(desc));
									tr03.addContent(td04);
									//Test evaluation result
									Element tr04 = new Element("tr",XHTMLNS);
									table02.addContent(tr04);
																		
									//Obtain and save the error expected in the variation that is being processed
									javax.xml.namespace.QName errorCode = null;
									// The expected outcome comes from c:outputs: either a c:error
									// QName or one or more cfcn:test expressions.
									XPathSelector selResult = execSelResult.load();
									selResult.setContextItem(var);
									XdmNode resultNode = (XdmNode) selResult.evaluateSingle();
									XPathSelector selError = execSelError.load();
									selError.setContextItem(resultNode);
									XdmNode errorNode = (XdmNode) selError.evaluateSingle();
									String testExpression = null;
									// The c:error text is split at the first colon and the prefix
									// resolved in the error element's scope. For p:code idx is 1,
									// giving prefix p and local part code; for text without a
									// colon idx is -1, so the prefix is empty and the whole
									// trimmed text is the local part.
									if (errorNode instanceof XdmNode) {
										
										AtomicSequence qError = errorNode.getUnderlyingNode().atomize();
										String sVal = qError.getStringValue();
										int idx = sVal.indexOf(':');
										String pfx = idx<0 ? "" : sVal.substring(0, idx).trim();
										String local = sVal.substring(idx+1).trim();
										String ns =
										    XMLTools.getNamespaceURIforPrefix(pfx, errorNode);
										errorCode = new javax.xml.namespace.QName(ns, local, pfx);
									} else {
										//Flow to evaluate validity of expression returned by function
										XPathSelector selTest = execSelTest.load();
										selTest.setContextItem(resultNode);
										XdmValue testValue = selTest.evaluate();
										StringBuffer testExpressionBuffer = new StringBuffer();
										Iterator iterator = testValue.iterator();
										while (iterator.hasNext()) {
											XdmItem testItem = (XdmItem) iterator.next();
											if (testExpressionBuffer.length()>0) testExpressionBuffer.append(" and ");
											testExpressionBuffer.append(testItem.getStringValue()); 
										}
										testExpression = testExpressionBuffer.toString();
									}
                  // Without a readMeFirst input varF stays null; such a variation can't match the
                  // exclusion pattern, and new URI(null) below throws a NullPointerException that
                  // is recorded as a failure.
                  XPathSelector selFirstFile = execSelFirstFile.load();
                  selFirstFile.setContextItem(var);
									XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
									String varF=null;
									if (selFirstFileResult!=null) varF=selFirstFileResult.getStringValue();
									// qE receives the error QName actually raised, if any, and
									// stays null when the call completes normally.
									javax.xml.namespace.QName qE = null;
									//Skip tests excluded by pattern, range or explicit test lists
									if ((excludePatterns!=null && varF!=null && varF.matches(excludePatterns)) 
									  || testNumber+countSkiped < startAt
									  || testNumber+countSkiped > endsAt
									  || (hsIncludedTests != null && !hsIncludedTests.contains(testNumber+countSkiped+1))
									  || (testsToRun.size()>0 && !testsToRun.contains(testNumber+countSkiped))
									) {
										// Reached when any active filter rejects the variation.
										// excludePatterns is a Java regex that must match the
										// whole readMeFirst URI; the range and -n compare the
										// zero-based position, while -t compares the one-based
										// number.
										Element td05 = new Element("td",XHTMLNS);
										td05.setText("Execution excluded");
										tr04.addContent(td05);
										// Skipped variations still advance the position through
										// countSkiped, so numbers stay the same whatever filters
										// are used.
										countSkiped++;
										continue;
									}
									//Launch the test execution
									debug = (++testNumber==342);
		              // After the increment above, testNumber+countSkiped equals this variation's
		              // shown number, which is the value the error list and log lines use.
		              StringBuffer resultText = new StringBuffer();//Text of the exception
		              // Only the XFValidationException path fills this, with the raised error as
		              // prefix:local; when it is empty the report prints valid or Test failed
		              // instead.
		              StringBuffer result = new StringBuffer(); //Bad result
		              boolean testPassed=false;
									DTSContainer dts = null;
									try {
										// With -m, total, free and used heap are logged before the
										// variation, together with the input URI.
										if (bShowMemoryUsage) {
											long total = Runtime.getRuntime().totalMemory();
											long free = Runtime.getRuntime().freeMemory();
											log.info("Test number: "+(testNumber+countSkiped)+" Memory at 1: T="+total+ " F="+free+" U="+(total-free)+" L=\""+varF+"\"");											
										}

                    // Each executed variation gets its own container, with x-equal and s-equal
                    // comparisons set to XBRL_COMPLIANT.
                    Properties props = new Properties();
                    props.setProperty("http://www.reportingstandard.com/properties/x-equal", "XBRL_COMPLIANT");
                    props.setProperty("http://www.reportingstandard.com/properties/s-equal", "XBRL_COMPLIANT");                    
                    dts = DTSContainer.newCompatibleContainer(xproc,props);
										URI uriF = new URI(varF);
										// Loading the readMeFirst input builds the DTS. The
										// document's kind later decides the fallback context item
										// and whether it becomes the instance under evaluation.
										XBRLDocument doc = dts.load(uriF);
                    XBRLFormulaProcessor fp = XBRLFormulaProcessor.create(dts);
                    Field f;
                    // The processor's private thread-local for the resource under compilation is
                    // read by reflection. The call is compiled while it holds an empty anonymous
                    // XBRLFormulaResource, and it is removed right after so the resource doesn't
                    // stay bound to the thread.
                    f = XBRLFormulaProcessor.class.getDeclaredField("underCompilationFormulaResource");
										f.setAccessible(true);
                    ThreadLocal<XBRLFormulaResource> ucfr = (ThreadLocal<XBRLFormulaResource>) f.get(fp);                    
										//Obtain expression to get context, if it exists
										XPathSelector selCallContext = execSelCallContext.load();
										selCallContext.setContextItem(var);
										XdmItem contextItem = selCallContext.evaluateSingle();
										XMLDocumentURI cacheDocument = null;
										// The context file is created in the same container as the
										// readMeFirst input.
										if (contextItem!=null) {
											String contextFileName = contextItem.getStringValue();
											URI fContextURI = URI.create(contextFileName);
											cacheDocument = XBRLDocument.createDocument(dts, fContextURI, null, false, null);
										}
										//Get function execution
										XPathSelector selCall = execSelCall.load();
										selCall.setContextItem(var);
										// Without a cfcn:call text evaluateSingle gives null, and
										// the resulting NullPointerException is caught below and
										// recorded as a failure.
										String xpathCall = selCall.evaluateSingle().getStringValue().trim();
										//Compile call text												
		                XMLFragment varFragment=xdmNodeToXMLFragment(dts, (XdmNode)var);
										// The compiler's namespace context comes from the copied
										// variation element, so the call may use any prefix in
										// scope there.
										XPathCompiler fpXPathCompiler = fp.getFPXPathCompiler(varFragment.getXPathNamespaceContext(), varFragment, true);
										XBRLFormulaResource fakeFormulaResource = new XBRLFormulaResource(dts) { private static final long serialVersionUID = 1L;};
										ucfr.set(fakeFormulaResource);
										XPathExecutable varExecutable = fpXPathCompiler.compile(xpathCall);
										ucfr.remove();
										XPathSelector selFunction = varExecutable.load();
										//Execution expression and result save
										if (cacheDocument!=null) {
											// Context priority: first the document named by the
											// call's file attribute; failing that, the input's
											// document node when it is an instance or taxonomy;
											// otherwise no context item.
											selFunction.setContextItem(cacheDocument.getDocument());											
										} else {
											log.warn("Test number: "+(testNumber+countSkiped)+" "+varF+" contains a variation with unset context.");
											if (doc instanceof XBRLInstance || doc instanceof XBRLTaxonomy) {
												log.warn("Test number: "+(testNumber+countSkiped)+" context set to document node on file: "+doc.getDocumentURI());
												selFunction.setContextItem(doc.getDocument());
											} else {
												log.warn("Test number: "+(testNumber+countSkiped)+" context set to null.");
												selFunction.setContextItem(null);
											}																						
										}

                    // An instance input is registered as the instance under evaluation; any other
                    // kind of input sets it to null.
                    if (doc instanceof XBRLInstance) dts.setUnderEvaluationInstance((XBRLInstance) doc);
                    else dts.setUnderEvaluationInstance(null);
										// Errors raised by the call or by the test below surface
										// as SaxonApiException and are compared with the expected
										// error in that catch.
										XdmValue functionCallResult = selFunction.evaluate();
										//If test expression, evaluation
										if (testExpression!=null) {
											// The call's value is bound to $result, the variable
											// the test expressions use; the test shares the call's
											// context document only when the call named one.
											fpXPathCompiler.declareVariable(new QName("result"));
											//Compile and execute validation
											XPathExecutable execTest = fpXPathCompiler.compile(testExpression);
											XPathSelector selTest = execTest.load();
											selTest.setVariable(new QName("result"), functionCallResult);
											if (cacheDocument!=null) selTest.setContextItem(cacheDocument.getDocument());
											XdmValue val = selTest.evaluate();
											// Anything other than a single atomic value, such as
											// an empty sequence, is a failure.
											if (val instanceof XdmAtomicValue) {
												if (((XdmAtomicValue)val).getBooleanValue()) {
					                countOk++;
					                testPassed = true; //Test expression evaluated to true
												} else {
													countError++;
					                errors.add(testNumber+countSkiped);
												}
											} else {
												countError++;
				                errors.add(testNumber+countSkiped);
											}
										} else {
											countError++;
											errors.add(testNumber+countSkiped);
										}
										// Releases the container's documents once the variation
										// finished without an exception.
										dts.clear();//Release the content held by the container
									} catch (NullPointerException e) {
			              // Every catch appends the exception's description to resultText, which
			              // shows in both result cells of the variation.
			              if(log.isTraceEnabled()) e.printStackTrace();
                    countError++;
		                errors.add(testNumber+countSkiped);
		                resultText.append(" ");
		                resultText.append(XBRLValidationException.documentException(e));
		                resultText.append("\n");
									} catch (SaxonApiException e) {
										// The raised XPath error code is compared with the
										// expected QName on namespace and local part. A match
										// passes; a missing code, a different code or no expected
										// error at all fails.
										Throwable th = e.getCause();
										if (th instanceof XPathException) {
											XPathException xpe = (XPathException) th;
											//Expected error is not null
	                    if(errorCode!=null) {			                    	
		                    if (xpe.getErrorCodeLocalPart()!=null) {
		                      qE = new javax.xml.namespace.QName(xpe.getErrorCodeNamespace(),xpe.getErrorCodeLocalPart());
		                      if (qE.equals(errorCode)) {
			                      countOk++;
			                      testPassed = true;
			                    } else {
				                    countError++;
				                    errors.add(testNumber+countSkiped);
				                  }
		                    } else {
			                    countError++;
			                    errors.add(testNumber+countSkiped);
		                    }
	                    } else {
		                    countError++;
		                    errors.add(testNumber+countSkiped);
	                    }
	                    // Stack traces are printed only for failures, and only at TRACE level.
	                    if (!(testPassed) && log.isTraceEnabled()) { 
												e.printStackTrace();
												th.printStackTrace();
	                    }
										} else {
                      countError++;
                      errors.add(testNumber+countSkiped);
                      if(log.isTraceEnabled()) e.printStackTrace();
	                  }
	                  resultText.append(" ");
	                  resultText.append(XBRLValidationException.documentException(e));
	                  resultText.append("\n");
	                } catch (XFValidationException e) {
                    // Formula validation errors carry their QName directly. A match with the
                    // expected error counts as passed, and the verdict below shows it as a pass
                    // because it compares errorCode with qE; raising this error when none was
                    // expected is a failure.
                    qE = e.getQNameError();
                    if (errorCode != null && qE.equals(errorCode)) {
	                    countOk++;
                    } else {
	                    countError++;
	                    errors.add(testNumber+countSkiped);
		              }
                    // The raised error as prefix:local is what the report shows as the result.
                    result.append(qE.getPrefix());
                    result.append(":");
                    result.append(qE.getLocalPart());
		                resultText.append(" ");
                    resultText.append(XBRLValidationException.documentException(e));
		                resultText.append("\n");
                  } catch (XBRLValidationException e) {
		                if(log.isTraceEnabled()) e.printStackTrace();
			              countError++;
			              errors.add(testNumber+countSkiped);
		                resultText.append(" ");
		                resultText.append(XBRLValidationException.documentException(e));
		                resultText.append("\n");
	                } catch (XBRLRuntimeException e) {
		                if(log.isTraceEnabled()) e.printStackTrace();
		                countError++;
		                errors.add(testNumber+countSkiped);
		                resultText.append(" ");
		                resultText.append(XBRLValidationException.documentException(e));
		                resultText.append("\n");
	                } catch (DTSDiscoveryException e) {
		                if(log.isTraceEnabled()) e.printStackTrace();
		                countError++;
		                errors.add(testNumber+countSkiped);
		                resultText.append(" ");
                    resultText.append(XBRLValidationException.documentException(e));
		                resultText.append("\n");
									} catch (LicenseVerificationException e) {
                    // A license failure aborts the whole run with status -1, and no report is
                    // written.
                    e.printStackTrace();
                    System.exit(-1);
                  } catch (Throwable e) {
                  	// Any other throwable, including errors, fails only this variation; the loop
                  	// then continues with the next one.
                  	if(log.isTraceEnabled()) e.printStackTrace();
                  	countError++;
                  	errors.add(testNumber+countSkiped);
                  	resultText.append(" ");
                  	resultText.append(XBRLValidationException.documentException(e));
		                resultText.append("\n");
                  }
                  if (bShowMemoryUsage) {
                  	// Collecting garbage before the second reading shows the memory still held
                  	// after the variation.
                  	System.gc();
										long total = Runtime.getRuntime().totalMemory();
										long free = Runtime.getRuntime().freeMemory();
										log.info("Test number: "+(testNumber+countSkiped)+" Memory at 2: T="+total+ " F="+free+" U="+(total-free));
									}									
									Element td05 = new Element("td",XHTMLNS);
									// Display verdict: passed when no error was expected, none was
									// raised and the tests held, or when the raised error equals
									// the expected one.
									boolean bTestOk = (errorCode==null && qE==null && testPassed) 
									                || (errorCode!=null && errorCode.equals(qE));
									Attribute at06 = new Attribute("class",bTestOk?
											"testOK":"testFail");
									td05.setAttribute(at06);
									td05.setText("Result unknown at this time.");
									td05.setText(bTestOk?
											"OK. Expected "+ ( errorCode==null?"valid"
													:(errorCode.getPrefix() + ":" + errorCode.getLocalPart()) ) +
											" - result is "+(result.length()==0?"valid":result.toString()) + ". "+resultText.toString()
											:"NOT PASS. Expected "+ ( errorCode==null?"valid"
													:(errorCode.getPrefix() + ":" + errorCode.getLocalPart())) +
											" - result is "+(result.length()==0?"Test failed":result.toString()) + ". "+resultText.toString());
									tr04.addContent(td05);
									// The second cell repeats the exception text on its own.
									Element td06 = new Element("td",XHTMLNS);
									td06.setText(resultText.toString());
									tr04.addContent(td06);
									Element tr05 = new Element("tr",XHTMLNS);
									table02.addContent(tr05);
									Element td07 = new Element("td",XHTMLNS);
									Attribute at07 = new Attribute("colspan","2");
									td07.setAttribute(at07);
									tr05.addContent(td07);
									Element link03 = new Element("a",XHTMLNS);
									link03.setText(varF);
									// The href swaps the URI scheme for xbrl: and keeps the rest,
									// so file:/suite/a.xml becomes xbrl:/suite/a.xml.
									if (varF!=null) link03.setAttribute("href","xbrl:"+varF.substring(varF.indexOf(':')+1));
									td07.addContent(link03);
									
								}
							}
						} catch (SaxonApiUncheckedException e) {
							// Records the error that stopped the iteration as an orange row in
							// place of the remaining results.
							Element tr01 = new Element("tr",XHTMLNS);
							outTable.addContent(tr01);
							Element td01 = new Element("td",XHTMLNS);
							tr01.addContent(td01);
							td01.setAttribute("style","background: orange");
							td01.setText(e.getMessage());
						}
						//Add tail of the report with the results summary.
						Element table03 = new Element("table",XHTMLNS);
						// The summary follows the outer table. Its down anchor is the target of
						// every (dn) link, and the not-passed row links back to each failed
						// variation.
						body.addContent(table03);
						Element tr05 = new Element("tr",XHTMLNS);
						table03.addContent(tr05);
						Element td07 = new Element("td",XHTMLNS);
						tr05.addContent(td07);
						td07.setText("Not passed:");
						Element td08 = new Element("td",XHTMLNS);
						Element linkDownPair = new Element("a",XHTMLNS);
						linkDownPair.setAttribute("name","down");
						td08.addContent(linkDownPair);
					  td08.addContent(new Text(new Integer(countError).toString()));
					  td08.addContent(getErrorsCollection(errors));
						tr05.addContent(td08);
						Element tr06 = new Element("tr",XHTMLNS);
						table03.addContent(tr06);
						Element td09 = new Element("td",XHTMLNS);
						tr06.addContent(td09);
						td09.setText("Passed:");
						Element td10 = new Element("td",XHTMLNS);
						tr06.addContent(td10);
						td10.setText(new Integer(countOk).toString());
						Element tr07 = new Element("tr",XHTMLNS);
						table03.addContent(tr07);
						Element td11 = new Element("td",XHTMLNS);
						tr07.addContent(td11);
						td11.setText("Not executed:");
						Element td12 = new Element("td",XHTMLNS);
						tr07.addContent(td12);
						td12.setText(new Integer(countSkiped).toString());
						// The report is pretty-printed and written as UTF-8 to the -o file when
						// one is given, otherwise to standard output.
						Format ft= Format.getPrettyFormat();
						ft.setEncoding("UTF-8");
						XMLOutputter outputter = new XMLOutputter(ft);
						String s = outputter.outputString(page);
						if (outputFile!=null) {
							File f = new File(outputFile);
							Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
							fw.write(s);
							fw.flush();
							fw.close();
						} else {
							System.out.println(s);
						}
						long now2 = System.currentTimeMillis();
						// Integer division reports whole seconds, so 2999 ms logs as 2s.
						log.info("Total execution time "+(now2-now)/1000+"s");
					
		} catch (MalformedURLException e) {
			// Setup failures, such as a suite file that can't be parsed or an invalid XPath, print
			// a trace and exit with -1 without writing a report.
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SaxonApiException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (XPathException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// The exit code is 0 only when none of the exceptions above was caught; otherwise it is -1.
		System.exit(0);

	}

	/**
	 * Turns failed numbers into space-separated links to the variation anchors, in list order: [5,
	 * 9] gives a space, a link #5, a space and a link #9. An empty list gives no content.
	 */
	static private Collection<Content> getErrorsCollection(LinkedList<Integer> errors) {
		ArrayList<Content> al = new ArrayList<Content>(errors.size());
		for (Integer error:errors) {
			al.add(new Text(" "));
			Element link = new Element("a",XHTMLNS);
			link.setAttribute("href","#"+error);
			link.setText("" +error);
			al.add(link);
		}
		return al;
	}
	
	/**
	 * This method ask for a list of numbers that are divided by commas.
	 * Example 12,14,15
	 * @param bSkipComma to avoid two opportunities to skip comma
	 */
	private static int readList(int i, boolean bSkipComma, String[] args, HashSet<Integer> hs) {
		
		// Consumes consecutive arguments of comma-separated numbers one argument per recursive
		// call and returns the index of the last one consumed. For -t 3,4 -o r.html with i=1, it
		// adds 3 and 4; the call for index 2 fails on -o and returns 1, so main's i++ then reads
		// -o. At the end of args it returns args.length, which ends main's loop.
		if (args.length==i) return i;
		String whatToProcess = args[i].trim();
		// Only the first argument of the list may start with a comma; a lone comma is dropped and
		// the next argument is read instead.
		if (! bSkipComma) {
			if (whatToProcess.startsWith(",")) whatToProcess=whatToProcess.substring(1).trim();
			if (whatToProcess.isEmpty()) {
				return readList(i+1,true,args,hs);
			}
		}
		try {
			// Tokens are split on commas; a token that isn't an integer ends the list, but numbers
			// already added from the same argument are kept.
			StringTokenIterator sti = new StringTokenIterator(whatToProcess,",");
			Item item=null;
			while ((item=sti.next())!=null) {
				int test = Integer.parseInt(item.getStringValue());
				hs.add(test);
			}
		} catch (NumberFormatException e) {
			return i-1;//Not a number; the caller processes this argument again
		}
		return readList(i+1, true, args, hs);
		
	}

	
  
	/**
	 * Copies a node sequence into JDOM content for the report; only elements and text nodes are
	 * kept.
	 */
	public static Collection<?> jdomNodeSet(XdmValue descriptionNodes) {
		return jdomNodeSet(descriptionNodes.iterator());
	}

	public static Collection<?> jdomNodeSet(XdmSequenceIterator iter) {
		// Every item must be a node; the cast fails on an atomic value. Nodes that jdomNode maps
		// to null, such as comments, are dropped.
		Vector<Object> vEl = new Vector<Object>();
		while (iter.hasNext()) {
			XdmNode node = (XdmNode) iter.next();
			Object o = jdomNode(node);
			if (o!=null) vEl.add(o);
		}
		return vEl;
	}

	public static Object jdomNode(XdmNode node) {
		if (node.getNodeKind()==XdmNodeKind.ELEMENT) return jdomElement(node);
		else if (node.getNodeKind()==XdmNodeKind.TEXT) return jdomText(node);
		return null;
	}

	private static Text jdomText(XdmNode textNode) {
		Text text = new Text(textNode.getStringValue());
		return text;
	}

	private static Element jdomElement(XdmNode node) {
		// Copies the element with its in-scope namespaces, attributes and child elements and text,
		// recursing through jdomNodeSet.
		Element newEl =new Element(node.getNodeName().getLocalName(),
				node.getNodeName().getPrefix(),node.getNodeName().getNamespaceURI());
		//8 is the namespace axis
		AxisIterator ai =node.getUnderlyingNode().iterateAxis((byte) 8);
		NodeInfo ni = ai.next();
		while (ni!=null) {
			Object candidate = (Object) ni; 
			if (candidate instanceof NamespaceNode) {
				NamespaceNode currentNs = (NamespaceNode) candidate;
				String prefix = currentNs.getLocalPart();
				String uri = currentNs.getStringValue();
				// The xml namespace binding is left out. Other bindings are declared only when
				// they differ from the element's own namespace, which JDOM already writes.
				if ("xml".equals(prefix) && "http://www.w3.org/XML/1998/namespace".equals(uri)) { ni = ai.next();continue; }
				// This QName constructor takes the prefix first and the URI second, so qNs carries
				// the binding that jdomNamespace turns into a JDOM Namespace.
				QName qNs = new QName(prefix,uri,"");
				Namespace ns = jdomNamespace(qNs);
		    if (!newEl.getNamespace().equals(ns)) newEl.addNamespaceDeclaration(ns);
		    ni = ai.next();
			} else throw new RuntimeException("Internal error. Unknown returned object type");
		}		
		XdmSequenceIterator atIter = node.axisIterator(Axis.ATTRIBUTE);
		while (atIter.hasNext()) {
			XdmNode atNode = (XdmNode) atIter.next();
			Attribute at = jdomAttribute(atNode);
			newEl.setAttribute(at);			
		}
		newEl.addContent(jdomNodeSet(node.axisIterator(Axis.CHILD)));
		return newEl;
	}

	private static Namespace jdomNamespace(XdmNode nsNode) {
		// Used for attributes: the namespace is the attribute's own prefix and URI.
		String prefix = nsNode.getUnderlyingNode().getPrefix();
		String uri = nsNode.getUnderlyingNode().getURI();
		return jdomNamespace(new QName(prefix,uri,""));
	}
	
	private static Namespace jdomNamespace(QName qName) {
		return Namespace.getNamespace(qName.getPrefix(),qName.getNamespaceURI());
	}

	private static Attribute jdomAttribute(XdmNode atNode) {
		Attribute newAt = null;
		try {
			// The value is the string of the first item of the typed value; on a Saxon error the
			// trace is printed and null is returned.
			String value = atNode.getTypedValue().getUnderlyingValue()
			  .head().getStringValue();
			newAt = new Attribute(atNode.getNodeName().getLocalName(),value,jdomNamespace(atNode));
		} catch (XPathException e) {
			e.printStackTrace();
		} catch (SaxonApiException e) {
			e.printStackTrace();
		}
		return newAt;
	}

}
