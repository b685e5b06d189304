/*
 * Fills cells of an Excel workbook with XBRL fact values, using per-map-id A1 cell references with
 * an optional multiplier and write method. When a configuration URI is set, init reads the
 * schema-validated mapping file, loads the workbook it names and fills the maps; addMap can also
 * fill them. createNewResult wraps the loaded workbook, processFact writes each mapped fact into
 * it, and endOfDocument drops it so the next createNewResult reloads the workbook file. The
 * "writeFile" method instead saves a text fact to a file named by the cell and turns the cell into
 * a hyperlink. writeConfigFile writes the current maps back as a mapping file.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.dataloader.LoaderConfigurationFileException;
import com.elbeno.xbrl.dataloader.LoaderContext;
import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.dataloader.XBRLFilterContextImpl;
import com.elbeno.xbrl.dataloader.XBRLLoaderInterface;
import com.elbeno.xbrl.mapper.HasMethod;
import com.elbeno.xbrl.mapper.HasMult;
import com.elbeno.xbrl.mapper.filters.XBRLFilterContext;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.tools.excel.ExcelSheetPoint;
import com.elbeno.xbrl.transform.XBRLTransformationResult;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.StringValue;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReportFactHandler implements XBRLLoaderInterface {


	/*
	 * Map key-> map id, Map value-> Cell reference (not an ExcelSheetPoint
	 * instance!) in the "A1" style
	 */

	private URI uriConfigFile = null;
	/**
	 * Used as the system id of the loaded schema, as the download location when the schema is not
	 * on the classpath, and as the noNamespaceSchemaLocation of written configuration files.
	 */
	private static String loaderSchemaURI="http://www.vendor.example/schemas/loader/XBRLDataTargetExcelMapSchema.xsd";

	/**
	 * Last result handed out; cleared by endOfDocument.
	 */
	private XBRLExcelTransformationResult result = null;
	/**
	 * Absolute URI string of the workbook; readExcel opens it and writeFile targets are resolved
	 * against it.
	 */
	private String excelFile = null;
	/**
	 * Shared by createNewResult, processFact and the result object, so cell writes made in
	 * processFact show up in the returned result.
	 */
	private Workbook wb = null;

	private Hashtable<String, String> htMap = new Hashtable <String, String>();
	/**
	 * Holds only factors other than 1; a missing key means a factor of 1.0.
	 */
	private Hashtable<String, Double> htMult = new Hashtable<String, Double>();
	/**
	 * Holds only methods other than "cellContent"; a missing key means "cellContent".
	 */
	private Hashtable<String, String> htMethod = new Hashtable<String, String>();

	private XBRLFilterContextImpl filterContext = new XBRLFilterContextImpl();
	
	/**
	 * Receives, in writeFile mode, each written file's text keyed by its link address.
	 */
	private LoaderContext context = null; 

	@Override
	public XBRLTransformationResult createNewResult(DTSContainer dts)
			throws FactHandlerException {
		try {
			// After init the workbook is already loaded and is reused; after endOfDocument it is
			// null and is read again from excelFile, so each document starts from the workbook as
			// stored.
			if (wb == null)
				readExcel();

		} catch (IOException e) {
			throw new FactHandlerException("IOException", e);
		} catch (URISyntaxException e) {
			throw new FactHandlerException("URISyntaxException", e);
		} catch (InvalidFormatException e) {
			throw new FactHandlerException("InvalidFormatException", e);
		}
		result = new XBRLExcelTransformationResult(wb);
		return result;
	}

	@Override
	public void endOfDocument() {
		result = null;
		wb = null;
		filterContext.clear();
	}

	@Override
	public void init() throws LoaderConfigurationFileException {
		// Without a configuration file no maps are loaded here and only addMap can supply them.
		if (uriConfigFile != null) {
			readConfigFile();
		}

	}

	private void readConfigFile() throws LoaderConfigurationFileException {

		Processor proc = XMLTools.newProcessor(true);

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = ClassLoader.getSystemClassLoader();
		// The schema bundled on the classpath is preferred; the network location is only a
		// fallback.
		InputStream input = cl.getResourceAsStream("XBRLDataTargetExcelMapSchema.xsd");
		if (input==null){
			System.err.println("WARNING! the schema for XBRLDataTargetExcelMapSchema.xsd couldn't be found as a resource. The official URL will be used instead");
			try {
				input = URI.create(loaderSchemaURI).toURL().openStream();
			} catch (MalformedURLException e) {
				throw new LoaderConfigurationFileException("MalformedURLException is", e);
			} catch (IOException e) {
				throw new LoaderConfigurationFileException("IOException is", e);
			}
		}
		if (input == null){
			throw new LoaderConfigurationFileException("Cannot find the schema for the Excel mapping file.");
		}
		Source xsd = new StreamSource(input);
		// Gives the schema a base URI, so relative references inside it resolve against the
		// official location.
		xsd.setSystemId(loaderSchemaURI);
		try {
			proc.getSchemaManager().load(xsd);
		} catch (SaxonApiException e1) {
			throw new LoaderConfigurationFileException("Schema error in mapper schema " + loaderSchemaURI, e1);
		} finally {
			// The schema stream is closed whether loading succeeds or fails.
			XMLTools.closeCloseableSilently(input);
		}
		SchemaValidator validator = proc.getSchemaManager().newSchemaValidator();
		// Strict validation: the configuration must conform to the loaded schema or building the
		// document fails.
		validator.setLax(false);

		
		if (uriConfigFile == null)
			throw new LoaderConfigurationFileException("This loader requires a configuration file. The configuration file is set to null.");

		try {
			URI abs = URITools.makeAbsolute(null, uriConfigFile);
			InputStream cfgInput = abs.toURL().openStream();
			StreamSource ss = new StreamSource(cfgInput);
			ss.setSystemId(abs.toString());
		
			XdmNode doc;
			try {
				doc=XMLTools.newDocumentBuilder(proc, TreeModel.TINY_TREE, validator).build(ss);
			} finally {
				// Closed even when parsing or validation throws.
				cfgInput.close();
			}
			if (doc.getUnderlyingNode() instanceof DocumentImpl)
				XMLTools.removeLineNumbering( (DocumentImpl) doc.getUnderlyingNode());

			XPathCompiler comp = proc.newXPathCompiler();
			// Needed so the xs:double and xs:string casts below yield typed values.
			comp.setSchemaAware(true);
			
			// Resolves the file element against its own base URI, so a relative name is relative
			// to the configuration file; for example "book.xlsx" in a config at file:/cfg/map.xml
			// gives file:/cfg/book.xlsx.
			XPathSelector sel = comp.compile("resolve-uri(/XBRLDataTargetExcelMap/file,base-uri(/XBRLDataTargetExcelMap/file))").load();
			sel.setContextItem(doc);

			excelFile = sel.evaluateSingle().getStringValue();
			// Loads the workbook now, so the first createNewResult finds it already set.
			readExcel();

			/* read the map entries */
			sel = comp.compile("/XBRLDataTargetExcelMap/map").load();
			XPathSelector selMapId = comp.compile("mapId/text()").load();
			XPathSelector selCell = comp.compile("cell/text()").load();
			// The xs prefix must be declared before the casts that use it are compiled.
			comp.declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");
			XPathSelector selMult = comp.compile("xs:double(@mult)").load();
			XPathSelector selMethod = comp.compile("xs:string(@method)").load();
			sel.setContextItem(doc);
			
			XdmSequenceIterator itertMap = sel.evaluate().iterator();
			while (itertMap.hasNext()) {
				/* for each facts mapped */
				XdmNode n = (XdmNode) itertMap.next();
				selMapId.setContextItem(n);
				String id = selMapId.evaluateSingle().getStringValue();
				selCell.setContextItem(n);
				String cell = selCell.evaluateSingle().getStringValue();
				// With a null source addMap stores only the cell; the multiplier and method come
				// from the attributes read below.
				this.addMap(id, cell, null);
				selMult.setContextItem(n);
				// An absent mult attribute yields an empty sequence, so evaluateSingle gives null
				// and nothing is stored.
				XdmItem  mult = selMult.evaluateSingle();
				if (mult != null){
					Sequence v = mult.getUnderlyingValue();
					if (v instanceof DoubleValue){
						double dval = ((DoubleValue)v).getDoubleValue();
						// A factor of 1 is not stored, keeping htMult limited to real multipliers.
						if (dval != 1)
							htMult.put(id, dval);						
					}
				}
				//htMethod
				selMethod.setContextItem(n);
				XdmItem  method = selMethod.evaluateSingle();
				if (method != null){
					Sequence v = method.getUnderlyingValue();
					if (v instanceof StringValue){
						String s = ((StringValue)v).getStringValue();
						// The default method is not stored, matching the rule for htMethod.
						if (!"cellContent".equals(s))
							htMethod.put(id, s);						
					}
				}

			}
		} catch (MalformedURLException e) {
			throw new LoaderConfigurationFileException("MalformedURLException", e);
		} catch (IOException e) {
			throw new LoaderConfigurationFileException("IOException", e);
		} catch (URISyntaxException e) {
			throw new LoaderConfigurationFileException("URISyntaxException", e);
		} catch (SaxonApiException e) {
			throw new LoaderConfigurationFileException("SaxonApiException", e);			
		} catch (InvalidFormatException e) {
			throw new LoaderConfigurationFileException("InvalidFormatException", e);			
		}

	}
	

	/**
	 * excelFile must parse as an absolute URI; WorkbookFactory detects the workbook format, and
	 * the stream is closed even if parsing fails.
	 */
	private void readExcel() throws IOException, URISyntaxException, InvalidFormatException {
		InputStream in = new URI(excelFile).toURL().openStream();
		try {
			wb = WorkbookFactory.create(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Set the URI of the configuration file. WARNING! this method hast to be
	 * called *before* init!
	 * 
	 * @param configFileURI
	 */
	public void setConfigFile(URI configFileURI) {
		uriConfigFile = configFileURI;
	}

	public URI getConfigFile() {
		return uriConfigFile;
	}

	@Override
	public void startOfDocument(XBRLInstance inst) throws FactHandlerException {
		this.filterContext.clear();
	}

	@Override
	public void processContexts(Iterator<XBRLContext> it) {
		this.filterContext.processContexts(it);
	}

	@Override
	public void processFact(String mapId, XBRLFact fact)
			throws FactHandlerException {
		// Facts whose map id has no cell are ignored; a missing method means "cellContent".
		String aCell = htMap.get(mapId);
		String method = htMethod.get(mapId);
		if (method==null)
			method="cellContent";
		if (aCell == null)
			return;
		try {
			// Parses the A1-style reference against the loaded workbook, so wb must already be
			// set.
			ExcelSheetPoint cellPoint = new ExcelSheetPoint(aCell, wb);

			// Numeric facts are written only with the "cellContent" method; with any other method
			// they fall through both branches and nothing is written.
			if (fact instanceof XBRLFactNumeric && "cellContent".equals(method)) {
				XBRLFactNumeric f = (XBRLFactNumeric) fact;
				// Nil facts leave the cell untouched.
				if (!f.isNil()) {
					if (f.isNumber()) {
						// The decimal value is multiplied by the map's factor; for example 1234
						// with mult 0.001 writes 1.234.
						double val = f.getBigDecimal().doubleValue();
						/* just check if there's a mult factor */
						double mult = 1.0;
						Double dmult = htMult.get(mapId);
						if (dmult != null)
							mult = dmult;

						cellPoint.getOrCreateCell().setCellValue(val * mult);
					} else {
						/* this is a division! */
						double val = f.getFractionValue();
						// The fraction value is written as is, without the multiplier.
						cellPoint.getOrCreateCell().setCellValue(val);
					}
				}
			} else if (fact instanceof XBRLFactNonNumeric) {
				// In this mode the cell's current text is the name of the file to write, and it
				// becomes the hyperlink target.
				if ("writeFile".equals(method)){
					ExcelSheetPoint uriPoint = null;
					try {
						String linkAddress=cellPoint.getContentAsString();
						String uris=cellPoint.getContentAsString();
						try {
							// The name resolves against the workbook URI; for example
							// "notes/a.txt" next to file:/out/book.xlsx gives
							// file:/out/notes/a.txt.
							URI uri = new URI(excelFile).resolve(uris);
							File f=new File(uri);					
							// The file content is the string value of the fact's first value item.
							String content=((XBRLFactNonNumeric)fact).getValue().getUnderlyingValue().head().getStringValue();
							context.setExtra(linkAddress, content);
							try {
								File baseDir = new File(new URI(excelFile)).getParentFile();
								// Only files whose canonical path lies under the workbook's
								// directory are written; "../x.txt" resolves outside it and ends
								// in a FactHandlerException.
								if (baseDir == null || !isInsideDirectory(baseDir, f))
									throw new IOException("File '" + f + "' is not inside the directory of the workbook");
								FileOutputStream fos = new FileOutputStream(f);
								try {
									// String.getBytes encodes with the platform default charset.
									fos.write(content.getBytes());
								} finally {
									fos.close();
								}
								
								//get the style
								CellStyle style = wb.createCellStyle();
								style.cloneStyleFrom(cellPoint.getOrCreateCell().getCellStyle());
								//modify the font
								Font font=wb.createFont();
						        font.setUnderline(Font.U_SINGLE);
						        font.setColor(IndexedColors.BLUE.getIndex());
								style.setFont(font);
						        // The link address is the cell text as written, not the resolved
						        // URI.
						        Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
						        link.setAddress(linkAddress);
						        cellPoint.getOrCreateCell().setHyperlink(link);						        
						        cellPoint.getOrCreateCell().setCellStyle(style);
							
							} catch (IOException ioe ){
								
								throw new FactHandlerException("Cannot write to file '" + uri,ioe);
							}
						} catch (URISyntaxException e) {
							throw new FactHandlerException("Cannot create URI from '" + excelFile + "' cell is " + cellPoint.toString(), e);
						}
					} catch (SheetPointAccessException e) {
						throw new FactHandlerException("Cannot read file name from cell " + cellPoint.toString(), e);
					}
				} else {
				
					// For any other method the first value item is written as rich text; a nil
					// fact or one with no value item leaves the cell unchanged.
					XBRLFactNonNumeric f = (XBRLFactNonNumeric) fact;
					if (!f.isNil()) {
						Item m=f.getValue().getUnderlyingValue().head();
						if (m!=null){
							cellPoint.getOrCreateCell().setCellValue(wb.getCreationHelper().createRichTextString(m.getStringValue()));
						}
					}
				}
			}
		} catch (XPathException e) {
			throw new FactHandlerException("XPathException", e);
		} catch (InvalidSheetPointException e) {
			throw new FactHandlerException("InvalidSheetPointException", e);
		} catch (SheetPointAccessException e) {
			throw new FactHandlerException("SheetPointAccessException", e);
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; appending the separator
	 * keeps "/out" from matching "/outside/x.txt".
	 */
	private static boolean isInsideDirectory(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	@Override
	public XBRLFilterContext getFilterContext() {
		return this.filterContext;
	}

	/**
	 * The target is stored by its toString form as the cell reference; multiplier and method are
	 * taken only from sources implementing HasMult or HasMethod.
	 */
	public void addMap(String key, Object target, XBRLDataSource source) {
		htMap.put(key, target.toString());

		if (source instanceof HasMult) {
			double v = ((HasMult) source).getMult(key, target);
			// A factor of 1 is dropped, so htMult holds only real multipliers.
			if (v != 1.0)
				htMult.put(key, v);
		}
		if (source instanceof HasMethod) {
			String v = ((HasMethod) source).getMethod(key, target);
			if ( (v != null) && !"cellContent".equals(v)) {
				/* a source that reads a file maps to a target that writes it */
				if ("readFile".equals(v))
					v = "writeFile";
				htMethod.put(key, v);
			}
		}

	}

	@Override
	public void writeConfigFile(DTSContainer dts) throws LoaderException {
		// Builds the same structure readConfigFile reads, so a written file can be loaded again by
		// init.
		XMLFragment root = new XMLFragment(dts, "XBRLDataTargetExcelMap");
		root.addAttribute(	new QName("http://www.w3.org/2001/XMLSchema-instance","noNamespaceSchemaLocation", "xsi"),loaderSchemaURI);
		XMLDocumentImpl doc = new XMLDocumentImpl(root);
		XMLFragment file = new XMLFragment(dts, "file");
		// Before any workbook is known, a placeholder file name is written for the user to edit.
		if (excelFile == null)
			file.setValue("PutHereTheExcelFileName.xslx");
		else
			file.setValue(excelFile);
		root.addChild(file);

		// Hashtable iteration order is unspecified, so the order of map elements in the output may
		// vary.
		for (Map.Entry<String, String> ent : htMap.entrySet()) {
			XMLFragment elem = new XMLFragment(dts, "map");
			String mapKey = ent.getKey();
			XMLFragment mapId = new XMLFragment(dts, "mapId");
			mapId.setValue(mapKey);
			elem.addChild(mapId);
			XMLFragment cell = new XMLFragment(dts, "cell");
			cell.setValue(ent.getValue());
			elem.addChild(cell);
			Double dmult = htMult.get(mapKey);
			if (dmult != null && dmult.doubleValue() != 1.0) {
				elem.addAttribute("mult", dmult.toString());
			}
			String method = htMethod.get(mapKey);
			if (method != null && !"cellContent".equals(method)) {
				elem.addAttribute("method", method);
			}

			root.addChild(elem);
		}
		try {
			// uriConfigFile must be set and be a file URI, since it is turned into a File.
			XMLTools.saveDocumentFile(new File(uriConfigFile), doc);
		} catch (IOException e) {
			throw new LoaderException("Cannot write configuration file", e);
		}
	}

	@Override
	public void setLoaderContext(LoaderContext context) {
		// processFact uses this context in writeFile mode, so it must be set before such facts
		// arrive.
		this.context=context;
		
	}

}
