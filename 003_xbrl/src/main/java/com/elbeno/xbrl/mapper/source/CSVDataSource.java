/*
 * Collects values from labeled CSV input into lists keyed by map identifier and serves them to the
 * mapping engine one at a time as string facts. init reads an XML configuration, validated against
 * the schema in mappingSchema, which sets the decimals or precision mode, its value and the
 * column-to-identifier pairs held in map and revMap; save writes the same settings back.
 * startOfDocument fills data from each LabeledCSVParser input, getNumberOfValues and getValue read
 * it by identifier and index, and endOfDocument empties it. startOfFact must run before getValue,
 * because it creates the history buffer that getValue appends to.
 */
package com.elbeno.xbrl.mapper.source;

import com.Ostermiller.util.CSVParser;
import com.Ostermiller.util.LabeledCSVParser;
import com.elbeno.xbrl.dts.history.ApiHistoricalEventImpl;
import com.elbeno.xbrl.dts.history.HasSomethingToSay;
import com.elbeno.xbrl.dts.history.HistoricalEventInterface;
import com.elbeno.xbrl.dts.history.HumanReadableHistoricalEventImpl;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.MapperFileSaveInterface;
import com.elbeno.xbrl.mapper.Messages;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Driver to extract data from an input CSV file.
 * 
 */
public class CSVDataSource implements MapeableDataSource, HasDataFile, HasSomethingToSay {

	/**
	 * Map between map identifier and list of values read
	 */
	private Map<String, List<String>> data = new HashMap<String, List<String>>();
	
	/**
	 * URI of the configuration file
	 */
	private URI uriOfConfigFile = null;
	
	/**
	 * String designating the data file
	 */
	protected String sDataFile = null;
	
	/**
	 * Format for the facts to follow in case the unit is present
	 */
	private XBRLNumber.ExactitudeMode format = XBRLNumber.ExactitudeMode.DECIMALS;

	/**
	 * Format value for the facts to follow in case the unit is present
	 */
	private String formatValue = "INF";

	/**
	 * Map containing the links between the column names as they appear in the input file and the
	 * map names in the dts.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * Map containing the links between the map names in the 
	 * dts and the column names as they appear in the input file.
	 */
	private HashMap<String, List<String>> revMap = new HashMap<String, List<String>>();

	/**
	 * map specific switch
	 */
	private boolean useMap = false;
	
	/**
	 * String describing in human terms how and where the content of a fact originated
	 */
	protected StringBuilder historyAboutFactCreation = null;

	/**
	 * List of API events documenting how and where the content of a fact originated
	 */
	protected Collection<ApiHistoricalEventImpl> historyApiEvents = null;

	/**
	 * String describing shorter in human terms how and where the content of a fact originated
	 */
	protected String toolTip = null;

	/**
	 * Where to find the mapping schema
	 */
	private static String mappingSchemaURI = "http://www.mapper.example/schemas/source/XBRLDataSourceCSVMapSchema.xsd";

