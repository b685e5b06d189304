/*
 * Checks calculation (summation-item) relationships and the numeric facts they bind, as a
 * processor plugged into a DTS container. A caller gets the single processor per container through
 * create, sets a bit mask of checks, and calls validate. validate walks the container's root
 * documents. For instances it turns some earlier errors into warnings and compares each summed
 * fact against the weighted sum of its contributing facts, using value intervals. For other
 * documents it checks the shape of each summation-item arc. The nested constraints class adds
 * per-arc source, target, balance and period checks through the container's relationship
 * constraint checker.
 */
package com.elbeno.xbrl.om.c11;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationConfiguration;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.c11.errors.C11calc11eDisallowedDuplicateFacts;
import com.elbeno.xbrl.om.c11.errors.C11calc11eDisallowedDuplicateFactsUsingTruncation;
import com.elbeno.xbrl.om.c11.errors.C11calc11eDuplicateCalculationRelationships;
import com.elbeno.xbrl.om.c11.errors.C11calc11eExcessDigits;
import com.elbeno.xbrl.om.c11.errors.C11calc11eInconsistentCalculationUsingRounding;
import com.elbeno.xbrl.om.c11.errors.C11calc11eInconsistentCalculationUsingTruncation;
import com.elbeno.xbrl.om.c11.errors.C11calc11eNonDecimalItemNodeException;
import com.elbeno.xbrl.om.c11.errors.C11calc11eOimIncompatibleReportWarning;
import com.elbeno.xbrl.om.c11.errors.C11calc11eTuplesInReportWarning;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationCircular;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationPeriodTypeMismatch;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyWithContributors;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactError;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemInvalidCreditDebit;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemSourceNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemSourceNotNumeric;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemTargetNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemTargetNotNumeric;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLlrrAndRelationshipConstraints;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.oim.errors.OIMException;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.om.table.layout.FactsListClassifierFactory;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.CollectionArray;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.rs.lic.LicenseVerificationException;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.Level;

/**
 * Holds one container reference, a bit mask of enabled checks, and two pieces of per-run state: a
 * set of documents already seen and a flag that blocks nested validation.
 */
public class C11Processor implements XBRLPlugInProcessor, XBRLValidationConfiguration {

	/**
	 * Key under which the processor is registered in the container and in the static properties
	 * helper; create looks the processor up by this same key.
	 */
	public static final String PROCESSORNAME = "calc11";

	public static final String calc11Pfx = "calc11";
	public static final String calc11ePfx = "calc11e";

	public static final String calc11eNS  = "https://xbrl.org/2023/calculation-1.1/error";

	public static final String summation_item_11_arcrole_URI = "https://xbrl.org/2023/arcrole/summation-item";

	// summation items (8) and report warnings (256)
	private int whatToValidate = 264;

	private DTSContainer dts = null;


	/**
	 * Returns null for a null container. If the container already holds a processor under
	 * PROCESSORNAME, that instance is reused with its mask reset to the default 264, so a
	 * container never gets a second instance through this path.
	 */
	static public C11Processor create(DTSContainer container) throws LicenseVerificationException {
		if (container == null) return null;
		C11Processor p = (C11Processor)container.getProcessor(PROCESSORNAME);
		if (p != null) {
			p.reset();
			return p;
		}
		return new C11Processor(container);
	}


	/**
	 * Documents already handled in the current run; validate() empties it in a finally block so
	 * each run starts fresh. Only non-instance documents are added, so instances are checked again
	 * on each call.
	 */
	private HashSet<XBRLDocument> validated = new HashSet<XBRLDocument>();
	/**
	 * True while validate(XBRLDocument) is running; a nested call made during that time returns
	 * null at once instead of re-entering.
	 */
	private boolean validating = false;

	/**
	 * License verification runs first and throws LicenseVerificationException before any
	 * registration happens. Static properties are registered only when the helper does not already
	 * know this processor name, so repeated construction does not register them twice.
	 */
	private C11Processor(DTSContainer container) throws LicenseVerificationException {
		Platform.getVerifier().verifyFeature("XBRL21", Messages.getString("LICENSE_ERROR"));
		boolean registerProcessorProperties = ! DTSContainerPropertiesHelper.isProcessorRegistered(C11Processor.PROCESSORNAME);
		if (registerProcessorProperties) registerProcessorStatic();
		dts = container;
		dts.registerProcessor(PROCESSORNAME, this);
		registerConstraints(dts);
	}
	

	
	/**
	 * Ignores the given properties; the only setting read during validation is the rounding mode,
	 * taken from the container's own properties.
	 */
	@Override
	public void configure(Properties configurations) {
	}

