/*
 * Runs every variation of an XBRL Extensible Enumerations conformance suite and writes the
 * outcomes as an XHTML report built with JDOM. main parses the options, loads the suite index with
 * Saxon and resolves each testcase URI. Each testcase file is then schema-validated, and for each
 * variation it picks one data file and runs an ExtensibleEnumerationTestCase on it. It compares
 * that run's error state with the expected error QName or 'valid' and adds a table row. The
 * counters countOk, countError and countSkiped feed the closing summary table and the running
 * number shown for each variation; readProperties and readList consume options whose values span
 * several arguments.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Summarizes the results of the run of conformance suite.
 *
 */
public class LaunchExtensibleEnumerationsConformanceSuite {
	/**
	 * Every element built in main and createLinkTo is created in this namespace, to match the
	 * XHTML 1.0 Strict DOCTYPE set on the page.
	 */
	private static final String XHTMLNS="http://www.w3.org/1999/xhtml"; /* xhtml name space */
	
	/**
	 * Prints the correct syntax.
	 */
	public static void usage() {
		System.out
				.println("Usage: LaunchExtensibleEnumerationsConformanceSuite {-f {Conformance suite file}} [-m] [-z] [-x {exclusion pattern}] [-o {Output file}] [-t {test number,[test number]}] [-p {propname=propvalue[,propname=propvalue]}]");
		// Exits instead of returning, so no caller continues after a bad argument; for example, a
		// trailing "-f" with no file name stops the program before any parsing.
		System.exit(-1);
	}