	/**
	 * Schema for the configuration file
	 */
	private static String mappingSchema = 
		"<?xml version=\"1.0\" ?>\n" +
		"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
		"<xs:element name=\"CSVConf\">\n" +
		"	<xs:complexType>\n" +
		"		<xs:sequence>\n" +
		"			<xs:element ref=\"formatType\"/>\n" +
		"			<xs:element ref=\"formatValue\"/>\n" +
		"			<xs:element ref=\"map\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" +
		"		</xs:sequence>\n" +
		"	</xs:complexType>\n" +
		"</xs:element>\n" +
		"<xs:simpleType name=\"zeroLengthString\">\n" +
		"	<xs:restriction base=\"xs:string\">\n" +
		"		<xs:length value=\"0\"/>\n" +
		"	</xs:restriction>\n" +
		"</xs:simpleType>\n" +
		"<xs:element name=\"formatType\" abstract=\"true\" type=\"zeroLengthString\"/>\n" +
		"<xs:element name=\"decimals\" substitutionGroup=\"formatType\"/>\n" +
		"<xs:element name=\"precision\" substitutionGroup=\"formatType\"/>\n" +
		"<xs:element name=\"formatValue\">\n" +
		"	<xs:simpleType>\n" +
		"		<xs:union>\n" +
		"			<xs:simpleType>\n" +
		"				<xs:restriction base=\"xs:string\">\n" +
		"					<xs:enumeration value=\"INF\"/>\n" +
		"				</xs:restriction>\n" +
		"			</xs:simpleType>\n" +
		"			<xs:simpleType>\n" +
		"				<xs:restriction base=\"xs:integer\"/>\n" +
		"			</xs:simpleType>\n" +
		"		</xs:union>\n" +
		"	</xs:simpleType>\n" +
		"</xs:element>\n" + 
		"<xs:element name=\"map\">" +
		"	<xs:complexType>" +
		"		<xs:attribute name=\"mapIdentifier\" type=\"xs:NCName\" use=\"required\"/>" +
		"		<xs:attribute name=\"columnName\" type=\"xs:string\" use=\"required\"/>" +
		"	</xs:complexType></xs:element>" +
		"</xs:schema>\n";

	@Override
	public void endOfDocument(XBRLInstance aInstance) {
		// Only the values that were read are dropped; the column mapping and the format settings
		// stay for the next document.
		data.clear();
	}

	@Override
	public void endOfFact(String aMapIdentifier, QName aName) {
	}

	@Override
	public URI getConfigFile() {
		return uriOfConfigFile;
	}

	/**
	 * Returns the proposed context unchanged, so this source never alters it.
	 */
	@Override
	public XBRLContext getContext(String aMapIdentifier, int aIndex, XBRLContext aContext) {
		return aContext;
	}

	/**
	 * No footnotes are produced from CSV input.
	 */
	@Override
	public Object getFootnote(String aMapIdentifier, int aIndex, XBRLFact aFact) {
		return null;
	}

	@Override
	public String getFootnoteLang(String aMapIdentifier, int aIndex, XBRLFact aFact, Object aFootnote) {
		return null;
	}

	/**
	 * The same mode applies to every identifier and index; it is set by init, setFormat or
	 * createConfigFileContent.
	 */
	@Override
	public XBRLNumber.ExactitudeMode getFormat(String aMapIdentifier, int aIndex, XBRLContext aContext, XBRLUnit aUnit) {
		return format;
	}

	@Override
	public String getFormatValue(String aMapIdentifier, int aIndex, XBRLContext aContext, XBRLUnit aUnit) {
		return formatValue;
	}

	/**
	 * Set the format mode for further processing
	 * 
	 * @param value format mode
	 */
	public void setFormat(XBRLNumber.ExactitudeMode value) {
		format = value;
	}

	/**
	 * Set the format value for further processing
	 * 
	 * @param value format value
	 */
	public void setFormatValue(String value) {
		formatValue = value;
	}

	/**
	 * Records the pair in both directions: map sends a column header to one identifier, while
	 * revMap keeps, for each identifier, every column added for it in call order, which
	 * getSourceReference indexes. Calling again with the same column replaces that column's
	 * identifier in map but adds the column to revMap once more. aConfig is not read. Any call
	 * turns on useMap, so startOfDocument translates headers from then on.
	 */
	@Override
	public void addMap(String aMapIdentifier, String columnName, Properties aConfig) {
		map.put(columnName, aMapIdentifier);
		List<String> existingElement = revMap.get(aMapIdentifier);
		if (existingElement == null) {
			existingElement = new LinkedList<String>();
			revMap.put(aMapIdentifier, existingElement);
		}
		existingElement.add(columnName);
		useMap = true;
	}

	/**
	 * Clears both directions of the mapping, so startOfDocument uses headers as identifiers again.
	 */
	public void resetMapEntries() {
		map.clear();
		revMap.clear();
		useMap = false;
	}

