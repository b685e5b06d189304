/*
 * Runs an XBRL conformance suite and writes an XHTML report of the outcome. main reads the
 * command-line flags and loads the suite index with Saxon. It then opens each referenced test case
 * file and, for each variation, picks the file to validate and decides whether to skip it.
 * Executed variations run through a TestCase, and its bError flag is compared with the expected
 * result. Each outcome becomes JDOM table rows, followed by a summary table linking to failed test
 * numbers, and the page is pretty-printed to a file or to stdout. readProperties and readList
 * consume multi-token flag values and return the index from which main's argument loop continues.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class is a sample program that accepts a path to an XBRL Conformance
 * suite file. It will validate each test case, compare the
 * result with the information in the conformance suite and will produce a test
 * report.
 * 
 */
public class LaunchConformanceSuiteXHTML {

	/**
	 * http://www.w3.org/1999/xhtml
	 */
	private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";
	/**
	 * Its level is set from the -d flag together with the root logger's, so the flag controls
	 * both.
	 */
	private static final Logger log = LogManager
			.getLogger(LaunchConformanceSuiteXHTML.class);
	/**
	 * Terminates the JVM with status -1, so no caller ever continues past a call to usage().
	 */
	public static void usage() {
		System.out
				.println("Usage: LaunchConformanceSuite {-f {Conformance suite file}} [-m] [-z] [-x {exclusion pattern}]"
						+" [-r {starting test case number} {end test case number}] [-o {Output file}]"
						+" [-t {test number,[test number]}]"
						+" [-p {propname=propvalue[,propname=propvalue]}] [-d {DEBUG_LEVEL}]"
						+"\nDEBUG LEVEL can be OFF,TRACE,DEBUG,INFO,WARN,ERROR,... and applies for com.elbeno.xbrl");
		System.exit(-1);
	}
	/**
	 * Set of warnings to ignore
	 */
	static HashSet<Integer> ignoreWarnings=new HashSet<Integer>();
	static{
		ignoreWarnings.add(569);
		ignoreWarnings.add(450);
	}
   