	/**
	 * Arguments are read in one pass, and each option that takes a value moves i onto the last
	 * argument it used, so the loop's own i++ lands on the next option.
	 */
	public static void main(final String[] args) {
		try {
			String confSuiteFile = null;
			String excludePatterns = null;
			String outputFile = null;
			boolean bShowMemoryUsage = false;
			Properties dtsProps = new Properties();
			// Default processor chain, used only when no -p option is given, because -p clears the
			// properties before reading its own.
			dtsProps.setProperty("http://www.reportingstandard.com/properties/processors-sequence",
					"XBRL21Core,XBRLDimensions");
			int countError = 0;
			int countOk = 0;
			int countSkiped = 0;
			int testNumber = 0;
			// Null means no -t option was given, so every variation that is not excluded is run;
			// otherwise only the listed 1-based positions run.
			HashSet<Integer> hsIncludedTests=null;
			// When set by -z, each test case runs on its own thread, but that thread is joined at
			// once, so runs still happen one after another.
			boolean inThread = false;
			for (int i = 0; i < args.length; i++) {
				if ("-f".equals(args[i]))
					if (i + 1 >= args.length) {
						usage();
					} else {
						i++;
						confSuiteFile = args[i];
					}
				else if ("-m".equals(args[i]))
					bShowMemoryUsage = true;
				else if ("-x".equals(args[i])) {
					if (i + 1 >= args.length) {
						usage();
					} else {
						i++;
						excludePatterns = args[i];
					}
				} else if ("-o".equals(args[i])) {
					if (i + 1 >= args.length) {
						usage();
					} else {
						i++;
						outputFile = args[i];
					}
				} else if ("-p".equals(args[i])) {
					if (args.length < i) {
						usage();
					} else {
						i++;
						dtsProps.clear();
						i = readProperties(i, args, dtsProps);
					}
				} else if ("-t".equals(args[i])) {
					if (args.length < i) {
						usage();
					} else {
						i++;
						if (hsIncludedTests == null) {
							hsIncludedTests = new HashSet<Integer>();
						}
						// readList returns the index of the first argument it did not consume, and
						// the -1 offsets the loop's i++; for "-t 3,5 7 -o r.html", 3, 5 and 7 are
						// added and i ends just before "-o".
						i = readList(i, false, args, hsIncludedTests) - 1;
					}
				} else if ("-z".equals(args[i])) {
					if (args.length < i) {
						usage();
					} else {
						inThread = true;
					}
				} else {
					System.out.println(args[i] + " Unknown argument!");
					usage();
				}
			}
			// usage() exits, so the code below always has a suite file.
			if (confSuiteFile == null) {
				usage();
			}

			Processor xproc = XMLTools.newProcessor(true);
			XPathCompiler xpc = xproc.newXPathCompiler();
			// Schema awareness lets the later queries see the typed values produced by validating
			// each testcase document.
			xpc.setSchemaAware(true);
			DocumentBuilder builder = XMLTools
					.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
			XdmNode xbrl = builder.build(new File(confSuiteFile));
			Document page = new Document();

			page
					.setDocType(new DocType(
							"html",
							"-//W3C//DTD XHTML 1.0 Strict//EN",
							"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
			Element html = new Element("html", XHTMLNS);
			page.addContent(html);
			Element head = new Element("head", XHTMLNS);
			html.addContent(head);
			Element title = new Element("title", XHTMLNS);
			title
					.setText("Compliance report with the XBRL Extensible Enumerations Conformance suite");
			head.addContent(title);
			Element style = new Element("style", XHTMLNS);
			head.addContent(style);
			Attribute styleType = new Attribute("type", "text/css");
			style.setAttribute(styleType);
			style.setText("td.testOK { background: lightgreen; }\n"
					+ "td.testFail { background: red; }");
			Element body = new Element("body", XHTMLNS);
			html.addContent(body);
			Element pageH2 = new Element("h2", XHTMLNS);
			pageH2
					.setText("Compliance report with the XBRL Extensible Enumerations Conformance suite");
			body.addContent(pageH2);
			Date d = new Date(System.currentTimeMillis());
			// Timestamp with milliseconds and a numeric zone offset, shown once in the report
			// header.
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Element header3 = new Element("h3", XHTMLNS);
			header3.setText("Date executed: " + dtf.format(d));
			body.addContent(header3);
			Element outTable = new Element("table", XHTMLNS);
			Attribute border1 = new Attribute("border", "1");
			outTable.setAttribute(border1);

			body.addContent(outTable);
			// Compiled before the t prefix is declared, so the index query uses unprefixed names;
			// each testcase @uri is resolved against its own element's base URI, which keeps
			// relative paths correct.
			XPathSelector xps = xpc
					.compile(
							"for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))")
					.load();
			xps.setContextItem(xbrl);

			xpc.declareNamespace("t", "http://xbrl.org/2005/conformance");
			XPathExecutable execSelExecDescription = xpc
					.compile("/t:testcase/@description");
			XPathExecutable execSelVariation = xpc
					.compile("/t:testcase/t:variation");
			XPathExecutable execSelId = xpc.compile("@id");
			XPathExecutable execSelDescText = xpc.compile("t:description/text()");
			// Selects the data file flagged readMeFirst; execSelFirstFileAlt below lists all data
			// files and is used only when this yields nothing.
			XPathExecutable execSelFirstFile = xpc
					.compile("for $i in t:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelFirstFileAlt = xpc
					.compile("for $i in t:data/* return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelResult = xpc
					.compile("if (exists(t:result/t:error)) then t:result/t:error else 'valid'");

			// Timing starts after the index and the queries are ready, so the reported time covers
			// only the testcases.
			long now = System.currentTimeMillis();
			for (Iterator<XdmItem> iter = xps.iterator(); iter.hasNext();) {
				XdmItem item = iter.next();
				String strURI = item.getStringValue();
				URI uri = new URI(strURI);
				// Setting the system id gives the document a base URI, which the resolve-uri calls
				// in the variation queries depend on.
				StreamSource fstc = new StreamSource(uri.toURL().openStream());
				fstc.setSystemId(strURI);

				// A new builder with a fresh schema validator per testcase, so every testcase file
				// is validated as it is built.
				DocumentBuilder db = XMLTools.newDocumentBuilder(xproc,
						TreeModel.TINY_TREE, xproc.getSchemaManager()
								.newSchemaValidator());
				XdmNode testcases = db.build(fstc);
				XPathSelector selExecDescription = execSelExecDescription.load();
				selExecDescription.setContextItem(testcases);
				String description = selExecDescription.evaluateSingle()
						.getStringValue();

				Element tr01 = new Element("tr", XHTMLNS);
				outTable.addContent(tr01);
				Element td01 = new Element("td", XHTMLNS);
				tr01.addContent(td01);
				td01.setAttribute("style", "background: orange");
				td01.setText(description);
				XPathSelector selVariation = execSelVariation.load();
				selVariation.setContextItem(testcases);
				// Each variation adds a row holding a nested table: an id/description row, a
				// result row and, for executed runs, a link row.
				for (Iterator<XdmItem> iterVars = selVariation.iterator(); iterVars
						.hasNext();) {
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
					// Stays empty when the variation has no id attribute.
					String id = "";
					XdmItem idItem = selId.evaluateSingle();
					if(idItem!=null)
						id = idItem.getStringValue();
					XPathSelector selDescText = execSelDescText.load();
					selDescText.setContextItem(var);
					String desc = selDescText.evaluateSingle().getStringValue();
					Element td03 = new Element("td", XHTMLNS);
					tr03.addContent(td03);
					// The number is the variation's 1-based position across the whole suite, since
					// each earlier variation increased either testNumber or countSkiped; the third
					// variation seen shows 3, and -t matches this same value.
					td03.setText("Id: " + id + " n\u00ba:"+(testNumber+countSkiped+1));
					Element td04 = new Element("td", XHTMLNS);
					td04.setText("Description: " + desc);
					tr03.addContent(td04);

					Element tr04 = new Element("tr", XHTMLNS);
					table02.addContent(tr04);
					XPathSelector selFirstFile = execSelFirstFile.load();
					selFirstFile.setContextItem(var);
					XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
					String varF = null;
					if(selFirstFileResult!=null) {
						varF = selFirstFileResult.getStringValue();
					}
					// If no data file is marked readMeFirst, the sole data file is used. Zero or
					// several files leave varF empty, and the variation is reported as not
					// executed.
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
							Element td05 = new Element("td", XHTMLNS);
							td05.setText("Execution skipped: no single data file to read first");
							tr04.addContent(td05);
							// continue skips the exclusion check, the run and the link row for
							// this variation.
							countSkiped++;
							continue;
						} else {
							varF = lstX.itemAt(0).getStringValue();
						}
					}

					// The -x pattern must match the whole resolved data-file URI as a Java regex;
					// for example, ".*schema.*" excludes any file whose URI contains "schema".
					if ((excludePatterns == null || !varF
							.matches(excludePatterns))
							&& (hsIncludedTests==null || hsIncludedTests.contains(testNumber+countSkiped+1))) {
						// Increased before construction, so the test case receives its own 1-based
						// count of executed runs.
						testNumber++;
						ExtensibleEnumerationTestCase tc = new ExtensibleEnumerationTestCase(
								bShowMemoryUsage, testNumber, countSkiped, dtsProps,
								varF);
						if (inThread) {
							Thread th = new Thread(tc);
							th.start();
							try {
								th.join();
							} catch (InterruptedException e) {
							}
						} else {
							tc.run();
						}
						// Read only after the run (or after join) has finished, since the branches
						// below read tc's error state and result.
						XPathSelector selResult = execSelResult.load();
						selResult.setContextItem(var);
						XdmItem resultItem = selResult.evaluateSingle();
						String strRes = "";
						QName errCode = null;
						if (resultItem instanceof XdmAtomicValue) {
							strRes = ((XdmAtomicValue) resultItem).getStringValue();
						} else {
							if (resultItem instanceof XdmNode) {
								// Schema validation gives t:result/t:error a typed value, which is
								// cast to QNameValue and turned into a javax QName for tc.isError.
								Sequence v = ((XdmNode) resultItem).getTypedValue()
										.getUnderlyingValue();
								errCode = XMLTools.javaxQName((QNameValue) v);
							}
						}
						// An expected error passes only if the run reports that same code; an
						// expected 'valid' passes only if bError is false.
						if (errCode != null && tc.isError(errCode)) {
							Element td05 = new Element("td", XHTMLNS);
							Attribute at06 = new Attribute("class", "testOK");
							td05.setAttribute(at06);
							td05.setText("OK. Expected invalid - result is invalid");
							tr04.addContent(td05);
							countOk++;
						} else if (errCode != null && !tc.isError(errCode)) {
							Element td05 = new Element("td", XHTMLNS);
							Attribute at06 = new Attribute("class", "testFail");
							td05.setAttribute(at06);
							td05.setText("NOT PASS. Expected invalid - result is valid");
							tr04.addContent(td05);
							countError++;
						} else if ("valid".equalsIgnoreCase(strRes) && tc.bError) {
							Element td05 = new Element("td", XHTMLNS);
							Attribute at06 = new Attribute("class", "testFail");
							td05.setAttribute(at06);
							td05.setText("NOT PASS. Expected valid - result is invalid");
							tr04.addContent(td05);
							countError++;
						} else if ("valid".equalsIgnoreCase(strRes) && !tc.bError) {
							Element td05 = new Element("td", XHTMLNS);
							Attribute at06 = new Attribute("class", "testOK");
							td05.setAttribute(at06);
							td05.setText("OK. Expected valid - result is valid");
							tr04.addContent(td05);
							countOk++;
						} else {
							Element td05 = new Element("td", XHTMLNS);
							td05.setText("UNKNOWN. Expected " + strRes
									+ " result is " + tc.bError);
							tr04.addContent(td05);
							countError++;
						}
						// Second cell of the result row holds the test case's own result text
						// beside the verdict.
						Element td06 = new Element("td", XHTMLNS);
						td06.setText(tc.result.toString());
						tr04.addContent(td06);
						Element tr05 = new Element("tr", XHTMLNS);
						table02.addContent(tr05);
						Element td07 = new Element("td", XHTMLNS);
						Attribute at07 = new Attribute("colspan", "2");
						td07.setAttribute(at07);
						// The link row spans both columns and points to the resolved URI of the
						// data file that was run.
						td07.addContent(createLinkTo(varF));
						tr05.addContent(td07);

					} else {
						Element td05 = new Element("td", XHTMLNS);
						td05.setText("Execution excluded");
						tr04.addContent(td05);
						countSkiped++;
					}
				}
			}
			// Summary table; "Not executed" sums variations excluded by -x or -t and those without
			// a single data file to read first.
			Element table03 = new Element("table", XHTMLNS);
			body.addContent(table03);
			Element tr05 = new Element("tr", XHTMLNS);
			table03.addContent(tr05);
			Element td07 = new Element("td", XHTMLNS);
			tr05.addContent(td07);
			td07.setText("Not passed:");
			Element td08 = new Element("td", XHTMLNS);
			tr05.addContent(td08);
			td08.setText(new Integer(countError).toString());

			Element tr06 = new Element("tr", XHTMLNS);
			table03.addContent(tr06);
			Element td09 = new Element("td", XHTMLNS);
			tr06.addContent(td09);
			td09.setText("Passed:");
			Element td10 = new Element("td", XHTMLNS);
			tr06.addContent(td10);
			td10.setText(new Integer(countOk).toString());

			Element tr07 = new Element("tr", XHTMLNS);
			table03.addContent(tr07);
			Element td11 = new Element("td", XHTMLNS);
			tr07.addContent(td11);
			td11.setText("Not executed:");
			Element td12 = new Element("td", XHTMLNS);
			tr07.addContent(td12);
			td12.setText(new Integer(countSkiped).toString());

			// Pretty-printed with UTF-8 declared, and the file writer also encodes UTF-8 so the
			// declaration and the bytes agree.
			Format ft = Format.getPrettyFormat();
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);
			String s = outputter.outputString(page);
			if (outputFile != null) {
				File f = new File(outputFile);
				Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				fw.write(s);
				fw.flush();
				fw.close();
			} else {
				System.out.println(s);
			}
			// Integer division gives whole seconds; 2500 ms prints as 2s.
			long now2 = System.currentTimeMillis();
			System.out.println("Total execution time " + (now2 - now) / 1000L + "s");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SaxonApiException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		// Exits with -1 when one of the exceptions above was caught and printed, otherwise 0.
		System.exit(0);
	}

	private static Element createLinkTo(String varF) {
		Element link = new Element("a", XHTMLNS);
		Attribute at = new Attribute("href", varF);
		link.setAttribute(at);
		link.setText(varF);
		return link;
	}

	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// With -p as the last argument nothing is read, and the returned i makes main's loop end.
		if(args.length==i) {
			return i;
		}
		// cadena de propiedades
		StringBuffer sb = new StringBuffer();
		int j;
		// Consecutive arguments up to the next one starting with "-" are trimmed and joined with
		// no separator, so "a=1," "b=2" becomes "a=1,b=2", while "a=1" "b=2" becomes "a=1b=2".
		for(j=i;j<args.length;j++) {
			String argument = args[j].trim();
			if(argument.startsWith("-")) {
				break;
			} else {
				sb.append(argument);
			}
		}
		// i becomes the last argument used, so main's i++ moves onto the next option.
		i=j-1;
		if(sb.length()==0) {
			usage();
		} 
		// Each comma-separated token must hold "="; a token without one ends the program through
		// usage().
		StringTokenIterator sti = new StringTokenIterator(sb.toString(),",");
		Item itm = null;
		while((itm=sti.next())!=null) {
			String token = itm.getStringValue();
			int idx = token.indexOf("=");
			if (idx < 0) {
				usage();
			}
			// Splits at the first "=", so "k=a=b" gives name "k" and value "a=b".
			String propName = token.substring(0,idx);
			String propValue = token.substring(idx+1);
			dtsProps.setProperty(propName, propValue);
		}
		return i;
	}
	private static int readList(int i,boolean bSkipComma,String[] args, HashSet<Integer> hs) {
		// Nothing follows -t, so the index is returned unchanged and main's loop then ends.
		if(args.length==i) {
			return i;
		}
		String whatToProcess = args[i].trim();
		// Only the first argument after -t may begin with a comma; if that leaves it empty,
		// reading moves on to the next argument.
		if(!bSkipComma) {
			if(whatToProcess.startsWith(",")) {
				whatToProcess = whatToProcess.substring(1).trim();
			}
			if(whatToProcess.isEmpty()) {
				i++;
				return readList(i, true, args, hs);
			}
		}
		// Numbers parsed before a bad token stay in the set; the first argument that is not a
		// number, such as "-o", ends the list and its index is returned so main reads it as an
		// option.
		try {
			StringTokenIterator sti = new StringTokenIterator(whatToProcess, ",");
			Item itm = null;
			while ((itm = sti.next()) != null) {
				int test = Integer.parseInt(itm.getStringValue());
				hs.add(test);
			}
		} catch(NumberFormatException e) {
			//if problem parsing a number finish the procedure
			return i;
		}
		// All tokens here parsed, so the next argument is tried as part of the same list.
		i++;
		return readList(i,true,args,hs);
	}

}