	/**
	 * Counts the distinct non-empty values gathered for the identifier, or 0 when startOfDocument
	 * saw none; valid getValue indexes run from 0 to this count minus 1.
	 */
	@Override
	public int getNumberOfValues(String aMapIdentifier, MapperFact aFact) {
		List<String> myList = data.get(aMapIdentifier);
		if (myList == null) {
			return 0;
		} else {
			return myList.size();
		}
	}

	@Override
	public XBRLUnit getUnit(String aMapIdentifier, int aIndex, XBRLContext aContext, XBRLUnit aUnit) {
		return aUnit;
	}

	@Override
	public AtomicValue getValue(String aMapIdentifier, int aIndex, XBRLContext aContext, SimpleType aType) throws MapException {
		// An identifier with no collected values gives null before any history text is written.
		List<String> myList = data.get(aMapIdentifier);
		
		if (myList == null) {
			return null;
		}
		
		String mySpecification = "";
		
		if (sDataFile != null) {
			mySpecification = " (" + sDataFile + ")";
		}
		
		// historyAboutFactCreation is created only by startOfFact, so that call must come first
		// for each fact.
		historyAboutFactCreation.append(Messages.getString("CSVDataSource.DATAFILE") + mySpecification);

		// aIndex must be below getNumberOfValues. Trimming happens only here, after duplicates
		// were already removed on the untrimmed text, so "10" and " 10" stay two entries that both
		// yield 10.
		String myString = myList.get(aIndex).trim();

		historyAboutFactCreation.append(", " + Messages.getString("CSVDataSource.VALUEPRODUCED") + ": " + myString);

		// The tooltip names the aIndex-th column mapped to the identifier; it is null when the
		// identifier came straight from a header.
		toolTip = this.getSourceReference(aMapIdentifier, aIndex, aContext, aType);
		
		// Always returned as a string value whatever aType is; aType is only passed on to
		// getSourceReference.
		return new StringValue(myString);
	}

