/*
 * Runs each variation of a dimensions conformance suite and writes an XHTML report of the
 * outcomes. main parses the flags and compiles its XPath expressions once with Saxon. It then
 * walks from the index file to each test case document and each of its variations, reusing the
 * compiled selectors by resetting their context item. Each executed variation runs in a TestCaseDt
 * on its own thread; main joins that thread, then reads its bError, qError and result fields and
 * compares them with the errors the variation expects. Rows are added to a JDOM tree as results
 * arrive, and the tree is serialized to a file or standard output only after every case has
 * finished.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.util.ActivateSaxon;
import com.saxonica.config.EnterpriseConfiguration;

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
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.QNameValue;

import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This is a XDT validation utility based on the XBRL Dimension conformance suite.
 * The utility will output a HTML file with the report. 
 */
public class XDTValidation {

    /** XHTML namespace URI */
    private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";
    
    /**
     * Shows the utility usage
     */
    public static void usage() {
        System.out.println("Usage: XDTValidation {-f {Conformance suite file}} [-m] [-x {exclusion pattern}] [-o {Output file}]");
        // Exits with status -1, so callers such as the flag checks in main never continue past a
        // call to usage.
        System.exit(-1);
    }
    
    /**
     * Executes the XDT conformance test suite. 
     * Exclusion pattern must be a valid JAVA REGEX and should be used to prevent that long running
     * and/or high memory using test cases be executed.
     * A file with the results will be written if a output file name is provided.
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            // Prepare the command line arguments
            String conformanceFile = null;
            String excludePattern = null;
            String outputFile = null;
            boolean monitorMemory = false;
            
            // Properties    
            Properties properties = new Properties();   
            
            // Enable the XBRL 2.1 core and dimensions processors
            properties.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions");
            
            // Counters
            int notPassedCount = 0;
            int passedCount = 0;
            int notExecutedCount = 0;
            int testNumber = 0;
            
            // Process command line
            for (int i = 0; i < args.length; i++) {
                // Flags may come in any order. A repeated -f, -x or -o replaces the earlier value,
                // and unrecognised arguments are skipped without error.
                if ("-f".equals(args[i])) {
                    // Because usage() exits the JVM, the i++ below runs only when a value follows
                    // the flag, so args[i] stays in range; for args {"-f"}, length 1 <= 0 + 1
                    // triggers usage.
                    if (args.length <= i + 1) {
                        usage();
                    }
                    i++;
                    conformanceFile = args[i];
                } else if ("-m".equals(args[i])) {
                    monitorMemory = true;
                } else if ("-x".equals(args[i])) {
                    if (args.length <= i + 1) {
                        usage();
                    }
                    i++;
                    excludePattern = args[i];
                } else if ("-o".equals(args[i])) {
                    if (args.length <= i + 1) {
                        usage();
                    }
                    i++;
                    outputFile = args[i];
                }
            }
            // -f is the only required flag; -m, -x and -o keep their defaults of false, null and
            // null.
            if (conformanceFile == null) {
                usage();
            }
            
            // Prepare the Saxon processor
            Processor processor = new Processor(false);
            // Activation is attempted only when the underlying configuration is the enterprise
            // one; otherwise the processor is used as created.
            if (processor.getUnderlyingConfiguration() instanceof EnterpriseConfiguration) {
                ActivateSaxon.activate((EnterpriseConfiguration)processor.getUnderlyingConfiguration());
            }

            // Prepare the XPath compiler
            XPathCompiler xPathCompiler = processor.newXPathCompiler();
            // Only the conformance namespace gets a prefix, so the unprefixed index path
            // testcases/testcase matches only elements in no namespace.
            xPathCompiler.declareNamespace("conf", "http://xbrl.org/2005/conformance");
            
            // Prepare the XPath selector to obtain each test case
            XPathSelector findTestCases = xPathCompiler.compile("for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))").load();
            
            // Prepare the XPath selector to obtain the test case description
            XPathSelector findTestCaseDescr = xPathCompiler.compile("/conf:testcase/@description").load();
            
            // Prepare the XPath selector to obtain each variation
            XPathSelector findVariations = xPathCompiler.compile("/conf:testcase/conf:variation").load();
            
            // Prepare the XPath selector to obtain the variation id
            XPathSelector findVariationId = xPathCompiler.compile("@id").load();
            
            // Prepare the XPath selector to obtain the variation description
            XPathSelector findVariationDescr = xPathCompiler.compile("conf:description/text()").load();
            
            // Prepare the XPath selector to obtain the test case URI
            XPathSelector findTestCaseUri = xPathCompiler.compile("for $i in conf:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))").load();
            
            // Prepare the XPath selector to obtain the number of errors
            XPathSelector findErrorCount = xPathCompiler.compile("count(conf:result/(conf:error|conf:warning|conf:inconsistency))").load();
            
            // Prepare the XPath selector to obtain resolved error names
            XPathSelector findResolvedError = xPathCompiler.compile("for $i in conf:result/conf:error return resolve-QName($i,$i)").load();
            
            // Prepare the streamsource for the conformance test file
            StreamSource streamSourceCT = new StreamSource(new File(conformanceFile));
            // The index is parsed from a File, so its base URI is the file's own location, and the
            // test case selector resolves each relative testcase @uri against it.
            XdmNode conformanceFileNode = processor.newDocumentBuilder().build(streamSourceCT);
            
            // Prepare the report document
            Document document = new Document();
            
            // Set the report document type
            document.setDocType(new DocType("html", "-//W3C//DTD XHTML 1.0 Strict//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
            
            // Add the document elements and attributes
            Element elemHTML = new Element("html",XHTMLNS);
            // Every element is created in the XHTML namespace, so the whole tree shares one
            // default namespace and needs no prefixes when serialized.
            document.addContent(elemHTML);

            Element elemHead = new Element("head",XHTMLNS);
            elemHTML.addContent(elemHead);

            Element elemTitle = new Element("title",XHTMLNS);
            elemTitle.setText("Compliance report with the Dimensions Conformance suite");
            elemHead.addContent(elemTitle);

            Element elemStyle = new Element("style",XHTMLNS);
            elemHead.addContent(elemStyle);
            elemStyle.setAttribute(new Attribute("type","text/css"));
            // The testOK and testFail classes defined here colour the status cells that the
            // comparison branches below create.
            elemStyle.setText(
            		"td.testOK { background: lightgreen; }\n" +
            		"td.testFail { background: red; }"
            		);
            
            Element elemBody = new Element("body",XHTMLNS);
            elemHTML.addContent(elemBody);
            
            Element elemBodyTitle = new Element("h2",XHTMLNS);
            elemBodyTitle.setText("Compliance report with the Dimensions Conformance suite");
            elemBody.addContent(elemBodyTitle);
            
            Date now = new Date(System.currentTimeMillis());
            // The pattern gives an ISO-style local timestamp with milliseconds and a numeric zone
            // offset such as +0100.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            
            Element elemBodyDate = new Element("h3",XHTMLNS);
            elemBodyDate.setText("Date executed: " + dateFormat.format(now));
            elemBody.addContent(elemBodyDate);
            
            Element sumContainer = new Element("table",XHTMLNS);
            sumContainer.setAttribute(new Attribute("border","1"));
            elemBody.addContent(sumContainer);
            
            // Process each test case
            findTestCases.setContextItem(conformanceFileNode);
            // Yields one absolute URI string per testcase element, in document order; for example,
            // @uri "a/t1.xml" in an index at /suite/index.xml resolves to the file URI of
            // /suite/a/t1.xml.
            XdmSequenceIterator testCases = findTestCases.evaluate().iterator();
            // Timing starts after the index is parsed and the report header is built, and it stops
            // after serialization, so it covers every test run plus writing the output.
            long start = System.currentTimeMillis();
            while (testCases.hasNext()) {
                
                // Obtain the test case document
                String testCaseURI = testCases.next().getStringValue();
            	URI resolvedTestCaseURI = new URI(testCaseURI);
            	// The document is read through a URL stream, so any scheme URL can open works;
            	// setSystemId restores the base URI that a bare stream lacks, which the
            	// resolve-uri calls in the variation selectors depend on.
            	StreamSource streamSourceTestCase = new StreamSource(resolvedTestCaseURI.toURL().openStream());
                streamSourceTestCase.setSystemId(testCaseURI);
                XdmNode docNodeTestCase = processor.newDocumentBuilder().build(streamSourceTestCase);
                
                // Obtain the test case description and print it
                findTestCaseDescr.setContextItem(docNodeTestCase);
                // Takes the description attribute of the root conf:testcase and puts it in a
                // one-cell header row ahead of that case's variations.
                String testCaseDescr = findTestCaseDescr.evaluateSingle().getStringValue();
                Element elemTestCaseTableRow = new Element("tr",XHTMLNS);
                sumContainer.addContent(elemTestCaseTableRow);
                Element elemTestCase = new Element("td",XHTMLNS);
                elemTestCaseTableRow.addContent(elemTestCase);
                elemTestCase.setText(testCaseDescr);
                
                // Process each variation
                findVariations.setContextItem(docNodeTestCase);
                XdmSequenceIterator variationItr = findVariations.evaluate().iterator();
                while (variationItr.hasNext()) {
                    // Each variation gets an outer row holding a nested table: the first row has
                    // the id and description, the second the status and trace, and the third the
                    // instance URI spanning both columns.
                    Element elemTestCaseTableRow2 = new Element("tr",XHTMLNS);
                    sumContainer.addContent(elemTestCaseTableRow2);

                    Element elemTestCaseTableCell = new Element("td",XHTMLNS);
                    elemTestCaseTableRow2.addContent(elemTestCaseTableCell);

                    Element elemTestCaseTable = new Element("table",XHTMLNS);
                    elemTestCaseTableCell.addContent(elemTestCaseTable);
                    elemTestCaseTable.setAttribute(new Attribute("border","1"));
                    elemTestCaseTable.setAttribute(new Attribute("width","100%"));

                    Element elemVariationTableRow = new Element("tr",XHTMLNS);
                    elemTestCaseTable.addContent(elemVariationTableRow);

                    XdmNode variationNodeObj = (XdmNode)variationItr.next();
                    findVariationId.setContextItem(variationNodeObj);
                    XdmItem variationIdObj = findVariationId.evaluateSingle();
                    String variationId = "";
                    // evaluateSingle returns null when the attribute or text is absent, so a
                    // missing id or description shows as an empty string.
                    if (variationIdObj != null) {
                        variationId = variationIdObj.getStringValue();
                    }
                    findVariationDescr.setContextItem(variationNodeObj);
                    XdmItem variationDescrObj = findVariationDescr.evaluateSingle();
                    String varationDescr = "";
                    if (variationDescrObj != null) {
                        varationDescr = variationDescrObj.getStringValue();
                    }

                    Element elemVariation = new Element("td",XHTMLNS);
                    elemVariationTableRow.addContent(elemVariation);
                    elemVariation.setText("Id: " + variationId);
                    
                    // Prepare the Variation description cell
                    Element elemTestCaseDescr = new Element("td",XHTMLNS);
                    elemTestCaseDescr.setText("Description: " + varationDescr);
                    elemVariationTableRow.addContent(elemTestCaseDescr);
                    
                    Element elemVariationTableRow2 = new Element("tr",XHTMLNS);
                    elemTestCaseTable.addContent(elemVariationTableRow2);

                    // Streamsource for test case to execute
                    findTestCaseUri.setContextItem(variationNodeObj);
                    // Takes the first conf:data child flagged readMeFirst and resolves its text
                    // against its own base URI, giving the absolute instance URI that is matched
                    // against the pattern and handed to the test run.
                    String testCaseURI2 = findTestCaseUri.evaluateSingle().getStringValue();
                    // String.matches must match the whole URI, so excluding any URI containing
                    // "big" needs ".*big.*". Excluded variations get only this note, with no URI
                    // row, and they do not advance testNumber.
                    if (excludePattern != null && testCaseURI2.matches(excludePattern)) {
                        Element elemMessage = new Element("td",XHTMLNS);
                        elemMessage.setText("Execution excluded");
                        elemVariationTableRow2.addContent(elemMessage);
                        notExecutedCount++;
                        continue;
                    }
                    // testNumber counts executed variations only, starting at 1, so it ends equal
                    // to passedCount plus notPassedCount.
                    testNumber++;
                    
                    // Launches the test case on a separate thread
                    TestCaseDt testCase = new TestCaseDt(monitorMemory, testNumber, notExecutedCount, properties, testCaseURI2);
                    Thread processExecution = new Thread(testCase);
                    processExecution.start();
                    
                    // Waits for the thread to end
                    try {
                        // The join is immediate, so runs happen strictly one after another.
                        // Thread.join also guarantees that fields the thread wrote are visible
                        // when they are read below.
                        processExecution.join();
                    } catch (InterruptedException e) {
                    }
                    if (monitorMemory) {
                    	// Forcing a collection before sampling makes U = T - F roughly the memory
                    	// still held after the run; these lines go to standard output and mix with
                    	// the report when -o is absent.
                    	System.gc();
                    	long totalMemory = Runtime.getRuntime().totalMemory();
                    	long freeMemory = Runtime.getRuntime().freeMemory();
                    	System.out.println("Test number: " + testNumber + " Memory at 2: T=" + totalMemory + " F=" + freeMemory + " U=" + (totalMemory - freeMemory));
                    }
                    
                    // Prepare the expected number of errors for the current variation
                    findErrorCount.setContextItem(variationNodeObj);
                    // count() yields an integer string such as "2", which is parsed as a Double
                    // and truncated by intValue to size the array; the count includes errors,
                    // warnings and inconsistencies.
                    Double errorCount = new Double(findErrorCount.evaluateSingle().getStringValue());
                    
                    // Prepare an array to be used to store the expected resolved error names for the current test case
                    QName[] errors = new QName[errorCount.intValue()];
                    if (errorCount > 0) {
                        // Only conf:error elements are resolved, so a variation expecting one
                        // error and one warning gets an array of length 2 with slot 1 left null.
                        // resolve-QName reads each element's text as a prefixed name, using that
                        // element's namespace declarations.
                        findResolvedError.setContextItem(variationNodeObj);
                        XdmSequenceIterator resErrors = findResolvedError.evaluate().iterator();
                        int s = 0;
                        while (resErrors.hasNext()) {
                            QNameValue value = (QNameValue)resErrors.next().getUnderlyingValue();
                            QName qName = new QName(value.getNamespaceURI(), value.getLocalName());
                            errors[s++] = qName;
                        }
                    }
                    
                    // Checks the expected status against the result of the validation
                    if (errors.length > 0 && testCase.bError) {
                        boolean wrongError = true;
                        for (int i = 0; i < errors.length; i++) {
                            QName error = errors[i];
                            // The null check skips slots left empty by warnings or
                            // inconsistencies. QName.equals compares namespace URI and local part
                            // and ignores the prefix.
                            if (error != null && error.equals(testCase.qError)) {
                                // The expected error was detected
                                Element elemMessage = new Element("td",XHTMLNS);
                                elemMessage.setAttribute(new Attribute("class", "testOK"));
                                elemMessage.setText("OK. Expected invalid - result is invalid - right error detected");
                                elemVariationTableRow2.addContent(elemMessage);
                                passedCount++;
                                wrongError = false;
                                // Stopping at the first match raises passedCount only once per
                                // variation, even when the same error is listed twice.
                                break;
                            }
                        }
                        // Reached when none of the expected names equals qError, including when
                        // qError itself is null.
                        if (wrongError) {
                            // An unexpected error was detected
                            Element elemMessage = new Element("td",XHTMLNS);
                            elemMessage.setAttribute(new Attribute("class", "testFail"));
                            elemMessage.setText("NOT PASS. Expected invalid - result is invalid - wrong error detected.");
                            elemVariationTableRow2.addContent(elemMessage);
                            notPassedCount++;
                        }
                    } else if (errors.length > 0 && !testCase.bError) {
                        // There was no error detected
                        Element elemMessage = new Element("td",XHTMLNS);
                        elemMessage.setAttribute(new Attribute("class", "testFail"));
                        elemMessage.setText("NOT PASS. Expected invalid - result is valid");
                        elemVariationTableRow2.addContent(elemMessage);
                        notPassedCount++;
                    } else if (errors.length == 0 && testCase.bError) {
                        // The result is invalid
                        Element elemMessage = new Element("td",XHTMLNS);
                        elemMessage.setAttribute(new Attribute("class", "testFail"));
                        elemMessage.setText("NOT PASS. Expected valid - result is invalid");
                        elemVariationTableRow2.addContent(elemMessage);
                        notPassedCount++;
                    } else if (errors.length == 0 && !testCase.bError) {
                        // The result is valid as expected
                        Element elemMessage = new Element("td",XHTMLNS);
                        elemMessage.setAttribute(new Attribute("class", "testOK"));
                        elemMessage.setText("OK. Expected valid - result is valid");
                        elemVariationTableRow2.addContent(elemMessage);
                        passedCount++;
                    } else {
                        // Something different
                        Element elemMessage = new Element("td",XHTMLNS);
                        elemMessage.setText("UNKNOWN. Expected result is " + testCase.bError);
                        elemVariationTableRow2.addContent(elemMessage);
                        notPassedCount++;
                    }

                    // Prepare the test case result cell and adds the execution trace
                    Element elemResult = new Element("td",XHTMLNS);
                    // The trace from the run fills the cell beside the status, whichever branch
                    // was taken.
                    elemResult.setText(testCase.result.toString());
                    elemVariationTableRow2.addContent(elemResult);

                    Element elemVariationTableRow3 = new Element("tr",XHTMLNS);
                    elemTestCaseTable.addContent(elemVariationTableRow3);
                    Element elemInstance = new Element("td",XHTMLNS);
                    elemInstance.setAttribute(new Attribute("colspan","2"));
                    // Shows the resolved instance URI, so the report names the file that was
                    // actually processed.
                    elemInstance.setText(testCaseURI2);
                    elemVariationTableRow3.addContent(elemInstance);
                }
            }
            
            // Prepare the report summary section
            // 1. Not passed cases
            Element summContainer = new Element("table",XHTMLNS);
            elemBody.addContent(summContainer);
            
            Element notPassed = new Element("tr",XHTMLNS);
            summContainer.addContent(notPassed);
            
            Element notPassedLabel = new Element("td",XHTMLNS);
            notPassed.addContent(notPassedLabel);
            notPassedLabel.setText("Not passed:");

            Element notPassedValue = new Element("td",XHTMLNS);
            notPassed.addContent(notPassedValue);
            notPassedValue.setText(new Integer(notPassedCount).toString());
            
            // 2. Passed cases
            Element passed = new Element("tr",XHTMLNS);
            summContainer.addContent(passed);
            
            Element passedLabel = new Element("td",XHTMLNS);
            passed.addContent(passedLabel);
            passedLabel.setText("Passed:");

            Element passedValue = new Element("td",XHTMLNS);
            passed.addContent(passedValue);
            passedValue.setText(new Integer(passedCount).toString());
            
            // 3. Not executed cases
            Element notExecuted = new Element("tr",XHTMLNS);
            summContainer.addContent(notExecuted);
            
            Element notExecutedLabel = new Element("td",XHTMLNS);
            notExecuted.addContent(notExecutedLabel);
            notExecutedLabel.setText("Not executed:");

            Element notExecutedValue = new Element("td",XHTMLNS);
            notExecuted.addContent(notExecutedValue);
            notExecutedValue.setText(new Integer(notExecutedCount).toString());
            
            // Serialize the report document, write to file or output stream 
            Format formatter = Format.getPrettyFormat();
            // The encoding is set on the formatter so the XML declaration names ISO-8859-1, and
            // the writer below uses the same charset, so the declared and actual encodings agree.
            formatter.setEncoding("ISO-8859-1");
            String stringOut = new XMLOutputter(formatter).outputString(document);
            // With -o the report goes to that file; otherwise it is printed to standard output
            // after any memory lines.
            if (outputFile != null) {
	            File f = new File(outputFile);
	            Writer fw = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1");
	            fw.write(stringOut);
	            fw.flush();
	            fw.close();
            } else {
            	System.out.println(stringOut);
            }
            long end = System.currentTimeMillis();
            // Integer division truncates to whole seconds, so 1999 ms prints as "1s".
            System.out.println("Total execution time " + ((end - start) / 1000) + "s");
        } catch (URISyntaxException use) {
            // Each handler prints the stack trace and falls through to exit(0). An exception
            // during the loop ends the run before serialization, so no report is written.
            use.printStackTrace();
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SaxonApiException sae) {
            sae.printStackTrace();
        }
        // Exits with status 0 whether the run completed or one of the caught exceptions ended it.
        System.exit(0);
    }
}
