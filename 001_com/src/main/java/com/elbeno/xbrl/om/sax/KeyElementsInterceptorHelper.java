/*
 * Builds, for each loaded taxonomy namespace, a list of compiled XPath tests that pick out the
 * parsed nodes belonging to the formula, table, RSTable or application-properties processors. The
 * constructor walks the allChecks table and keeps only processors the DTS can supply and
 * namespaces it has loaded. It compiles each test with a prefix bound to that namespace. Each
 * CheckResource pairs a compiled test with a callback and a parameter; the callback, run for a
 * matching node, gets its processor through that processor's create method with the DTS and passes
 * it the node and the parameter. The constructor also caches name-pool fingerprints for xlink and
 * related attributes, and clear() drops the collected state.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.approps.XBRLAppPropsProcessor;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XLinkElement;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor.FormulaResourceSG;
import com.elbeno.xbrl.om.gpl.GPLProcessor;
import com.elbeno.xbrl.om.rstable.RSTableAction;
import com.elbeno.xbrl.om.rstable.RSTableOpenFilter;
import com.elbeno.xbrl.om.rstable.RSTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableProcessor.TableResourceSG;
import com.rs.lic.LicenseVerificationException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;

import org.apache.log4j.Logger;

public class KeyElementsInterceptorHelper {

	private static Logger log = Logger.getLogger(KeyElementsInterceptorHelper.class);

	/**
	 * Read by isProcessorAvailable while the constructor runs, and again by every registrator
	 * callback each time a node matches, so it has to stay set for as long as nodes are being
	 * handed out; clear() sets it to null.
	 */
	private DTSContainer dts;

	/**
	 * One compiled test together with what to do when it passes: postActions is the registrator of
	 * the owning processor and param is the value handed to that processor's addNode, for example
	 * FormulaResourceSG.FormulaFormula.
	 */
	static class CheckResource {
		XPathExecutable xpathCheck = null;
		IDoNode postActions = null;
		Object param = null;
	}

	/**
	 * Keyed by namespace string. Each list holds the tests in the order they appear in allChecks,
	 * so a namespace that several processors share would have all their tests appended to one
	 * list. A namespace gets a key only after at least one of its expressions compiles.
	 */
	Map<String /* all keys are the namespace associated */, List<CheckResource>> checks = new HashMap<String, List<CheckResource>>();

	/**
	 * Fingerprints taken from the configuration's name pool, so attribute names can be compared as
	 * integers. They stay -1 until the end of the constructor, and they only have meaning within
	 * that same name pool.
	 */
	int xlinkTypeFP = -1;
	int xlinkArcroleFP = -1;
	int xlinkRoleFP = -1;
	int roleURIFP = -1;
	int arcroleURIFP = -1;
	int xlinkLabelFP = -1;
	int xlinkHrefFP = -1;
	int xmlBase = -1;
	int gplAttribute = -1;

	/**
	 * Constructor
	 * 
	 * @param dts
	 */
	public KeyElementsInterceptorHelper(DTSContainer dts) {
		this.dts = dts;
		// The same Saxon Processor supplies the XPath compilers and, further down, the name pool,
		// so the compiled tests and the cached fingerprints share one configuration.
		Processor configuration = dts.getConfiguration();

		// Each entry is {processor name, IDoNode callback, namespace table}, as laid out in the
		// comment inside allChecks. This loop runs after every field initializer, so allChecks and
		// the four registrators are already set when it starts.
		for (Object[] configEntry : allChecks) {
			String processorName = (String) configEntry[0];
			// A processor the DTS cannot supply contributes no checks at all, so nodes in its
			// namespaces are never passed to any callback.
			if (isProcessorAvailable(processorName)) {
				Object[][] namespaceChecks = (Object[][]) configEntry[2];
				for (Object[] namespaceCheckEntry : namespaceChecks) {
					String namespace = (String) namespaceCheckEntry[0];
					// Skips namespaces with no loaded taxonomy. importSchemaNamespace below needs
					// that schema, because without it the schema-element tests could not resolve
					// their element declarations.
					if (dts.isTaxonomyLoadedByNamespace(namespace)) {
						// a compiler for the namespace is created
						XPathCompiler compiler = configuration.newXPathCompiler();
						// Each namespace gets its own compiler because the prefix xxx has to be
						// bound differently every time. That lets one expression text such as
						// self::schema-element(xxx:table) serve both table namespaces and produce
						// a separate test for each.
						compiler.importSchemaNamespace(namespace);
						compiler.declareNamespace("xxx", namespace);
						compiler.declareNamespace("fn", "http://www.w3.org/2005/xpath-functions");

						// all the xpath rules, used to test the nodes that
						// belong to this namespace
						Object[][] checks = (Object[][]) namespaceCheckEntry[1];
						// The local array called checks hides the field of the same name, which is
						// why the list lookups below use this.checks.
						for (Object[] check : checks) {
							try {
								CheckResource entry = new CheckResource();
								// Example: in the variable namespace, the factVariable pair
								// compiles its self::schema-element test and stores
								// FormulaResourceSG.VariableFactVariable as param. A node that
								// passes then reaches XBRLFormulaProcessor.addNode with exactly
								// that value.
								entry.postActions = (IDoNode) configEntry[1];
								entry.xpathCheck = compiler.compile((String) check[0]);
								entry.param = check[1];
								// Creates the list lazily on the first expression that compiles,
								// so if every expression for a namespace fails, that namespace has
								// no key and no empty list.
								List<CheckResource> lr = this.checks.get(namespace);
								if (lr == null) {
									lr = new LinkedList<CheckResource>();
									this.checks.put(namespace, lr);
								}
								lr.add(entry);
							} catch (SaxonApiException e) {
								// A failed compile only drops this one pair. The loop goes on with
								// the remaining expressions for the namespace and with the other
								// processors.
								log.error("Internal error compiling expression to detect resources that belogs to the "
										+ processorName + " processor");
								log.error(e.getMessage());
							}
						}
					}

				}
			}
		}

		// optimization: we register some fingerprints to avoid other check on
		// the middle of the interception. (xlink attributes and others)
		NamePool np = configuration.getUnderlyingConfiguration().getNamePool();
		xlinkTypeFP = np.getFingerprint(XLinkElement.type.getNamespaceURI(), XLinkElement.type.getLocalPart());
		// roleURI and arcroleURI are looked up with the empty namespace, meaning unprefixed
		// attributes. The xlink ones below are qualified with the xlink namespace.
		roleURIFP = np.getFingerprint("", "roleURI");
		arcroleURIFP = np.getFingerprint("", "arcroleURI");
		xlinkRoleFP = np.getFingerprint("http://www.w3.org/1999/xlink", "role");
		xlinkArcroleFP = np.getFingerprint("http://www.w3.org/1999/xlink", "arcrole");
		xlinkLabelFP = np.getFingerprint("http://www.w3.org/1999/xlink", "label");
		xlinkHrefFP = np.getFingerprint("http://www.w3.org/1999/xlink", "href");
		xmlBase = np.getFingerprint("http://www.w3.org/XML/1998/namespace", "base");
		// gpl:preferredLabel on a concept hands the concept to the GPLabels processor.
		gplAttribute = np.getFingerprint(GPLProcessor.gplPreferredLabel.getNamespaceURI(), GPLProcessor.gplPreferredLabel.getLocalPart());
	}

	/**
	 * Availability here means only that getOrCreateProcessor returns a non-null value for the name
	 * given in the first column of allChecks.
	 */
	private boolean isProcessorAvailable(String processorName) {
		return this.dts.getOrCreateProcessor(processorName) != null;
	}

	/**
	 * These registrators have to be declared above allChecks. Instance fields are initialized in
	 * textual order, so if allChecks came first it would capture null callbacks and every stored
	 * postActions would be null.
	 */
	private RegistratorFormulaResource loadFormula = new RegistratorFormulaResource() {
		@Override
		void register(XBRLFormulaProcessor processor, NodeInfo ni, Object param) {
			processor.addNode(ni, (FormulaResourceSG) param);
		}
	};

	/**
	 * Casts param to TableResourceSG, so only table entries may use this callback.
	 */
	private RegistratorTableResource loadTable = new RegistratorTableResource() {
		@Override
		void register(XBRLTableProcessor processor, NodeInfo ni, Object param) {
			processor.addNode(ni, (TableResourceSG) param);
		}
	};

	/**
	 * Passes param through uncast. For RSTable it is the element name constant that the matching
	 * test compared against.
	 */
	private RegistratorRSTableResource loadRSTable = new RegistratorRSTableResource() {
		@Override
		void register(RSTableProcessor processor, NodeInfo ni, Object param) {
			processor.addNode(ni, param);
		}
	};
	
	private RegistratorAppPropsResource loadAppProps = new RegistratorAppPropsResource() {
		@Override
		void register(XBRLAppPropsProcessor processor, NodeInfo ni, Object param) {
			processor.addNode(ni, param);
		}
	};
	
	/**
	 * Common callback stored in every CheckResource, called with the matched node and that entry's
	 * param.
	 */
	interface IDoNode {
		void doNode(NodeInfo ni, Object param);
	}

	/**
	 * doNode is final, so a subclass only supplies register. The base class gets the processor
	 * anew on every call through XBRLFormulaProcessor.create(dts).
	 */
	private abstract class RegistratorFormulaResource implements IDoNode {
		@Override
		public final void doNode(NodeInfo ni, Object param) {
			// If create or register throws a LicenseVerificationException or an
			// XBRLValidationException, only this node is dropped, with nothing logged. Later nodes
			// still try again.
			try {
				register(XBRLFormulaProcessor.create(dts), ni, param);
			} catch (LicenseVerificationException | XBRLValidationException e) {
				// ignore formula
			}
		}

		abstract void register(XBRLFormulaProcessor processor, NodeInfo ni, Object param);
	}

	/**
	 * Same pattern as the formula registrator, including silently dropping the node on a license
	 * or validation exception.
	 */
	private abstract class RegistratorTableResource implements IDoNode {
		@Override
		public final void doNode(NodeInfo ni, Object param) {
			try {
				register(XBRLTableProcessor.create(dts), ni, param);
			} catch (LicenseVerificationException | XBRLValidationException e) {
				// ignore table
			}
		}

		abstract void register(XBRLTableProcessor processor, NodeInfo ni, Object param);
	}

	private abstract class RegistratorRSTableResource implements IDoNode {
		@Override
		public final void doNode(NodeInfo ni, Object param) {
			// Unlike the formula and table registrators, there is no catch here, so whatever
			// create or register throws goes back to the caller of doNode.
			register(RSTableProcessor.create(dts), ni, param);
		}

		abstract void register(RSTableProcessor processor, NodeInfo ni, Object param);
	}

	private abstract class RegistratorAppPropsResource implements IDoNode {
		@Override
		public final void doNode(NodeInfo ni, Object param) {
			// Also has no catch; exceptions reach the caller of doNode.
			register(XBRLAppPropsProcessor.create(dts), ni, param);
		}

		abstract void register(XBRLAppPropsProcessor processor, NodeInfo ni, Object param);
	}

	/**
	 * The formula and table entries match nodes by schema element declaration. The RSTable and
	 * AppProps entries instead build node-name(.) eq fn:QName(ns, local) from each constant, which
	 * relies on the fn prefix the constructor declares, and pass that same constant as the param.
	 */
	private Object[][] allChecks = {
			{// formula linkbase
					// each entry in this array has 3 elements: 0 -> The name
					// of the processor
					// 1 -> The callback used to register the node in the given
					// processor if the expression match the node
					// 2 -> One or more pairs that contains:
					//2.1. The namespace string
					//2.2. an array of pairs (xpath used to test a node,
					// param value)
					// param value is the parameter passed to the
					// addNode method if the check pass successfully
					"XBRLFormula", loadFormula,
					new Object[][] { 
						new Object[] { "http://xbrl.org/2008/formula",
						new Object[][] { new Object[] { "self::schema-element(xxx:formula)",
						FormulaResourceSG.FormulaFormula } } },
					new Object[] { "http://xbrl.org/2008/variable",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:function)", FormulaResourceSG.VariableFunction },
							new Object[] { "self::schema-element(xxx:factVariable)", FormulaResourceSG.VariableFactVariable },
							new Object[] { "self::schema-element(xxx:generalVariable)", FormulaResourceSG.VariableGeneralVariable },
							new Object[] { "self::schema-element(xxx:parameter)", FormulaResourceSG.VariableParameter },
							new Object[] { "self::schema-element(xxx:precondition)", FormulaResourceSG.VariablePrecondition },
							new Object[] { "self::schema-element(xxx:equalityDefinition)", FormulaResourceSG.VariableEqualityDefinition }} },
					new Object[] { "http://xbrl.org/2008/filter/concept",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:conceptName)", FormulaResourceSG.ConceptNameFilter },
							new Object[] { "self::schema-element(xxx:conceptSubstitutionGroup)", FormulaResourceSG.ConceptSubstitutionGroupFilter },
							new Object[] { "self::schema-element(xxx:conceptPeriodType)", FormulaResourceSG.ConceptPeriodTypeFilter },
							new Object[] { "self::schema-element(xxx:conceptBalance)", FormulaResourceSG.ConceptBalanceFilter },
							new Object[] { "self::schema-element(xxx:conceptCustomAttribute)", FormulaResourceSG.ConceptCustomAttributeFilter },
							new Object[] { "self::schema-element(xxx:conceptDataType)", FormulaResourceSG.ConceptDataTypeFilter } } },
					new Object[] { "http://xbrl.org/2008/assertion/value",
							new Object[][] { new Object[] { "self::schema-element(xxx:valueAssertion)",
						FormulaResourceSG.ValueAssertion } } },
					new Object[] { "http://xbrl.org/2008/assertion/consistency",
							new Object[][] { new Object[] { "self::schema-element(xxx:consistencyAssertion)",
						FormulaResourceSG.ConsistencyAssertion } } },
					new Object[] { "http://xbrl.org/2008/assertion/existence",
							new Object[][] { new Object[] { "self::schema-element(xxx:existenceAssertion)",
						FormulaResourceSG.ExistenceAssertion } } },
					new Object[] { "http://xbrl.org/2008/filter/unit",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:singleMeasure)", FormulaResourceSG.SingleMeasureFilter },
							new Object[] { "self::schema-element(xxx:generalMeasures)", FormulaResourceSG.GeneralMeasuresFilter } } },
					new Object[] { "http://xbrl.org/2008/filter/general",
							new Object[][] { new Object[] { "self::schema-element(xxx:general)",
						FormulaResourceSG.GeneralFilter } } },
					new Object[] { "http://xbrl.org/2008/filter/period",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:period)", FormulaResourceSG.PeriodFilter },
							new Object[] { "self::schema-element(xxx:periodStart)", FormulaResourceSG.PeriodStartFilter },
							new Object[] { "self::schema-element(xxx:periodEnd)", FormulaResourceSG.PeriodEndFilter },
							new Object[] { "self::schema-element(xxx:instantDuration)", FormulaResourceSG.PeriodInstantDurationFilter },
							new Object[] { "self::schema-element(xxx:periodInstant)", FormulaResourceSG.PeriodInstantFilter },
							new Object[] { "self::schema-element(xxx:forever)", FormulaResourceSG.PeriodForeverFilter } } },
					new Object[] { "http://xbrl.org/2008/filter/entity",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:identifier)", FormulaResourceSG.EntityIdentifierFilter },
							new Object[] { "self::schema-element(xxx:specificIdentifier)", FormulaResourceSG.EntitySpecificIdentifierFilter },
							new Object[] { "self::schema-element(xxx:specificScheme)", FormulaResourceSG.EntitySpecificSchemeFilter },
							new Object[] { "self::schema-element(xxx:regexpScheme)", FormulaResourceSG.EntityRegexpSchemeFilter },
							new Object[] { "self::schema-element(xxx:regexpIdentifier)", FormulaResourceSG.EntityRegexpIdentifierFilter } } },
					new Object[] { "http://xbrl.org/2008/filter/dimension",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:explicitDimension)", FormulaResourceSG.DimensionExplicitDimension },
							new Object[] { "self::schema-element(xxx:typedDimension)", FormulaResourceSG.DimensionTypedDimension } } },
					new Object[] { "http://xbrl.org/2008/filter/segment-scenario",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:segment)", FormulaResourceSG.SegmentScenarioSegment },
							new Object[] { "self::schema-element(xxx:scenario)", FormulaResourceSG.SegmentScenarioScenario } } },
					new Object[] { "http://xbrl.org/2008/filter/tuple",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:parentFilter)", FormulaResourceSG.TupleParent },
							new Object[] { "self::schema-element(xxx:ancestorFilter)", FormulaResourceSG.TupleAncestor },
							new Object[] { "self::schema-element(xxx:locationFilter)", FormulaResourceSG.TupleLocation },
							new Object[] { "self::schema-element(xxx:siblingFilter)", FormulaResourceSG.TupleSigling } } },
					new Object[] { "http://xbrl.org/2008/filter/boolean",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:andFilter)", FormulaResourceSG.BooleanAnd },
							new Object[] { "self::schema-element(xxx:orFilter)", FormulaResourceSG.BooleanOr } } },
					new Object[] { "http://xbrl.org/2010/filter/concept-relation",
							new Object[][] { new Object[] { "self::schema-element(xxx:conceptRelation)",
						FormulaResourceSG.ConceptRelation } } },
					new Object[] { "http://xbrl.org/2008/filter/match",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:matchConcept)", FormulaResourceSG.MatchConcept },
							new Object[] { "self::schema-element(xxx:matchLocation)", FormulaResourceSG.MatchLocation },
							new Object[] { "self::schema-element(xxx:matchUnit)", FormulaResourceSG.MatchUnit },
							new Object[] { "self::schema-element(xxx:matchEntityIdentifier)", FormulaResourceSG.MatchEntityIdentifier },
							new Object[] { "self::schema-element(xxx:matchPeriod)", FormulaResourceSG.MatchPeriod },
							new Object[] { "self::schema-element(xxx:matchSegment)", FormulaResourceSG.MatchSegment },
							new Object[] { "self::schema-element(xxx:matchScenario)", FormulaResourceSG.MatchScenario },
							new Object[] { "self::schema-element(xxx:matchNonXDTSegment)", FormulaResourceSG.MatchNonXDTSegment },
							new Object[] { "self::schema-element(xxx:matchNonXDTScenario)", FormulaResourceSG.MatchNonXDTScenario },
							new Object[] { "self::schema-element(xxx:matchDimension)", FormulaResourceSG.MatchDimension } } },
					new Object[] { "http://xbrl.org/2008/filter/relative",
							new Object[][] { new Object[] { "self::schema-element(xxx:relativeFilter)",
						FormulaResourceSG.Relative } } },
					new Object[] { "http://xbrl.org/2008/filter/value",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:nil)", FormulaResourceSG.ValueNil },
							new Object[] { "self::schema-element(xxx:precision)", FormulaResourceSG.ValuePrecision } } },
					new Object[] { "http://xbrl.org/2010/filter/aspect-cover",
							new Object[][] { new Object[] { "self::schema-element(xxx:aspectCover)",
						FormulaResourceSG.AspectCover } } },
					new Object[] { "http://xbrl.org/2010/custom-function",
							new Object[][] { new Object[] { "self::schema-element(xxx:implementation)",
						FormulaResourceSG.CustomFunctionImplementation } } },
					new Object[] { "http://xbrl.org/2010/message",
							new Object[][] { new Object[] { "self::schema-element(xxx:message)",
						FormulaResourceSG.Message } } } } },
			{// table linkbase

					"XBRLTable", loadTable,
					new Object[][] {
							new Object[] { "http://xbrl.org/2014/table",
									new Object[][] { 
									new Object[] { "self::schema-element(xxx:table)", TableResourceSG.tableREC2014 },
									new Object[] { "self::schema-element(xxx:ruleNode)", TableResourceSG.ruleNodeREC2014 },
									new Object[] { "self::schema-element(xxx:breakdown)", TableResourceSG.breakdownREC2014 },
									new Object[] { "self::schema-element(xxx:aspectNode)", TableResourceSG.aspectNodeREC2014 },
									new Object[] { "self::schema-element(xxx:dimensionRelationshipNode)", TableResourceSG.dimensionRelationshipNodeREC2014 },
									new Object[] { "self::schema-element(xxx:conceptRelationshipNode)", TableResourceSG.conceptRelationshipNodeREC2014 } } },
					new Object[] { "http://xbrl.org/PWD/2013-05-17/table",
							new Object[][] { 
							new Object[] { "self::schema-element(xxx:table)", TableResourceSG.tablePWD2013 },
							new Object[] { "self::schema-element(xxx:ruleNode)", TableResourceSG.ruleNodePWD2013 },
							new Object[] { "self::schema-element(xxx:breakdown)", TableResourceSG.breakdownPWD2013 },
							new Object[] { "self::schema-element(xxx:aspectNode)", TableResourceSG.aspectNodePWD2013 },
							new Object[] { "self::schema-element(xxx:dimensionRelationshipNode)", TableResourceSG.dimensionRelationshipNodePWD2013 },
							new Object[] { "self::schema-element(xxx:conceptRelationshipNode)", TableResourceSG.conceptRelationshipNodePWD2013 } } } } },
			{// RSTable

					"RSTable", loadRSTable,
					new Object[][] { new Object[] {"http://www.reportingstandard.com/2017/RSTable", new Object[][] { 
							new Object[] { "node-name(.) eq fn:QName(\"" + RSTableAction.tableActionNode.getNamespaceURI() 
								+ "\",\"" + RSTableAction.tableActionNode.getLocalPart() + "\")",
								RSTableAction.tableActionNode },
							new Object[] { "node-name(.) eq fn:QName(\"" + RSTableOpenFilter.tableOpenFilterNode.getNamespaceURI() 
							+ "\",\"" + RSTableOpenFilter.tableOpenFilterNode.getLocalPart() + "\")",
							RSTableOpenFilter.tableOpenFilterNode } } } }

					},
			{// AppPropsProcessor

					"AppPropsProcessor", loadAppProps,
					new Object[][] {  new Object[] {"http://www.reportingstandard.com/2014/AppProperties", new Object[][] { 
							new Object[] { "node-name(.) eq fn:QName(\"" + XBRLAppPropsProcessor.resource.getNamespaceURI() 
								+ "\",\"" + XBRLAppPropsProcessor.resource.getLocalPart() + "\")",
								XBRLAppPropsProcessor.resource },                       
							} } }
					}};

	/**
	 * Empties and releases the namespace map, then drops the references to the formula and table
	 * registrators, the check table and the DTS. Because checks and dts end up null, the helper
	 * must not be used again afterwards. A second call skips the map because of the null test.
	 */
	public void clear() throws Throwable {
		if (this.checks != null) {
			this.checks.clear();
			this.checks = null;
		}
		this.loadFormula = null;
		this.loadTable = null;
		this.allChecks = null;
		this.dts = null;
	}

}