	@Override
	public void init() throws MapConfigurationFileException {
		// A configuration is mandatory for this driver, which matches isConfigfileRequired
		// returning true.
		if (uriOfConfigFile == null) {
			throw new MapConfigurationFileException("The configuration file is missing for the CSVDataSource driver");
		}
		
		Processor myProcessor = XMLTools.newProcessor(true);
		// The cast assumes the processor is backed by a Saxon EnterpriseConfiguration, which
		// supplies the schema validation used below.
		EnterpriseConfiguration myConfig = (EnterpriseConfiguration) (Object) myProcessor.getUnderlyingConfiguration();

		myProcessor.getSchemaManager().setSchemaURIResolver(new XBRLSchemaURIResolver(null));
		// Strict validation makes parsing fail when the configuration does not match the schema,
		// so the evaluateSingle calls below can rely on finding one formatType element and one
		// formatValue element.
		myConfig.setSchemaValidationMode(Validation.STRICT);

		StreamSource mySS = new StreamSource(new StringReader(mappingSchema));
		// The system identifier gives the in-memory schema the same location that save writes into
		// xsi:noNamespaceSchemaLocation.
		mySS.setSystemId(mappingSchemaURI);

		try {
			myProcessor.getSchemaManager().load(mySS);
		} catch (SaxonApiException e) {
			throw new MapConfigurationFileException("Schema error in schema for CSV mapping", e);
		}
		
		InputStream myConfigStream = null;
		try {
			URI myURI = URITools.makeAbsolute(null, uriOfConfigFile);
			// The configuration is opened as a URL stream; finally closes it on every exit path.
			myConfigStream = myURI.toURL().openStream();
			StreamSource myConfigFileAsSS = new StreamSource(myConfigStream);
			// The builder validates against the loaded schema while building a linked tree.
			XdmNode myConfigFileAsXdm = XMLTools.newDocumentBuilder(myProcessor, TreeModel.LINKED_TREE, 
					myProcessor.getSchemaManager().newSchemaValidator()).build(myConfigFileAsSS);

			// Cleaning up the tree
			NodeInfo myConfigFileAsNI = myConfigFileAsXdm.getUnderlyingNode();
			if (myConfigFileAsNI instanceof DocumentImpl) {
				XMLTools.removeLineNumbering((DocumentImpl) myConfigFileAsNI);
			}

			XPathCompiler myCompiler = myProcessor.newXPathCompiler();
			myCompiler.importSchemaNamespace(""); // This empty namespace allows references to non-namespace elements of the configuration file
			((IndependentContext) (Object) myCompiler.getUnderlyingStaticContext()).setNamespaceResolver(new MapNamespaceResolver());
			
			// schema-element(formatType) matches any member of the formatType substitution group,
			// that is decimals or precision.
			XPathSelector myPathSelectorForFormatType = myCompiler.compile("/CSVConf/schema-element(formatType)").load();
			XPathSelector myPathSelectorForFormatValue = myCompiler.compile("/CSVConf/formatValue").load();
			XPathSelector myPathSelectorForMaps = myCompiler.compile("/CSVConf/map").load();
			
			myPathSelectorForFormatType.setContextItem(myConfigFileAsXdm);
			XdmNode myXdmFormatType = (XdmNode) myPathSelectorForFormatType.evaluateSingle();
			
			// The local name of the matched element picks the mode; after strict validation it is
			// one of these two names.
			if ("decimals".equals(myXdmFormatType.getNodeName().getLocalName())) {
				format = XBRLNumber.ExactitudeMode.DECIMALS;
			} else 	if ("precision".equals(myXdmFormatType.getNodeName().getLocalName())) {
				format = XBRLNumber.ExactitudeMode.PRECISION;
			}

			myPathSelectorForFormatValue.setContextItem(myConfigFileAsXdm);
			XdmNode myXdmFormatValue = (XdmNode) myPathSelectorForFormatValue.evaluateSingle();
			// Kept as text: per the schema it is either INF or an integer.
			formatValue  = myXdmFormatValue.getStringValue();
			
			myPathSelectorForMaps.setContextItem(myConfigFileAsXdm);
			XdmSequenceIterator it = myPathSelectorForMaps.evaluate().iterator();
			
			// With no map elements, useMap is turned off even if addMap ran earlier, so headers
			// become identifiers; otherwise the map entries read here are added to any already
			// present rather than replacing them.
			if (! it.hasNext()) {
				useMap = false;
			} else {
				useMap = true;
				
				while (it.hasNext()) {
					XdmNode myXdmNodeForMap = (XdmNode) it.next();
					// Both attributes are required by the schema, so each value is present after
					// validation.
					this.addMap(myXdmNodeForMap.getAttributeValue(new net.sf.saxon.s9api.QName("mapIdentifier")),
							    myXdmNodeForMap.getAttributeValue(new net.sf.saxon.s9api.QName("columnName")),
							    null);
				}
			}
			
		} catch (MalformedURLException e) {
			throw new MapConfigurationFileException("MalformedURLExceltion is", e);
		} catch (IOException e) {
			throw new MapConfigurationFileException("IOException is", e);
		} catch (SaxonApiException e) {
			throw new MapConfigurationFileException("SaxonApiException is", e);
		} finally {
			XMLTools.closeCloseableSilently(myConfigStream);
		}
	}

	/**
	 * CSV cells never yield nil facts, because empty cells are not collected at all.
	 */
	@Override
	public boolean isNil(String aMapIdentifier, int aIndex, XMLElementDefinition aElementDefinition) {
		return false;
	}

	@Override
	public void setConfigFile(URI aConfigFileName) {
		uriOfConfigFile = aConfigFileName;
	}

