/*
 * Reads XBRL fact values, and conversions of units, entity schemes, identifiers and period dates,
 * from worksheet cells, driven by an XML configuration that binds map identifiers, rules and keys
 * to cell references. init validates that configuration against the mapping schema and fills the
 * configuration collections (vPointers, vRules, unitMap, vMapScheme, vMapEntity, vMapDate, htKeys,
 * htRounding), and save writes them back out. Given the opened workbook,
 * startOfDocumentPrepareWorkbook resolves every reference into the per-document maps (htPointers,
 * htRules, htUnitMaps, htMapSchemes, htMapEntities, htMapDates, htKeyValues). While mapping,
 * getNumberOfValues fills vData for one fact, and the per-value callbacks then index vData by
 * localId, appending to history text that startOfFact resets. endOfDocument clears only the
 * per-document maps, so the loaded configuration serves the next document.
 */
package com.elbeno.xbrl.mapper.source.worksheet;

import com.elbeno.xbrl.dts.history.ApiHistoricalEventImpl;
import com.elbeno.xbrl.dts.history.HasSomethingToSay;
import com.elbeno.xbrl.dts.history.HistoricalEventInterface;
import com.elbeno.xbrl.dts.history.HumanReadableHistoricalEventImpl;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.HasMethod;
import com.elbeno.xbrl.mapper.HasMult;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.MapperFileSaveInterface;
import com.elbeno.xbrl.mapper.instance.MapperContext;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperKeyResolverInterface;
import com.elbeno.xbrl.mapper.instance.MapperKeyref;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.mapper.source.HasDataFile;
import com.elbeno.xbrl.mapper.source.MapeableDataSource;
import com.elbeno.xbrl.mapper.source.XBRLDataSourceMapIdInUse;
import com.elbeno.xbrl.notifications.Notification;
import com.elbeno.xbrl.notifications.NotificationServer;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.resolvers.DTSCatalogURIResolver;
import com.elbeno.xbrl.om.resolvers.LocalResourceURIResolver;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.resolvers.ZipCascadeURIResolver;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.RSWorkbook;
import com.elbeno.xbrl.util.workbooks.Region;
import com.elbeno.xbrl.util.workbooks.SheetPoint;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply the sheet point factory and their own end-of-document cleanup; everything else
 * about reading the configuration and answering the mapper's callbacks lives here.
 */
public abstract class AbstractWorksheetDataSource implements MapperKeyResolverInterface, MapeableDataSource, HasDataFile, HasSomethingToSay, XBRLDataSourceMapIdInUse, HasMult, HasMethod {
	/**
	 * init first looks for this file name as a class-path resource; the URI below serves as the
	 * schema's system id, as the last-resort download location, and as the
	 * noNamespaceSchemaLocation that save writes.
	 */
	protected static String mappingSchemaFileName = "XBRLDataSourceExcelMapSchema.xsd";
	protected static String mappingSchemaURI = "http://www.reportingstandard.com/schemas/mapper/"+mappingSchemaFileName;
	protected static Log log=LogFactory.getLog(AbstractWorksheetDataSource.class);

	/**
	 * Starts with no cell and decimals at Integer.MIN_VALUE, the value applyRounding reads as "do
	 * not round"; a roundCell element or setDefaultRounding gives it a cell, and
	 * startOfDocumentPrepareWorkbook then loads its decimals from that cell.
	 */
	protected ClsRound defaultRounding = new ClsRound((String)null);
	/**
	 * Named roundings keyed by id. Map entries hold references to these same objects, so
	 * addOrModifyRound changes the decimals every referring map sees without touching the maps.
	 */
	protected Map<String,ClsRound> htRounding = new HashMap<>();

	protected URI uriOfConfigFile = null;
	protected String sDataFile = null;

	/**
	 * Configured map entries in configuration order. ClsMapInfo equality is mapId plus cellRef, so
	 * addMap keeps at most one entry per pair, while init appends without that check. Positions
	 * here are what getMapSheetPoint, getMapId and ClsMapInfoIterator index.
	 */
	protected List<ClsMapInfo> vPointers = new LinkedList<>();
	/**
	 * ClsRule equality compares the rule id only, so addRuleMap and delRuleMap find an entry by id
	 * whatever its cell.
	 */
	protected List<ClsRule> vRules = new LinkedList<>();
	/**
	 * The four conversion collections hold definitions as read from the configuration; their cells
	 * are resolved per document into the maps below.
	 */
	protected Collection<UnitMap> unitMap = new LinkedList<>();
	protected Collection<ClsMapScheme> vMapScheme = new LinkedList<>();
	protected Collection<ClsMapEntity> vMapEntity = new LinkedList<>();
	protected Collection<ClsMapDate> vMapDate= new LinkedList<>();
	/**
	 * The maps from here on are per-document state, filled by startOfDocumentPrepareWorkbook and
	 * emptied by endOfDocument. A definition whose cell reference could not be resolved has no
	 * entry, and every lookup treats a missing entry as "this mapping does not apply".
	 */
	protected Map<String,ClsRuleSheetPoint> htRules = new HashMap<>();
	protected Map<UnitMap,ClsCell> htUnitMaps = new HashMap<>();
	/**
	 * Cells of the fact most recently counted by getNumberOfValues; getFormat, getFormatValue,
	 * getFootnote and getFootnoteLang index it by localId, so they answer correctly only for that
	 * fact.
	 */
	protected List<ClsMapInfoBySheetPoint> vData = new LinkedList<>();
	protected Map<ClsMapScheme,ClsCell> htMapSchemes = new HashMap<>();
	protected Map<ClsMapEntity,ClsCell> htMapEntities = new HashMap<>();
	protected Map<ClsMapDate,ClsCell> htMapDates = new HashMap<>();
	/**
	 * Resolved cells per map id. Being a HashSet, its iteration order is not the configuration
	 * order; getNumberOfValues and getSourceReference both walk it to turn a localId into a cell.
	 */
	protected Map<String,HashSet<ClsMapInfoBySheetPoint>> htPointers = new HashMap<>();
	protected Map<String,ClsKey> htKeys = new HashMap<>();
	/**
	 * Key name to part name to the values read from the worksheet for that part, with the cell
	 * where reading started and the walking direction.
	 */
	protected Map<String,Map<String,ClsOpenRow>> htKeyValues = new HashMap<>();

	/**
	 * save omits the zeroValuePolicy attribute for maps whose policy equals this value.
	 */
	protected final ZeroValuePolicyType defaultZeroPolicy = ZeroValuePolicyType.BLANKCELL;

	/** This is loaded from the container properties of the instance and defaults to UTF-8 */
	protected String instanceEncoding = "UTF-8";

	/**
	 * Text describing how the current fact's number format was chosen; getFormat and
	 * getFormatValue append to it without a null check, so startOfFact must have run before them.
	 * While still null, getHistoricalMessage reports that no information is available.
	 */
	protected StringBuilder historyAboutFactCreation = null;

	protected Collection<ApiHistoricalEventImpl> historyApiEvents = null;

	/**
	 * Passed to the history event with the text above and reset to null at the start of each fact.
	 */
	protected String toolTip = null;

	/**
	 * Key name to value index to part name to value, built by getNumberOfValues and read by
	 * getNthKeyValue; it is set back to null at the start of every count, so it only describes the
	 * last fact counted.
	 */
	private HashMap<String,HashMap<Integer,Map<String,String>>> typedValuesIndexMap=null;

	/**
	 * Used to parse and normalise cell references without a workbook, as in the ClsMapInfo
	 * constructor, deleteRegion and getMapSheetPoint.
	 */
	public abstract SheetPointFactory getSheetPointFactory();

	/**
	 * Only map entries and rules are cleared; roundings, conversions and keys stay as they were.
	 */
	@Override
	public void createConfigFileContent() {
		vPointers.clear();
		vRules.clear();
	}

	@Override
	public boolean isConfigfileRequired() {
		return true;
	}