	public static void main(String args[]) {
		try {
			// Holds the 1-based position of each failed variation, counting skipped ones too;
			// these numbers match the anchor names written for each variation, so the summary can
			// link to them.
			LinkedList<Integer> errors=new LinkedList<Integer>();
			String confSuiteFile = null;
			String excludePatterns=null;
			String debugLevel="OFF";
			String outputFile=null;
			boolean bShowMemoryUsage=false;
			Properties dtsProps=new Properties();
			int countError=0;
			int countOk=0;
			int countSkiped=0;
			int testNumber=0;
			// startAt and endsAt are 0-based inclusive bounds on a variation's position. For
			// example, -r 3 5 gives 2 and 4, and they are compared with testNumber+countSkiped
			// before testNumber is incremented.
			int startAt = 0;
			int endsAt = Integer.MAX_VALUE;
			// Stays null when no -t flag is given, which means no include filter is applied; the
			// set is created lazily on the first -t.
			HashSet<Integer> hsIncludedTests=null;
			boolean inThread=false;
			for (int i = 0; i < args.length; i++) {
				if ("-f".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					confSuiteFile = args[++i];
				} else if ("-m".equals(args[i])) {
					bShowMemoryUsage=true;
				} else if ("-x".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					excludePatterns = args[++i];
				} else if ("-o".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					outputFile = args[++i];
				} else if ("-r".equals(args[i])) {
					if (args.length <= i + 2)
						usage();
					startAt = Integer.parseInt(args[++i])-1;
					endsAt = Integer.parseInt(args[++i])-1;
				} else if ("-p".equals(args[i])) {
					if (args.length < i)
						usage();
					// readProperties returns the index of the last token it consumed, so the
					// loop's i++ moves to the next unread argument.
					i = readProperties(++i, args, dtsProps);
				} else if ("-t".equals(args[i])) {
					if (args.length < i)
						usage();
					// readList returns the index of the first token it did not consume, hence the
					// -1 before the loop's i++.
					i = readList(++i, false, args,(hsIncludedTests==null?(hsIncludedTests=new HashSet<Integer>()):hsIncludedTests)) - 1;
				} else if ("-z".equals(args[i])) {
					if (args.length < i)
						usage();
					inThread=true;
				} else if ("-d".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					debugLevel = args[++i];
				} else {
					System.err.println(args[i]+" Unknown argument!");
					usage();
				}
				}
			if (confSuiteFile == null) {
				usage();
			}
			Logger rootLogger=LogManager.getRootLogger();
			LogUtils.setLevel(rootLogger, Level.toLevel(debugLevel));
			LogUtils.setLevel(log, Level.toLevel(debugLevel));
			// The debug level is also handed to each TestCase through the properties copied from
			// dtsProps.
			dtsProps.setProperty("http://www.reportingstandard.com/properties/log-level",debugLevel);
			Processor proc = XMLTools.newProcessor(false);
			XPathCompiler xpc=proc.newXPathCompiler();
			DocumentBuilder builderTestCase=XMLTools.newDocumentBuilder(proc,TreeModel.TINY_TREE,null);
			XdmNode xbrl=builderTestCase.build(new File(confSuiteFile));
			
			Document page = new Document();
			page.setDocType(new DocType("html","-//W3C//DTD XHTML 1.0 Strict//EN","http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));		
			Element html=new Element("html",XHTMLNS);
			page.addContent(html);
			Element head=new Element("head",XHTMLNS);
			html.addContent(head);
			Element title=new Element("title",XHTMLNS);
			title.setText("Compliance report with the XBRL Conformance suite");
			head.addContent(title);
			Element style=new Element("style",XHTMLNS);
			head.addContent(style);
			Attribute styleType=new Attribute("type","text/css");
			style.setAttribute(styleType);
			style.setText("td.testOK { background: lightgreen; }\ntd.testFail { background: red; }");
			Element body=new Element("body",XHTMLNS);
			html.addContent(body);
			Element pageH2 =new Element("h2",XHTMLNS);
			pageH2.setText("Compliance report with the XBRL Conformance suite");
			body.addContent(pageH2);
			
			Date d=new Date(System.currentTimeMillis());
			SimpleDateFormat dtf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Element header3 =new Element("h3",XHTMLNS);
			header3.setText("Date executed: "+dtf.format(d));
			body.addContent(header3);
			
			Element outTable=new Element("table",XHTMLNS);
			Attribute border=new Attribute("border","1");
			outTable.setAttribute(border);
			body.addContent(outTable);
			
			// Each testcase @uri is resolved against that element's base URI, so relative paths in
			// the index point next to the index file.
			XPathSelector xps=xpc.compile("for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))").load();
			xps.setContextItem(xbrl);
			// Compiled once and loaded into a fresh selector per use. The /testcase paths are
			// evaluated against each test case document; the relative paths below are evaluated
			// against one variation element.
			XPathExecutable execSelExecDescription=xpc.compile("/testcase/@description");
			XPathExecutable execSelVariation=xpc.compile("/testcase/variation");
			XPathExecutable execSelId=xpc.compile("@id");
			XPathExecutable execSelDescText=xpc.compile("description/text()");
			XPathExecutable execSelFirstFile=xpc.compile("for $i in data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelFirstFileAlt=xpc.compile("for $i in data/* return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelResult=xpc.compile("result/@expected");
			Iterator<XdmItem> iter=xps.iterator();
			long now=System.currentTimeMillis();
			while (iter.hasNext()){
				XdmItem item=iter.next();
				String strURI=item.getStringValue();
				URI uri=new URI(strURI);
				// The file is opened through a URL so any URL scheme Java supports can be read.
				// The system id is set so that base-uri() inside the document resolves data file
				// names relative to the test case file.
				StreamSource fstc=new StreamSource(uri.toURL().openStream());
				fstc.setSystemId(strURI);
				DocumentBuilder testcaseBuilder=XMLTools.newDocumentBuilder(proc,TreeModel.TINY_TREE,null);
				XdmNode testcases=testcaseBuilder.build(fstc);
				XPathSelector selExecDescription=execSelExecDescription.load();
				selExecDescription.setContextItem(testcases);
				String description=selExecDescription.evaluateSingle().getStringValue();
				Element tr01=new Element("tr",XHTMLNS);
				outTable.addContent(tr01);
				Element td01=new Element("td",XHTMLNS);
				tr01.addContent(td01);
				td01.setAttribute("style","background: orange");
				Element link=new Element("a",XHTMLNS);
				link.setText(description);
				link.setAttribute("href", uri.toURL().toString());
				td01.addContent(link);
				XPathSelector selVariation=execSelVariation.load();
				selVariation.setContextItem(testcases);
				Iterator<XdmItem> iterVars=selVariation.iterator();
				while(iterVars.hasNext()){
					Element tr02=new Element("tr",XHTMLNS);
					outTable.addContent(tr02);
					Element td02=new Element("td",XHTMLNS);
					tr02.addContent(td02);
					Element table02=new Element("table",XHTMLNS);
					td02.addContent(table02);
					Attribute at02=new Attribute("border","1");
					table02.setAttribute(at02);
					Attribute at03=new Attribute("width","100%");
					table02.setAttribute(at03);
					
					Element tr03=new Element("tr",XHTMLNS);
					table02.addContent(tr03);
					
					XdmItem var=iterVars.next();
					XPathSelector selId=execSelId.load();
					selId.setContextItem(var);
					String id="";
					XdmItem idItem=selId.evaluateSingle();
					if (idItem!=null){
						id=idItem.getStringValue();
					}
					XPathSelector selDescText=execSelDescText.load();
					selDescText.setContextItem(var);
					String desc=selDescText.evaluateSingle().getStringValue();
					Element td03=new Element("td",XHTMLNS);
					tr03.addContent(td03);
					Element href=new Element("a",XHTMLNS);
					// The anchor name is the 1-based position across both executed and skipped
					// variations, computed before testNumber changes. After an executed variation
					// increments testNumber, testNumber+countSkiped yields the same number again.
					href.setAttribute("name",""+(testNumber+countSkiped+1));
					td03.addContent(href);
					td03.addContent(new Text("Id: "+id+ " n\u00ba:"+(testNumber+countSkiped+1)));
					Element hrefDown=new Element("a",XHTMLNS);
					hrefDown.setAttribute("href", "#down");
					hrefDown.setText("(dn)");
					td03.addContent(hrefDown);
					Element td04=new Element("td",XHTMLNS);
					td04.setText("Description: "+desc);
					tr03.addContent(td04);
					Element tr04=new Element("tr",XHTMLNS);
					table02.addContent(tr04);
					XPathSelector selFirstFile=execSelFirstFile.load();
					selFirstFile.setContextItem(var);
					XdmItem selFirstFileResult=selFirstFile.evaluateSingle();
					String varF=null;
					if (selFirstFileResult!=null){
						varF=selFirstFileResult.getStringValue();
					}
					// With no readMeFirst file, the fallback accepts a data section only if it has
					// exactly one child. Otherwise it logs the problem and continues with an empty
					// file name, which is still executed and linked.
					if (varF==null || varF.trim().isEmpty()){
						XPathSelector selFirstFileAlt=execSelFirstFileAlt.load();
						selFirstFileAlt.setContextItem(var);
						XdmValue lstX=selFirstFileAlt.evaluate();
						if (lstX.size()!=1){
							log.error("Test number: "+testNumber+ " conformance suite error. Multiple files exist in the test case and none of them are marked as readMeFirst=true()");
							varF="";
						}else{
							varF=lstX.itemAt(0).getStringValue();
						}
					}
					// A variation is skipped if its file matches the -x regex, its 0-based
					// position lies outside the -r range, or its 1-based position is not in the -t
					// set. For example, -t 4 runs only the variation labelled n°:4.
					if ((excludePatterns!=null && varF.matches(excludePatterns)) || testNumber+countSkiped<startAt || testNumber+countSkiped>endsAt || (hsIncludedTests!=null && !hsIncludedTests.contains(testNumber+countSkiped+1))){
						// check if should be skipped
						Element td05=new Element("td",XHTMLNS);
						td05.setText("Execution excluded");
						tr04.addContent(td05);
						countSkiped++;
						continue;
					} else {
						testNumber++;
					}
					
					// execute the test case, optionally in its own thread
					Properties properties=new Properties();
					properties.putAll(dtsProps);
					TestCase tc=new TestCase(bShowMemoryUsage,testNumber,countSkiped,properties,varF,log);
					// The thread is joined at once, so tests still run one after another; only the
					// stack they run on differs.
					if (inThread) {
						Thread th=new Thread(tc);
						th.start();
						try {
							th.join();
						} catch (InterruptedException e) {
						}
					} else {
						tc.run();
					}
					// compare with the expected result.
					XPathSelector selResult=execSelResult.load();
					selResult.setContextItem(var);
					String strRes=selResult.evaluateSingle().getStringValue();
					if ("invalid".equalsIgnoreCase(strRes) && tc.bError){
						Element td05=new Element("td",XHTMLNS);
						Attribute at06=new Attribute("class","testOK");
						td05.setAttribute(at06);
						td05.setText("OK. Expected invalid - result is invalid");
						tr04.addContent(td05);
						countOk++;
					} else if ("invalid".equalsIgnoreCase(strRes) && !tc.bError){
						Element td05=new Element("td",XHTMLNS);
						Attribute at06=new Attribute("class","testFail");
						td05.setAttribute(at06);
						td05.setText("NOT PASS. Expected invalid - result is valid");
						tr04.addContent(td05);
						countError++;
						errors.add(testNumber+countSkiped);
					} else if ("valid".equalsIgnoreCase(strRes) && tc.bError){
						Element td05=new Element("td",XHTMLNS);
						Attribute at06=new Attribute("class","testFail");
						td05.setAttribute(at06);
						td05.setText("NOT PASS. Expected valid - result is invalid");
						tr04.addContent(td05);
						countError++;
						errors.add(testNumber+countSkiped);
					} else if ("valid".equalsIgnoreCase(strRes) && !tc.bError){
						Element td05=new Element("td",XHTMLNS);
						Attribute at06=new Attribute("class","testOK");
						td05.setAttribute(at06);
						td05.setText("OK. Expected valid - result is valid");
						tr04.addContent(td05);
						countOk++;
					} else {
						Element td05=new Element("td",XHTMLNS);
						td05.setText("UNKNOWN. Expected "+strRes+" result is "+tc.bError);
						tr04.addContent(td05);
						countError++;
						errors.add(testNumber+countSkiped);
					}

					Element td06=new Element("td",XHTMLNS);
					// The second cell of the outcome row shows the TestCase's result text next to
					// the verdict.
					td06.setText(tc.result.toString());
					tr04.addContent(td06);
					Element tr05=new Element("tr",XHTMLNS);
					table02.addContent(tr05);
					Element td07=new Element("td",XHTMLNS);
					Attribute at07=new Attribute("colspan","2");
					td07.setAttribute(at07);
					// The link's href and text are both the resolved URI of the file that was
					// validated.
					td07.addContent(createLinkTo(varF));
					tr05.addContent(td07);
				}
			}
			// The summary table goes after all test rows, with rows for failed, passed and not
			// executed counts.
			Element table03=new Element("table",XHTMLNS);
			body.addContent(table03);
			
			Element tr05=new Element("tr",XHTMLNS);
			table03.addContent(tr05);
			Element td07=new Element("td",XHTMLNS);
			tr05.addContent(td07);
			td07.setText("Not passed:");
			Element td08=new Element("td",XHTMLNS);
			tr05.addContent(td08);
			Element linkDownPair=new Element("a",XHTMLNS);
			// This anchor is the target of every "(dn)" link placed next to each variation id.
			linkDownPair.setAttribute("name", "down");
			td08.addContent(linkDownPair);
			td08.addContent(new Text(new Integer(countError).toString()));
			// Appends a link to each failed variation's anchor after the failure count.
			td08.addContent(getErrorsCollection(errors));


			Element tr06=new Element("tr",XHTMLNS);
			table03.addContent(tr06);
			Element td09=new Element("td",XHTMLNS);
			tr06.addContent(td09);
			td09.setText("Passed:");
			Element td10=new Element("td",XHTMLNS);
			tr06.addContent(td10);
			td10.setText(new Integer(countOk).toString());

			Element tr07=new Element("tr",XHTMLNS);
			table03.addContent(tr07);
			Element td11=new Element("td",XHTMLNS);
			tr07.addContent(td11);
			td11.setText("Not executed:");
			Element td12=new Element("td",XHTMLNS);
			tr07.addContent(td12);
			td12.setText(new Integer(countSkiped).toString());

			// UTF-8 is set on the format so the XML declaration matches the encoding of the writer
			// used below.
			Format ft=Format.getPrettyFormat();ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);
			String s=outputter.outputString(page);
			if (outputFile!=null){
				File f=new File(outputFile);
				OutputStreamWriter fw=new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				fw.write(s);
				fw.flush();
				fw.close();
			}else{
				System.out.println(s);
			}
			long endTime=System.currentTimeMillis();
			// The time is measured from just before the first test case is read, so it includes
			// building and writing the report.
			log.info("Total execution time "+(endTime-now)/1000+"s");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SaxonApiException e) {
			e.printStackTrace();
		}
		// The exit status is 0 even when one of the caught exceptions ended the run early after
		// printing its stack trace.
		System.exit(0);
	}

	/**
	 * Builds alternating space and link nodes in failure order. For example, errors [2, 5] yield "
	 * ", <a href="#2">2</a>, " ", <a href="#5">5</a>.
	 */
	private static Collection<Content> getErrorsCollection(
			LinkedList<Integer> errors) {
		ArrayList<Content> al=new ArrayList<Content>(errors.size());
		for (Integer error: errors){
			al.add(new Text(" "));
			Element link=new Element("a",XHTMLNS);
			link.setAttribute("href", "#"+error);
			link.setText(""+error);
			al.add(link);
		}
		return al;
	}

	/**
	 * An empty varF, set when the data file could not be chosen, produces a link with an empty
	 * href and no text.
	 */
	private static Element createLinkTo(String varF) {
		Element link=new Element("a",XHTMLNS);
		Attribute at=new Attribute("href", varF);
		link.setAttribute(at);
		link.setText(varF);
		return link;
	}

	/**
	 * Read a set of properties in the format propname=propvalue[,propname=propvalue]
	 * @param i index of the first argument to read
	 * @param args command line arguments
	 * @param dtsProps properties to fill
	 * @return index of the last argument consumed
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// When -p is the last argument, it returns args.length, and main's i++ then ends the
		// argument loop.
		if (args.length==i) return i;
		StringBuffer sb=new StringBuffer();
		int j;
		// Tokens are concatenated with no separator up to the next token starting with "-". For
		// example, -p a=1, b=2 becomes "a=1,b=2".
		for (j=i; j<args.length;j++){
			String argument=args[j].trim();
			if (argument.startsWith("-")) break;
			sb.append(argument);
		}
		// i now points at the last consumed token, which is what main expects back.
		i=j-1;
		// decode the property
		if (sb.length()==0) usage();
		StringTokenIterator sti=new StringTokenIterator(sb.toString(),",");
		Item itm=null;
		while((itm=sti.next())!=null){
			String token=itm.getStringValue();
			// The split is at the first '=' only, so in "k=a=b" the property k gets the value
			// "a=b". A token without '=' exits through usage().
			int idx=token.indexOf("=");
			if (idx<0) {
				usage();
			}
			String propName=token.substring(0,idx);
			String propValue=token.substring(idx+1);
			dtsProps.setProperty(propName, propValue);
		}
		return i;
	}
	/**
	 * Read a set of list of values in format [1[,],.]
	 * @param i index of the argument to read
	 * @param bSkipComma true if the previous value was a comma
	 * @param args command line arguments
	 * @param hs set of test numbers to fill
	 * @return index of the first argument not consumed
	 */
	private static int readList(int i, boolean bSkipComma, String[] args, HashSet<Integer> hs) {
		// Recurses one argument at a time and returns when the arguments run out or a token is not
		// a number list.
		if (args.length==i) return i;
		String whatToProcess=args[i].trim();
		if (!bSkipComma){
			// Only on the first call is a leading comma stripped; a token that becomes empty is
			// skipped.
			if (whatToProcess.startsWith(",")) whatToProcess=whatToProcess.substring(1).trim();
			if (whatToProcess.isEmpty()) return readList(++i,true,args, hs);
		}
		try{
			// try thru the number list
			StringTokenIterator sti=new StringTokenIterator(whatToProcess,",");
			Item itm=null;
			while((itm=sti.next())!=null){
				int test=Integer.parseInt(itm.getStringValue());
				hs.add(test);
			}
		}catch (NumberFormatException e){
			// Numbers parsed before the bad piece stay in the set. A token like "3,x" adds 3 and
			// returns its own index, so main reads "3,x" again as an unknown argument.
			return i;
		}
		return readList(++i,true,args,hs);		
	}
}