	/**
	 * Only the LabeledCSVParser entries of aInput are read; other objects are skipped and bar is
	 * not used. data is not cleared here, so several parsers, or several calls without
	 * endOfDocument between them, add to the same lists.
	 */
	@SuppressWarnings("resource")
	@Override
	public void startOfDocument(XBRLInstance aInstance, Object[] aInput, DTSLoadingBarInterface bar) throws MapException {
		for (Object myObject : aInput) {
			if (myObject instanceof LabeledCSVParser) {
				LabeledCSVParser myParser = (LabeledCSVParser) myObject;
				
				try {
					String[] myHeaders = myParser.getLabels();
					
					// Each getLine moves to the next record; the header row comes from getLabels
					// and is not read as data.
					while (myParser.getLine() != null) {
						for (String myHeader : myHeaders) {
							String myValue = myParser.getValueByLabel(myHeader);
							String mapName = myHeader;
							
							// Headers are translated only while a mapping is active; a header with
							// no mapping falls back to its own name on the next line.
							if (useMap) {
								mapName = map.get(myHeader);
							}
							
							if (mapName == null) mapName = myHeader;
							
							// Empty cells are skipped, and each value is stored once per
							// identifier in first-seen order. Example: rows whose Rev column holds
							// 10, 10 and 20 give data Rev = [10, 20], so getNumberOfValues returns
							// 2.
							if (! myValue.isEmpty()) {
								List<String> myList = data.get(mapName);
								
								if (myList == null) {
									myList = new LinkedList<String>();
									data.put(mapName, myList);
								}
								
								if (! myList.contains(myValue)) {
									myList.add(myValue);
								}
								
							}
						}
					}
				} catch (IOException e) {
					throw new MapException("Reading labels:", e);
				}
			}
		}
	}

	@Override
	public void startOfFact(String aMapIdentifier, QName aName) {
		// Resets the per-fact state: the history buffer and the API event list are reused and
		// emptied, and the tooltip is cleared, so text from one fact does not carry over to the
		// next.
		if (historyAboutFactCreation == null) {
			historyAboutFactCreation = new StringBuilder();
		} 

		historyAboutFactCreation.setLength(0);
		
		if (historyApiEvents != null) {
			historyApiEvents.clear();
		} else {
			historyApiEvents = new LinkedList<ApiHistoricalEventImpl>();
		}
		
		toolTip = null;
	}