	/**
	 * Rebuilds the whole configuration document from the in-memory collections and overwrites
	 * uriOfConfigFile. Elements are written as roundCell, round, rule, dateConv, schemeConv,
	 * entityConv, unitConv, key and map; init selects each kind by element name, so a saved file
	 * loads back into the same collections.
	 */
	@Override
	public void save(MapperFileSaveInterface mfsi) throws MapException {
		if (uriOfConfigFile == null) {
			throw new MapException("Cannot save excel mapping configuration file. Configuration file name is null");
		}
		DTSContainer c;
		try {
			c = DTSContainer.newEmptyContainer();
		} catch (LicenseVerificationException e) {
			throw new MapException(e.getMessage());
		}
		XMLFragment fragRoot=new XMLFragment(c, "XBRLDataSourceExcelMap", "");
		fragRoot.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance","noNamespaceSchemaLocation","xsi"),mappingSchemaURI);
		XMLDocumentImpl doc = new XMLDocumentImpl(c.getConfiguration().getUnderlyingConfiguration());
		doc.addComment(" Sample configuration file for ExcelDataSource content ");
		doc.setDocumentElement(fragRoot);

		// Formats mult with no exponent, no grouping, up to 15 fraction digits and a '.' separator
		// whatever the default locale: 0.001 becomes "0.001" and 1000.0 becomes "1000".
		DecimalFormat df = new DecimalFormat("################################.###############", new DecimalFormatSymbols(Locale.US));
		XMLFragment frag, frag2;
		// A roundCell element is written only when a default rounding cell has been set.
		if (defaultRounding != null && defaultRounding.getCell() != null) {
			frag=new XMLFragment(c,"roundCell");
			frag2=new XMLFragment(c,"cell");
			frag2.setValue(defaultRounding.getCell());
			frag.addChild(frag2);
			fragRoot.addChild(frag);
		}
		// guardo las cantidades
		if (htRounding != null) {
			// Each named rounding becomes a round element carrying its id and its decimals as
			// text; HashMap iteration means their order in the file is not fixed.
			for(Entry<String, ClsRound> entry:htRounding.entrySet()) {
				frag=new XMLFragment(c,"round");
				frag.addAttribute("id", entry.getKey());
				frag.setValue(Integer.toString(entry.getValue().getDecimals()));
				fragRoot.addChild(frag);
			}
		}

		// Voy guardando todos los datos
		for(ClsRule r:vRules) {
			frag=new XMLFragment(c,"rule");
			fragRoot.addChild(frag);

			frag2=new XMLFragment(c,"ruleId");
			frag2.setValue(r.getRuleId());
			frag.addChild(frag2);

			frag2=new XMLFragment(c,"cell");
			frag2.setValue(r.getCellRef());
			frag.addChild(frag2);
		}

		for(ClsMapDate r:vMapDate) {
			frag=new XMLFragment(c,"dateConv");
			fragRoot.addChild(frag);

			frag2=new XMLFragment(c,"sourceDate");
			frag2.setValue(r.getSourceDate());
			frag.addChild(frag2);

			frag2=new XMLFragment(c,"cell");
			frag2.setValue(r.getCellRef());
			frag.addChild(frag2);
		}

		for(ClsMapScheme r:vMapScheme) {
			frag=new XMLFragment(c,"schemeConv");
			fragRoot.addChild(frag);

			frag2=new XMLFragment(c,"sourceScheme");
			frag2.setValue(r.getSourceScheme());
			frag.addChild(frag2);

			frag2=new XMLFragment(c,"cell");
			frag2.setValue(r.getCellRef());
			frag.addChild(frag2);
		}

		for(ClsMapEntity r:vMapEntity) {
			frag=new XMLFragment(c,"entityConv");
			fragRoot.addChild(frag);

			frag2=new XMLFragment(c,"sourceEntity");
			frag2.setValue(r.getSourceEntity());
			frag.addChild(frag2);

			frag2=new XMLFragment(c,"cell");
			frag2.setValue(r.getCellRef());
			frag.addChild(frag2);
		}

		for(UnitMap r:unitMap) {
			frag=new XMLFragment(c,"unitConv");
			fragRoot.addChild(frag);

			frag2=new XMLFragment(c,"sourceUnit");
			frag2.setValue(r.getSourceUnit());
			frag.addChild(frag2);

			frag2=new XMLFragment(c,"targetUnit");
			frag2.setValue(r.getTargetUnit());
			frag.addChild(frag2);

			frag2=new XMLFragment(c,"cell");
			frag2.setValue(r.getCellRef());
			frag.addChild(frag2);

		}

		// Each key part becomes a dim element; start and stop markers are written only when set,
		// matching init, which reads them as optional.
		for(ClsKey k:htKeys.values()) {
			frag=new XMLFragment(c,"key");
			frag.addAttribute("name", k.keyName);
			fragRoot.addChild(frag);

			for(Entry<String,ClsKeyPart> e:k.parts.entrySet()) {
				ClsKeyPart cp = e.getValue();
				frag2=new XMLFragment(c,"dim");
				frag2.addAttribute("partRef", e.getKey());
				frag2.addAttribute("dir", cp.dir);
				if (cp.start != null) frag2.addAttribute("start", cp.start);
				if (cp.stop != null) frag2.addAttribute("stop", cp.stop);
				frag2.addAttribute("cell", cp.cell);
				frag.addChild(frag2);
			}
		}

		for(ClsMapInfo pi:vPointers) {
			frag=new XMLFragment(c,"map");
			fragRoot.addChild(frag);

			frag2 = new XMLFragment(c,"mapId");
			frag2.setValue(pi.getMapId());
			frag.addChild(frag2);

			frag2=new XMLFragment(c,"cell");
			frag2.setValue(pi.getCellRef());
			// The stored mult is signed; the file keeps the sign and the magnitude apart. A mult
			// of -1000 is written as sign="-" mult="1000", a mult of -1 as sign="-" mult="1", and
			// a mult of 1 as neither attribute.
			if(Math.signum(pi.getMult())<0)
				frag.addAttribute("sign", "-");
			if(pi.getMult() != 1.0)
				frag.addAttribute("mult", df.format(Math.abs(pi.getMult())));
			frag.addChild(frag2);

			// Attributes equal to the defaults are omitted: decimals mode, INF, blankCell,
			// cellContent and comments on. A legacy "mult" mode value is written as "Auto".
			if(pi.getMode() == ExactModeType.PRECISION) {
				frag.addAttribute("exactMode", "precision");
			}
			if(!"INF".equals(pi.getModeValue())) {
				if("mult".equals(pi.getModeValue()))
					pi.setModeValue("Auto");

				frag.addAttribute("exactValue", pi.getModeValue());
			}
			if (!defaultZeroPolicy.equals(pi.getZeroValuePolicy()))
				frag.addAttribute("zeroValuePolicy",ZeroValuePolicyType.getZeroValuePolicyType(pi.getZeroValuePolicy()));
			if (!"cellContent".equals(pi.getMethod())) frag.addAttribute("method",pi.getMethod());
			if (!pi.getComments()) frag.addAttribute("comments", "false");

			// The note cell reference is the element text and its language goes into a lang
			// attribute.
			if (pi.getNoteRef() != null) {
				frag2=new XMLFragment(c,"note");
				frag2.setValue(pi.getNoteRef());
				frag.addChild(frag2);
				frag2.addAttribute("lang", pi.getNoteLang());
			}
			// Only roundings with a non-empty id are named; defaultRounding has a null id, so maps
			// using it get no round attribute.
			ClsRound r = pi.getRound();
			if (r != null) {
				String roundId = r.getId();
				if (roundId!=null && !roundId.isEmpty())
					frag.addAttribute("round", roundId);
			}
		}

		// Both I/O failures surface as MapException carrying the original cause.
		try {
			XMLTools.saveDocumentFile(new File(uriOfConfigFile),doc);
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
	 * No value from this source is ever reported as nil, whatever the fact or cell.
	 */
	@Override
	public boolean isNil(String factId, int localId, XMLElementDefinition elementDefinition) {
		return false;
	}

	@Override
	public boolean verifyRule(MapperSection section) {
		// The rule id comes from the mapper section; its cell was bound into htRules when the
		// document's workbook was prepared.
		String ruleId = section.getRuleIdentifier();
		ClsRuleSheetPoint rp=htRules.get(ruleId);
		boolean result = false;
		try {
			// A rule id with no bound cell from startOfDocumentPrepareWorkbook, because it is not
			// configured or its ref was invalid, counts as false, and so does an unreadable cell.
			result = rp != null && rp.point.getContentAsBoolean();
		} catch (SheetPointAccessException e) {
			result = false;
		}
		return result;
	}

	/**
	 * The builder and event list are reused between facts and emptied here, so the history
	 * reported afterwards covers only the fact now starting.
	 */
	@Override
	public void startOfFact(String factId, QName elementName) {
		if (historyAboutFactCreation == null)
			historyAboutFactCreation = new StringBuilder();
		historyAboutFactCreation.setLength(0);

		if (historyApiEvents == null) {
			historyApiEvents = new LinkedList<>();
		} else {
			historyApiEvents.clear();
		}

		toolTip = null;
	}

	@Override
	public void endOfFact(String factId, QName elementName) {
	}

	/**
	 * Returns a new unit in which each numerator and denominator measure has passed through
	 * maybeMapUnit, keeping the original id. A null denominator stays null. If setting the id
	 * fails the unit is returned without it. Example: a numerator of EUR with a unitConv EUR to
	 * USD whose cell holds true yields a USD unit.
	 */
	@Override
	public XBRLUnit getUnit(String factId, int localId, XBRLContext context, XBRLUnit unit) {
		// Aqui se apliquen las mapeos de unidades si aplica
		Collection<QName> cnumerator = new LinkedList<>();
		Collection<QName> cdenominator = null;
		QName mapUnit;
		for(QName sourceUnit:(Collection<QName>) (Collection) unit.getNumerator()) {
			mapUnit = maybeMapUnit(sourceUnit);
			cnumerator.add(mapUnit);
		}
		if(unit.getDenominator() != null) {
			cdenominator=new LinkedList<>();
			for(QName sourceUnit:(Collection<QName>) (Collection) unit.getDenominator()) {
				mapUnit=maybeMapUnit(sourceUnit);
				cdenominator.add(mapUnit);
			}
		}
		XBRLUnit newUnit = new XBRLUnit(unit.getContainer(),cnumerator,cdenominator);
		try {
			newUnit.setId(unit.getId());
		} catch (XBRLInconsistentDTSException e) {
		}

		return newUnit;
	}

	/**
	 * Candidates are the unitConv entries whose source equals the measure, in configuration order;
	 * the first whose condition cell reads as true supplies the target. Entries with no resolved
	 * cell or an unreadable cell are passed over, and with no match the measure is returned
	 * unchanged.
	 */
	private QName maybeMapUnit(QName sourceUnit) {
		// se mapea la unidad origen si hay algun mapeo, asi no se pasa la unidad origen al destino
		Collection<UnitMap> unitMaps=new LinkedList<>();
		for(UnitMap um: unitMap) {
			if(um.getSourceUnit().equals(sourceUnit)) {
				unitMaps.add(um);
			}
		}
		if (unitMaps.isEmpty()) {
			return sourceUnit;
		}

		// the first mapping whose condition cell is true wins
		for (UnitMap m:unitMaps) {
			ClsCell c = htUnitMaps.get(m);
			if (c != null) {
				try {
					if (c.getSheetPoint().getContentAsBoolean()) {
						return m.getTargetUnit();
					}
				} catch (SheetPointAccessException e) {
				}
			}
		}
		return sourceUnit;
	}

	/**
	 * localId indexes vData, so this answers for the fact last counted by getNumberOfValues.
	 */
	@Override
	public String getFootnoteLang(String factId,
			int localId, XBRLFact fact, Object something) {
		ClsMapInfoBySheetPoint mip = vData.get(localId);
		return mip.mapInfo.getNoteLang();
	}
	/**
	 * Runs the entity scheme, the identifier and each period date through the configured
	 * conversions. When nothing changes, the incoming context object itself is returned; otherwise
	 * a new context is built with the same id, segment and scenario and the converted values.
	 */
	@Override
	public XBRLContext getContext(String factId, int localId, XBRLContext xc) {
		XBRLEntity entity = xc.getEntity();
		// primero miro si se mapea el schema de la entidad
		boolean mapped = false;
		String origScheme = entity.getScheme();
		String destScheme = getTargetScheme(origScheme);
		if(!origScheme.equals(destScheme)) {
			mapped = true;
		}

		String origIdentifier = entity.getIdentifier();
		String destIdentifier = getTargetIdentifier(origIdentifier);
		if(!origIdentifier.equals(destIdentifier)) {
			mapped = true;
		}

		// si hay mapeo en el periodo
		String doInstant = null;
		String doStart = null;
		String doEnd = null;
		XBRLPeriod period = xc.getPeriod();
		// Forever periods have no dates to convert; instants have one, durations a start and an
		// end, each converted on its own.
		if(!period.isForever()) {
			if(period.isInstant()) {
				String orig = period.getRawDate(XBRLPeriod.DATE_INSTANT);
				doInstant = getTargetDate(orig);
				mapped = mapped || !orig.equals(doInstant);
			} else {
				if(period.isDuration()) {
					String orig = period.getRawDate(XBRLPeriod.DATE_START);	// start period
					doStart = getTargetDate(orig);
					mapped = mapped || !orig.equals(doStart);

					orig = period.getRawDate(XBRLPeriod.DATE_END);		// end period
					doEnd = getTargetDate(orig);
					mapped = mapped || !orig.equals(doEnd);
				}
			}
		}

		if (!mapped) {
			return xc;
		} else {
			// The new period keeps the original's kind, only with converted dates.
			XBRLPeriod newPeriod = null;
			if(period.isForever()) {
				newPeriod = new XBRLPeriod(period.getContainer(),true);
			}
			else if(period.isInstant()) {
				newPeriod = new XBRLPeriod(period.getContainer(),doInstant);
			}
			else if(period.isDuration()) {
				newPeriod = new XBRLPeriod(period.getContainer(),doStart,doEnd);
			}

			XBRLEntity ae = new XBRLEntity(entity.getContainer(),destScheme,destIdentifier,entity.getSegment());
			XBRLContext respuesta = new XBRLContext(xc.getContainer(), ae, newPeriod, xc.getScenario());
			try {
				respuesta.setId(xc.getId());
			} catch (XBRLInconsistentDTSException e) {

			}
			return respuesta;
		}
	}

	/**
	 * PRECISION is the result for every mode other than DECIMALS; the choice is also recorded in
	 * the fact's history text.
	 */
	@Override
	public XBRLNumber.ExactitudeMode getFormat(String factId, int localId, XBRLContext cntxt, XBRLUnit u) {
		ClsMapInfoBySheetPoint p = vData.get(localId);
		XBRLNumber.ExactitudeMode em = XBRLNumber.ExactitudeMode.PRECISION;
		if( p.mapInfo.getMode().equals(ExactModeType.DECIMALS)) {
			em = XBRLNumber.ExactitudeMode.DECIMALS;
		}

		if (historyAboutFactCreation.length() > 0) {
			historyAboutFactCreation.append(' ');
		}

		historyAboutFactCreation.append(String.format(Messages.getString("AbstractWorksheetDataSource.ExactitudeModeGetFormat"), em == XBRLNumber.ExactitudeMode.DECIMALS ? "decimals" : "precision"));

		return em;
	}

	/**
	 * A null mode value gives "INF". "Auto" derives decimals from mult as -log10 of its magnitude
	 * truncated toward zero: mult 1000 gives -3, 0.01 gives 2, 500 gives -2 (from -2.699) and 1
	 * gives 0. Other values are returned as stored.
	 */
	@Override
	public String getFormatValue(String factId, int localId, XBRLContext c, XBRLUnit u) {
		ClsMapInfoBySheetPoint p = vData.get(localId);
		String msg = "INF";
		if ( p.mapInfo.getModeValue() != null ) {
			if("mult".equals(p.mapInfo.getModeValue()))
			{
				p.mapInfo.setModeValue("Auto");
			}
			if("Auto".equals(p.mapInfo.getModeValue())) {
				msg = Integer.valueOf(Double.valueOf(-1 * Math.log10(Math.abs(p.mapInfo.getMult()))).intValue()).toString();
			} else {
				msg = p.mapInfo.getModeValue();
			}
		}

		if (historyAboutFactCreation.length() > 0) historyAboutFactCreation.append(' ');
		historyAboutFactCreation.append(String.format(Messages.getString("AbstractWorksheetDataSource.ExactitudeModeGetFormatValue"), msg));

		return msg;
	}

	/**
	 * Counts the values the mapper will ask for under factId and leaves the matching cells in
	 * vData in the order of the htPointers set. Cells whose probe fails are left out. For items,
	 * each keyref under the fact's mapper context may widen the count to the number of values read
	 * for the key's parts, appending displaced copies to vData and repositioning entries so that
	 * entry vi lines up with value vi. Only item concepts add to the count.
	 */
	@Override
	public int getNumberOfValues(String factId, MapperFact me) {
		if(log.isTraceEnabled()) {
			log.trace("Calculating number of elements for identifier " + factId);
		}
		int response = 0;
		// initialize the index map
		typedValuesIndexMap=null;
		// HashMap per typed value of HashMap per position of HashMap per key,value
		HashSet<ClsMapInfoBySheetPoint> pp = htPointers.get(factId);
		// With no cells for this id, vData is not touched and the count is 0.
		if (pp != null) {
			// Tengo todos las celdas que aplican para este hecho
			vData.clear();
			for (ClsMapInfoBySheetPoint pm : pp) {
				try {
					// Probing the cell first means an unreadable cell throws here and never
					// reaches vData.
					pm.point.getCell();
					// si es un tupla solo se guarda si su booleano se cumple, si no se guarda directamente
					if (me.getType() == MapperFact.Type.TUPLE) {
						if (pm.point.getContentAsBoolean()) {
							vData.add(pm);
						}
					} else {
						vData.add(pm);
					}
					int multiplier = 1;

					if (me.getConceptElement() instanceof XBRLItem) {
						// Esto es para items that are allowed to have multiple values
						MapperContext ctx = me.getContext();
						AxisIterator ai = ctx.iterateAxis(Axis.DESCENDANT.getAxisNumber(),
							new NameTest(Type.ELEMENT,MapNamespaceResolver.mapperNs4,MapperKeyref.mapperKeyrefQName.getLocalPart(),ctx.getNamePool()));
						// temp is the number of values this cell stands for: at least 1, raised to
						// the longest part value list of any keyref found. A cell with no keyref
						// therefore counts once, and one whose key part has 3 values counts 3.
						int temp = 1;
						NodeInfo node;
						while ((node = ai.next()) != null) {
							if(typedValuesIndexMap==null) {
								typedValuesIndexMap=new HashMap<>();
							}
							String k = ((MapperKeyref) node).getKeyName();
							HashMap<Integer,Map<String,String>> mp=new HashMap<>();
							typedValuesIndexMap.put(k,mp);
							Map<String,ClsOpenRow> currentKeyValues = htKeyValues.get(k);
							if (currentKeyValues != null) {
								ClsKey currentKeyData = htKeys.get(k);
								for (Entry<String,ClsOpenRow> myRow : currentKeyValues.entrySet()) {
									ClsOpenRow or = myRow.getValue();
									String partName=myRow.getKey();
									// or.values.size() es el tamano from the data found
									temp = Math.max(or.values.size(),temp);
									// vi = index of the value inside the row
									int vi=0;
									for (String solapa : or.values) {
										// When a part has more values than vData has entries, the
										// last entry is copied one step further in the part's
										// direction, so a single mapped cell with 3 values grows
										// vData to 3 entries.
										if(vData.size() < vi+1) {
											ClsMapInfoBySheetPoint cellToExpand = vData.get(vData.size() - 1);
											vData.add(ClsMapInfoBySheetPoint.makeFromDisplacement(cellToExpand, currentKeyData.parts.get(partName).getDir()));
										}
										ClsMapInfoBySheetPoint p = vData.get(vi);
										// Entry vi is moved to vi+1 cells from the part's start
										// cell along its direction, then shifted across by the
										// mapped cell's distance from the start cell on the other
										// axis. Example: start B5, direction down, mapped cell D5:
										// value 0 lands on D6 and value 1 on D7.
										SheetPoint valueWalker=or.startCell.clone(); // mover de a uno
										if("down".equals(or.dir)) {
											p.point=valueWalker.down(vi + 1).right(p.point.getCol() - or.startCell.getCol());
										} else if("up".equals(or.dir)) {
											p.point=valueWalker.up(vi + 1).right(p.point.getCol() - or.startCell.getCol());
										} else if("left".equals(or.dir)) {
											p.point=valueWalker.left(vi + 1).down(p.point.getRow() - or.startCell.getRow());
										} else if("right".equals(or.dir)) {
											p.point=valueWalker.right(vi + 1).down(p.point.getRow() - or.startCell.getRow());
										}
										// get the HashMap per value in position local_id
										Map<String,String> map1=mp.get(vi);
										if (map1==null) {
											map1=new HashMap<>();
											mp.put(vi, map1);
										}
										// add key and value
										map1.put(partName, solapa);
										vi++;
									}
								}
							}
						}
						// multiplier is always 1, so each cell adds exactly temp to the count.
						response += multiplier * temp;
					}
				} catch (NumberFormatException e1) {
				} catch (SheetPointAccessException e) {
				} catch (InvalidSheetPointException e) {
				}
			}
		}
		return response;
	}

	/**
	 * Returns the part-name-to-value map that getNumberOfValues recorded for this key and index,
	 * as stored rather than copied; an empty new map when nothing is recorded.
	 */
	@Override
	public Map<String,String> getNthKeyValue(String identifier, int localId) {
		Map<String,String> result=new HashMap<>();
		if (typedValuesIndexMap!=null) {
			HashMap<Integer, Map<String,String>> mp = typedValuesIndexMap.get(identifier);
			if (mp!=null && mp.containsKey(localId)) result=mp.get(localId);
		}
		return result;
	}

	@Override
	public boolean isMapIdentifierInUse(String mapId) {
		for(ClsMapInfo cmi:vPointers) {
			if(mapId.equals(cmi.getMapId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTupleSourceRequired() {
		return false;
	}

	/**
	 * Returns the map ids whose rounding carries this id, once per configured cell, so a map id
	 * bound to two cells appears twice.
	 */
	public String[] getRoundingIdentifiers(String decId) {
		List<String> r=new LinkedList<>();
		for(ClsMapInfo cmi:vPointers) {
			ClsRound round = cmi.getRound();
			if(round!=null && decId.equals(round.getId())) r.add(cmi.getMapId());
		}
		return r.toArray(new String[r.size()]);
	}

	@Override
	public Object[] getMapIdentifierReferences(String mapId) {
		return getCells(mapId);
	}

	/**
	 * Every configured cell reference for the map id, in configuration order; an empty array when
	 * none match.
	 */
	public String[] getCells(String mapId) {
		List<String> r=new LinkedList<>();
		for(ClsMapInfo cmi:vPointers) {
			if (cmi.getMapId().equals(mapId)) r.add(cmi.getCellRef());
		}
		return r.toArray(new String[r.size()]);
	}

	/**
	 * Parses the n-th entry's cell reference with no workbook; an unparsable reference gives null,
	 * while an index out of range throws from List.get.
	 */
	public SheetPoint getMapSheetPoint(int n) {
		try {
			return getSheetPointFactory().makeSheetPoint(vPointers.get(n).getCellRef());
		} catch (InvalidSheetPointException e) {
			return null;
		}
	}

	/**
	 * Stops at the first entry matching both map id and cell; element 0 is the note cell and
	 * element 1 its language, both null when nothing matches or the entry has no note.
	 */
	public String[] getFootnoteCellAndLang(String identifier, String cellref) {
		String[] s = new String[2];
		Iterator<ClsMapInfo> iter = vPointers.iterator();
		boolean notfound = true;
		ClsMapInfo mi;
		while(iter.hasNext() && notfound) {
			mi = iter.next();
			if(mi.getMapId().equals(identifier) && mi.getCellRef().equals(cellref)) {
				notfound = false;
				s[0] = mi.getNoteRef();
				s[1] = mi.getNoteLang();
			}
		}
		return s;
	}

	/**
	 * The note cell is resolved in the same workbook as the mapped cell and returned as its text;
	 * null when no note is configured or the cell cannot be parsed or read.
	 */
	@Override
	public Object getFootnote(String factId, int localId, XBRLFact fact) {
		ClsMapInfoBySheetPoint p = vData.get(localId);
		if (p.mapInfo.getNoteRef() == null) {
			return null;
		} else {
			try {
				SheetPointFactory spf = p.point.getFactory();
				RSWorkbook rs = p.point.getSheet().getWorkbook();
				SheetPoint sp2 = spf.makeSheetPoint(p.mapInfo.getNoteRef(), rs);
				return sp2.getContentAsString();
			} catch (SheetPointAccessException e) {
				return null;
			} catch (InvalidSheetPointException e) {
				return null;
			}
		}
	}

	/**
	 * Returns the policy name of the first entry matching id and cell, or the default's name
	 * ("blankCell") when none does.
	 */
	public String getZeroValuePolicy(String identifier, String cellref) {
		Iterator<ClsMapInfo> iter=vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(identifier) && mi.getCellRef().equals(cellref)) {
			return ZeroValuePolicyType.getZeroValuePolicyType(mi.getZeroValuePolicy());
			}
		}
		return (ZeroValuePolicyType.getZeroValuePolicyType(this.defaultZeroPolicy));
	}

	@Override
	public String getMethod(String identifier,Object o){
		return getMethod(identifier,o.toString());
	}

	/**
	 * Falls back to "cellContent", the same default every ClsMapInfo starts with.
	 */
	public String getMethod(String identifier,String cellref){
		Iterator<ClsMapInfo> iter=vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(identifier) && mi.getCellRef().equals(cellref)) {
				return mi.getMethod();
			}
		}
		return "cellContent";
	}

	/**
	 * Because ClsRule equality is by id, an existing binding for the same id is replaced in place:
	 * inserting at i pushes the old one to i+1, which is then removed, so its position in vRules
	 * is kept.
	 */
	public void addRuleMap(String ruleId,String cellref, Properties mapProperties) {
		ClsRule cr = new ClsRule(ruleId,cellref);
		int i=vRules.indexOf(cr);
		if (i<0) vRules.add(cr);
		else {
			vRules.add(i,cr);
			vRules.remove(i+1);
		}
	}

	/**
	 * Changes the existing object rather than replacing it, so every map already referring to this
	 * rounding sees the new decimals.
	 */
	public void addOrModifyRound(String roundId,int decimals) {
		if(htRounding.containsKey(roundId)) htRounding.get(roundId).setDecimals(decimals);
		else htRounding.put(roundId,new ClsRound(roundId,decimals));
	}

	/**
	 * Maps whose rounding equals the removed one go back to defaultRounding, and their ids are
	 * returned, one per cell. The comparison uses ClsRound equality, which looks at cell and
	 * decimals, not at the id.
	 */
	public Collection<String> delRound(String roundId) {
		Collection<String> mapAffected = new LinkedList<>();
		ClsRound cr = htRounding.get(roundId);
		if (cr==null) {
			return mapAffected;
		}
		htRounding.remove(roundId);
		for(ClsMapInfo cmi:vPointers) {
			if (cr.equals(cmi.getRound())) {
				cmi.setRound(defaultRounding);
				mapAffected.add(cmi.getMapId());
			}
		}
		return mapAffected;
	}

	/**
	 * Reuses the id of any existing rounding with these decimals; which one is returned when
	 * several match depends on HashMap order. Otherwise the first free name in round0, round1, ...
	 * is created: with round0 and round2 taken by other decimals, round1 is added.
	 */
	public String createOrGetRoundIdentifier(int decimals) {
		if (htRounding==null) {
			htRounding=new HashMap<>();
		}
		HashSet<Object> keys=new HashSet<>();
		for(Entry<String,ClsRound> e:htRounding.entrySet()) {
			keys.add(e.getKey());
			if (decimals==e.getValue().getDecimals()) {
				return e.getKey();
			}
		}
		int indExample = 0;
		String prefix = "round";
		String key;
		do {
			key = prefix + indExample;
			indExample++;
		} while(keys.contains(key));
		htRounding.put(key,new ClsRound(key,decimals));
		return key;
	}

	/**
	 * Only the first entry with this id is removed; the empty cell reference is never compared.
	 */
	public void delRuleMap(String ruleId) {
		if (ruleId == null) {
			return;
		}
		ClsRule cr = new ClsRule(ruleId,""); // equality only considers the rule id
		int i = vRules.indexOf(cr);
		if (i >= 0) {
			vRules.remove(i);
		}
	}

	/**
	 * Matching entries are collected first and removed afterwards so the list is not changed while
	 * being iterated. Entries whose cell reference cannot be parsed are kept.
	 */
	public void deleteRegion(Region region) {
		Collection<ClsMapInfo> vlocal=new LinkedList<>();
		for(ClsMapInfo p:vPointers) {
			try {
				SheetPoint sp = getSheetPointFactory().makeSheetPoint(p.getCellRef());
				if (region.contains(sp)) {
					vlocal.add(p);
				}
			} catch (InvalidSheetPointException e) {
			}
		}
		vPointers.removeAll(vlocal);
	}

	/**
	 * Moves each map entry inside the region so it keeps its offset from the region's top-left
	 * corner. Example: top-left B2, entry at D5, target F10 gives row offset 3 and column offset
	 * 2, so the entry moves to H13. Only map entries move; rules, conversions and keys keep their
	 * cells.
	 */
	public void moveRegion(Region region, SheetPoint target) {
		SheetPointFactory spf = target.getFactory();
		for(ClsMapInfo p:vPointers) {
			try {
				SheetPoint sp = spf.makeSheetPoint(p.getCellRef());
				if (region.contains(sp)) {
					int sumRow = sp.getRow() - region.getTopLeft().getRow();
					short sumCol = (short) (sp.getCol() - region.getTopLeft().getCol());
					p.setCellRef(target.clone().right(sumCol).down(sumRow).toString());
				}
			} catch (InvalidSheetPointException e) {
			}
		}
	}

	/**
	 * The file is parsed as HTML and written back out, with its declared encoding replaced by
	 * instanceEncoding, which startOfDocumentPrepareWorkbook sets. A read failure is logged at
	 * trace level and yields null.
	 */
	protected String readHTMLFileContentAsString(URI file) throws MapException {
		try {
			URL url = file.toURL();
			Source wrapper = new Source(url);
			return TextTools.replaceEncodingInformation(new OutputDocument(wrapper).toString(),instanceEncoding);
		} catch (IOException e) {
			log.trace("Cannot map file name " + file + ". Error reading input file. " + e.getMessage());
			return null;
		}
	}

	protected String readFileContentAsString(URI file) throws MapException {
		File f = new File(file);
		try {
			FileReader fReader = new FileReader(f);
			BufferedReader bReader = new BufferedReader(fReader);
			StringBuffer sBuffer =new StringBuffer();
			try {
				int temp;
				// The content is kept as it is, line terminators included. FileReader uses the
				// platform default charset. A missing file returns null.
				while ((temp = bReader.read()) != -1) {
					sBuffer.append((char) temp);
				}
			}
			finally {
				bReader.close();
			}
			return sBuffer.toString();
		} catch(FileNotFoundException e) {
			// aqui puede salir una excepcion y se devuelve un null
			return null;
		} catch(IOException e) {
			throw new MapException("Cannot map file name " + file + ". Error reading input file. " + e.getMessage());
		}
	}

	/**
	 * Reads the whole file into memory in 4096-byte chunks and wraps the bytes as a base64 binary
	 * value; a missing file yields null, while other I/O errors become MapException.
	 */
	protected Base64BinaryValue readBinaryFileAsBase64(URI file) throws MapException {
		File f = new File(file);
		try {
			java.io.FileInputStream stream = new java.io.FileInputStream(f);
			try {
				int size;

				java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				while ((size = stream.read(buffer, 0, buffer.length)) > 0) {
					os.write(buffer, 0, size);
				}

				Base64BinaryValue bv = new Base64BinaryValue((os.toByteArray()));
				return bv;
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new MapException("Cannot map file name " + file + ". Error reading input file. " + e.getMessage());
		}
	}

	/**
	 * Rounds half to even at the rounding's decimals, first scaling a negative-decimals value by
	 * 10 raised to minus decimals. With 2 decimals, 12.345 becomes 12.34; with -3, 12.3456 is
	 * scaled to 12345.6 and rounded to 12000. A null rounding falls back to the default, decimals
	 * of Integer.MIN_VALUE leave the value unrounded, and a runtime failure returns the value
	 * unrounded.
	 */
	protected DecimalValue applyRounding(BigDecimal value, ClsRound round) {
		if(round == null) {
			round = defaultRounding;
		}
		DecimalValue result = new DecimalValue(value);
		if(round != null && round.getDecimals() != Integer.MIN_VALUE) {
			try {
				int offsetVal = round.getDecimals() > 0 ? 0 : -round.getDecimals();
				BigDecimal bd = BigDecimal.valueOf(Math.pow(10.0, offsetVal));
				BigDecimal toround = value.multiply(bd);
				DecimalValue res = new DecimalValue(toround);
				DecimalValue dres = (DecimalValue) res.roundHalfToEven(round.getDecimals());
				BigDecimal b = dres.getDecimalValue();
				result = new DecimalValue(b);
			} catch (RuntimeException e) {
			}
		}
		return result;
	}

	@Override
	public void addMap(String ruleId, String cellref,
			Properties mapProperties) {
		// mult may arrive as a String, parsed with any NumberFormatException propagating, or as a
		// Double; any other type leaves 1.0.
		Object o = mapProperties.get("mult");
		double d = 1.0;
		if(o instanceof String) {
			d = Double.valueOf((String) o);
		} else {
			if(o instanceof Double) {
				d = (Double) o;
			}
		}
		// A "-" sign flips whatever sign mult already has: "-" with 1000 stores -1000, and "-"
		// with -2 stores +2. Any other sign value is ignored and the sign comes from mult itself,
		// with the magnitude passed on and the ClsMapInfo constructor reapplying the sign.
		String sign = mapProperties.getProperty("sign");
		if(sign != null) {
			if("-".equals(sign)) {
				if(Math.signum(d)<0) {
					sign="+";
				} else {
					sign="-";
				}
				d=Math.abs(d);
			} else {
				sign=null;
			}
		}
		if(sign == null) {
			if(Math.signum(d)<0) {
				sign="-";
			} else {
				sign="+";
			}
			d=Math.abs(d);
		}
		String modeType = mapProperties.getProperty("exactMode", "decimals");
		String modeValue = mapProperties.getProperty("exactModeValue","INF");
		String zeroValue = mapProperties.getProperty("zeroValue","blankCell");
		String method = mapProperties.getProperty("method","cellContent");
		String note = mapProperties.getProperty("note");
		String noteLang = mapProperties.getProperty("noteLang");
		String decimalIdentifier=mapProperties.getProperty("round");
		boolean comments=Boolean.parseBoolean(mapProperties.getProperty("comments", "true"));
		ClsRound r=defaultRounding;
		if(decimalIdentifier!=null && !decimalIdentifier.isEmpty()) {
			r=htRounding.get(decimalIdentifier);
		}
		if(r==null) {
			r=defaultRounding;
		}
		ClsMapInfo pi = new ClsMapInfo(ruleId,cellref,sign,d,zeroValue,r,comments);
		ExactModeType tml = ExactModeType.DECIMALS;
		if("precision".equals(modeType)) {
			tml = ExactModeType.PRECISION;
		}
		pi.setModeType(tml);
		if(null==modeValue) {
			modeValue="INF";
		}
		pi.setModeValue(modeValue);
		pi.setMethod(method);
		if (note!=null && noteLang!=null) {
			pi.setNoteCell(note,noteLang);
		}
		int i=vPointers.indexOf(pi);
		if (i<0) {
			vPointers.add(pi);
		} else {
			vPointers.add(i,pi);
			vPointers.remove(i+1);
		}
	}

	public ZeroValuePolicyType getDefaultZeroValuePolicyType() {
		return this.defaultZeroPolicy;
	}
	/**
	 * Only the cell is recorded; its decimals are read when the next document's workbook is
	 * prepared.
	 */
	public void setDefaultRounding(String cellref) {
		defaultRounding.setCell(cellref);
	}

	/**
	 * Unlike the getters, this removes every entry matching both map id and cell, not just the
	 * first.
	 */
	public void removeMap(String mapId, String cellref) {
		Iterator<ClsMapInfo> iter = vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(mapId) && mi.getCellRef().equals(cellref)) {
				iter.remove();
			}
		}

	}

	public String[] getRuleCells(String ruleId) {
		Collection<String> cells = new LinkedList<>();
		for(ClsRule r:vRules) {
			if(r.getRuleId().equals(ruleId)) {
				cells.add(r.getCellRef());
			}
		}
		return cells.toArray(new String[cells.size()]);
	}

	@Override
	public double getMult(String mapId,Object cellRef) {
		return getMult(mapId,cellRef.toString());
	}

	/**
	 * Every lookup below scans vPointers for the first entry matching map id and cell, and falls
	 * back to a fixed default when none matches; here that default is true.
	 */
	public boolean getComments(String mapId, String cellref) {
		Iterator<ClsMapInfo> iter=this.vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(mapId) && mi.getCellRef().equals(cellref)) {
				return mi.getComments();
			}
		}
		return true;
	}

	/**
	 * The returned mult is signed; with no matching entry it is 1.0, meaning no scaling.
	 */
	public double getMult(String mapId, String cellref) {
		Iterator<ClsMapInfo> iter=this.vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(mapId) && mi.getCellRef().equals(cellref)) {
				return mi.getMult();
			}
		}
		return 1.0;
	}

	/**
	 * Returns "decimals" or "precision", or null when no entry matches.
	 */
	public String getExactMode(String mapId, String cellref) {
		Iterator<ClsMapInfo> iter=this.vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(mapId) && mi.getCellRef().equals(cellref)) {
				return ExactModeType.getExactModeType(mi.getMode());
			}
		}
		return null;
	}

	/**
	 * A stored "mult" is rewritten to "Auto" on the entry itself before being returned, as save
	 * and getFormatValue also do.
	 */
	public String getExactModeValue(String mapId, String cellref) {
		Iterator<ClsMapInfo> iter=this.vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(mapId) && mi.getCellRef().equals(cellref)) {
				if("mult".equals(mi.getModeValue())) {
					mi.setModeValue("Auto");
				}
				return mi.getModeValue();
			}
		}
		return null;
	}

	/**
	 * null stands for three cases: no matching entry, no rounding, or a rounding without an id
	 * such as defaultRounding.
	 */
	public String getRoundMode(String mapId, String cellref) {
		Iterator<ClsMapInfo> iter=this.vPointers.iterator();
		while(iter.hasNext()) {
			ClsMapInfo mi = iter.next();
			if(mi.getMapId().equals(mapId) && mi.getCellRef().equals(cellref)) {
				if (mi.getRound()!=null) {
					return mi.getRound().getId();
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Integer.MIN_VALUE for a null or unknown id is the same value applyRounding reads as "do not
	 * round".
	 */
	public int getRound(String decimalId) {
		if (decimalId!=null) {
			ClsRound cr = htRounding.get(decimalId);
			if (cr!=null){
				return cr.getDecimals();
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Yields the indexes 0 to size-1 of vPointers, reading the live size on each hasNext; next
	 * itself does not check bounds.
	 */
	public Iterator<Integer> getMapIterator() {
		return new ClsMapInfoIterator();
	}

	public String getMapId(int index) {
		return vPointers.get(index).getMapId();
	}

	protected abstract void clearAtEndOfDocument();

	/**
	 * The subclass hook runs first, then every per-document map is emptied; configuration
	 * collections and defaultRounding's loaded decimals are left in place.
	 */
	@Override
	public void endOfDocument(XBRLInstance instance) {
		clearAtEndOfDocument();
		htRules.clear();
		htPointers.clear();
		vData.clear();
		htUnitMaps.clear();
		htMapSchemes.clear();
		htMapEntities.clear();
		htMapDates.clear();
		htKeyValues.clear();
	}

	/**
	 * The first entityConv whose source matches and whose cell holds non-empty text supplies the
	 * identifier; entries with no resolved cell or an unreadable cell are skipped, and with no
	 * match the identifier comes back unchanged.
	 */
	private String getTargetIdentifier(String orig) {
		for(ClsMapEntity m:vMapEntity) {
			if(orig.equals(m.getSourceEntity())) {
				ClsCell c=htMapEntities.get(m);
				if(c ==null ) continue;
				try {
					String o=c.getSheetPoint().getContentAsString();
					if (o!=null && !o.isEmpty())
						return o;
				} catch (SheetPointAccessException e) {
				}
			}
		}
		return orig;
	}

	/**
	 * Same rule as getTargetIdentifier, applied to schemeConv entries and the entity scheme.
	 */
	private String getTargetScheme(String origScheme) {
		for(ClsMapScheme m:vMapScheme) {
			if(origScheme.equals(m.getSourceScheme())) {
				ClsCell c = htMapSchemes.get(m);
				if (c==null) continue;
				try {
					String r = c.getSheetPoint().getContentAsString();
					if (r!=null && !r.isEmpty())
						return r;
				} catch (SheetPointAccessException e) {
				}
			}
		}
		return origScheme;
	}

	/**
	 * A matching dateConv cell is read as a date and written as yyyy-MM-dd in the no-time-zone
	 * zone, so no offset shifts the day. If the cell is not a date, its non-empty text is used
	 * instead; an unreadable or empty cell moves on to the next entry, and with no match the date
	 * comes back unchanged.
	 */
	private String getTargetDate(String doHaveDate) {
		for(ClsMapDate m:vMapDate) {
			if(doHaveDate.equals(m.getSourceDate())) {
				ClsCell c=htMapDates.get(m);
				if (c == null) continue;
				try {
					Date d = c.getSheetPoint().getContentAsDate();
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
					sdf2.setTimeZone(TimeUtils.getNoTimeZoneTimeZone());
					return sdf2.format(d);
				} catch (SheetPointAccessException e) {
					try {
						String r = c.getSheetPoint().getContentAsString();
						if (r != null && !r.isEmpty()) return r;
					} catch (SheetPointAccessException e1) {
						continue;
					}
				}
			}
		}
		return doHaveDate;
	}

	@Override
	public URI getConfigFile() {
		return this.uriOfConfigFile;
	}
	@Override
	public void setConfigFile(URI uriOfConfigFile) {
		this.uriOfConfigFile=uriOfConfigFile;
	}
	@Override
	public String getDataFile() {
		return this.sDataFile;
	}
	@Override
	public void setDataFile(String fileName) {
		this.sDataFile=fileName;
	}

	/**
	 * Reports the history text built for the current fact, or a fixed no-information message
	 * before the first startOfFact.
	 */
	@Override
	public HistoricalEventInterface getHistoricalMessage() {
		if (historyAboutFactCreation == null) {
			return new HumanReadableHistoricalEventImpl(Messages.getString("XBRLDataSource.NOINFORMATION"),"worksheet");
		} else {
			return new HumanReadableHistoricalEventImpl(historyAboutFactCreation.toString(),toolTip,"worksheet");
		}
	}

	/**
	 * Walks the map id's cell set in iteration order, skipping cells that cannot be read, and
	 * names the localId-th readable one; when the walk ends first, a fixed "no source" text is
	 * returned.
	 */
	@Override
	public String getSourceReference(String identifier, int localId, XBRLContext context, SimpleType simpleType) {
		String result = null;
		Collection<ClsMapInfoBySheetPoint> pp = htPointers.get(identifier);

		for (ClsMapInfoBySheetPoint pm:pp) {
			try {
				pm.point.getCell();
				if (localId == 0) {
					result = "Excel cell " + pm.point.toString();
					break;
				} else {
					localId--;
				}
			} catch (NumberFormatException e1) {
				continue;
			} catch (SheetPointAccessException e) {
				continue;
			}
		}
		if(result == null) {
			result = "No source found in Excel file";
		}

		return result;
	}

	/**
	 * Loads the mapping schema into a Saxon processor, parses the configuration file and appends
	 * its contents to the configuration collections without clearing them first. Each element kind
	 * is read in turn by relative XPath selectors whose context node is set just before each
	 * evaluation. Any I/O, URL or Saxon failure becomes a MapConfigurationFileException.
	 */
	@Override
	public void init() throws MapConfigurationFileException {
		if(this.uriOfConfigFile == null) {
			throw new MapConfigurationFileException("for ExcelDataSources a configuration file is required");
		}
		Processor p = XMLTools.newProcessor(true);
		// Each resolver wraps the one built before it; the outermost is installed for schema
		// loading, with strict validation set on the underlying configuration right after.
		XBRLSchemaURIResolver xsur=new XBRLSchemaURIResolver(null);
		DTSCatalogURIResolver dcur=new DTSCatalogURIResolver(xsur);
		ZipCascadeURIResolver zcur=new ZipCascadeURIResolver((URIResolver) dcur);
		TaxonomyPackageURIResolver rtpur=new TaxonomyPackageURIResolver((URIResolver) zcur);
		LocalResourceURIResolver l=new LocalResourceURIResolver((URIResolver) rtpur);
		p.getSchemaManager().setSchemaURIResolver(l);
		((EnterpriseConfiguration)p.getUnderlyingConfiguration()).setSchemaValidationMode(Validation.STRICT);
		// first try to read the schema from the resources
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		if (cl==null) cl=ClassLoader.getSystemClassLoader();
		
		// Lookup order for the schema: the context class loader, the system class loader, the
		// resolver chain, and finally a download from mappingSchemaURI, whose failure aborts init.
		InputStream in=cl.getResourceAsStream(mappingSchemaFileName);
		// maybe is a jar and it is found from the ClassLoader
		if (in==null) {
			in=ClassLoader.getSystemClassLoader().getResourceAsStream(mappingSchemaFileName);
		}
		// the schema couldn't be found as a resource, let's direct access with out catalog resolver
		if (in==null) {
			try {
				javax.xml.transform.Source s = zcur.resolve(mappingSchemaURI,null);
				if (s instanceof SAXSource) in=((SAXSource)s).getInputSource().getByteStream();
				else if (s instanceof StreamSource) in=((StreamSource)s).getInputStream();
			} catch (TransformerException e1) {
			}
		}
		// seems to be that it couldn't be found
		if (in==null) {
			log.info("WARNING! the schema for "+mappingSchemaFileName+" couldn't be found as a resource. The official URL will be used instead");
			try {
				URL u = URI.create(mappingSchemaURI).toURL();
				in=u.openStream();
			} catch (MalformedURLException e) {
				log.fatal("Reading Configuration file, a MalformedURLException occurred, message is "+e.getMessage(),e);
				throw new MapConfigurationFileException("MalformedURLException is "+e.getMessage(),e);
			} catch (IOException e) {
				log.fatal("Reading Configuration file, an IOException reading the schema file at " + mappingSchemaURI + " occurred, the message is " + e.getMessage(),e);
				throw new MapConfigurationFileException("IOException reading the schema file at "+mappingSchemaURI+" error is "+e.getMessage(),e);
			}
		}

		// The system id lets relative references inside the schema resolve against the official
		// URI; the source is closed whether loading succeeds or not.
		javax.xml.transform.Source schemaSource = new StreamSource(in);
		schemaSource.setSystemId(mappingSchemaURI);
		try {
			p.getSchemaManager().load(schemaSource);
		} catch (SaxonApiException e) {
			throw new MapConfigurationFileException("Schema error in schema for excel mapping",e);
		} finally {
			XMLTools.closeSource(schemaSource);
		}
		try {
			// The configuration URI is made absolute before it is opened as a URL stream.
			URI aux = URITools.makeAbsolute(null, uriOfConfigFile);
			URL url = aux.toURL();
			InputStream is = url.openStream();
			javax.xml.transform.Source source = new StreamSource(is);
			XdmNode indoc;
			try {
				indoc = XMLTools.newDocumentBuilder(p, TreeModel.TINY_TREE, null).build(source);
			} finally {
				XMLTools.closeSource(source);
			}
			NodeInfo temp = indoc.getUnderlyingNode();
			if (temp instanceof DocumentImpl) {
				XMLTools.removeLineNumbering((DocumentImpl) temp);
			}

			// Schema-aware compilation, with the mapper namespace resolver, lets the selectors
			// below see typed values and resolve prefixed names.
			XPathCompiler xPathCompiler = p.newXPathCompiler();
			xPathCompiler.setSchemaAware(true);
			MapNamespaceResolver nr=new MapNamespaceResolver();
			((IndependentContext)xPathCompiler.getUnderlyingStaticContext()).setNamespaceResolver(nr);

			XPathSelector mapSelSelector = xPathCompiler.compile("/XBRLDataSourceExcelMap").load();
			XPathSelector ruleSelSelector = xPathCompiler.compile("rule").load();
			XPathSelector ruleIdSelSelector = xPathCompiler.compile("ruleId/text()").load();
			XPathSelector mapSelSelector2 = xPathCompiler.compile("map").load();
			XPathSelector keySelSelector = xPathCompiler.compile("key").load();
			XPathSelector keyNameSelSelector = xPathCompiler.compile("@name").load();
			XPathSelector dimSelSelector = xPathCompiler.compile("dim").load();
			XPathSelector partRefSelSelector = xPathCompiler.compile("@partRef").load();
			XPathSelector cellSelSelector2 = xPathCompiler.compile("@cell").load();
			XPathSelector dirSelSelector = xPathCompiler.compile("@dir").load();
			XPathSelector startSelSelector = xPathCompiler.compile("@start").load();
			XPathSelector stopSelSelector = xPathCompiler.compile("@stop").load();
			XPathSelector mapIdSelSelector = xPathCompiler.compile("mapId/text()").load();
			XPathSelector cellSelSelector = xPathCompiler.compile("cell/text()").load();
			XPathSelector noteSelSelector = xPathCompiler.compile("note/text()").load();
			XPathSelector mapIdSelSelector2 = xPathCompiler.compile("@id").load();
			XPathSelector noteSelSelector2 = xPathCompiler.compile("note/@lang").load();
			XPathSelector signSelSelector = xPathCompiler.compile("@sign").load();
			XPathSelector decimalSelSelector = xPathCompiler.compile("@round").load();
			// number() turns the mult attribute into a numeric value, which the map loop casts to
			// NumericValue.
			XPathSelector multSelSelector = xPathCompiler.compile("number(@mult)").load();
			XPathSelector exactModeSelSelector = xPathCompiler.compile("@exactMode").load();
			XPathSelector exactModeValueSelSelector = xPathCompiler.compile("@exactValue").load();
			XPathSelector zeroValuePolicySelSelector = xPathCompiler.compile("@zeroValuePolicy").load();
			XPathSelector methodSelSelector = xPathCompiler.compile("@method").load();
			XPathSelector unitMapSelSelector = xPathCompiler.compile("unitConv").load();
			// resolve-QName reads the text as a prefixed name and resolves the prefix against the
			// namespaces in scope on the sourceUnit element, which is how units become QNames
			// comparable with fact measures.
			XPathSelector unitMapSelSelectorSource = xPathCompiler.compile("resolve-QName(sourceUnit/text(),sourceUnit)").load();
			XPathSelector unitMapSelSelectorTarget = xPathCompiler.compile("resolve-QName(targetUnit/text(),targetUnit)").load();
			XPathSelector mapSchemeSelSelector = xPathCompiler.compile("schemeConv").load();
			XPathSelector mapEntitySelSelector = xPathCompiler.compile("entityConv").load();
			XPathSelector mapDateSelSelector = xPathCompiler.compile("dateConv").load();

			XPathSelector mapDecimalsSelector = xPathCompiler.compile("roundCell").load();
			XPathSelector mapRoundSelector = xPathCompiler.compile("round").load();

			XPathSelector sourceSchemeSel = xPathCompiler.compile("sourceScheme/text()").load();
			XPathSelector sourceEntitySel = xPathCompiler.compile("sourceEntity/text()").load();
			XPathSelector sourceDateSel = xPathCompiler.compile("sourceDate/text()").load();
			// True unless the comments attribute equals false, so a map without the attribute
			// keeps cell comments on.
			XPathSelector commentsSelSelector = xPathCompiler.compile("not(@comments = false())").load();


			mapSelSelector.setContextItem(indoc);
			XdmNode mainMap = (XdmNode) mapSelSelector.evaluateSingle();
			// A document whose root is not XBRLDataSourceExcelMap is rejected as empty.
			if (mainMap == null) {
				throw new MapConfigurationFileException("Empty mapping file");
			}

			// Maps without their own zeroValuePolicy get blankCell. A passZeroValue on the root
			// element is not applied to any map; it only raises a warning notification naming the
			// configuration file.
			String globalBlankCell = ZeroValuePolicyType.getZeroValuePolicyType(ZeroValuePolicyType.BLANKCELL);

			zeroValuePolicySelSelector.setContextItem(mainMap);
			XdmItem item = zeroValuePolicySelSelector.evaluateSingle();
			if (item !=null && ZeroValuePolicyType.getZeroValuePolicyType(item.getStringValue())==ZeroValuePolicyType.PASSZEROVALUE) {
				NotificationServer ns=NotificationServer.getInstance();
				ns.addNotification(Notification.NotificationType.WARNING,String.format(Messages.getString("AbstractWorksheetDataSource.defaultZeroValuePolicy.atRoot.WARNING"),Paths.get(uriOfConfigFile).toString()));
			}

			mapDecimalsSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=mapDecimalsSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				cellSelSelector.setContextItem(node);
				String cellRef = cellSelSelector.evaluateSingle().getStringValue();
				// Each roundCell replaces defaultRounding, so the last one wins. This runs before
				// the map elements are read, so maps with an empty round attribute refer to the
				// replacement.
				defaultRounding = new ClsRound(cellRef);
			}

			// primero voy a leer las cantidades
			mapRoundSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=mapRoundSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				mapIdSelSelector2.setContextItem(node);
				String round = mapIdSelSelector2.evaluateSingle().getStringValue();
				try {
					// The round element's decimals come from its atomized typed value; a round
					// whose value is not an IntegerValue is skipped, and a failure to atomize
					// aborts init.
					AtomicSequence o=node.getUnderlyingNode().atomize();
					if (o instanceof IntegerValue) {
						int dec=((IntegerValue)o).asBigInteger().intValue();
						htRounding.put(round, new ClsRound(round,dec));
					}
				} catch (XPathException e1) {
					throw new MapConfigurationFileException("Cannot read integer value",e1);
				}
			}

			// reglas
			ruleSelSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=ruleSelSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				ruleIdSelSelector.setContextItem(node);
				String ruleId = ruleIdSelSelector.evaluateSingle().getStringValue();
				cellSelSelector.setContextItem(node);
				String cell = cellSelSelector.evaluateSingle().getStringValue();
				ClsRule cr = new ClsRule(ruleId,cell);
				vRules.add(cr);
			}

			mapDateSelSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=mapDateSelSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				sourceDateSel.setContextItem(node);
				String sourceDate = sourceDateSel.evaluateSingle().getStringValue();
				cellSelSelector.setContextItem(node);
				String cell = cellSelSelector.evaluateSingle().getStringValue();
				ClsMapDate mpe = new ClsMapDate(sourceDate,cell);
				vMapDate.add(mpe);
			}

			mapSchemeSelSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=mapSchemeSelSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				sourceSchemeSel.setContextItem(node);
				String sourceScheme = sourceSchemeSel.evaluateSingle().getStringValue();
				cellSelSelector.setContextItem(node);
				String cell = cellSelSelector.evaluateSingle().getStringValue();
				ClsMapScheme mpe = new ClsMapScheme(sourceScheme,cell);
				vMapScheme.add(mpe);
			}

			mapEntitySelSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=mapEntitySelSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				sourceEntitySel.setContextItem(node);
				String sourceEntity = sourceEntitySel.evaluateSingle().getStringValue();
				cellSelSelector.setContextItem(node);
				String cell = cellSelSelector.evaluateSingle().getStringValue();
				ClsMapEntity mpe = new ClsMapEntity(sourceEntity,cell);
				vMapEntity.add(mpe);
			}

			unitMapSelSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=unitMapSelSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				unitMapSelSelectorSource.setContextItem(node);
				QName sourceUnit=XMLTools.javaxQName((QNameValue)unitMapSelSelectorSource.evaluateSingle().getUnderlyingValue());
				unitMapSelSelectorTarget.setContextItem(node);
				QName targetUnit=XMLTools.javaxQName((QNameValue)unitMapSelSelectorTarget.evaluateSingle().getUnderlyingValue());
				cellSelSelector.setContextItem(node);
				String cellRef = cellSelSelector.evaluateSingle().getStringValue();
				UnitMap um = new UnitMap(sourceUnit,targetUnit,cellRef);
				this.unitMap.add(um);
			}

			keySelSelector.setContextItem(mainMap);
			for(XdmSequenceIterator it=keySelSelector.evaluate().iterator();it.hasNext();) {
				XdmNode node = (XdmNode)it.next();
				keyNameSelSelector.setContextItem(node);
				String k = keyNameSelSelector.evaluateSingle().getStringValue();

				// A later key element with the same name replaces the earlier definition in
				// htKeys.
				ClsKey key = new ClsKey(k);
				htKeys.put(k,key);

				dimSelSelector.setContextItem(node);
				XdmValue x = dimSelSelector.evaluate();

				if (x != null) {
					for(XdmSequenceIterator it2=x.iterator();it2.hasNext();) {
						XdmNode node2 = (XdmNode) it2.next();
						partRefSelSelector.setContextItem(node2);
						String partRef = partRefSelSelector.evaluateSingle().getStringValue();
						dirSelSelector.setContextItem(node2);
						String dir = dirSelSelector.evaluateSingle().getStringValue();
						stopSelSelector.setContextItem(node2);
						String stop = null;
						XdmItem xdmTemp = stopSelSelector.evaluateSingle();
						if (xdmTemp != null) {
							stop = xdmTemp.getStringValue();
						}
						startSelSelector.setContextItem(node2);
						String start = null;
						xdmTemp = startSelSelector.evaluateSingle();
						if (xdmTemp != null) {
							start = xdmTemp.getStringValue();
						}
						cellSelSelector2.setContextItem(node2);
						String cell = cellSelSelector2.evaluateSingle().getStringValue();

						ClsKeyPart cp = new ClsKeyPart(dir,start,stop,cell);

						// Parts are keyed by partRef, so a repeated partRef within a key keeps
						// only the last dim.
						key.parts.put(partRef,cp);
					}
				}
			}

			mapSelSelector2.setContextItem(mainMap);
			for(XdmSequenceIterator it=mapSelSelector2.evaluate().iterator();it.hasNext();) {
				XdmNode node=(XdmNode)it.next();
				mapIdSelSelector.setContextItem(node);
				String mapId = mapIdSelSelector.evaluateSingle().getStringValue();
				cellSelSelector.setContextItem(node);
				String cell = cellSelSelector.evaluateSingle().getStringValue();
				noteSelSelector.setContextItem(node);
				XdmValue xdmVal = noteSelSelector.evaluate();
				String note = null, noteLang=null;
				// Only the first note is used; its lang attribute is read only when a note exists,
				// and setNoteCell fills in a default language when it is absent.
				if(xdmVal.size()>0) {
					note = xdmVal.itemAt(0).getStringValue();
					noteSelSelector2.setContextItem(node);
					noteLang = noteSelSelector2.evaluateSingle().getStringValue();
				}
				signSelSelector.setContextItem(node);
				String sign = signSelSelector.evaluateSingle().getStringValue();
				multSelSelector.setContextItem(node);
				NumericValue nv=(NumericValue)multSelSelector.evaluateSingle().getUnderlyingValue();
				double mult = nv.getDoubleValue();
				String zvp = null;
				zeroValuePolicySelSelector.setContextItem(node);
				item = zeroValuePolicySelSelector.evaluateSingle();
				if (item != null) {
					zvp = ZeroValuePolicyType.getZeroValuePolicyType(ZeroValuePolicyType.getZeroValuePolicyType(item.getStringValue()));
				}

				if(zvp == null) {
					zvp = globalBlankCell;
				}
				decimalSelSelector.setContextItem(node);
				XdmItem decItem = decimalSelSelector.evaluateSingle();
				ClsRound decVal = null;
				// An absent round attribute leaves the rounding null, which applyRounding treats
				// as the default; an empty one picks defaultRounding directly; an unknown id
				// yields null from htRounding.
				if(decItem != null) {
					String val = decItem.getStringValue();
					if(val != null && !val.isEmpty()) {
						decVal = htRounding.get(val);
					} else {
						decVal = defaultRounding;
					}
				}
				// Cell comments are on unless @comments is false.
				commentsSelSelector.setContextItem(node);
				boolean comments = commentsSelSelector.effectiveBooleanValue();
				ClsMapInfo info = new ClsMapInfo(mapId, cell, sign, mult, zvp, decVal, comments);
				if (note!=null) {
					info.setNoteCell(note, noteLang);
				}
				exactModeSelSelector.setContextItem(node);
				// Any exactMode other than precision or decimals keeps the entry's default,
				// DECIMALS.
				String s = exactModeSelSelector.evaluateSingle().getStringValue();
				if("precision".equals(s)) {
					info.setModeType(ExactModeType.PRECISION);
				} else if ("decimals".equals(s)) {
					info.setModeType(ExactModeType.DECIMALS);
				}

				exactModeValueSelSelector.setContextItem(node);
				// setModeValue rewrites a legacy "mult" to "Auto" as it stores it.
				info.setModeValue(exactModeValueSelSelector.evaluateSingle().getStringValue());

				methodSelSelector.setContextItem(node);
				info.setMethod(methodSelSelector.evaluateSingle().getStringValue());

				this.vPointers.add(info);
			}
		} catch (MalformedURLException e) {
			throw new MapConfigurationFileException("MalformedURLExceltion is " + e.getMessage(), e);
		} catch (IOException e) {
			throw new MapConfigurationFileException("IOException is " + e.getMessage(), e);
		} catch (SaxonApiException e) {
			throw new MapConfigurationFileException("SaxonApiException is " + e.getMessage(), e);
		}
	}

	/**
	 * Binds the configuration to one opened workbook for the coming document, reporting progress
	 * when a loading bar is given. The per-document maps are added to without being cleared, so
	 * endOfDocument must run between documents.
	 */
	protected void startOfDocumentPrepareWorkbook(XBRLInstance instance, RSWorkbook w,DTSLoadingBarInterface dtslbi) throws MapException {
		// The instance's serialization encoding, defaulting to UTF-8, is what
		// readHTMLFileContentAsString writes into HTML content it returns.
		this.instanceEncoding = instance.getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/serialization-output-encoding", "UTF-8");
		// Cargo valores por celda.

		if (defaultRounding != null) {
			String cellref = defaultRounding.getCell();
			if (cellref != null && !cellref.isEmpty()) {
				try {
					SheetPoint p = getSheetPointFactory().makeSheetPoint(cellref, w);
					try {
						// The cell value is truncated to an int, so 2.7 gives 2 decimals and -3
						// gives -3; an unreadable or unparsable default rounding cell stops the
						// whole document with MapException.
						defaultRounding.setDecimals(p.getContentAsDouble().intValue());
					} catch (IllegalStateException e) {

						throw new MapException("Cannot read content of cell " + p.toString() + " error is: " + e.getMessage());
					}
				} catch (InvalidSheetPointException e) {
					throw new MapException("Cannot read content of cell " + e.getSheetPoint().toString() + " error is: " + e.getMessage());
				} catch (SheetPointAccessException e) {
					throw new MapException("Cannot read content of cell " + e.getSheetPoint().toString() + " error is: " + e.getMessage());
				}
			} else {
				// No cell means decimals of Integer.MIN_VALUE, which disables default rounding.
				defaultRounding.setDecimals(Integer.MIN_VALUE);
			}
		}

		// Every key part's values are read from the worksheet now, once per document, for
		// getNumberOfValues to use later.
		for(Entry<String,ClsKey> e:htKeys.entrySet()) {
			String k = e.getKey();

			HashMap<String,ClsOpenRow> hm = new HashMap<>();
			htKeyValues.put(k,hm);

			for(Entry<String,ClsKeyPart> e2:e.getValue().parts.entrySet()) {
				String n=e2.getKey();
				LinkedList<String> vdata = new LinkedList<>();
				ClsKeyPart cp = e2.getValue();
				SheetPoint base = cp.readValues(w,vdata);
				ClsOpenRow or = new ClsOpenRow(vdata,base,cp.getDir());
				hm.put(n,or);
			}
		}

		int total=vPointers.size();
		int startLoop=0;
		for(ClsMapInfo pi:vPointers) {
			if(dtslbi!=null) {
				// The progress message is refreshed at entries 0, 10, 20 and so on, and once more
				// after the loop with the final count.
				if(startLoop%10==0)
					dtslbi.setMessage(String.format(Messages.getString("XBRLDataSource.processedNfromM"),startLoop,total),null);
			}
			startLoop++;
			ClsMapInfoBySheetPoint sp;
			try {
				HashSet<ClsMapInfoBySheetPoint> h = htPointers.get(pi.getMapId());
				if (h == null) {
					h = new HashSet<ClsMapInfoBySheetPoint>();
					this.htPointers.put(pi.getMapId(), h);
				}
				// An entry whose cell cannot be resolved in this workbook is skipped; the set
				// merges entries equal in both configuration and cell.
				sp = new ClsMapInfoBySheetPoint(pi,w);
				h.add(sp);
			} catch (InvalidSheetPointException e) {
				continue;
			}
		}

		if(dtslbi!=null) {
			dtslbi.setMessage(String.format(Messages.getString("XBRLDataSource.processedNfromM"),startLoop,total),null);
			startLoop++;
		}

		// Rules and the four conversion kinds whose cells cannot be resolved are left out of their
		// maps, which the lookups read as "does not apply".
		for(ClsRule rule:vRules) {
			ClsRuleSheetPoint cr;
			try {
				cr = new ClsRuleSheetPoint(rule, w);
				htRules.put(rule.getRuleId(),cr);
			} catch (InvalidSheetPointException e) {
			}
		}

		for(UnitMap um:unitMap) {
			try {
				ClsCell c = new ClsCell(um.getCellRef(),w);
				htUnitMaps.put(um,c);
			} catch (InvalidSheetPointException e) {
			}
		}

		for(ClsMapScheme mp:vMapScheme) {
			try {
				ClsCell c = new ClsCell(mp.getCellRef(),w);
				htMapSchemes.put(mp,c);
			} catch (InvalidSheetPointException e) {
			}
		}

		for(ClsMapEntity me:vMapEntity) {
			try {
				ClsCell c = new ClsCell(me.getCellRef(),w);
				htMapEntities.put(me,c);
			} catch (InvalidSheetPointException e) {
			}
		}

		for(ClsMapDate md:vMapDate) {
			try {
				ClsCell c = new ClsCell(md.getCellRef(),w);
				htMapDates.put(md,c);
			} catch (InvalidSheetPointException e) {
			}
		}

		if(dtslbi != null) {
			String msg = Messages.getString("XBRLDataSource.readingData");
			dtslbi.setMessage(msg,msg);
		}
	}

	@Override
	public Collection<ApiHistoricalEventImpl> getApiMessages() {
		return historyApiEvents;
	}

	/**
	 * A rule bound to its resolved cell in the current workbook; verifyRule reads that cell as a
	 * boolean.
	 */
	protected static class ClsRuleSheetPoint {
		ClsRule rule;
		SheetPoint point;
		public ClsRuleSheetPoint(ClsRule c,RSWorkbook w) throws InvalidSheetPointException {
			SheetPointFactory spf = w.getSheetPointFactory();
			SheetPoint sp = spf.makeSheetPoint(c.getCellRef(),w);
			point = sp;
			rule = c;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((point == null) ? 0 : point.hashCode());
			result = prime * result + ((rule == null) ? 0 : rule.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsRuleSheetPoint))
				return false;
			ClsRuleSheetPoint other = (ClsRuleSheetPoint) obj;
			if (point == null) {
				if (other.point != null)
					return false;
			} else if (!point.equals(other.point))
				return false;
			if (rule == null) {
				if (other.rule != null)
					return false;
			} else if (!rule.equals(other.rule))
				return false;
			return true;
		}
	}

	/**
	 * Equality and hash use only the rule id, which is how indexOf finds a rule by id in
	 * addRuleMap and delRuleMap.
	 */
	protected static class ClsRule {
		private String ruleId;
		private String cellRef;
		public ClsRule(String ruleId,String cellRef) {
			this.ruleId = ruleId;
			this.cellRef = cellRef;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((ruleId == null) ? 0 : ruleId.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsRule))
				return false;
			ClsRule other = (ClsRule) obj;
			if (ruleId == null) {
				if (other.ruleId != null)
					return false;
			} else if (!ruleId.equals(other.ruleId))
				return false;
			return true;
		}

		public String getRuleId() { return ruleId; }
		public String getCellRef() { return cellRef; }
	}

	/**
	 * Used as a HashMap key in htMapSchemes; equality covers both the source scheme and the cell,
	 * so two identical schemeConv elements share one entry.
	 */
	protected static class ClsMapScheme {
		private String sourceScheme;
		private String cellRef;
		public ClsMapScheme(String sourceScheme,String cellRef) {
			this.sourceScheme=sourceScheme;
			this.cellRef=cellRef;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cellRef == null) ? 0 : cellRef.hashCode());
			result = prime * result
			+ ((sourceScheme == null) ? 0 : sourceScheme.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsMapScheme))
				return false;
			ClsMapScheme other = (ClsMapScheme) obj;
			if (cellRef == null) {
				if (other.cellRef != null)
					return false;
			} else if (!cellRef.equals(other.cellRef))
				return false;
			if (sourceScheme == null) {
				if (other.sourceScheme != null)
					return false;
			} else if (!sourceScheme.equals(other.sourceScheme))
				return false;
			return true;
		}
		public String getSourceScheme() {return this.sourceScheme;}
		public String getCellRef() { return this.cellRef;
	}
	}

	/**
	 * Key of htMapDates; equality covers source date and cell, as for schemes.
	 */
	protected static class ClsMapDate {
		private String sourceDate;
		private String cellRef;
		public ClsMapDate(String sourceDate,String cellRef) {
			this.sourceDate=sourceDate;
			this.cellRef=cellRef;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cellRef == null) ? 0 : cellRef.hashCode());
			result = prime * result
			+ ((sourceDate == null) ? 0 : sourceDate.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsMapDate))
				return false;
			ClsMapDate other = (ClsMapDate) obj;
			if (cellRef == null) {
				if (other.cellRef != null)
					return false;
			} else if (!cellRef.equals(other.cellRef))
				return false;
			if (sourceDate == null) {
				if (other.sourceDate != null)
					return false;
			} else if (!sourceDate.equals(other.sourceDate))
				return false;
			return true;
		}
		public String getSourceDate() {return this.sourceDate;}
		public String getCellRef() { return this.cellRef;
	}
	}

	/**
	 * Key of htMapEntities; equality covers source identifier and cell, as for schemes.
	 */
	protected static class ClsMapEntity {
		private String sourceEntity;
		private String cellRef;
		public ClsMapEntity(String sourceEntity,String cellRef) {
			this.sourceEntity=sourceEntity;
			this.cellRef=cellRef;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cellRef == null) ? 0 : cellRef.hashCode());
			result = prime * result
			+ ((sourceEntity == null) ? 0 : sourceEntity.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsMapEntity))
				return false;
			ClsMapEntity other = (ClsMapEntity) obj;
			if (cellRef == null) {
				if (other.cellRef != null)
					return false;
			} else if (!cellRef.equals(other.cellRef))
				return false;
			if (sourceEntity == null) {
				if (other.sourceEntity != null)
					return false;
			} else if (!sourceEntity.equals(other.sourceEntity))
				return false;
			return true;
		}
		public String getSourceEntity() {return this.sourceEntity;}
		public String getCellRef() { return this.cellRef;
	}
	}

	/**
	 * Pairs a configured map entry with its resolved cell; getNumberOfValues may move the point
	 * when a key spreads one mapped cell over several values.
	 */
	protected static class ClsMapInfoBySheetPoint {
		private ClsMapInfo mapInfo;
		private SheetPoint point;
		public ClsMapInfoBySheetPoint(ClsMapInfo c,RSWorkbook w) throws InvalidSheetPointException {
			SheetPointFactory spf = w.getSheetPointFactory();
			SheetPoint sp = spf.makeSheetPoint(c.getCellRef(),w);
			this.point=sp;
			this.mapInfo=c;
		}
		/**
		 * The copy starts on p's cell in the same workbook and then steps once in dir; this is how
		 * getNumberOfValues adds an entry for each extra key value.
		 */
		public static ClsMapInfoBySheetPoint makeFromDisplacement(ClsMapInfoBySheetPoint p,String dir) throws InvalidSheetPointException {
			// The new entry takes a copy of p's ClsMapInfo, so the setCellRef below leaves the
			// configured entry in vPointers on its own cell.
			ClsMapInfoBySheetPoint newPoint = new ClsMapInfoBySheetPoint(p.mapInfo.copy(),p.point.getSheet().getWorkbook());
			newPoint.point = AbstractWorksheetDataSource.next(newPoint.point, dir);
			newPoint.mapInfo.setCellRef(newPoint.point.toString());
			return newPoint;
		}

		public ClsMapInfo getMapInfo() {return mapInfo;}
		public SheetPoint getPoint() {return point;}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
			+ ((mapInfo == null) ? 0 : mapInfo.hashCode());
			result = prime * result + ((point == null) ? 0 : point.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsMapInfoBySheetPoint))
				return false;
			ClsMapInfoBySheetPoint other = (ClsMapInfoBySheetPoint) obj;
			if (mapInfo == null) {
				if (other.mapInfo != null)
					return false;
			} else if (!mapInfo.equals(other.mapInfo))
				return false;
			if (point == null) {
				if (other.point != null)
					return false;
			} else if (!point.equals(other.point))
				return false;
			return true;
		}
	}

	/**
	 * Holds a conversion's cell resolved in the current workbook; construction throws on a bad
	 * reference, so a ClsCell always has a point.
	 */
	protected static class ClsCell {
		private SheetPoint sp;

		public ClsCell(String p,RSWorkbook w) throws InvalidSheetPointException {
			SheetPointFactory spf = w.getSheetPointFactory();
			this.sp = spf.makeSheetPoint(p,w);
		}

		public SheetPoint getSheetPoint() { return sp; }

	}

	/**
	 * Equality covers source unit, target unit and cell, so each unitConv element maps to its own
	 * condition cell in htUnitMaps.
	 */
	protected static class UnitMap {
		private QName sourceUnit;
		private QName targetUnit;
		private String cellRef;
		public UnitMap(QName sourceUnit,QName targetUnit,String cellRef) {
			this.sourceUnit=sourceUnit;
			this.targetUnit=targetUnit;
			this.cellRef=cellRef;
		}

		public String getCellRef() { return cellRef; }
		public QName getSourceUnit() { return sourceUnit; }
		public QName getTargetUnit() { return targetUnit; }

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
			+ ((cellRef == null) ? 0 : cellRef.hashCode());
			result = prime * result
			+ ((sourceUnit == null) ? 0 : sourceUnit.hashCode());
			result = prime * result
			+ ((targetUnit == null) ? 0 : targetUnit.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof UnitMap))
				return false;
			UnitMap other = (UnitMap) obj;
			if (cellRef == null) {
				if (other.cellRef != null)
					return false;
			} else if (!cellRef.equals(other.cellRef))
				return false;
			if (sourceUnit == null) {
				if (other.sourceUnit != null)
					return false;
			} else if (!sourceUnit.equals(other.sourceUnit))
				return false;
			if (targetUnit == null) {
				if (other.targetUnit != null)
					return false;
			} else if (!targetUnit.equals(other.targetUnit))
				return false;
			return true;
		}
	}

	/**
	 * A key is a named set of parts, each part a run of worksheet cells whose contents become
	 * typed key values.
	 */
	protected static class ClsKey {
		final String keyName;
		final Map<String,ClsKeyPart> parts;
		public ClsKey(String k) {
			keyName = k;
			parts = new HashMap<>();
		}
	}

	/**
	 * Describes where a key part's values sit: a first cell, a walking direction, and optional
	 * start and stop markers matched as substrings of cell text.
	 */
	protected static class ClsKeyPart {
		private final String dir;
		private final String stop;
		private final String start;
		private final String cell;
		public ClsKeyPart(String dir,String start,String stop,String cell) {
			this.dir = dir;
			this.start = start;
			this.stop = stop;
			this.cell = cell;
		}

		/**
		 * Walks from the part's cell in its direction, adding each cell's text to l. With a start
		 * marker, cells are skipped up to the first containing it, which becomes the returned
		 * start cell, and values begin after it; without one the part's own cell is returned and
		 * its text is the first value. Reading stops at a cell containing the stop marker, or when
		 * a cell cannot be reached or read, keeping what was collected.
		 */
		public SheetPoint readValues(RSWorkbook w,List<String> l) {
			SheetPoint r=null;
			try {
				SheetPoint sp = w.getSheetPointFactory().makeSheetPoint(cell, w);
				r=sp.clone();
				boolean emptyzone = start!=null;
				while(sp!=null) {
					String value = sp.getContentAsString();
					if (emptyzone && value.contains(start)) {
						// salir de la zona vacia
						emptyzone = false;
						r=sp.clone();
					}
					else if (!emptyzone && stop!=null && value.contains(stop)) {
						break;
					}
					else if (!emptyzone) {
						l.add(value);
					}
					sp = next(sp);
				}
			} catch (InvalidSheetPointException e) {
			} catch (SheetPointAccessException e) {
			}

			return r;
		}

		private SheetPoint next(SheetPoint sp) {
			return AbstractWorksheetDataSource.next(sp,dir);
		}
		public String getDir() {return dir;}
	}

	/**
	 * One step in the named direction; any other direction yields null, which ends readValues'
	 * walk.
	 */
	protected static SheetPoint next (SheetPoint sp, String dir) {
		SheetPoint next = null;

		if("up".equals(dir)) {
			next = sp.up(1);
		}
		else if("down".equals(dir)) {
			next = sp.down(1);
		}
		else if("left".equals(dir)) {
			next = sp.left(1);
		}
		else if("right".equals(dir)) {
			next = sp.right(1);
		}
		return next;
	}
	/**
	 * Values read for one key part, the cell they are counted from, and the direction they run,
	 * which getNumberOfValues uses to place each value's cell.
	 */
	protected static class ClsOpenRow {
		final List<String> values;
		final SheetPoint startCell;
		final String dir;
		ClsOpenRow(List<String> values, SheetPoint cell,String dir) {
			this.values = values;
			this.startCell = cell;
			this.dir = dir;
		}
	}

	protected static class ClsKeyValuePair {
		final String key;
		final String value;
		ClsKeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * An inner class because its constructor needs the outer getSheetPointFactory to normalise the
	 * cell reference. Equality and hash use only map id and cell, so changing other settings does
	 * not change identity in vPointers.
	 */
	protected class ClsMapInfo implements Cloneable {
		private String mapId;
		private String cellRef;
		private ClsRound round;
		private double mult;
		private ExactModeType mode = ExactModeType.DECIMALS;
		private String modeValue="INF";
		private ZeroValuePolicyType zeroValuePolicy = ZeroValuePolicyType.BLANKCELL;
		private String method="cellContent";
		private String noteRef=null;
		private String noteLang=null;
		private boolean comments=true;
		/**
		 * An unparsable reference is kept as given. Any sign other than "+", null included,
		 * negates mult: "-" with 1000 stores -1000. An unknown zero-value policy name stores null.
		 */
		public ClsMapInfo(String mapId, String cellRef, String sign, double mult, String zeroValuePolicy, ClsRound decVal, boolean comments) {
			this.mapId=mapId;
			try {
				SheetPoint sp = AbstractWorksheetDataSource.this.getSheetPointFactory().makeSheetPoint(cellRef);
				this.cellRef = sp.toString();
			} catch (InvalidSheetPointException e) {
				this.cellRef = cellRef;
			}
			if("+".equals(sign)) {
				this.mult = mult;
			} else {
				this.mult = -1.0 * mult;
			}
			this.zeroValuePolicy = ZeroValuePolicyType.getZeroValuePolicyType(zeroValuePolicy);
			this.round = decVal;
			this.comments=comments;
		}
		public boolean getComments() { return this.comments; }
		public void setComments(boolean comments) { this.comments=comments; }
		public void setModeType(ExactModeType tm) {this.mode=tm;}
		public String getCellRef() {return cellRef;}
		public ZeroValuePolicyType getZeroValuePolicy() {return this.zeroValuePolicy;}
		public double getMult() {return mult;}
		public ExactModeType getMode() {return mode;}
		public String getModeValue() {return modeValue;}
		public void setModeValue(String modeValue) {
			if("mult".equals(modeValue))
			{
				modeValue = "Auto";
			}
			this.modeValue = modeValue;
		}
		public void setMethod(String method) {
			this.method = method;
		}
		public String getMethod() {
			return this.method;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
			+ ((cellRef == null) ? 0 : cellRef.hashCode());
			result = prime * result + ((mapId == null) ? 0 : mapId.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsMapInfo))
				return false;
			ClsMapInfo other = (ClsMapInfo) obj;
			if (cellRef == null) {
				if (other.cellRef != null)
					return false;
			} else if (!cellRef.equals(other.cellRef))
				return false;
			if (mapId == null) {
				if (other.mapId != null)
					return false;
			} else if (!mapId.equals(other.mapId))
				return false;
			return true;
		}
		/**
		 * A note without a language takes the default locale's language; a null note clears the
		 * language too.
		 */
		public void setNoteCell(String note,String noteLang) {
			this.noteRef=note;
			this.noteLang=noteLang;
			if (this.noteRef==null) {
				this.noteLang=null;
			}
			if (this.noteRef!=null && this.noteLang==null) {
				this.noteLang=Locale.getDefault().getLanguage();
			}
		}
		public String getNoteRef() { return noteRef; }
		public String getNoteLang() { return noteLang; }
		public String getMapId() { return mapId; }
		public ClsRound getRound() { return round; }
		public void setRound(ClsRound round) { this.round=round; }
		public void setCellRef(String cellRef){this.cellRef = cellRef;}
		/**
		 * Object.clone makes a shallow copy, so the copy shares the same ClsRound object with the
		 * original.
		 */
		public ClsMapInfo copy() {
			try {
				return (ClsMapInfo) clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Indexes are only valid while vPointers is unchanged; a removal during iteration shifts the
	 * entries the later indexes point at.
	 */
	protected class ClsMapInfoIterator implements Iterator<Integer> {
		int curr=0;
		@Override
		public boolean hasNext() {
			return curr<vPointers.size();
		}
		@Override
		public Integer next() {
			int respuesta=curr;
			curr = curr +1 ;
			return respuesta;
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Converts between policy names as written in the configuration and the constants; an unknown
	 * name converts to null.
	 */
	protected static enum ZeroValuePolicyType {
		BLANKCELL,PASSZEROVALUE;

		private static String blankCell = "blankCell";
		private static String passZeroValue = "passZeroValue";

		public static ZeroValuePolicyType getZeroValuePolicyType(String s) {
			if(blankCell.equals(s))
				return ZeroValuePolicyType.BLANKCELL;
			else if(passZeroValue.equals(s))
				return ZeroValuePolicyType.PASSZEROVALUE;
			else
				return null;
		}

		public static String getZeroValuePolicyType(ZeroValuePolicyType policyType)
		{
			if(policyType.equals(ZeroValuePolicyType.BLANKCELL))
				return blankCell;
			else if(policyType.equals(ZeroValuePolicyType.PASSZEROVALUE))
				return passZeroValue;
			else
				return null;
		}
	}

	/**
	 * Converts between the exactMode attribute values and the constants; an unknown name converts
	 * to null.
	 */
	protected static enum ExactModeType {
		DECIMALS, PRECISION;

		private static String decimals = "decimals";
		private static String precision = "precision";

		public static ExactModeType getExactModeType(String s) {
			if(decimals.equals(s))
				return ExactModeType.DECIMALS;
			else if(precision.equals(s))
				return ExactModeType.PRECISION;
			else
				return null;
		}

		public static String getExactModeType(ExactModeType ms)
		{
			if(ms.equals(ExactModeType.DECIMALS))
				return decimals;
			else if(ms.equals(ExactModeType.PRECISION))
				return precision;
			else
				return null;
		}
	}

	/**
	 * Either a default rounding tied to a cell, whose decimals are loaded per document, or a named
	 * rounding with fixed decimals; Integer.MIN_VALUE decimals means "do not round". Equality
	 * ignores the id, so two named roundings with the same decimals and no cell compare equal.
	 */
	protected static class ClsRound {
		private int decimals=Integer.MIN_VALUE;
		private String cell=null;
		private String id=null;
		public ClsRound(String cellRef) {
			cell=cellRef;
			this.id=null;
		}

		public ClsRound(String id, int decimals) {
			this.decimals=decimals;
			this.id=id;
		}

		public int getDecimals() { return this.decimals; }
		public String getCell() { return this.cell; }
		public void setCell(String celref) { this.cell=celref; }
		public void setDecimals(int decimals) { this.decimals=decimals; }
		public String getId() { return this.id; }
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cell == null) ? 0 : cell.hashCode());
			result = prime * result + decimals;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsRound))
				return false;
			ClsRound other = (ClsRound) obj;
			if (cell == null) {
				if (other.cell != null)
					return false;
			} else if (!cell.equals(other.cell))
				return false;
			if (decimals != other.decimals)
				return false;
			return true;
		}
	}
}