	/**
	 * Registers the processor's display name and tooltip, together with the string array holding
	 * "oim", and one version property whose default and initial value are the same string.
	 */
	static public void registerProcessorStatic() {
		DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME, Messages.getString("CALC11PROCESSORNAMEONGUIS"), Messages.getString("CALC11PROCESSORNAMEONGUIS_TOOLTIP"), new String[]{"oim"});
		DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/properties/calc11-version", Messages.getString("CALC11_VERSION"), Messages.getString("CALC11_VERSION_TOOLTIP"), "CALC11_AS_OF_2023_02_22", "CALC11_AS_OF_2023_02_22");
	}
	
	/**
	 * Hooks the 2023 summation-item arcrole to the nested constraints class. From then on the
	 * container's relationship checker runs the source, target and extra checks of that class for
	 * every such arc.
	 */
	private void registerConstraints(DTSContainer container) {
		//
		// SummationItemArcrole constraints
		//
		container.getLRRAndRelationshipsConstraintsChecker().addArcroleConstraints(summation_item_11_arcrole_URI, new Calc11ProcessorSummationItemRelationshipConstraints());
	}
	

	@Override
	public DTSContainer getContainer() {
		return dts;
	}
	
	/**
	 * Drops the container reference; validate and every check dereference dts, so the processor
	 * cannot validate after this call.
	 */
	@Override
	public void clear() {
		dts = null;
	}

	
	/**
	 * Restores the default mask 264, which is bit 8 (summation items) plus bit 256 (report
	 * warnings).
	 */
	public void reset() {
		whatToValidate = 264;
	}

	/**
	 * Returns the previous mask and installs the new one. The finally block runs after the return
	 * value is taken. For example, with mask 264, setWhatToValidate(8) returns 264 and leaves 8,
	 * so only the summation checks run.
	 */
	@Override
	public int setWhatToValidate(int val) {
		try {
			return whatToValidate;
		} finally {
			whatToValidate = val;
		}
	}
	
	@Override
	public int getWhatToValidate() {
		return whatToValidate;
	}
	
	@Override
	public String getDescription()  {
		return getDescriptionStatic();
	}

	static public String getDescriptionStatic()  {
		return Messages.getString("Calculations11Processor.Description");
	}

	@Override
	public String getName()  {
		return PROCESSORNAME;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * If the container's own report already holds exceptions, that report is returned unchanged
	 * and nothing is checked. Otherwise each root URI is resolved through the container cache, and
	 * every entry that is an XBRLDocument is validated. The results are merged into one new
	 * report.
	 */
	@Override
	public XBRLValidationReport validate() {
		XBRLValidationReport returnReport = null;
		if (dts.getValidationReport().getExceptions().hasNext()) return dts.getValidationReport(); // no further processing if the DTS can not be loaded correctly.
		XBRLValidationReport localReport = new XBRLValidationReport(dts);
		URI[] rootDocURIs = dts.getRootURIs();
		try {
			for (URI rootURI : rootDocURIs) {
				XMLDocumentURI xmluri = dts.cacheGet(rootURI);
				if (xmluri instanceof XBRLDocument) {
					localReport.merge(validate((XBRLDocument)xmluri));
				}
			}
		} finally {
			// Clearing in finally makes the next run see every document again, even when a check
			// threw.
			validated.clear();
		}
		returnReport = localReport;
		return returnReport;
	}

	/**
	 * Returns null in two cases: the document is already in validated, or another validation is in
	 * progress. Each enabled stage has its own try block, so a runtime failure in the warning
	 * stage is recorded as an exception and the summation stage still runs.
	 */
	@Override
	public XBRLValidationReport validate(XBRLDocument theDoc) {
		XBRLValidationReport tempReport = null;
		if (validated.contains(theDoc)) return tempReport;
		if (!(theDoc instanceof XBRLInstance)) {
			validated.add(theDoc);
		}
		if (validating)  return tempReport;
		try {
			validating = true;
			XBRLValidationReport returnReport = new XBRLValidationReport(dts);
			try {
				// Bit 0x100 (256) enables the report-warning conversions, which apply only to
				// instances.
				if ((whatToValidate & 0x100) == 0x100) {
					if (theDoc instanceof XBRLInstance) {
						tempReport = validateTuplesInReportWarning((XBRLInstance)theDoc);
						returnReport.merge(tempReport);
						tempReport = validateOimIncompatibleReportWarning((XBRLInstance)theDoc);
						returnReport.merge(tempReport);
					}
				}
			} catch (XBRLRuntimeException xre) {
				returnReport.addException(new XBRLValidationException(xre.getCode(), xre.getLocalizedMessage()));
			}
			try {
				// Bit 8 enables the summation checks. Instances get fact arithmetic and other
				// documents get arc shape checks.
				if ((whatToValidate & 8) == 8) {
					tempReport = validateSummationItem(theDoc);
					returnReport.merge(tempReport);
				}
			} catch (XBRLRuntimeException xre) {
				returnReport.addException(new XBRLValidationException(xre.getCode(), xre.getLocalizedMessage()));
			}
			return returnReport;
		} finally {
			validating = false;
		}
	}

	/**
	 * Chooses the check by document kind: instances get the fact computation, and any other
	 * document gets the static relationship checks.
	 */
	private XBRLValidationReport validateSummationItem(XBRLDocument doc) {
		XBRLValidationReport returnReport = null;
		if (doc instanceof XBRLInstance) {
			returnReport = validateSummationItemInInstance((XBRLInstance)doc);
		} else {
			returnReport = validateSummationItemRelationships(doc);
		}
		return returnReport;
	}
	
	
	/**
	 * Runs only when the container uses the 2003 or the 2023 summation-item arcrole. It visits
	 * every calculation base role under up to two arcroles. For each source concept not yet seen
	 * in that base, it computes the check over the instance's facts. All inconsistencies go into
	 * one report.
	 */
	private XBRLValidationReport validateSummationItemInInstance(XBRLInstance doc) {
		XBRLValidationReport returnReport = new XBRLValidationReport(dts);
		XBRLArcroleType[] arcroles = new XBRLArcroleType[2]; // [0] original, [1] 2023
		boolean orig = false;
		
		if (dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/summation-item") || dts.isArcroleTypeUsed(summation_item_11_arcrole_URI)) {
			
			
			if (LogUtils.isEnabledFor(dts.log, Level.DEBUG)) {
				URI uri = doc.getDocumentURI();
				if (uri == null) uri = URI.create("");
				dts.log.log(Level.DEBUG, "Validating summation-item relationships: " + uri);
			}
			// Slot 0 always holds the static 2003 arcrole. Slot 1 is filled only when the 2023
			// arcrole is used, and then takes the first registered type for its URI.
			arcroles[0] = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
			arcroles[1] = null;
			if (dts.isArcroleTypeUsed(summation_item_11_arcrole_URI)) arcroles[1] = dts.getArcroleType(summation_item_11_arcrole_URI).get(0);

			// Builds one classifier over the instance root and shares it with every search below,
			// so facts are indexed once per instance.
			FactsListClassifier classifier = FactsListClassifierFactory.getFactsListClassifier(doc.getInstanceRootNode(), 2055);

			// get all 'base' roles in the DTS
			
			for (XBRLArcroleType current : arcroles) {
				Iterator<XBRLRoleType> baseRolesIter = dts.getBaseRoles(CalculationLinkbase.lbType);
				while (baseRolesIter.hasNext()) {
					// Source concepts already computed in this base and arcrole. A concept that is
					// the source of many arcs is computed once, on its first arc.
					HashSet<XMLFragment> validated = new HashSet<XMLFragment>();
					XBRLRoleType pType = baseRolesIter.next();
					DTSBase base = dts.getBase(CalculationLinkbase.lbType, pType);
					// Bases that do not define the current arcrole are skipped. orig records
					// whether any base defined the 2003 arcrole.
					if (base.isBaseSetDefined(current)) {   // only process arcroles that are defined in this base
						if (current.equals(arcroles[0])) orig = true;
						Iterator<XBRLRelationship> relIter = base.getBaseSetRelationshipsIterator(current);
						// Pairs an arc's source and target so that two arcs joining the same two
						// fragments count as equal. Equality and hash are both null-safe and
						// combine the two fields with the usual multiplier 31.
						class FragmentsPair {
							XMLFragment from;
							XMLFragment to;

							FragmentsPair(XMLFragment _from, XMLFragment _to) {
								from = _from;
								to = _to;
							}

							@Override
							public int hashCode() {
								final int prime = 31;
								int result = 1;
								result = prime * result + ((from == null) ? 0 : from.hashCode());
								result = prime * result + ((to == null) ? 0 : to.hashCode());
								return result;
							}

							@Override
							public boolean equals(Object obj) {
								if (this == obj) return true;
								if (obj == null) return false;
								if (getClass() != obj.getClass()) return false;
								FragmentsPair other = (FragmentsPair) obj;
								if (from == null) {
									if (other.from != null) return false;
								} else if (!from.equals(other.from)) return false;
								if (to == null) {
									if (other.to != null) return false;
								} else if (!to.equals(other.to)) return false;
								return true;
							}
						}				
						// Source and target pairs already met in this base's relationship set; a
						// second arc with an equal pair is a duplicate calculation relationship.
						HashSet<FragmentsPair> cr = new HashSet<FragmentsPair>();
						while (relIter.hasNext()) {
							XBRLRelationship rel = relIter.next();
							XMLFragment from = rel.getFrom();
							XMLFragment to = rel.getTo();
							FragmentsPair p = new FragmentsPair(from, to);
							if (cr.contains(p)) {
								returnReport.addInconsistency(new C11calc11eDuplicateCalculationRelationships(rel));
								// After the first duplicate, the remaining relationships of this
								// base and arcrole are not read.
								break;
							} else {
								cr.add(p);
							}
							if (!validated.contains(from)) {
								validated.add(from);
								// for each unprocessed concept in the calculation hierarchy
								computeCalculationCheck((XBRLItem)from, classifier, returnReport, current, base, pType);
							}
						}
					}
				}
			}
			// When no base defined the 2003 arcrole, the static type fetched into slot 0 is
			// removed from the container again.
			if (!orig) {
				dts.delArcroleType(arcroles[0]); // remove extra arcrole since it has never been found.
			}
		}
		return returnReport;
	}

	/**
	 * The first classifier search ignores dimensions and collects every fact of the concept. For
	 * each live numeric fact, a second search finds its duplicates: same facts list, context and
	 * unit. These become intervals, which must pass the excess-digit and duplicate-consistency
	 * checks. Their common intersection is then compared with the weighted sum of the
	 * contributors. A non-numeric fact is reported as a fact error and skipped.
	 */
	private void computeCalculationCheck(XBRLItem concept, FactsListClassifier classifier, XBRLValidationReport returnReport, XBRLArcroleType currentRelationshipType, DTSBase base, XBRLRoleType pType) {
		//
		// For all the facts of the same dimensional context of the source concept and the same unit
		// apply the weights of the arcs connected to it.
		//
		boolean stopChecking = false;
		Iterator<XBRLFactItem> factIter = ((Collection<XBRLFactItem>)(Collection)classifier.search(CollectionArray.asCollection(new Object[]{concept.getQName(), FactsListClassifier.SKIPEXPLICITDIMTESTS, FactsListClassifier.SKIPTYPEDDIMTESTS}))).iterator();
		while (factIter.hasNext()) {
			XBRLFactItem cFact = factIter.next();
			if (stopChecking || cFact.isNil() || cFact.isDead() || cFact.isBlank()) continue; // skip nil, dead and blank facts
			if (!(cFact instanceof XBRLFactNumeric)) {
				returnReport.addException(new XBRLValidationExceptionFactError(cFact, Messages.getString("XBRLCoreProcessor.FactErrorNotNumericFact")));
				continue;
			}
			ArrayList<C11ValueInterval> values = null;
			// Because the fact itself matches these keys, the collection includes it, so a single
			// fact gives a one-element list.
			Collection<XBRLFact> otherMatchingFacts = classifier.search(CollectionArray.asCollection(new Object[]{concept.getQName(), cFact.getParentXBRLFactsList(), cFact.getContext(), ((XBRLFactNumeric)cFact).getUnit(), FactsListClassifier.SKIPEXPLICITDIMTESTS, FactsListClassifier.SKIPTYPEDDIMTESTS}));
			values = new ArrayList<>(otherMatchingFacts.size());
			for (XBRLFact otherFact : otherMatchingFacts) {
				values.add(new C11ValueInterval((XBRLFactNumeric)otherFact));
			}
			if (checkDigitsInExcess(values, otherMatchingFacts, returnReport)) {
				if (checkConsistency(values, otherMatchingFacts, returnReport)) {
					C11ValueInterval theIntersection = C11ValueInterval.intersection(values);
					List<XBRLInconsistencyWithContributors.Contributor> contributors = new LinkedList<>();
					C11ValueInterval sum = computeContributors(theIntersection, concept, currentRelationshipType, base, returnReport, classifier, cFact, contributors);
					// A null sum means no arc had a live contributing fact, so there is nothing to
					// compare. Otherwise the check fails only when the summed interval shares no
					// point with the reported value's interval.
					if (sum != null && !sum.overlaps(theIntersection)) {
						// The property value "round-to-nearest" selects the rounding error. Any
						// other value, including an absent property (null), selects the truncation
						// error.
						String roundingMode = dts.getProperties().getProperty("http://www.reportingstandard.com/properties/c11-rounding-mode");
						  if ("round-to-nearest".equals(roundingMode)) {
							  returnReport.addInconsistency(new C11calc11eInconsistentCalculationUsingRounding(pType, (XBRLFactNumeric)cFact, sum, contributors));
						  } else {
							  returnReport.addInconsistency(new C11calc11eInconsistentCalculationUsingTruncation(pType, (XBRLFactNumeric)cFact, sum, contributors));
						  }
					}
				}
			}
		}
	}

	/**
	 * Starts from a zero interval derived from the summed value and walks the concept's outgoing
	 * arcs in arc order. For each numeric target item it finds the facts with the same unit and
	 * context and checks them like the summed fact. It multiplies their intersection by the arc
	 * weight and adds the result. The weight goes through its decimal string because new
	 * BigDecimal(0.1) would carry the double's full binary expansion. Returns null when no arc had
	 * a live fact.
	 */
	private C11ValueInterval computeContributors(C11ValueInterval theIntersection, XBRLItem concept, XBRLArcroleType currentRelationshipType, DTSBase base, XBRLValidationReport returnReport, FactsListClassifier classifier, XBRLFactItem cFact, Collection<XBRLInconsistencyWithContributors.Contributor> contributors) {
		C11ValueInterval sum = C11ValueInterval.zero(theIntersection);
		boolean hasValidSummationRelationships = false;
		for (XBRLRelationship currentRelationship : concept.getFromRelationships(currentRelationshipType, base, XBRLRelationship.OrderComparator2)) {
			double rWeight = CalculationLinkbase.getWeight(currentRelationship);
			XBRLItem contributingItemNode = null;
			XMLFragment targetNode = currentRelationship.getTo();
			if (targetNode instanceof XBRLItem) {
				contributingItemNode = (XBRLItem)targetNode;
				if (contributingItemNode.isNumeric()) {
					// A self-loop is reported but still summed as an ordinary contributor.
					if (concept.equals(contributingItemNode)) {
						// report circular relationships ...
						returnReport.addInconsistency(new XBRLInconsistencyCalculationCircular(concept, currentRelationship));
					}
					// Contributors are matched on the summed fact's unit and context, not on the
					// contributing concept's own duplicates list.
					Collection<XBRLFact> allFacts = classifier.search(CollectionArray.asCollection(new Object[]{contributingItemNode.getQName(), ((XBRLFactNumeric)cFact).getUnit(), cFact.getContext(), FactsListClassifier.SKIPEXPLICITDIMTESTS, FactsListClassifier.SKIPTYPEDDIMTESTS}));
					ArrayList<C11ValueInterval> values = new ArrayList<>(allFacts.size());
					allFacts.forEach((f)-> {
						values.add(new C11ValueInterval((XBRLFactNumeric)f));
					});
					if (checkDigitsInExcess(values, allFacts, returnReport)) {
						if (checkConsistency(values, allFacts, returnReport)) {
							C11ValueInterval val = C11ValueInterval.intersection(values);
							// Stops at the first fact that is not nil, blank or dead, so each arc
							// adds at most one contributor entry however many duplicates exist.
							int cFacts = 0;
							Iterator<XBRLFact> iter = allFacts.iterator();
							while (cFacts == 0 && iter.hasNext()) {
								XBRLFactItem current = (XBRLFactItem)iter.next();
								if (current.isNil() || current.isBlank() || current.isDead()) continue;
								cFacts++;
								// update contributor map
								contributors.add(new XBRLInconsistencyWithContributors.Contributor(current, rWeight));
							}
							// An arc whose facts are all nil, blank or dead still adds to the sum
							// but does not make the result non-null.
							if (cFacts > 0) {
								hasValidSummationRelationships = true;
							}
							// The weight is taken in its shortest decimal form without trailing
							// zeros, so weights of 1 and -1 stay 1 and -1 and 0.1 stays
							// 0.1.
							sum =  C11ValueInterval.add(sum, C11ValueInterval.mult(val, new BigDecimal(BigDecimal.valueOf(rWeight).stripTrailingZeros().toPlainString())));
						}
					}
				} else {
					returnReport.addException(new XBRLValidationExceptionSummationItemTargetNotNumeric(currentRelationship));
				}
			} else {
				returnReport.addException(new XBRLValidationExceptionSummationItemTargetNotItem(currentRelationship));
			}
		}
		// Callers treat null as "no comparison". For example, two arcs whose targets have no
		// usable facts give null even though sum was updated.
		return hasValidSummationRelationships ? sum : null;
	}


	/**
	 * Walks values and facts in step; this relies on values having been built from the facts
	 * collection in its own iteration order. Every fact with excess digits is reported, not only
	 * the first, and any one of them makes the result false.
	 */
	private boolean checkDigitsInExcess(Collection<C11ValueInterval> values, Collection<XBRLFact> otherMatchingFacts, XBRLValidationReport returnReport) {
		boolean passed = true;
		Iterator<C11ValueInterval> i = values.iterator();
		Iterator<XBRLFact> j = otherMatchingFacts.iterator();
		while (i.hasNext()) {
			C11ValueInterval val1 = i.next();
			XBRLFact f = j.next();
			if (val1.hasDigitsInExcess()) {
				returnReport.addInconsistency(new C11calc11eExcessDigits(f));
				passed = false;
			}
		}
		return passed;
	}
	
	/**
	 * Compares each interval with the first one only. Take three duplicates where the second
	 * overlaps the first but the third does not: the first and third facts are reported together,
	 * the method returns false, and any later duplicates are not examined.
	 */
	private boolean checkConsistency(Collection<C11ValueInterval> values, Collection<XBRLFact> otherMatchingFacts, XBRLValidationReport returnReport) {
		// all duplicate facts must overlap with the first one
		if (values.size() == 1) return true;
		C11ValueInterval current = null;
		Iterator<C11ValueInterval> i = values.iterator();
		XBRLFact f1 = null;
		Iterator<XBRLFact> j = otherMatchingFacts.iterator();
		while (i.hasNext()) {
			C11ValueInterval val1 = i.next();
			XBRLFact f = j.next();
			if (current == null) {
				current = val1;
				f1 = f;
			} else if (!current.overlaps(val1)) {
				// The same property choice as in the sum check picks the error class for clashing
				// duplicates.
				String roundingMode = dts.getProperties().getProperty("http://www.reportingstandard.com/properties/c11-rounding-mode");
				  if ("round-to-nearest".equals(roundingMode)) {
					  returnReport.addInconsistency(new C11calc11eDisallowedDuplicateFacts(f1, f, current, val1));
				  } else {
					  returnReport.addInconsistency(new C11calc11eDisallowedDuplicateFactsUsingTruncation(f1, f, current, val1));
				  }
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks calculation extended links and checks only arcs with the 2003 arcrole; 2023 arcs are
	 * covered by the registered constraints class. The checks run in a fixed order: source is an
	 * item, source is numeric, target is an item, target is numeric, then source differs from
	 * target. So each arc yields at most one finding.
	 */
	private XBRLValidationReport validateSummationItemRelationships(XBRLDocument doc) {
		XBRLValidationReport returnReport = new XBRLValidationReport(dts);
		for (XBRLExtendedLink linkbase : GeneralIterable.asIterator(doc.getDocumentRootNode().getExtendedLinks())) {
			if (CalculationLinkbase.lbType.equals(linkbase.getLinkbaseType())) {
				XBRLArcroleType aType = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
				for (XBRLRelationship rel : GeneralIterable.asIterator(linkbase.getRelationships())) {
					if (aType.equals(rel.getArcroleType())) {
						XMLFragment from = rel.getFrom();
						if (!(from instanceof XBRLItem)) {
							returnReport.addException(new XBRLValidationExceptionSummationItemSourceNotItem(rel));
						} else {
							XBRLItem fromConcept = (XBRLItem)from;
							if (!fromConcept.isNumeric()) {
								returnReport.addException(new XBRLValidationExceptionSummationItemSourceNotNumeric(rel));
							} else {
								XMLFragment to = rel.getTo();
								if (!(to instanceof XBRLItem)) {
									returnReport.addException(new XBRLValidationExceptionSummationItemTargetNotItem(rel));
								} else {
									XBRLItem toConcept = (XBRLItem)to;
									if (!toConcept.isNumeric()) {
										returnReport.addException(new XBRLValidationExceptionSummationItemTargetNotNumeric(rel));
									} else if (fromConcept.equals(toConcept)) {
										returnReport.addInconsistency(new XBRLInconsistencyCalculationCircular(fromConcept, rel));
									}
								}
							}
						}
					}
				}
			}
		}
		return returnReport;
	}

	/**
	 * Works on the container's under-validation report in place and returns null. Each exception
	 * whose code is the unsupported-tuple code is replaced by a tuples warning carrying the
	 * principal fact taken from its report data.
	 */
	private XBRLValidationReport validateTuplesInReportWarning(XBRLInstance doc) {
		// find the errors we need to report the warning code
		XBRLValidationReport report = dts.getUnderValidationReport(); // this is the report that the Processor should clear
		if (report.getExceptionsCount() > 0) {
			Iterator<XBRLValidationException> iter = report.getExceptions();
			while (iter.hasNext()) {
				XBRLValidationException ex = iter.next();
				QName code = ex.getQNameError();
				if (code != null) {
					QName tupleException = new QName("https://xbrl.org/2021/xbrl-xml/error", "unsupportedTuple");
					if (code.equals(tupleException)) {
						// The principal fact entry is cast to String. The warning is added before
						// the exception is removed, so the finding is never lost between the two
						// steps.
						String fact = (String)ex.getValidationReportData().get(XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT);
						// add the warning
						report.addInconsistency(new C11calc11eTuplesInReportWarning(fact));
						report.removeException(ex);
					}
				}
			}
		}
		return null;
	}


	/**
	 * Like the tuple conversion, but it matches every OIMException, whatever its code. The
	 * document text of the exception is passed to the warning, and the exception itself is kept
	 * inside it.
	 */
	private XBRLValidationReport validateOimIncompatibleReportWarning(XBRLInstance doc) {
		// find the errors we need to report the warning code
		XBRLValidationReport report = dts.getUnderValidationReport(); // this is the report that the Processor should clear
		if (report.getExceptionsCount() > 0) {
			Iterator<XBRLValidationException> iter = report.getExceptions();
			while (iter.hasNext()) {
				XBRLValidationException ex = iter.next();
				if (ex instanceof OIMException) {
					String fact = XBRLValidationException.documentException(ex);
					// add the warning
					report.addInconsistency(new C11calc11eOimIncompatibleReportWarning(fact, (OIMException)ex));
					report.removeException(ex);
				}
			}
		}
		return null;
	}
	
	/**
	 * Arc constraints for the 2023 summation-item arcrole: three source checks, three target
	 * checks and one extra check per arc. Source and target must be XBRLItem subclasses.
	 */
	private static class Calc11ProcessorSummationItemRelationshipConstraints extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {

		public Calc11ProcessorSummationItemRelationshipConstraints() {
			super(PROCESSORNAME);
			// Source checks in order: the node is an XBRLItem, it is numeric, and its type derives
			// from xs:decimal. The second and third checks cast to XBRLItem without testing the
			// class.
			validationFrom = new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor[] {
					// from item
					new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor() {
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink inLink, XBRLRelationship theRelationship, XMLFragment currentNode) {
							XBRLValidationReport returnReport = new XBRLValidationReport(theRelationship.getContainer());
							if (!getSourceSuperClass().isAssignableFrom(currentNode.getClass())) {
								returnReport.addException(new XBRLValidationExceptionSummationItemSourceNotItem(theRelationship));
							}
							return returnReport;
						}
					},
					// from item numeric
					new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor() {
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink inLink, XBRLRelationship theRelationship, XMLFragment currentNode) {
							XBRLValidationReport returnReport = new XBRLValidationReport(theRelationship.getContainer());
							if (!((XBRLItem)currentNode).isNumeric()) {
								returnReport.addException(new XBRLValidationExceptionSummationItemSourceNotNumeric(theRelationship));
							}
							return returnReport;
						}
					},
					// from item must be derived from xs:decimal
					new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor() {
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink inLink, XBRLRelationship theRelationship, XMLFragment currentNode) {
							XBRLValidationReport returnReport = new XBRLValidationReport(theRelationship.getContainer());
							XBRLItem currentNodeIT = (XBRLItem)currentNode;
							QName returnQName = new QName("http://www.w3.org/2001/XMLSchema", "decimal");
							// Derivation is tested against the xs:decimal QName, so
							// integer-derived types pass as well, while xs:float and xs:double do
							// not.
							boolean isDecimal = currentNodeIT.getType().isDerivedFrom(returnQName); ;
							if (!isDecimal) {
								returnReport.addException(new C11calc11eNonDecimalItemNodeException(currentNodeIT));
							}
							return returnReport;
						}
					},
			};

			// Target checks mirror the source checks, each reporting the target variant of the
			// error.
			validationTo = new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor[] {
					// to item
					new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor() {
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink inLink, XBRLRelationship theRelationship, XMLFragment currentNode) {
							XBRLValidationReport returnReport = new XBRLValidationReport(theRelationship.getContainer());
							if (!getTargetSuperClass().isAssignableFrom(currentNode.getClass())) {
								returnReport.addException(new XBRLValidationExceptionSummationItemTargetNotItem(theRelationship));
							}
							return returnReport;
						}
					},
					// to item numeric
					new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor() {
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink inLink, XBRLRelationship theRelationship, XMLFragment currentNode) {
							XBRLValidationReport returnReport = new XBRLValidationReport(theRelationship.getContainer());
							if (!((XBRLItem)currentNode).isNumeric()) {
								returnReport.addException(new XBRLValidationExceptionSummationItemTargetNotNumeric(theRelationship));
							}
							return returnReport;
						}
					},
					// to item must be derived from xs:decimal
					new XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor() {
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink inLink, XBRLRelationship theRelationship, XMLFragment currentNode) {
							XBRLValidationReport returnReport = new XBRLValidationReport(theRelationship.getContainer());
							XBRLItem currentNodeIT = (XBRLItem)currentNode;
							QName returnQName = new QName("http://www.w3.org/2001/XMLSchema", "decimal");
							boolean isDecimal = currentNodeIT.getType().isDerivedFrom(returnQName); ;
							if (!isDecimal) {
								returnReport.addException(new C11calc11eNonDecimalItemNodeException(currentNodeIT));
							}
							return returnReport;
						}
					},

			};

			// Per-arc checks that need both ends: the sign of the weight against the two balance
			// types, and equal period types. The casts assume both ends are items.
			extraValidationInstance = new XBRLlrrAndRelationshipConstraints.ExtraRelationshipValidationInterface[] {
					new XBRLlrrAndRelationshipConstraints.ExtraRelationshipValidationInterface() {
						@Override
						public XBRLValidationReport extraValidateRelationship(XBRLExtendedLink inLink, XBRLRelationship theRelationship) {
							XBRLValidationReport returnReport = new XBRLValidationReport(theRelationship.getContainer());
							XBRLItem.BalanceType fromType = ((XBRLItem)theRelationship.getFrom()).getBalance();
							XBRLItem.BalanceType toType = ((XBRLItem)theRelationship.getTo()).getBalance();
							double weight = CalculationLinkbase.getWeight(theRelationship);
							// flag weights whose sign contradicts the balance types of source and target
							if (fromType == XBRLItem.BalanceType.DEBIT && toType == XBRLItem.BalanceType.DEBIT && weight < 0) {
								// Codes 0 to 3 identify which of the four balance combinations
								// failed. For example, a debit source, a credit target and weight
								// 1 give code 1. Items with no balance match none of the four
								// cases.
								returnReport.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(0, theRelationship));
							}
							if (fromType == XBRLItem.BalanceType.DEBIT && toType == XBRLItem.BalanceType.CREDIT && weight > 0) {
								returnReport.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(1, theRelationship));
							}
							if (fromType == XBRLItem.BalanceType.CREDIT && toType == XBRLItem.BalanceType.DEBIT && weight > 0) {
								returnReport.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(2, theRelationship));
							}
							if (fromType == XBRLItem.BalanceType.CREDIT && toType == XBRLItem.BalanceType.CREDIT && weight < 0) {
								returnReport.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(3, theRelationship));
							}

							// source and target must share the same period type
							if (!((XBRLItem)theRelationship.getFrom()).getPeriodType().equals(((XBRLItem)theRelationship.getTo()).getPeriodType())) {
								// A period type mismatch is recorded as an inconsistency, while
								// the balance failures above are recorded as exceptions.
								returnReport.addInconsistency(new XBRLInconsistencyCalculationPeriodTypeMismatch(theRelationship));
							}							
							return returnReport;
						}

					}
			};
		}
		
		/**
		 * Both ends are reported with XBRLItem as the required class; the first source and target
		 * anchor checks test the node against it.
		 */
		@Override
		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLItem.class;
		}

		@Override
		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLItem.class;
		}
	}

}