	/**
	 * A String is taken as a file path and opened as a labeled parser whose first row is the
	 * header, and a parser passed in is returned as it is. Anything else raises MapException; if
	 * opening the file fails, the stack trace is printed and the call ends in that same exception.
	 */
	@Override
	public Object getSampleData(Object aDataPointer) throws MapException {
		if (aDataPointer instanceof String) {
			try {
				File myFile = new File((String) aDataPointer);
				return new LabeledCSVParser(new CSVParser(new FileInputStream(myFile)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (aDataPointer instanceof LabeledCSVParser) {
			return aDataPointer;
		} else {
			throw new MapException("Cannot transform input into a LabeledCSVParser object");
		}
	}

	/**
	 * Restores the defaults, decimals with INF; the column mapping is left as it is.
	 */
	@Override
	public void createConfigFileContent() {
		format = XBRLNumber.ExactitudeMode.DECIMALS;
		formatValue = "INF";
	}

	@Override
	public boolean isConfigfileRequired() {
		return true;
	}

	/**
	 * Writes the current settings in the layout that init reads: the CSVConf root pointing at
	 * mappingSchemaURI, an empty decimals or precision element, formatValue, and one map element
	 * per column in map. Any mode other than DECIMALS is written as precision.
	 */
	@Override
	public void save(MapperFileSaveInterface aMapperFileSaver) throws MapException {
		DTSContainer myContainer = aMapperFileSaver.getContainer();
		
		XMLFragment myConfigFile = new XMLFragment(myContainer, "CSVConf");
		myConfigFile.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation", "xsi"),
				mappingSchemaURI);

		XMLDocumentImpl myDocument = new XMLDocumentImpl(myConfigFile);
		myDocument.addComment(" Sample configuration file for CSVDataSource content ");
		
		XMLFragment myFragment = null;

		if (format == XBRLNumber.ExactitudeMode.DECIMALS) {
			myFragment = new XMLFragment(myContainer, "decimals");
		} else {
			myFragment = new XMLFragment(myContainer, "precision");
		}

		myConfigFile.addChild(myFragment);

		myFragment = new XMLFragment(myContainer, "formatValue");
		myFragment.setValue(formatValue);
		myConfigFile.addChild(myFragment);

		// Iterates map, so each column appears once with its latest identifier, in HashMap
		// iteration order.
		for (Map.Entry<String, String> myEntry : map.entrySet()) {
			myFragment = new XMLFragment(myContainer, "map");
			myFragment.addAttribute("columnName", myEntry.getKey());
			myFragment.addAttribute("mapIdentifier", map.get(myEntry.getKey()));
			myConfigFile.addChild(myFragment);
		}
		
		try {
			// new File(URI) accepts only absolute file: URIs, so the configuration URI must point
			// to a local file here.
			XMLTools.saveDocumentFile(new File(uriOfConfigFile), myDocument);
		} catch (FileNotFoundException e) {
			throw new MapException("FileNotFoundException, cannot serialize configuration file. ", e);
		} catch (IOException e) {
			throw new MapException("IOException, cannot serialize configuration file. ", e);
		} 
	}

	@Override
	public boolean isInputFileRequired() {
		return true;
	}

	/**
	 * Allow direct access to the map
	 * 
	 * @return map
	 */
	public Map<String, String> getMap() {
		// Returns the live field rather than a copy, so changes made through it bypass revMap and
		// useMap.
		return map;
	}

	@Override
	public boolean isTupleSourceRequired() {
		return false;
	}

	/**
	 * Walks the columns recorded for the identifier, counting aIndex down, and returns the column
	 * at that position. Example: revMap rev = [A, B] with aIndex 1 returns B; aIndex 2, a negative
	 * index or an identifier never passed to addMap returns null.
	 */
	@Override
	public String getSourceReference(String aMapIdentifier, int aIndex, XBRLContext aContext, SimpleType aType) {
		List<String> myColumnNames = revMap.get(aMapIdentifier);
		
		if (myColumnNames != null) {
			for (String myString : myColumnNames) {
				if (aIndex > 0) {
					aIndex--;
					continue;
				} else if (aIndex == 0) {
					return myString;
				}
			}
		}
		
		return null;
	}

	@Override
	public boolean verifyRule(MapperSection aSection) {
		return true;
	}

	@Override
	public Object[] getMapIdentifierReferences(String aMapIdentifier) {
		// Gives the distinct collected values of the identifier, or an empty array when there are
		// none.
		List<String> myList = data.get(aMapIdentifier);
		
		if (myList != null) {
			return myList.toArray(new String[myList.size()]);
		} else {
			return new Object[] {};
		}
	}

	@Override
	public HistoricalEventInterface getHistoricalMessage() {
		// Before any startOfFact the message is the NOINFORMATION key with no tooltip; afterwards
		// it carries the text gathered by getValue and the current tooltip.
		if (historyAboutFactCreation == null) {
			return new HumanReadableHistoricalEventImpl("CSVDataSource.NOINFORMATION", "CSV");
		} else {
			return new HumanReadableHistoricalEventImpl(historyAboutFactCreation.toString(), toolTip, "CSV");
		}
	}

	@Override
	public String getDataFile() {
		return sDataFile;
	}

	@Override
	public void setDataFile(String aDataFile) {
		// The name is added in brackets to each history entry that getValue writes.
		sDataFile = aDataFile;
	}

	@Override
	public String getTooltip() {
		return toolTip;
	}
	
	@Override
	public Collection<ApiHistoricalEventImpl> getApiMessages() {
		// Null until the first startOfFact creates the list.
		return historyApiEvents;
	}

	@Override
	public void setContainer(DTSContainer aContainer) {
		// No taxonomy dependency
	}
}
