/*
 * Finds the table-linkbase resources of the PWD 2013-05-17 or REC 2014-03-18 table specification
 * in a DTS, builds definition nodes, breakdowns and tables from them, and validates them.
 * compileResources queues each resource by kind. The queues come from XPath checks unless addNode
 * has already filled them. It records which version was seen and refuses a DTS that mixes both. It
 * then drains the queues in a fixed order and applies deferred removals at the end. The compiled
 * tables, grouped by role type, are what validate lays out and what getTables, getTable and
 * getBasesWithTables return. Static helpers pick labels and merge aspect maps for layout and model
 * building.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.dts.LangsProviderInstance;
import com.elbeno.xbrl.dts.RoleChecker;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationConfiguration;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyDTSDiscovery;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.filters.XBRLFilterOrderTool;
import com.elbeno.xbrl.om.formula.filters.XBRLFilterOrderToolImpl;
import com.elbeno.xbrl.om.formula.functions.XFI_concept_relationships;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.table.definition.XBRLAspectNode;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;
import com.elbeno.xbrl.om.table.definition.XBRLConceptRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLDimensionRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidQNameAspectValue;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.elbeno.xbrl.om.table.structural.AspectAndDistanceToLeaf;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.table.structural.XBRLTableSet;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XBRLParallelValidation;
import com.rs.lic.LicenseVerificationException;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBRLTableProcessor implements XBRLCompilableProcessor, XBRLValidationConfiguration {
	private static Logger log = LogManager.getLogger(XBRLTableProcessor.class);

	public static final String PROCESSORNAME = "XBRLTable";
	public static final String TABLE_VERSION_PWD_2013_05_17 = "PWD-2013-05-17";
	public static final String TABLE_VERSION_REC_2014_03_18 = "REC-2014-03-18";
	public static final String TABLE_VERSION = "http://www.reportingstandard.com/properties/table-version";
	/**
	 * Each arcrole below comes in a PWD and a REC form, and the getXxxArcroleType methods pick one
	 * by the bits in specificationVersions.
	 */
	public static final String table_breakdown_PWD_2013_05_17_URI = "http://xbrl.org/arcrole/PWD/2013-05-17/table-breakdown";
	public static final String table_breakdown_REC_2014_03_18_URI = "http://xbrl.org/arcrole/2014/table-breakdown";
	public static final String table_filter_PWD_2013_05_17_URI = "http://xbrl.org/arcrole/PWD/2013-05-17/table-filter";
	public static final String table_filter_REC_2014_03_18_URI = "http://xbrl.org/arcrole/2014/table-filter";
	public static final String definition_node_subtree_PWD_2013_05_17_URI = "http://xbrl.org/arcrole/PWD/2013-05-17/definition-node-subtree";
	public static final String definition_node_subtree_REC_2014_03_18_URI = "http://xbrl.org/arcrole/2014/definition-node-subtree";
	public static final String breakdown_tree_PWD_2013_05_17_URI = "http://xbrl.org/arcrole/PWD/2013-05-17/breakdown-tree";
	public static final String breakdown_tree_REC_2014_03_18_URI = "http://xbrl.org/arcrole/2014/breakdown-tree";
	public static final String aspect_node_filter_PWD_2013_05_17_URI = "http://xbrl.org/arcrole/PWD/2013-05-17/aspect-node-filter";
	public static final String aspect_node_filter_REC_2014_03_18_URI = "http://xbrl.org/arcrole/2014/aspect-node-filter";

	// elements
	/**
	 * The QName value of Table Breakdown Arc Element PWD 2013-05-17 version.
	 */
	public static final QName tableBreakdownArc_PWD_2013_05_17 = new QName(
			"http://xbrl.org/PWD/2013-05-17/table", "tableBreakdownArc",
			"table");
	/**
	 * The QName value of Table Breakdown Arc Element REC 2014-03-18 version.
	 */
	public static final QName tableBreakdownArc_REC_2014_03_18 = new QName(
			"http://xbrl.org/2014/table", "tableBreakdownArc", "table");
	/**
	 * The QName value of Breakdown Tree Arc Element PWD 2013-05-17 version.
	 */
	public static final QName breakdownTreeArc_PWD_2013_05_17 = new QName(
			"http://xbrl.org/PWD/2013-05-17/table", "breakdownTreeArc",
			"table");
	/**
	 * The QName value of Breakdown Tree Arc Element REC 2014-03-18 version.
	 */
	public static final QName breakdownTreeArc_REC_2014_03_18 = new QName(
			"http://xbrl.org/2014/table", "breakdownTreeArc", "table");
	/**
	 * The QName value of Definition Node Subtree Arc Element PWD 2013-05-17
	 * version.
	 */
	public static final QName definitionNodeSubtreeArc_PWD_2013_05_17 = new QName(
			"http://xbrl.org/PWD/2013-05-17/table", "definitionNodeSubtreeArc",
			"table");
	/**
	 * The QName value of Definition Node Subtree Arc Element REC 2014-03-18
	 * version.
	 */
	public static final QName definitionNodeSubtreeArc_REC_2014_03_18 = new QName(
			"http://xbrl.org/2014/table", "definitionNodeSubtreeArc", "table");
	/**
	 * The QName value of Table Filter Arc Element PWD 2013-05-17 version.
	 */
	public static final QName tableFilterArc_PWD_2013_05_17 = new QName(
			"http://xbrl.org/PWD/2013-05-17/table", "tableFilterArc", "table");
	/**
	 * The QName value of Table Filter Arc Element REC 2014-03-18 version.
	 */
	public static final QName tableFilterArc_REC_2014_03_18 = new QName(
			"http://xbrl.org/2014/table", "tableFilterArc", "table");

	/**
	 * The QName value of Table Parameter Arc Element PWD 2013-05-17 version.
	 */
	public static final QName tableParameterArc_PWD_2013_05_17 = new QName(
			"http://xbrl.org/PWD/2013-05-17/table", "tableParameterArc",
			"table");
	/**
	 * The QName value of Table Parameter Arc Element REC 2014-03-18 version.
	 */
	public static final QName tableParameterArc_REC_2014_03_18 = new QName(
			"http://xbrl.org/2014/table", "tableParameterArc", "table");

	/**
	 * The QName value of Aspect Node Filter Arc Element PWD 2013-05-17 version.
	 */
	public static final QName aspectNodeFilterArc_PWD_2013_05_17 = new QName(
			"http://xbrl.org/PWD/2013-05-17/table", "aspectNodeFilterArc",
			"table");
	/**
	 * The QName value of Aspect Node Filter Arc Element REC 2014-03-18 version.
	 */
	public static final QName aspectNodeFilterArc_REC_2014_03_18 = new QName(
			"http://xbrl.org/2014/table", "aspectNodeFilterArc", "table");

	// arcroles
	/**
	 * The URI value of Table Parameter Arc role
	 */
	public static final String table_parameter_URI = "http://xbrl.org/arcrole/2014/table-parameter";
	/**
	 * Arcrole types are looked up lazily by the getters below and cached here. Null means not
	 * found yet, so a lookup that found nothing is tried again on the next call.
	 */
	private XBRLArcroleType table_breakdown = null;
	private XBRLArcroleType table_filter = null;
	private XBRLArcroleType definition_node_subtree = null;
	private XBRLArcroleType breakdown_tree = null;
	private XBRLArcroleType aspect_node_filter = null;
	private XBRLArcroleType table_parameter = null;
	/**
	 * Created on first use by getFilterOrderInstance and reused afterwards.
	 */
	private XBRLFilterOrderTool filterOrderToolInstance = null;
	private DTSContainer dts = null;
	/**
	 * Every definition node registered through addDefinitionNode while compileResources runs;
	 * there each one has its subtree read and its static check run.
	 */
	private List<XBRLDefinitionNode> vDefinitionNodes = new LinkedList<XBRLDefinitionNode>();
	/**
	 * Definition nodes marked by removeDefinitionNode. They are taken out of vDefinitionNodes only
	 * after the loop over that list ends, since removing from a LinkedList while a for-each loop
	 * walks it throws ConcurrentModificationException.
	 */
	private List<XBRLDefinitionNode> vToRemoveDefinitionNodes = new LinkedList<XBRLDefinitionNode>();
	/**
	 * Maps per roleType
	 */
	private Map<XBRLRoleType, List<XBRLTable>> mTables = new LinkedHashMap<XBRLRoleType, List<XBRLTable>>();
	/**
	 * Tables marked by removeTable; internalRemoveTable takes them out of mTables at the end of
	 * compileResources.
	 */
	private List<XBRLTable> vToRemoveTables = new LinkedList<XBRLTable>();
	/**
	 * Extended links holding at least one table resource, filled while the queues are drained.
	 * validate walks them under bit 0x40 and then drops the set, so it is null before
	 * compileResources and after a validate.
	 */
	private Set<XBRLExtendedLink> linkbasesWithTableResources = null;
	/**
	 * The bases (linkbases) that contain at least one roleType with at least
	 * one table. The value is calculated in method compileResources
	 */
	private Set<DTSBase> vRolesWithTables = new TreeSet<DTSBase>();
	/**
	 * Bit set of the versions seen by addNode: 1 for PWD 2013-05-17 and 2 for REC 2014-03-18, so 3
	 * means both.
	 */
	private int specificationVersions = 0;

	/**
	 * True only when nothing has been queued through addNode yet; compileResources must then scan
	 * every resource with XPath to fill the queues itself.
	 */
	private boolean useXPathToExploreResources() {
		return htLists.size() == 0;
	}

	/**
	 * Tests the given bits against the detected set. With specificationVersions 2,
	 * isSpecificationVersion(1) is false and isSpecificationVersion(2) is true, and a version of 0
	 * always passes.
	 */
	public boolean isSpecificationVersion(int version) {
		return (specificationVersions & version) == version;
	}

	public int getSpecificationVersion() {
		return specificationVersions;
	}

	private XBRLTableProcessor() {
	}

	private XBRLTableProcessor(DTSContainer dts)
			throws LicenseVerificationException, XBRLValidationException {
		// Throws LicenseVerificationException when the TABLE feature is not licensed, before any
		// state is touched.
		Platform.getVerifier().verifyFeature("TABLE",
				Messages.getString("TABLEProcessor.NoLicense"));
		// The static property metadata is registered only when it is not yet present. After that
		// this instance is registered with the container, so create finds it on later calls.
		boolean registerProcessor = !DTSContainerPropertiesHelper
				.isProcessorRegistered(PROCESSORNAME);
		if (registerProcessor)
			registerProcessorStatic();
		this.dts = dts;
		dts.registerProcessor(PROCESSORNAME, this);
		initialize(dts);
	}

	/**
	 * Registers the processor name with its display text and the XBRLFormula processor it names as
	 * a dependency. It also registers the TABLE_VERSION property with the two version strings.
	 */
	public static void registerProcessorStatic() {
		DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME,
				Messages.getString("TABLEPROCESSORNAMEONGUIS"),
				Messages.getString("TABLEPROCESSORNAMEONGUIS_TOOLTIP"),
				new String[] { "XBRLFormula" });
		DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, TABLE_VERSION,
				Messages.getString("TABLE_VERSION"),
				Messages.getString("TABLE_VERSION_TOOLTIP"),
				TABLE_VERSION_PWD_2013_05_17, TABLE_VERSION_PWD_2013_05_17,
				TABLE_VERSION_REC_2014_03_18);
	}

	/**
	 * Each QName getter below returns the element of the detected version, and PWD takes
	 * precedence when both bits are set. It returns null when no version has been detected yet, as
	 * before compileResources has queued anything.
	 */
	public QName getTableBreakdownArc() {
		if (isSpecificationVersion(PWD_2013_05_17))
			return tableBreakdownArc_PWD_2013_05_17;
		if (isSpecificationVersion(REC_2014_03_18))
			return tableBreakdownArc_REC_2014_03_18;
		return null;
	}

	public QName getBreakdownTreeArc() {
		if (isSpecificationVersion(PWD_2013_05_17))
			return breakdownTreeArc_PWD_2013_05_17;
		if (isSpecificationVersion(REC_2014_03_18))
			return breakdownTreeArc_REC_2014_03_18;
		return null;
	}

	public QName getAspectNodeFilterArc() {
		if (isSpecificationVersion(PWD_2013_05_17))
			return aspectNodeFilterArc_PWD_2013_05_17;
		if (isSpecificationVersion(REC_2014_03_18))
			return aspectNodeFilterArc_REC_2014_03_18;
		return null;
	}

	public QName getTablePamaterArc() {
		if (isSpecificationVersion(PWD_2013_05_17))
			return tableParameterArc_PWD_2013_05_17;
		if (isSpecificationVersion(REC_2014_03_18))
			return tableParameterArc_REC_2014_03_18;
		return null;
	}

	public QName getTableFilterArc() {
		if (isSpecificationVersion(PWD_2013_05_17))
			return tableFilterArc_PWD_2013_05_17;
		if (isSpecificationVersion(REC_2014_03_18))
			return tableFilterArc_REC_2014_03_18;
		return null;
	}

	public QName getDefinitionNodeSubtreeArc() {
		if (isSpecificationVersion(PWD_2013_05_17))
			return definitionNodeSubtreeArc_PWD_2013_05_17;
		if (isSpecificationVersion(REC_2014_03_18))
			return definitionNodeSubtreeArc_REC_2014_03_18;
		return null;
	}

	/**
	 * Looks up the arcrole type for the detected version and keeps the first match. If the DTS
	 * defines none, get(0) throws, the field stays null and the lookup repeats on the next call.
	 * With no version detected, no lookup happens and null is returned.
	 */
	public XBRLArcroleType getTableBreakdownArcroleType() {
		if (table_breakdown == null)
			try {
				if (isSpecificationVersion(PWD_2013_05_17))
					table_breakdown = dts
							.getArcroleType(table_breakdown_PWD_2013_05_17_URI)
							.get(0);
				else if (isSpecificationVersion(REC_2014_03_18))
					table_breakdown = dts
							.getArcroleType(table_breakdown_REC_2014_03_18_URI)
							.get(0);
			} catch (IndexOutOfBoundsException e) {
				table_breakdown = null;
			}
		return table_breakdown;
	}

	/**
	 * Same lazy lookup and retry as getTableBreakdownArcroleType, for the table-filter arcrole.
	 */
	public XBRLArcroleType getTableFilterArcroleType() {
		if (table_filter == null)
			try {
				if (isSpecificationVersion(PWD_2013_05_17))
					table_filter = dts.getArcroleType(
							table_filter_PWD_2013_05_17_URI).get(0);
				else if (isSpecificationVersion(REC_2014_03_18))
					table_filter = dts.getArcroleType(
							table_filter_REC_2014_03_18_URI).get(0);
			} catch (IndexOutOfBoundsException e) {
				table_filter = null;
			}
		return table_filter;
	}

	/**
	 * Same lazy lookup and retry, for the breakdown-tree arcrole.
	 */
	public XBRLArcroleType getBreakdownTreeArcroleType() {
		if (breakdown_tree == null)
			try {
				if (isSpecificationVersion(PWD_2013_05_17))
					breakdown_tree = dts.getArcroleType(
							breakdown_tree_PWD_2013_05_17_URI).get(0);
				else if (isSpecificationVersion(REC_2014_03_18))
					breakdown_tree = dts.getArcroleType(
							breakdown_tree_REC_2014_03_18_URI).get(0);
			} catch (IndexOutOfBoundsException e) {
				breakdown_tree = null;
			}
		return breakdown_tree;
	}

	/**
	 * Same lazy lookup and retry, for the definition-node-subtree arcrole.
	 */
	public XBRLArcroleType getDefinitionNodeSubtreeArcroleType() {
		if (definition_node_subtree == null)
			try {
				if (isSpecificationVersion(PWD_2013_05_17))
					definition_node_subtree = dts.getArcroleType(
							definition_node_subtree_PWD_2013_05_17_URI).get(0);
				else if (isSpecificationVersion(REC_2014_03_18))
					definition_node_subtree = dts.getArcroleType(
							definition_node_subtree_REC_2014_03_18_URI).get(0);
			} catch (IndexOutOfBoundsException e) {
				definition_node_subtree = null;
			}
		return definition_node_subtree;
	}

	/**
	 * Same lazy lookup and retry, for the aspect-node-filter arcrole.
	 */
	public XBRLArcroleType getAspectNodeFilterArcroleType() {
		if (aspect_node_filter == null)
			try {
				if (isSpecificationVersion(PWD_2013_05_17))
					aspect_node_filter = dts.getArcroleType(
							aspect_node_filter_PWD_2013_05_17_URI).get(0);
				else if (isSpecificationVersion(REC_2014_03_18))
					aspect_node_filter = dts.getArcroleType(
							aspect_node_filter_REC_2014_03_18_URI).get(0);
			} catch (IndexOutOfBoundsException e) {
				aspect_node_filter = null;
			}
		return aspect_node_filter;
	}

	/**
	 * Unlike the others, this arcrole has a single URI for both versions, so it is looked up even
	 * before any version is detected.
	 */
	public XBRLArcroleType getTableParameterArcroleType() {
		if (table_parameter == null)
			try {
				table_parameter = dts
						.getArcroleType(table_parameter_URI).get(0);
			} catch (IndexOutOfBoundsException e) {
				table_parameter = null;
			}
		return table_parameter;
	}

	private void initialize(DTSContainer dts) {

	}

	@Override
	public XBRLValidationReport validate() {
		// The container's root document becomes the instance under evaluation for the whole
		// validation. The previous instance is restored in the finally block, even when validation
		// throws.
		XMLDocumentURI doc = dts.cacheGet(dts.getRootURI());
		XBRLInstance currentInstance = null;
		if (doc instanceof XBRLInstance)
			currentInstance = dts.setUnderEvaluationInstance((XBRLInstance) doc);
		try {
		XBRLValidationReport vr = new XBRLValidationReport(getContainer());
		// 0x40: generic link validation
		if ((whatToValidate & 0x40) == 0x40) {
			// This is null when compileResources has not run or when a previous validate has
			// already consumed the set, so the generic link checks run at most once per compile.
			if (linkbasesWithTableResources != null) {
				for (XBRLExtendedLink link : linkbasesWithTableResources) {
					vr.merge(link.validate(this));
				}
				linkbasesWithTableResources.clear();
				linkbasesWithTableResources = null;
			}
		}
		// 0x80: table layout validation
		if ((whatToValidate & 0x80) == 0x80) {
			// Each structural table in a table's set is laid out once with no instance arguments.
			// XTValidationException goes to the report and XFException is dropped. resetLayout
			// always runs, so layout state does not carry over to later use.
			final XBRLParallelValidation.ValidationCode validationCode = new XBRLParallelValidation.ValidationCode<XBRLTable>() {
				@Override
				public void validate(XBRLTable table, XBRLValidationReport vr) {
					try {
						for (XBRLStructuralTable structural : table
								.getTableSet()) {
							try {
								XBRLTableLayout layoutTable = structural
										.getLayoutTable();
								try {
									layoutTable.layout(null, null, null);
								} catch (XFException e) {
									// unreported error
								} catch (XTValidationException e) {
									vr.addException(e);
								} finally {
									structural.resetLayout();
								}
							} catch (XFException e) {
								// unreported error
							} catch (XTValidationException e) {
								vr.addException(e);
							}
						}
					} catch (XFException e) {
						// unreported error
					} catch (XTValidationException e) {
						vr.addException(e);
					}
				}
			};
			XBRLParallelValidation.validateInParallel(getTables(), validationCode, vr);
		}
			return vr;
		} finally {
			if (doc instanceof XBRLInstance)
				dts.setUnderEvaluationInstance(currentInstance);
		}
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument document) {
		// Makes the document the instance under evaluation on its own container and then runs the
		// whole-container validate. The document only matters when it is an XBRLInstance with a
		// container, and the previous instance is restored afterwards.
		XBRLInstance currentInstance = null;
		DTSContainer dtsContainer = null;
		if (document instanceof XBRLInstance) {
			dtsContainer = document.getContainer();
			if (dtsContainer != null)
				currentInstance = dtsContainer
						.setUnderEvaluationInstance((XBRLInstance) document);
		}
		try {
			return validate();
		} finally {
			if (dtsContainer != null)
				dtsContainer.setUnderEvaluationInstance(currentInstance);
		}
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public String getDescription() {
		return XBRLTableProcessor.getDescriptionStatic();
	}

	@Override
	public void configure(Properties properties) {

	}

	/**
	 * The kinds of table resources, per specification version (PWD 2013-05-17
	 * and REC 2014-03-18).
	 */
	public enum TableResourceSG {
		tablePWD2013,
		ruleNodePWD2013,
		breakdownPWD2013,
		aspectNodePWD2013,
		dimensionRelationshipNodePWD2013,
		conceptRelationshipNodePWD2013,
		tableREC2014,
		ruleNodeREC2014,
		breakdownREC2014,
		aspectNodeREC2014,
		dimensionRelationshipNodeREC2014,
		conceptRelationshipNodeREC2014
	};

	/**
	 * Pending resource nodes per kind. addNode fills them, and Fifo.repeat drains and removes them
	 * kind by kind.
	 */
	private Map<TableResourceSG, LinkedList<NodeInfo>> htLists = new EnumMap<TableResourceSG, LinkedList<NodeInfo>>(
			TableResourceSG.class);

	/**
	 * Drains one queue in FIFO order. Each node becomes a cached resource, its parent extended
	 * link is recorded for later generic link validation, and loop builds the model object. A
	 * failure on one resource is added to vr and the loop goes on; XPathException is wrapped as
	 * code 530. linkbasesWithTableResources must be non-null, which compileResources ensures
	 * before the first call.
	 */
	private class Fifo {
		void repeat(XBRLValidationReport vr, TableResourceSG root, Loop loop) {
			LinkedList<NodeInfo> q = htLists.get(root);
			if (q == null)
				return;
			final DTSContainer container = getContainer();
			while (!q.isEmpty()) {
				// Lets the container interrupt a long compile between resources.
				container.shouldStop();
				NodeInfo n = q.removeFirst();
				XBRLResource r = container.cacheResource(null, n, null);
				linkbasesWithTableResources.add(r.getParentXBRL());
				if (log.isTraceEnabled())
					log.trace("Processing resource " + r.getLabel());
				try {
					loop.loop(r);
				} catch (XTValidationException e) {
					vr.addException(e);
				} catch (XPathException e) {
					vr.addException(new XBRLValidationException(530, e));
				}
			}
			// Once every kind is drained htLists is empty again, so a later compileResources
			// rescans the resources with XPath.
			htLists.remove(root);
		}
	}

	/**
	 * One step of Fifo.repeat: builds the model object for a single resource.
	 */
	interface Loop {
		void loop(XBRLResource resource) throws XTValidationException,
				XPathException;
	}

	@Override
	public XBRLValidationReport compileResources() {
		XBRLValidationReport vr = new XBRLValidationReport(getContainer());

		// pwd and rec tell whether the DTS includes each version's table schema namespace. With
		// neither there is nothing to compile, and an empty report is returned.
		boolean pwd = getContainer().getTaxonomyByNamespaceInDts(
				"http://xbrl.org/PWD/2013-05-17/table").hasNext();
		boolean rec = getContainer().getTaxonomyByNamespaceInDts(
				"http://xbrl.org/2014/table").hasNext();

		if (!pwd && !rec)
			return vr;

		if (useXPathToExploreResources())
			collectResourcesUsingXPath(pwd, rec);

		// Must exist before any Fifo.repeat call, because repeat adds to it.
		linkbasesWithTableResources = new HashSet<XBRLExtendedLink>();

		// Masks the two version bits. A result of 3 means both PWD and REC resources were queued;
		// that is reported as inconsistency 501 and stops the compile with nothing built.
		int detectedSpecifications = specificationVersions
				& (PWD_2013_05_17 + REC_2014_03_18);
		if (detectedSpecifications == (REC_2014_03_18 + PWD_2013_05_17)) {
			linkbasesWithTableResources.clear();
			vr.addInconsistency(new XBRLInconsistencyDTSDiscovery(501,
					Messages.getString("TABLEProcessor.MixedSpecificationsError")));
			return vr;
		}

		// Definition nodes are built first, REC then PWD, in the order rule, dimension
		// relationship, concept relationship, aspect.
		if ((specificationVersions & REC_2014_03_18) == REC_2014_03_18) {
			new Fifo().repeat(vr, TableResourceSG.ruleNodeREC2014, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLRuleNode.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.dimensionRelationshipNodeREC2014, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLDimensionRelationshipNode.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.conceptRelationshipNodeREC2014, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLConceptRelationshipNode.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.aspectNodeREC2014, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLAspectNode.make(XBRLTableProcessor.this, resource);
				}
			});
		}
		if ((specificationVersions & PWD_2013_05_17) == PWD_2013_05_17) {
			new Fifo().repeat(vr, TableResourceSG.ruleNodePWD2013, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLRuleNode.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.dimensionRelationshipNodePWD2013, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLDimensionRelationshipNode.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.conceptRelationshipNodePWD2013, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLConceptRelationshipNode.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.aspectNodePWD2013, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLAspectNode.make(XBRLTableProcessor.this, resource);
				}
			});
		}
		// Every registered definition node reads its subtree and, if it implements StaticCheck,
		// runs its check. A node that fails is marked for removal and its error is reported, and
		// the loop continues with the rest.
		for (XBRLDefinitionNode dn : vDefinitionNodes) {
			try {
				dn.readDefinitionNodeSubTree();
				if (dn instanceof StaticCheck) {
					((StaticCheck) dn).staticCheck();
				}
			} catch (XTValidationException e) {
				removeDefinitionNode(dn);
				removeTablesForDefinitionNode(dn);
				vr.addException(e);
			} catch (XFValidationException e) {
				removeDefinitionNode(dn);
				removeTablesForDefinitionNode(dn);
				vr.addException(e);
			}
		}
		// Breakdowns and then tables are built only after all definition nodes exist and have read
		// their subtrees.
		if ((specificationVersions & REC_2014_03_18) == REC_2014_03_18) {
			new Fifo().repeat(vr, TableResourceSG.breakdownREC2014, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLBreakdown.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.tableREC2014, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLTable.make(XBRLTableProcessor.this, resource);
				}
			});
		}
		if ((specificationVersions & PWD_2013_05_17) == PWD_2013_05_17) {
			new Fifo().repeat(vr, TableResourceSG.breakdownPWD2013, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLBreakdown.make(XBRLTableProcessor.this, resource);
				}
			});
			new Fifo().repeat(vr, TableResourceSG.tablePWD2013, new Loop() {
				@Override
				public void loop(XBRLResource resource)
						throws XTValidationException, XPathException {
					XBRLTable.make(XBRLTableProcessor.this, resource);
				}
			});
		}
		// Deferred removals are applied now that no loop is walking these lists. Then the bases
		// with tables are recomputed from what remains in mTables.
		vDefinitionNodes.removeAll(vToRemoveDefinitionNodes);
		vToRemoveDefinitionNodes.clear();
		for (XBRLTable table : vToRemoveTables) {
			internalRemoveTable(table);
		}
		vToRemoveTables.clear();
		buildRolesWithTables();
		getContainer().shouldStop();
		return vr;
	}

	/**
	 * Removes the table from its role's list. A table whose parent link has no role type was never
	 * listed by addTable, so false is returned.
	 */
	private boolean internalRemoveTable(XBRLTable table) {
		XBRLRoleType roleType = table.getParentXBRL().getRoleType();
		if (roleType != null) {
			List<XBRLTable> list = mTables.get(roleType);
			if (list != null)
				return list.remove(table);
		}
		return false;
	}

	/**
	 * Walks every resource of the container, skipping dead ones, and queues each under the first
	 * kind whose schema-element test matches. PWD kinds are tried only when pwd is true and REC
	 * kinds only when rec is true. A resource matching no kind is not queued. Each test runs on
	 * the resource's own XPath context, and the underlying node of the resource document is what
	 * gets queued.
	 */
	private void collectResourcesUsingXPath(boolean pwd, boolean rec) {
		for (Iterator r = getContainer().getResources(); r.hasNext();) {
			getContainer().shouldStop();
			XBRLResource resource = (XBRLResource) r.next();
			XdmNode d = resource.getDocument();
			if (!resource.isDead() && resource instanceof XBRLResource) {
				XPathOnXMLFragment xpath = resource.getXPath();
				if (pwd
						&& xpath.evaluateBoolean("self::schema-element(_rs__tablePWD2013:table)")) {
					addNode(d.getUnderlyingNode(), TableResourceSG.tablePWD2013);
					continue;
				}
				if (pwd
						&& xpath.evaluateBoolean("self::schema-element(_rs__tablePWD2013:ruleNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.ruleNodePWD2013);
					continue;
				}
				if (pwd
						&& xpath.evaluateBoolean("self::schema-element(_rs__tablePWD2013:breakdown)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.breakdownPWD2013);
					continue;
				}
				if (pwd
						&& xpath.evaluateBoolean("self::schema-element(_rs__tablePWD2013:aspectNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.aspectNodePWD2013);
					continue;
				}
				if (pwd
						&& xpath.evaluateBoolean("self::schema-element(_rs__tablePWD2013:dimensionRelationshipNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.dimensionRelationshipNodePWD2013);
					continue;
				}
				if (pwd
						&& xpath.evaluateBoolean("self::schema-element(_rs__tablePWD2013:conceptRelationshipNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.conceptRelationshipNodePWD2013);
					continue;
				}
				if (rec
						&& xpath.evaluateBoolean("self::schema-element(_rs__tableREC2014:table)")) {
					addNode(d.getUnderlyingNode(), TableResourceSG.tableREC2014);
					continue;
				}
				if (rec
						&& xpath.evaluateBoolean("self::schema-element(_rs__tableREC2014:ruleNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.ruleNodeREC2014);
					continue;
				}
				if (rec
						&& xpath.evaluateBoolean("self::schema-element(_rs__tableREC2014:breakdown)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.breakdownREC2014);
					continue;
				}
				if (rec
						&& xpath.evaluateBoolean("self::schema-element(_rs__tableREC2014:aspectNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.aspectNodeREC2014);
					continue;
				}
				if (rec
						&& xpath.evaluateBoolean("self::schema-element(_rs__tableREC2014:dimensionRelationshipNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.dimensionRelationshipNodeREC2014);
					continue;
				}
				if (rec
						&& xpath.evaluateBoolean("self::schema-element(_rs__tableREC2014:conceptRelationshipNode)")) {
					addNode(d.getUnderlyingNode(),
							TableResourceSG.conceptRelationshipNodeREC2014);
					continue;
				}
			}
		}
	}

	/**
	 * Bit values for specificationVersions; their sum, 3, marks a mix of both versions.
	 */
	public static final int PWD_2013_05_17 = 1;
	public static final int REC_2014_03_18 = 2;

	/**
	 * Appends the node to the queue for its kind, creating the queue on first use, and ORs in that
	 * kind's version bit. For example, queuing a tableREC2014 node in an empty processor sets
	 * specificationVersions to 2. A later ruleNodePWD2013 node raises it to 3, which
	 * compileResources rejects.
	 */
	public void addNode(NodeInfo node, TableResourceSG sg) {
		LinkedList<NodeInfo> q = htLists.get(sg);
		if (q == null) {
			q = new LinkedList<NodeInfo>();
			htLists.put(sg, q);
		}
		q.add(node);
		specificationVersions |= ((sg != TableResourceSG.aspectNodePWD2013
				&& sg != TableResourceSG.breakdownPWD2013
				&& sg != TableResourceSG.conceptRelationshipNodePWD2013
				&& sg != TableResourceSG.dimensionRelationshipNodePWD2013
				&& sg != TableResourceSG.ruleNodePWD2013 && sg != TableResourceSG.tablePWD2013) ? 0
				: PWD_2013_05_17);
		specificationVersions |= ((sg != TableResourceSG.aspectNodeREC2014
				&& sg != TableResourceSG.breakdownREC2014
				&& sg != TableResourceSG.conceptRelationshipNodeREC2014
				&& sg != TableResourceSG.dimensionRelationshipNodeREC2014
				&& sg != TableResourceSG.ruleNodeREC2014 && sg != TableResourceSG.tableREC2014) ? 0
				: REC_2014_03_18);
	}

	/**
	 * Collects the DTSBase of each compiled table's parent link. The TreeSet orders them by
	 * DTSBase's natural ordering and drops duplicates, so a base with several tables appears once.
	 */
	private void buildRolesWithTables() {
		vRolesWithTables.clear();
		if (mTables != null) {
			Iterator i = mTables.values().iterator();
			while (i.hasNext()) {
				Iterator j = ((List) i.next()).iterator();
				while (j.hasNext()) {
					XBRLTable t = (XBRLTable) j.next();
					vRolesWithTables.add(t.getParentXBRL().getDTSBase());
				}
			}
		}
	}

	/**
	 * Flattens the per-role lists into one iterator, in role insertion order. r2 either points at
	 * a list with a next element or is null, because advance skips empty lists and is called again
	 * after each list's last element is returned. For example, lists [A], [], [B] yield A then B,
	 * and hasNext is false after B.
	 */
	public Iterator<XBRLTable> getTables() {
		return new Iterator<XBRLTable>() {
			Iterator<List<XBRLTable>> r1 = mTables.values().iterator();
			// Field initializers run in order, so r1 exists before advance uses it; advance also
			// assigns r2 itself.
			Iterator<XBRLTable> r2 = advance();

			@Override
			public boolean hasNext() {
				return r2 != null && r2.hasNext();
			}

			private Iterator<XBRLTable> advance() {
				if (!r1.hasNext()) { // nothing left
					r2 = null;
				} else {
					r2 = r1.next().iterator();
					if (!r2.hasNext())
						advance();
				}
				return r2;
			}

			@Override
			public XBRLTable next() {
				// Past the end, next returns null instead of throwing NoSuchElementException.
				XBRLTable value = r2 == null ? null : r2.next();
				if (r2 != null && !r2.hasNext())
					advance();
				return value;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns the tables of one role in the order they were added, or an empty iterator for a role
	 * with no tables.
	 */
	public Iterator<XBRLTable> getTables(final XBRLRoleType roleType) {
		List<XBRLTable> list = mTables.get(roleType);
		if (list == null)
			return EmptyIterator.newInstance();
		else
			return list.iterator();
	}

	private void removeTablesForDefinitionNode(XBRLDefinitionNode dn) {
	}

	// friend
	public void removeDefinitionNode(XBRLDefinitionNode dn) {
		// Only marks the node; compileResources removes it from vDefinitionNodes after its loop.
		vToRemoveDefinitionNodes.add(dn);
	}

	// friend
	public void addDefinitionNode(XBRLDefinitionNode dn) {
		vDefinitionNodes.add(dn);
	}

	// friend
	public void addTable(XBRLTable table) {
		// Tables are grouped under the role type of their parent extended link. A table without a
		// role type is not listed in mTables, so getTables does not return it, though it still
		// enters tablesById.
		if (mTables == null)
			mTables = new LinkedHashMap<XBRLRoleType, List<XBRLTable>>();
		XBRLRoleType roleType = table.getParentXBRL().getRoleType();
		if (roleType != null) {
			List<XBRLTable> list = mTables.get(roleType);
			if (list == null) {
				list = new LinkedList<XBRLTable>();
				mTables.put(roleType, list);
			}
			list.add(table);
		}
		// The id index is kept in step only once getTable has built it. Before that, getTable
		// builds it from mTables on first use.
		if (tablesById != null) {
			synchronized (tablesByIdLock) {
				String id = table.getId();
				if (id != null)
					tablesById.put(id, table);
			}
		}
	}

	// friend
	public void removeTable(XBRLTable table) {
		// Removal from mTables waits until the end of compileResources, while the id index, if
		// built, drops the table at once.
		vToRemoveTables.add(table);
		if (tablesById != null) {
			synchronized (tablesByIdLock) {
				String id = table.getId();
				if (id != null)
					tablesById.remove(id);
			}
		}
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	@Override
	public void freeUnnecessary() throws LicenseVerificationException,
			XBRLValidationException {

	}

	/**
	 * Returns the processor already registered on the container under PROCESSORNAME, so each
	 * container gets one table processor. A new one, which registers itself, is created only when
	 * none is registered.
	 */
	public static XBRLTableProcessor create(DTSContainer dts)
			throws LicenseVerificationException, XBRLValidationException {
		XBRLTableProcessor tp = (XBRLTableProcessor) dts
				.getProcessor(PROCESSORNAME);
		if (tp != null) {
			return tp;
		} else
			return new XBRLTableProcessor(dts);
	}

	public static String getDescriptionStatic() {
		return Messages.getString("TABLEProcessor.description");
	}

	// friend
	public QName checkValidQNameIsConcept(QName concept)
			throws XTxbrlteInvalidQNameAspectValue {
		if (XFI_concept_relationships.root.equals(concept)) {
			// this branch is only for conceptRelationshipNode (for root in
			// breakdown)
			return concept;
		}
		// Apart from the root case, the QName must name a concept of the DTS, or
		// XTxbrlteInvalidQNameAspectValue is thrown with the detected version.
		DTSContainer dts = getContainer();
		XMLElementDefinition xmlDef = dts.getConcept(concept);
		if (xmlDef == null)
			throw new XTxbrlteInvalidQNameAspectValue(
					getSpecificationVersion(), concept);

		// The dimension and hypercube checks run only when a dimensions processor is registered.
		// The concept is rejected when the dimension item or hypercube item definition reports
		// isInSubstitutionGroup for it.
		final XDTProcessor dp = (XDTProcessor) dts
				.getProcessor("XBRLDimensions");
		if (dp != null) {
			XMLElementDefinition dimensionItem = dts
					.getConcept(XDTProcessor.dimensionItemQName);
			if (dimensionItem.isInSubstitutionGroup(xmlDef))
				throw new XTxbrlteInvalidQNameAspectValue(
						getSpecificationVersion(), concept);
			XMLElementDefinition hypercubeItem = dts
					.getConcept(XDTProcessor.hypercubeItemQName);
			if (hypercubeItem.isInSubstitutionGroup(xmlDef))
				throw new XTxbrlteInvalidQNameAspectValue(
						getSpecificationVersion(), concept);
		}
		return concept;
	}

	// friend
	public QName checkValidQNameIsConceptOrDimension(QName concept, QName domain)
			throws XTxbrlteInvalidQNameAspectValue {
		// Same concept lookup as checkValidQNameIsConcept but without the root exception. With no
		// dimensions processor, any concept that is found passes.
		DTSContainer dts = getContainer();
		XMLElementDefinition xmlDef = dts.getConcept(concept);
		if (xmlDef == null)
			throw new XTxbrlteInvalidQNameAspectValue(
					getSpecificationVersion(), concept);
		final XDTProcessor dProcessor = (XDTProcessor) dts
				.getProcessor("XBRLDimensions");
		if (dProcessor == null)
			return concept;
		XMLElementDefinition hypercubeXML = dts.getConcept(XDTProcessor.hypercubeItemQName);
		if (hypercubeXML.isInSubstitutionGroup(xmlDef))
			throw new XTxbrlteInvalidQNameAspectValue(
					getSpecificationVersion(), concept);

		// a dimension is only accepted when it is the expected one
		XMLElementDefinition dimensionXML = dts.getConcept(XDTProcessor.dimensionItemQName);
		// For example, when domain equals concept a dimension concept is returned; with a
		// different domain, or a null one, it is rejected.
		if (dimensionXML.isInSubstitutionGroup(xmlDef) && !(concept.equals(domain)))
			throw new XTxbrlteInvalidQNameAspectValue(
					getSpecificationVersion(), concept);
		return concept;
	}

	/**
	 * The class named by the FilterOrderClass property is instantiated once through its
	 * no-argument constructor. If it cannot be found, cast, created or accessed, the error is
	 * logged and XBRLFilterOrderToolImpl is used instead.
	 */
	public XBRLFilterOrderTool getFilterOrderInstance() {
		if (filterOrderToolInstance == null) {
			// First checks if the user has specified an implementation in
			// Properties
			// If not found uses the default implementation
			// XBRLFilterOrderTool.XBRLFilterOrderToolImpl
			String className = getContainer().getProperties()
					.getProperty(
							"http://www.reportingstandard.com/FormulaProcessor/FilterOrderClass",
							"com.elbeno.xbrl.om.formula.filters.XBRLFilterOrderToolImpl");
			try {
				filterOrderToolInstance = (XBRLFilterOrderTool) Class.forName(
						className).newInstance();
			} catch (ClassNotFoundException ex) {
				log.error("Cannot find class name " + className, ex);
				filterOrderToolInstance = new XBRLFilterOrderToolImpl();
			} catch (ClassCastException ex) {
				log.error("Cannot cast class " + className
						+ " to XBRLFilterOrderTool interface", ex);
				filterOrderToolInstance = new XBRLFilterOrderToolImpl();
			} catch (InstantiationException ex) {
				log.error("Instantiation exception for class name " + className, ex);
				filterOrderToolInstance = new XBRLFilterOrderToolImpl();
			} catch (IllegalAccessException ex) {
				log.error("Illegal access exception for class name " + className, ex);
				filterOrderToolInstance = new XBRLFilterOrderToolImpl();
			}
		}
		return filterOrderToolInstance;
	}

	/**
	 * @return the list of DTSBases that contain Roles with tables, the value is
	 *         calculated off line
	 */
	public Iterator<DTSBase> getBasesWithTables() {
		// Reflects the state after the last compileResources, not tables added later.
		return vRolesWithTables.iterator();
	}

	/**
	 * Compiles an XPath expression of a table resource using the formula
	 * processor.
	 *
	 * @return the compiled expression, or null if it could not be compiled
	 */
	public static XPathExecutable compileFormulaExpression(String expression,
			XBRLTableResource tableResource,
			Collection<net.sf.saxon.s9api.QName> outVariables,
			Collection<QName> variables) {
		// Compile errors do not escape. A licensing failure is reported as code 504 and a
		// validation failure as itself, both into the container's validation report, and null is
		// returned, so callers must check for null.
		try {
			XBRLFormulaProcessor fp = XBRLFormulaProcessor.create(tableResource
					.getContainer());
			return XBRLFormulaProcessor
					.compileExpressionAndCollectRequiredVariables(expression,
							variables, outVariables,
							tableResource.getXPathNamespaceContext(),
							new BridgeFormulaResource(fp, tableResource).bridgeResource);
		} catch (LicenseVerificationException e) {
			tableResource.getContainer().getValidationReport()
					.addException(new XBRLValidationException(504, e));
		} catch (XBRLValidationException e) {
			tableResource.getContainer().getValidationReport().addException(e);
		}
		return null;
	}

	/**
	 * Adapts a table resource to the XBRLFormulaResource API, so the formula processor's compile
	 * step works against the table resource's context.
	 */
	private static class BridgeFormulaResource {
		private XBRLResource realTableResourceThatRequiresFormulaProcessing;
		private BridgeResource bridgeResource;

		public BridgeFormulaResource(XBRLFormulaProcessor fp,
				XBRLResource realTableResourceThatRequiresFormulaProcessing) {
			this.realTableResourceThatRequiresFormulaProcessing = realTableResourceThatRequiresFormulaProcessing;
			this.bridgeResource = new BridgeResource(fp);
		}

		/**
		 * Built with a null resource, while getResource is overridden to return the wrapped table
		 * resource. The XPath compiler is also obtained for that resource instead of the
		 * variableNode passed in.
		 */
		class BridgeResource extends XBRLFormulaResource {
			private static final long serialVersionUID = 7151960984724761160L;

			public BridgeResource(XBRLFormulaProcessor formulaprocessor) {
				super(formulaprocessor, null);
			}

			@Override
			public XBRLResource getResource() {
				return realTableResourceThatRequiresFormulaProcessing;
			}

			@Override
			protected XPathCompiler getFPXPathCompiler(
					NamespaceResolver nodeNamespaceResolver,
					XMLFragment variableNode, boolean enableVariableBinding) {
				return getProcessor().getFPXPathCompiler(nodeNamespaceResolver,
						getResource(), enableVariableBinding);
			}
		}
	}
	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Releases all state. Afterwards the collections and dts are null, so the processor cannot be
	 * compiled, validated or queried again.
	 */
	@Override
	public void clear() {
		aspect_node_filter = null;
		breakdown_tree = null;
		definition_node_subtree = null;
		dts = null;
		filterOrderToolInstance = null;
		if (linkbasesWithTableResources != null) {
			linkbasesWithTableResources.clear();
			linkbasesWithTableResources = null;
		}
		if (htLists != null) {
			htLists.clear();
			htLists = null;
		}
		table_breakdown = null;
		table_filter = null;
		table_parameter = null;
		vDefinitionNodes.clear();
		vDefinitionNodes = null;
		vRolesWithTables.clear();
		vRolesWithTables = null;
		mTables.clear();
		mTables = null;
		vToRemoveDefinitionNodes.clear();
		vToRemoveDefinitionNodes = null;
		vToRemoveTables.clear();
		vToRemoveTables = null;
		// Done under the lock so that a concurrent getTable does not see a half-cleared index.
		synchronized (tablesByIdLock) {
			if (tablesById != null) {
				tablesById.clear();
				tablesById = null;
			}
		}
	}

	/**
	 * Builds a fresh XML document whose root is a tableModel element in the 2014 table model
	 * namespace and lets the table set fill it. Layout errors propagate as the declared
	 * exceptions.
	 */
	public XMLDocumentImpl createModel(XBRLTable table) throws XTValidationException, XFException {
		XMLDocumentImpl xmlDoc = new XMLDocumentImpl(table.getConfiguration());
		XMLFragment root = new XMLFragment(table.getContainer(), "tableModel", "http://xbrl.org/2014/table/model");
		xmlDoc.setDocumentElement(root);
		XBRLTableSet ts = table.getTableSet();
		ts.createModel(root);
		return xmlDoc;
	}


	/**
	 * Chooses one label of the fragment through element-label relationships, in arc order. A label
	 * with the standard 2008 label role and the first language from the languages provider wins,
	 * the last one if several match; otherwise the first remaining label is used. Returns null
	 * when the arcrole is undefined or no label resource is linked.
	 */
	private static XBRLResource getLabelResource(XMLFragment parent) {
		List<String> preferredOrdinal0 = new LinkedList<String>();
		// Only the first language of the combined list counts. With no languages, no label can
		// match the preferred case, so the fallback always applies.
		Iterator<String> iter = GeneralIterable.asIterator(LangsProviderInstance.getLangsCombined(parent.getContainer())).iterator();
		if (iter.hasNext()) preferredOrdinal0.add(iter.next());
		String preferredLang1 = null;
		if (!preferredOrdinal0.isEmpty())
			preferredLang1 = preferredOrdinal0.get(0);
		List<XBRLArcroleType> alist = parent.getContainer().getArcroleType("http://xbrl.org/arcrole/2008/element-label");
		XBRLResource standardLabel = null;
		if (!alist.isEmpty()) {
			XBRLRoleType preferredRole = null;
			List<XBRLRoleType> rlist = parent.getContainer().getRoleType("http://www.xbrl.org/2008/role/label");
			if (!rlist.isEmpty())
				preferredRole = rlist.get(0);
			List<XBRLResource> preferredOrdinal2 = new LinkedList<XBRLResource>();
			// Relationships come back sorted with XBRLRelationship.OrderComparator, so "first"
			// below means lowest arc order.
			Collection<XBRLRelationship> lrs = parent.getFromRelationships(alist.get(0), XBRLRelationship.OrderComparator);
			for (XBRLRelationship lr : lrs) {
				XMLFragment labelF = lr.getTo();
				if (labelF instanceof XBRLResource) {
					XBRLResource label = (XBRLResource) labelF;
					XBRLRoleType labelRole = label.getRoleType();
					String labelLang = labelF.getLang();
					if (labelRole != null && labelRole.equals(preferredRole) && preferredLang1 != null
							&& preferredLang1.equals(labelLang))
						standardLabel = label;
					else
						preferredOrdinal2.add(label);
				}
			}
			if (standardLabel == null && !preferredOrdinal2.isEmpty())
				standardLabel = preferredOrdinal2.get(0);
		}
		return standardLabel;
	}

	/**
	 * isTotal, isNegated and isNet share this pattern: false for a null fragment or one without a
	 * label, otherwise the RoleChecker verdict on the chosen label's role.
	 */
	public static boolean isTotal(XMLFragment parent) {
		if (parent == null)
			return false;
		XBRLResource standardLabel = getLabelResource(parent);
		if (standardLabel == null)
			return false;
		return RoleChecker.isTotal(standardLabel.getRoleType());
	}

	public static boolean isNegated(XMLFragment parent) {
		if (parent == null)
			return false;
		XBRLResource standardLabel = getLabelResource(parent);
		if (standardLabel == null)
			return false;
		return RoleChecker.isNegated(standardLabel.getRoleType());
	}

	public static boolean isNet(XMLFragment parent) {
		if (parent == null)
			return false;
		XBRLResource standardLabel = getLabelResource(parent);
		if (standardLabel == null)
			return false;
		return RoleChecker.isNet(standardLabel.getRoleType());
	}

	/**
	 * Appends one model label child to xparent per linked label: those with the standard label
	 * role first, then the rest, each group in arc order. Nothing is added when the element-label
	 * arcrole is not defined in the DTS.
	 */
	public static void addLabels(XMLFragment xparent, XMLFragment parent) {
		List<XBRLArcroleType> alist = parent.getContainer().getArcroleType("http://xbrl.org/arcrole/2008/element-label");
		if (!alist.isEmpty()) {
			XBRLRoleType preferredRole = null;
			List<XBRLRoleType> rlist = parent.getContainer().getRoleType("http://www.xbrl.org/2008/role/label");
			if (!rlist.isEmpty())
				preferredRole = rlist.get(0);
			List<String> preferredOrdinal0 = new LinkedList<String>();
			List<String> preferredOrdinal1 = new LinkedList<String>();
			Collection<XBRLRelationship> lrs = parent.getFromRelationships(alist.get(0), XBRLRelationship.OrderComparator);
			for (XBRLRelationship lr : lrs) {
				XMLFragment labelF = lr.getTo();
				if (labelF instanceof XBRLResource) {
					XBRLResource label = (XBRLResource) labelF;
					XBRLRoleType labelRole = label.getRoleType();
					String labelStringValue = labelF.getStringValue();
					if (labelRole != null && labelRole.equals(preferredRole))
						preferredOrdinal0.add(labelStringValue);
					else
						preferredOrdinal1.add(labelStringValue);
				}
			}
			for (String label : preferredOrdinal0) {
				final XMLFragment model = new XMLFragment(parent.getContainer(), "label", "http://xbrl.org/2014/table/model");
				xparent.addChild(model);
				model.setValue(label);
			}
			for (String label : preferredOrdinal1) {
				final XMLFragment model = new XMLFragment(parent.getContainer(), "label", "http://xbrl.org/2014/table/model");
				xparent.addChild(model);
				model.setValue(label);
			}
		}
	}
	
	/**
	 * Copies every aspect of child into parent, tag by tag, creating any missing tag map. An entry
	 * already in parent under the same key is replaced by the child's, and a null child leaves
	 * parent unchanged.
	 */
	public static void mergeAspects(Map<String, Map<Object, AspectAndDistanceToLeaf>> child,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> parent) {
		if (child == null)
			return;
		for (Map.Entry<String, Map<Object, AspectAndDistanceToLeaf>> a : child.entrySet()) {
			String tag = a.getKey();
			Map<Object, AspectAndDistanceToLeaf> level = a.getValue();
			Map<Object, AspectAndDistanceToLeaf> parentLevel = parent.get(tag);
			if (parentLevel == null) {
				parentLevel = new LinkedHashMap<Object, AspectAndDistanceToLeaf>();
				parent.put(tag, parentLevel);
			}
			for (Map.Entry<Object, AspectAndDistanceToLeaf> aspect : level.entrySet())
				parentLevel.put(aspect.getKey(), aspect.getValue());
		}
	}

	/**
	 * Builds a new map per tag from the child header's aspects and then the parent's, keyed by
	 * clash identity. The first entry kept for an identity stays, so a child aspect beats a
	 * clashing parent aspect. For example, when child and parent both carry a concept aspect with
	 * the same identity, only the child's is kept.
	 */
	public static Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects(CellHeader child, CellHeader parent,
			Set<String> aspectTags) {
		Map<String, Map<Object, AspectAndDistanceToLeaf>> rv = new HashMap<String, Map<Object, AspectAndDistanceToLeaf>>();
		for (String tag : aspectTags) {
			if (child != null) {
				Iterator<AspectAndDistanceToLeaf> iter1 = GeneralIterable.asIterator(child.getAspects(tag)).iterator();
				while (iter1.hasNext()) {
					AspectAndDistanceToLeaf a = iter1.next();
					Map<Object, AspectAndDistanceToLeaf> map = rv.get(tag);
					if (null == map) {
						map = new LinkedHashMap<Object, AspectAndDistanceToLeaf>();
						rv.put(tag, map);
					}
					Object clashIdentity = a.getAspect().getAspectClashIdentity();
					AspectAndDistanceToLeaf conflict = map.get(clashIdentity);
					//first put will be sufficient
					if (conflict == null)
						map.put(clashIdentity, a);
				}
			}
			if (parent != null) {
				Iterator<AspectAndDistanceToLeaf> iter1 = GeneralIterable.asIterator(parent.getAspects(tag)).iterator();
				while (iter1.hasNext()) {
					AspectAndDistanceToLeaf a = iter1.next();
					Map<Object, AspectAndDistanceToLeaf> map = rv.get(tag);
					if (null == map) {
						map = new LinkedHashMap<Object, AspectAndDistanceToLeaf>();
						rv.put(tag, map);
					}
					Object clashIdentity = a.getAspect().getAspectClashIdentity();
					AspectAndDistanceToLeaf conflict = map.get(clashIdentity);
					//first put will be sufficient
					if (conflict == null)
						map.put(clashIdentity, a);
				}
			}
		}
		return rv;
	}

	/**
	 * Adds the aspects of ch to rv for each tag of its structural node. For each clash identity it
	 * keeps the entry with the smaller distance to leaf, and the existing one on a tie. A header
	 * without a structural node is skipped in favour of its nearest ancestor that has one.
	 */
	public static void mergeAspectsWithCellHeader(Map<String, Map<Object, AspectAndDistanceToLeaf>> rv, CellHeader ch) {
		if (ch == null)
			return;
		XBRLStructuralNode sn = ch.getTableStructuralNode();
		if (sn == null) {
			CellHeader parent = ch.getParent();
			if (parent != null)
				mergeAspectsWithCellHeader(rv, parent);
			return;
		}
		int distance = ch.getDistanceToLeaf();
		Iterator<String> iter0 = GeneralIterable.asIterator(sn.getTags()).iterator();
		while (iter0.hasNext()) {
			String tag = iter0.next();
			Map<Object, AspectAndDistanceToLeaf> map = rv.get(tag);
			if (null == map) {
				map = new LinkedHashMap<Object, AspectAndDistanceToLeaf>();
				rv.put(tag, map);
			}
			Iterator<AspectAndDistanceToLeaf> iter1 = GeneralIterable.asIterator(ch.getAspects(tag)).iterator();
			while (iter1.hasNext()) {
				AspectAndDistanceToLeaf a = iter1.next();
				Object identity = a.getAspect().getAspectClashIdentity();
				AspectAndDistanceToLeaf old = map.get(identity);
				// For example, an existing entry at distance 1 stays against a new one at distance
				// 2, but an existing one at distance 3 is replaced.
				if (old != null && old.getDistance() <= distance) { // keep the closer one
					map.put(identity, old);
				} else {
					map.put(identity, a);
				}
			}
		}
	}

	/**
	 * 192 is 0x40 plus 0x80, so generic link validation and table layout validation both run by
	 * default.
	 */
	private int whatToValidate = 192;

	/**
	 * Returns the previous mask; the finally block stores the new one after the return value is
	 * taken. For example, from the default, setWhatToValidate(0x40) returns 192 and turns off
	 * layout validation.
	 */
	@Override
	public int setWhatToValidate(int what) {
		try {
			return whatToValidate;
		} finally {
			whatToValidate = what;
		}
	}

	@Override
	public int getWhatToValidate() {
		return whatToValidate;
	}
	
	/**
	 * Built lazily by getTable and guarded by tablesByIdLock, which is never replaced.
	 */
	private Map<String,XBRLTable> tablesById = null;
	private Object tablesByIdLock = new Object();

	/**
	 * The first call indexes every table returned by getTables by its id, and later calls reuse
	 * that index, which addTable and removeTable keep current. An unknown id gives null.
	 */
	public XBRLTable getTable(String id) {
		synchronized (tablesByIdLock) {
			if (tablesById == null) {
				Map<String, XBRLTable> map = new HashMap<>();
				for (Iterator<XBRLTable> iter = getTables(); iter.hasNext(); ) {
					XBRLTable table = iter.next();
					String tableId = table.getId();
					map.put(tableId, table);
				}
				tablesById = map;
			}
			return tablesById.get(id);
		}
	}
}
