package com.elbeno.xbrl.om.instance.autocalculation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.PCUEqual;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.om.table.layout.FactsListClassifierFactory;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xdt.XDTFact;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xdt.XDTValidationFactHistory;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.saxon.s9api.XdmValue;

/**
 * Helper processor to autocompute / autocalculate others facts values out of calculation linkbase relationships.
 */
public class AutoCalculationProcessor implements XBRLPlugInProcessor {

	/**
	 * Key under which the processor is registered in and looked up from the DTS container, so
	 * create reuses one instance per container.
	 */
	public static final String PROCESSORNAME = "AutoCalculation"; // Global processor name

	private DTSContainer dts;

	// Calculation layers of the concepts for each rolecode
	private Object LCK_conceptsByLayer = new Object();
	/**
	 * Keyed by calculation role code. Index 0 holds summands that are no summation, and each
	 * higher index holds summations of lower layers. Both maps stay null until the first
	 * getConceptsByLayer call and are built together under LCK_conceptsByLayer.
	 */
	private Map<Integer, ConceptsByLayer> conceptsByLayer = null;

	// The calculation roles in which a concept is the summation of other concepts
	private Map<XBRLItem, List<Integer>> rolesByCalculableConcept = null;

	/**
	 * Avoid instantiating with new, use the static factory method provided for this.
	 */
	private AutoCalculationProcessor(DTSContainer dts) {
		this.dts = dts;
		// After registration, create returns this same instance for the container.
		dts.registerProcessor(PROCESSORNAME, this);
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	/**
	 * Static registration of the all the XBRL Special Links processors should be called from the factory.
	 */
	public static void registerProcessorStatic() {
		// Nothing to do here.
	}

	/**
	 * Calculation layers are cached.
	 *
	 * @return the calculation layers by role code
	 */
	private Map<Integer, ConceptsByLayer> getConceptsByLayer() {
		// The whole build runs under the lock, so callers see either no cache or both finished
		// maps.
		synchronized (LCK_conceptsByLayer) {
			if (conceptsByLayer != null) {
				return conceptsByLayer;
			}
			conceptsByLayer = new HashMap<Integer, ConceptsByLayer>();
			rolesByCalculableConcept = new HashMap<XBRLItem, List<Integer>>();
			Map<Integer, Map<XBRLItem, Integer>> itemypesByLayer = new HashMap<Integer, Map<XBRLItem, Integer>>();

			// Without any summation-item arcs, the empty maps are cached and are not rebuilt on
			// later calls.
			if (!dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/summation-item")) {
				return conceptsByLayer;
			}
			XBRLArcroleType smaIArcroleType = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
			Iterator<XBRLItem> itPar = dts.getItemDeclarations();
			while (itPar.hasNext()) {
				XBRLItem item = itPar.next();
				if (!item.isNumeric()) {
					continue;
				}
				// Every numeric item is checked against every calculation role that has a base
				// defined.
				Iterator<XBRLRoleType> itrt = GeneralIterable.asIterator(dts.getBaseRoles(CalculationLinkbase.lbType)).iterator();
				while (itrt.hasNext()) {
					XBRLRoleType led = itrt.next();
					int ledRoleCode = led.getCode();
					if (!dts.isBaseDefined(CalculationLinkbase.lbType, ledRoleCode)) {
						continue;
					}
					DTSBase ledExLink = dts.getBase(CalculationLinkbase.lbType, ledRoleCode);
					Iterator<XBRLRelationship> itFrom = item.getFromRelationships(smaIArcroleType, ledExLink);
					// Records each role in which the item is a summation, once per role.
					// isCalculable and getCalculationRoleCode read this map.
					if (itFrom.hasNext()) {
						List<Integer> rolesList = rolesByCalculableConcept.get(item);
						if (rolesList == null) {
							rolesList = new LinkedList<Integer>();
							rolesByCalculableConcept.put(item, rolesList);
						}
						if (!rolesList.contains(ledRoleCode)) {
							rolesList.add(ledRoleCode);
						}
					}
					Iterator<XBRLRelationship> itTo = item.getToRelationships(smaIArcroleType, ledExLink);
					if (!itTo.hasNext() || itFrom.hasNext()) {
						// Only items that are summands without being a summation start the layers
						continue;
					}
					ConceptsByLayer cbl = conceptsByLayer.get(ledRoleCode);
					if (cbl == null) {
						cbl = new ConceptsByLayer();
						conceptsByLayer.put(ledRoleCode, cbl);
					}
					// Layer 0 of the role collects every starting item.
					Set<XBRLItem> firstItems = null;
					if (cbl.size() == 0) {
						firstItems = new HashSet<XBRLItem>();
						cbl.add(firstItems);
					} else {
						firstItems = cbl.getFirst();
					}
					firstItems.add(item);
					// Per role, the current layer index of each item. It is shared across starting
					// items so a later start can push an item deeper.
					Map<XBRLItem, Integer> ledLayers = itemypesByLayer.get(ledRoleCode);
					if (ledLayers == null) {
						ledLayers = new HashMap<>();
						itemypesByLayer.put(ledRoleCode, ledLayers);
					}
					ledLayers.put(item, 0);
					// Holds the path from the starting item, used to stop on circular
					// relationships.
					Set<XBRLItem> handled = new HashSet<>();
					handled.add(item);
					// Summations of the starting item go to layer 1.
					recursiveRelayer(itTo, ledLayers, cbl, 1, smaIArcroleType, ledExLink, handled);
				}
			}
			return conceptsByLayer;
		}
	}

	/**
	 * Places the summations reached through itTo at layerNo and recurses upward. layerNo never
	 * exceeds cbl.size(): a deeper call only follows once innerItem sits in layer layerNo or a
	 * deeper existing one.
	 */
	private void recursiveRelayer(Iterator<XBRLRelationship> itTo, Map<XBRLItem, Integer> ledLayers, ConceptsByLayer cbl, int layerNo,
			XBRLArcroleType smaIArcroleType, DTSBase ledExLink, Set<XBRLItem> alreadyHandled) {
		Set<XBRLItem> layerSet = null;
		boolean addNew = false;
		// The new set joins cbl only when an item lands in it, so no empty trailing layer is
		// created.
		if (layerNo >= cbl.size()) {
			layerSet = new HashSet<XBRLItem>();
			addNew = true;
		} else {
			layerSet = cbl.get(layerNo);
		}
		Iterator<XBRLRelationship> itTo2 = GeneralIterable.asIterator(itTo).iterator();
		while (itTo2.hasNext()) {
			XBRLRelationship summRel = itTo2.next();
			XMLFragment summ = summRel.getFrom();
			if (summ instanceof XBRLItem) {
				XBRLItem innerItem = (XBRLItem) summ;
				// Check if this concept's relationship graph has produced the same item already
				if (alreadyHandled.contains(innerItem)) {
					// Circular relationship
					continue;
				}
				Integer curLayer = ledLayers.get(innerItem);
				// An item reached on a longer path moves to the deeper layer, so every summation
				// ends above all its summands. E.g. with A = B + C and C = B + D: from B, A goes
				// to layer 1; from D, C goes to 1 and A is moved from 1 to 2.
				if (curLayer == null || layerNo > curLayer.intValue()) {
					// If an item was already in another layer it is corrected, items dicover only once (in
					// summationTo case the one that is deeper)
					if (curLayer != null) {
						Set<XBRLItem> layerToRemove = cbl.get(curLayer);
						layerToRemove.remove(innerItem);
					}
					ledLayers.put(innerItem, layerNo);
					layerSet.add(innerItem);
					if (addNew) {
						addNew = false;
						// Here layerNo equals cbl.size(), so this appends.
						cbl.add(layerNo, layerSet);
					}
				}
				// Replicate the list, so that with itTo.next() also previous fields in the previous recursions are still available for us
				Set<XBRLItem> newAlreadyHandled = new HashSet<XBRLItem>(alreadyHandled);
				newAlreadyHandled.add(innerItem);
				Iterator<XBRLRelationship> itReIt = innerItem.getToRelationships(smaIArcroleType, ledExLink);
				recursiveRelayer(itReIt, ledLayers, cbl, layerNo + 1, smaIArcroleType, ledExLink, newAlreadyHandled);
			}
		}
	}

	/**
	 * Returns the processor already registered for dts; otherwise the constructor registers a new
	 * one.
	 */
	public static AutoCalculationProcessor create(DTSContainer dts) {
		AutoCalculationProcessor processor = (AutoCalculationProcessor) dts.getProcessor(PROCESSORNAME);
		if (processor != null) {
			return processor;
		}
		AutoCalculationProcessor newProc = new AutoCalculationProcessor(dts);
		return newProc;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XBRLValidationReport validate() {
		return null;
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument doc) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	public static String getDescriptionStatic() {
		return Messages.getString("AutoCalculationProcessor.description");
	}

	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure(Properties props) {
		// No configuration items in this processor
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isHidden() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		dts = null;
		synchronized (LCK_conceptsByLayer) {
			if (conceptsByLayer != null) {
				conceptsByLayer.clear();
				conceptsByLayer = null;
			}
			if (rolesByCalculableConcept != null) {
				rolesByCalculableConcept.clear();
				rolesByCalculableConcept = null;
			}
		}
	}

	/**
	 * Return if an Item is calculable in certain roleCode.
	 * <p>
	 * Only numeric, non-abstract items in summation-item relationships are calculable.
	 */
	public boolean isCalculable(XBRLItem item, int roleCode) {
		if (item == null || !item.isNumeric() || item.isAbstract()) {
			return false;
		}
		// Must run first: it also creates rolesByCalculableConcept, which is read below.
		Map<Integer, ConceptsByLayer> clbs = getConceptsByLayer();
		ConceptsByLayer calculable = clbs.get(roleCode);
		boolean isCalculable = false;
		if (calculable != null && calculable.size() > 0) {
			// Walks from the deepest layer down; a match in any layer above layer 0 means
			// calculable.
			isCalculable = recurseCheckIsCalculable(item, calculable.descendingIterator(), calculable.getFirst());
		}
		// Fallback: the item is a summation in exactly one role, whatever roleCode is. Two or more
		// roles give false.
		if (!isCalculable) {
			List<Integer> calcRoles = rolesByCalculableConcept.get(item);
			if (calcRoles != null) {
				isCalculable = (calcRoles.size() == 1);
			}
		}
		return isCalculable;
	}

	/**
	 * True if item is found before the walk reaches the lowest layer. The lowest layer is
	 * recognised by set equality with lowestLayerSet.
	 */
	private boolean recurseCheckIsCalculable(XBRLItem item, Iterator<Set<XBRLItem>> it, Set<XBRLItem> lowestLayerSet) {
		if (!it.hasNext()) {
			return false;
		}
		Set<XBRLItem> concepts = it.next();
		if (concepts.equals(lowestLayerSet)) {
			// Well, we are in the lowest layer and concept was not yet found, so it is not calculable
			return false;
		}
		if (concepts.contains(item)) {
			return true;
		}
		return recurseCheckIsCalculable(item, it, lowestLayerSet);
	}

	/**
	 * Apply calculation on all facts and set the calculations. Output is revised set of changed facts and a return value indicating if
	 * recalculation operation took place.
	 *
	 * @param instance
	 *            the instance whose facts are calculated
	 * @param roleCode
	 *            the calculation role code
	 * @param revise
	 *            set for revised facts
	 * @return If a re-calculation was done
	 */
	public boolean recalculate(XBRLInstance instance, int roleCode, Set<PCUEqual> revise) {
		if (!dts.isBaseDefined(CalculationLinkbase.lbType, roleCode)) {
			return false;
		}
		if (!dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/summation-item")) {
			return false;
		}
		XBRLArcroleType smaIArcroleType = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
		ConceptsByLayer calculable = getConceptsByLayer().get(roleCode);
		if (calculable == null || calculable.size() < 2) {
			// Nothing to calculate without at least one summation layer
			return false;
		}
		// Layer 0 holds pure summands; there is nothing to compute for it.
		Set<XBRLItem> ignoredLayer = calculable.get(0);
		if (ignoredLayer == null) {
			return false;
		}
		DTSBase led = dts.getBase(CalculationLinkbase.lbType, roleCode);
		boolean changed = false;
		FactsListClassifier factsListClassifier = FactsListClassifierFactory.getFactsListClassifier(instance.getInstanceRootNode(),
				2055);
		Iterator<Set<XBRLItem>> it = calculable.iterator();
		if (!it.hasNext()) {
			return false;
		}
		it.next(); // Ignore first set of items
		// Layers run in ascending order, so summations in lower layers are computed before the
		// totals that use them.
		while (it.hasNext()) {
			Set<XBRLItem> layerItems = it.next();
			boolean localres = computeLayer(calculable, layerItems, instance, smaIArcroleType, led, revise, factsListClassifier);
			changed |= localres;
		}
		return changed;
	}

	private boolean computeLayer(ConceptsByLayer allCalcLayers, Set<XBRLItem> items, XBRLInstance instance, XBRLArcroleType smaIArcroleType,
			DTSBase led, Set<PCUEqual> revised, FactsListClassifier factsListClassifier) {
		boolean changed = false;
		if (items != null) {
			for (XBRLItem summ : items) {
				boolean localres = computeItem(summ, instance, smaIArcroleType, led, revised, factsListClassifier);
				changed |= localres;
			}
		}
		return changed;
	}

	/**
	 * Sums the weighted summand facts of summ per facts list, context and unit into new facts.
	 * These are then added to the instance or used to update existing ones. Returns true only if a
	 * fact was added or a value changed.
	 */
	private boolean computeItem(XBRLItem summ, XBRLInstance instance, XBRLArcroleType smaIArcroleType, DTSBase led, Set<PCUEqual> revised,
			FactsListClassifier factsListClassifier) {
		Iterator<XBRLRelationship> itFrom = summ.getFromRelationships(smaIArcroleType, led);
		Iterator<XBRLRelationship> itFrom2 = GeneralIterable.asIterator(itFrom).iterator();
		Map<PCUEqual, XBRLFactNumeric> calculable = new HashMap<PCUEqual, XBRLFactNumeric>();
		// One-element array reused per summand; Arrays.asList views it, so the search is by
		// concept QName only.
		Object[] factSearchDims = new Object[1];
		while (itFrom2.hasNext()) {
			XBRLRelationship calcRel = itFrom2.next();
			XMLFragment calculated = calcRel.getTo();
			if (!(calculated instanceof XBRLItem)) {
				continue;
			}
			XBRLItem calculatedItem = (XBRLItem) calculated;
			factSearchDims[0] = calculatedItem.getQName();
			Collection<XBRLFact> calcFacts = factsListClassifier.search(Arrays.asList(factSearchDims));
			Iterator<XBRLFact> itCF = calcFacts.iterator();
			while (itCF.hasNext()) {
				XBRLFact itemF = itCF.next();
				if (!(itemF instanceof XBRLFactNumeric)) {
					// Only numeric facts can be summed
					continue;
				}
				XBRLFactNumeric calcFact = (XBRLFactNumeric) itemF;
				if (itemF.isNil() || itemF.isBlank() || itemF.isDead()) {
					continue;
				}
				XBRLContext calcContext = calcFact.getContext();
				XBRLUnit calcUnit = calcFact.getUnit();
				XBRLFactsList calcFacts2 = calcFact.getParentXBRLFactsList();
				PCUEqual pcuUnit = new PCUEqual(calcFacts2, calcContext, calcUnit);
				// Only summand facts whose list, context and unit combination is already in
				// revised are summed.
				if (!revised.contains(pcuUnit)) {
					continue;
				}
				// Check that the dimensional combination is valid for the summation concept
				try {
					XDTProcessor xdt = XDTProcessor.create(summ.getContainer());
					try {
						Map context = xdt.getDimData(calcContext.getScenario(), true);
						Map entRel = xdt.getDimData(calcContext.getEntity().getSegment(), true);
						XDTFact dimVal = new XDTFact(summ.getQName(), xdt, entRel, context);
						StringBuilder sb = new StringBuilder();
						XDTValidationFactHistory factHistory = new XDTValidationFactHistory();
						// When validate returns false, the combination is not valid for summ and
						// the fact does not contribute.
						boolean missingMessages = dimVal.validate(sb, factHistory);
						if (!missingMessages) {
							continue;
						}
					} catch (XDTRuntimeException e) {
						// Facts whose dimensions cannot be evaluated are skipped
						continue;
					}
				} catch (LicenseVerificationException | XBRLValidationException e) {
					// Without dimensional processing the fact is taken as it is
				}
				XBRLFactNumeric cf = calculable.get(pcuUnit);
				if (cf == null) {
					// Create the result fact with the format of the first contributing fact
					XBRLNumber.ExactitudeMode exMode = calcFact.getFormat();
					// Any mode other than DECIMALS takes the precision.
					int dp = 0;
					if (exMode == XBRLNumber.ExactitudeMode.DECIMALS) {
						dp = calcFact.getDecimalsRealOrInferred();
					} else {
						dp = calcFact.getPrecisionRealOrInferred();
					}
					cf = new XBRLFactNumeric(calcFacts2, calcContext, summ, calcUnit, null, dp, exMode, null, false);
					calculable.put(pcuUnit, cf);
				}
				// Add the weighted value to the sum
				XBRLNumber addendum = calcFact.getNumericValue().clone();
				// E.g. summands 100 with weight 1.0 and 30 with weight -1.0 in the same context
				// and unit give 70.
				double weight = CalculationLinkbase.getWeight(calcRel);
				addendum = addendum.multiply(weight);
				XBRLNumber existingVal = cf.getNumericValue();
				XBRLNumber newVal = existingVal.plus(addendum);
				cf.setValue(newVal);
			}
		}
		boolean addOrReplaced = false;
		// Matches on concept name, facts list, context and unit. Every match whose value differs
		// is overwritten.
		Object[] factSearch = new Object[4];
		for (XBRLFactNumeric sumFact : calculable.values()) {
			factSearch[0] = sumFact.getNodeName();
			factSearch[1] = sumFact.getParentXBRLFactsList();
			factSearch[2] = sumFact.getContext();
			factSearch[3] = sumFact.getUnit();
			Collection<XBRLFact> facts = factsListClassifier.search(Arrays.asList(factSearch));
			if (facts.isEmpty()) {
				// There is no such fact yet, so the calculated one is added
				XBRLFactsList inList = sumFact.getParentXBRLFactsList();
				// The return value of add counts as a change.
				addOrReplaced |= inList.add(sumFact);
				continue;
			}
			for (XBRLFact resultFact : facts) {
				XdmValue oldValue = resultFact.getValue();
				XdmValue newValue = sumFact.getValue();
				if (!XMLFragment.s_equal2(oldValue.getUnderlyingValue(), newValue.getUnderlyingValue())) {
					resultFact.setValue(newValue);
					addOrReplaced |= true;
				}
			}
		}
		return addOrReplaced;
	}

	/**
	 * Get the calculation role for an item for multi-calculation-linkbase summationitem calculation purposes.
	 * <p>
	 * If the item is a summation in several roles, the networks must be equal or distinct. If there are no calculations for the given
	 * rolecode, but there are in other roles, the first member in the list is returned.
	 *
	 * @param item
	 *            the summation item
	 * @param roleCode
	 *            the requested role code
	 * @return -1 if no calculation possible or no consensus on which network, or roleCode if calculable with same code, or the first role code in
	 *         which the fact is calculated.
	 */
	public int getCalculationRoleCode(XBRLItem item, int roleCode) {
		// Map filled when the calculation layers are computed
		getConceptsByLayer();
		if (rolesByCalculableConcept == null) {
			return -1;
		}
		List<Integer> maybeRoles = rolesByCalculableConcept.get(item);
		if (maybeRoles == null) {
			// Item not known at all.
			return -1;
		}
		// If the list contains more than 1 roleCode, the networks must be equal or distinct; the desired roleCode is preferred
		// if it is among them.
		if (maybeRoles.size() == 1) {
			return maybeRoles.get(0);
		}
		// Each role is compared against the first one; any partial overlap of summands gives -1.
		// Otherwise the requested role is returned if listed, else the first role in discovery
		// order.
		Integer uniqueNetwork = null;
		Integer requestedNetwork = -1;
		Integer first = -1;
		for (Integer maybeRoleCode : maybeRoles) {
			if (first < 0) {
				first = maybeRoleCode;
			}
			if (maybeRoleCode.intValue() == roleCode) {
				requestedNetwork = maybeRoleCode;
			}
			if (uniqueNetwork == null) {
				uniqueNetwork = maybeRoleCode;
			} else if (!equalOrDistinctCalculationNetworks(item, uniqueNetwork.intValue(), maybeRoleCode.intValue())) {
				return -1;
			}
		}
		if (requestedNetwork >= 0) {
			return requestedNetwork.intValue();
		}
		return first.intValue();
	}

	/**
	 * True if both roles have the same summand set or no summand in common. removeAll returns true
	 * on any overlap, e.g. {a,b} against {b,c} gives false. targets1 is only altered after the
	 * equals check.
	 */
	private boolean equalOrDistinctCalculationNetworks(XBRLItem item, int roleCode1, int roleCode2) {
		HashSet<XMLFragment> targets1 = getCalculationTargets(item, roleCode1);
		HashSet<XMLFragment> targets2 = getCalculationTargets(item, roleCode2);
		// true when the networks for the elements are equal or distinct
		return targets1.equals(targets2) || !targets1.removeAll(targets2);
	}

	/**
	 * Direct summation-item targets of item in the role, including targets that are not items.
	 */
	private HashSet<XMLFragment> getCalculationTargets(XBRLItem item, int roleCode) {
		DTSBase led = item.getContainer().getBase(CalculationLinkbase.lbType, roleCode);
		XBRLArcroleType smaIArcroleType = item.getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
		HashSet<XMLFragment> rels = new HashSet<>();
		Iterator<XBRLRelationship> itFrom = item.getFromRelationships(smaIArcroleType, led);
		Iterator<XBRLRelationship> itFrom2 = GeneralIterable.asIterator(itFrom).iterator();
		while (itFrom2.hasNext()) {
			XBRLRelationship calcRel = itFrom2.next();
			XMLFragment calculated = calcRel.getTo();
			rels.add(calculated);
		}
		return rels;
	}

	/**
	 * Sets of concepts per calculation layer, starting with the summands that are no summation themselves.
	 */
	private static class ConceptsByLayer extends LinkedList<Set<XBRLItem>> {
		private static final long serialVersionUID = 6383060009111277206L;
	}
}
