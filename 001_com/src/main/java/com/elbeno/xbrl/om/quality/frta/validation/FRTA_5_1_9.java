/*
 * Reports arcs that sit outside a taxonomy's own linkbases yet cannot override an equivalent arc
 * inside them. validate pairs each taxonomy with the child taxonomies that carry linkbases and
 * with its own child linkbases, and keeps only taxonomies that have both. checkRootAndExtensions
 * then walks the extended links of those linkbases, visits each DTS base set once per arcrole, and
 * takes candidate arc pairs from getPotentialIneffectualBaseSet. A pair becomes an
 * FRTA_5_1_9_Inconsistency when the outside arc has a lower priority than the inside one, or the
 * same priority while the inside arc prohibits.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FRTA_5_1_9 extends FRTA_rule {

	/**
	 * FRTA Rule 5.1.9
	 * 
	 */
	public FRTA_5_1_9() {
		super();
	}

	/*
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#getRuleCode()
	 */
	@Override
	public String getRuleCode() {
		return "5.1.9";
	}

	/*
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#getRuleName()
	 */
	@Override
	public String getRuleName() {
		return "When an arc in an extension is equivalent to an arc in the base, the extension arc should have a higher priority than the base arc.";
	}

	/*
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#getRuleDescription()
	 */
	@Override
	public String getRuleDescription() {
		return "This rule discourages the introduction of ineffectual arcs. Arcs are ineffectual when there is an arc with the same or higher priority (an arc with use=\"prohibited\" always taking precedence over arcs with use=\"optional\" when their priorities are the same).";
	}

	/*
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#validate(com.elbeno.xbrl
	 * .om.quality.QualityProcessor)
	 */
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		final DTSContainer container = processor.getContainer();
		final XBRLValidationReport report = new XBRLValidationReport(container);
		// Map of taxonomies to their extension taxonomies and own linkbases. Only
		// kept when both are present.
		final Map<Integer, ExtensionsAndLinkbases> rootsAndExtensions = new HashMap<Integer, ExtensionsAndLinkbases>();
		for (Integer taxonomyCode : GeneralIterable.asIterator(container.getTaxonomyCodes())) {
			ExtensionsAndLinkbases extensions = rootsAndExtensions.get(taxonomyCode);
			if (extensions == null) {
				extensions = new ExtensionsAndLinkbases();
				rootsAndExtensions.put(taxonomyCode, extensions);
			}
			// Identify all possible extension taxonomies.
			for (Integer childCode : container.getChildren(taxonomyCode)) {
				if (container.isTaxonomy(childCode)) {
					if (containsLinkbases(childCode, container)) {
						extensions.add(childCode);
					}
					continue;
				}
				if (container.isLinkbase(childCode)) {
					extensions.linkbases.add(childCode);
				}
			}
			// A taxonomy with linkbases of its own but whose child taxonomies all lack linkbases
			// is dropped here, and so is one with such children but no own linkbase.
			if (extensions.linkbases.isEmpty() || extensions.isEmpty()) {
				rootsAndExtensions.remove(taxonomyCode);
			}
		}
		// Identify arcs that goes on extension document and intersect to base document.
		for (Map.Entry<Integer, ExtensionsAndLinkbases> entry : rootsAndExtensions.entrySet()) {
			// Roots are visited in HashMap order, so findings for different roots reach the report
			// in no fixed order.
			checkRootAndExtensions(entry.getKey(), entry.getValue(), report, container);
		}
		return report;
	}

	private void checkRootAndExtensions(Integer taxonomyCode, ExtensionsAndLinkbases extensions,
			XBRLValidationReport report, DTSContainer container) {
		final Set<DTSBase> checkedBases = new HashSet<DTSBase>();
		for (Integer linkbaseCode : extensions.linkbases) {
			XBRLLinkbase linkbase = container.getLinkbaseByCode(linkbaseCode);
			for (XBRLExtendedLink link : GeneralIterable.asIterator(linkbase.getDocumentRootNode().getExtendedLinks())) {
				DTSBase dtsBase = link.getDTSBase();
				// Many extended links share one DTS base, and Set.add returns false for a repeat,
				// so each base is examined once per root and pairs are not reported twice.
				if (!checkedBases.add(dtsBase)) continue;
				for (Integer arcrole : GeneralIterable.asIterator(dtsBase.getBaseSetArcroleCodes())) {
					try {
						// A validation exception from this call or from the loop below abandons
						// only the current arcrole; the other arcroles and bases are still
						// checked.
						Map<XBRLArc, List<XBRLArc>> arcsSet = dtsBase.getPotentialIneffectualBaseSet(arcrole);
						for (Map.Entry<XBRLArc, List<XBRLArc>> entry : arcsSet.entrySet()) {
							XBRLArc arc1 = entry.getKey();
							boolean isExt1 = isOnExtension(arc1, extensions.linkbases);
							List<XBRLArc> rest = entry.getValue();
							// The key arc is the extension when its document lies outside the
							// root's linkbases, and the first arc of its list is then the master;
							// otherwise the roles swap. Each list is expected to hold at least one
							// arc, since next() is called on it.
							XBRLArc master = isExt1 ? rest.iterator().next() : arc1;
							XBRLArc extension = isExt1 ? arc1 : rest.iterator().next();
							// This tells whether the extension arc is outside the root's linkbases
							// while the master is inside them. If both are inside or both are
							// outside, nothing is reported.
							boolean isExt2 = isOnExtension(extension, extensions.linkbases)
									&& !isOnExtension(master, extensions.linkbases);
							// Past this point the extension priority is at most the master's, for
							// example 1 against 2 or 1 against 1.
							if (extension.getPriority() > master.getPriority()) continue;
							// use value 1 stands for use="prohibited"
							boolean samePrio_reasonProhibits = extension.getPriority() == master.getPriority()
									&& master.getUse() == 1;
							// Example: extension priority 1 against master 2 sets this flag; 2
							// against 2 with a prohibiting master sets only the previous one; 3
							// against 2 never gets here.
							boolean lowerPrio_reasonDifferentPriority = extension.getPriority() < master.getPriority();
							// Reported when the priorities are equal and the master prohibits, or
							// when the extension priority is strictly lower than the master's.
							if (isExt2 && (samePrio_reasonProhibits || lowerPrio_reasonDifferentPriority)) {
								XBRLTaxonomy rootTaxonomy = container.getTaxonomyByCode(taxonomyCode);
								// This is the root linkbase whose extended link led to the base
								// set, not necessarily the document that holds the master arc.
								XBRLLinkbase linkbase1 = linkbase;
								XBRLDocument linkbase2 = extension.getParentDocument();
								XBRLTaxonomy taxonomy2 = null;
								// Identify the extension taxonomy that holds the linkbase of the extension arc.
								Iterator<Integer> iter = extensions.iterator();
								// The search follows the insertion order of the set and stops at
								// the first extension taxonomy that lists the extension arc's
								// document among its children.
								while (taxonomy2 == null && iter.hasNext()) {
									Integer extTax = iter.next();
									if (container.getChildren(extTax).contains(linkbase2.getDTSKey())) {
										taxonomy2 = container.getTaxonomyByCode(extTax);
									}
								}
								// Not found: fall back to the root or the first extension taxonomy
								if (taxonomy2 == null) {
									if (extensions.isEmpty()) {
										taxonomy2 = rootTaxonomy;
									} else {
										taxonomy2 = container.getTaxonomyByCode(extensions.iterator().next());
									}
								}
								// The message reason depends only on the same-priority flag: it
								// names the prohibiting case when that flag is set and the
								// lower-priority case otherwise.
								report.addInconsistency(new FRTA_5_1_9_Inconsistency(rootTaxonomy, taxonomy2, linkbase2,
										linkbase1, master, extension, samePrio_reasonProhibits,
										lowerPrio_reasonDifferentPriority, this));
							}
						}
					} catch (XBRLValidationException e) {
						// Ignore dts problem
					}
				}
			}
		}
	}

	private boolean isOnExtension(XBRLArc arc, LinkedHashSet<Integer> set) {
		// True when the arc's document is not one of the given linkbase codes; with the root's
		// linkbases as the set, true means the arc comes from outside the root.
		return !set.contains(arc.getParentDocument().getDTSKey().intValue());
	}

	private boolean containsLinkbases(Integer extTaxoKey, DTSContainer container) {
		for (Integer child : container.getChildren(extTaxoKey)) {
			// Stops at the first linkbase child found; a taxonomy with no children returns false.
			if (container.isLinkbase(child)) return true;
		}
		return false;
	}

	/*
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#isMust()
	 */
	@Override
	public boolean isMust() {
		return true;
	}

	/*
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#isPersist()
	 */
	@Override
	public boolean isPersist() {
		return false;
	}

	/*
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#getApproach()
	 */
	@Override
	public Approach getApproach() {
		// Auto makes this rule enabled by default through FRTA_rule.isDefaultEnabled.
		return Approach.Auto;
	}

	/**
	 * The set itself holds the codes of extension taxonomies, and linkbases holds the root's own
	 * linkbase codes; both keep discovery order, which decides which extension is found first.
	 */
	private static class ExtensionsAndLinkbases extends LinkedHashSet<Integer> {

		/** Serial version */
		private static final long serialVersionUID = -38734676254822997L;

		LinkedHashSet<Integer> linkbases = new LinkedHashSet<Integer>();

	}

	/**
	 * FRTA-5.1.9 validation inconsistency.
	 */
	public static class FRTA_5_1_9_Inconsistency extends FRTAValidationInconsistency {

		/**
		 * Placeholders 1 to 7 are the two taxonomy URIs, the two linkbase URIs, the master and
		 * extension arcs, and the reason text.
		 */
		public static final String FRTACode_5_1_9 = "Taxonomy file %1$s imports taxonomy file %2$s. "
				+ "Both of them provides arcs to the same base set on linkbases %3$s and %4$s. "
				+ "One of the folowwing arcs %5$s, %6$s is ineffectual becasue %7$s.";

		private static final String reason1 = "Extension has same priority as base and prohibits";
		private static final String reason2 = "Extension has lower priority than base";
		private XBRLTaxonomy taxonomy1;
		private XBRLTaxonomy taxonomy2;
		private XBRLDocument linkbase1;
		private XBRLDocument linkbase2;
		private XBRLArc masterArc;
		private XBRLArc extensionArc;

		public FRTA_5_1_9_Inconsistency(XBRLTaxonomy taxonomy1, XBRLTaxonomy taxonomy2, XBRLDocument linkbase1,
				XBRLLinkbase linkbase2, XBRLArc masterArc, XBRLArc extensionArc, boolean samePrio_reasonProhibits,
				boolean lowerPrio_reasonDifferentPriority, QualityCheck<QualityProcessor> checkLibrary) {
			// The message is fixed here from the arguments, so later changes to the stored fields
			// do not alter it.
			super(
					String.format(FRTACode_5_1_9, docRelativeURI(taxonomy1), docRelativeURI(taxonomy2),
							docRelativeURI(linkbase1), docRelativeURI(linkbase2), masterArc.toString(),
							extensionArc.toString(),
							samePrio_reasonProhibits ? reason1 : reason2),
					checkLibrary);
			this.taxonomy1 = taxonomy1;
			this.taxonomy2 = taxonomy2;
			this.linkbase1 = linkbase1;
			this.linkbase2 = linkbase2;
			this.masterArc = masterArc;
			this.extensionArc = extensionArc;
		}

		private static String docRelativeURI(XBRLDocument doc) {
			// The URI is made relative to the document's own container, keeping messages short and
			// independent of where the DTS was loaded from.
			return doc.getContainer().getRelativeURI(doc.getDocumentURI()).toString();
		}

		/**
		 * @return the taxonomy1
		 */
		public XBRLTaxonomy getTaxonomy1() {
			return taxonomy1;
		}

		/**
		 * @return the taxonomy2
		 */
		public XBRLTaxonomy getTaxonomy2() {
			return taxonomy2;
		}

		/**
		 * @return the linkbase1
		 */
		public XBRLDocument getLinkbase1() {
			return linkbase1;
		}

		/**
		 * @return the linkbase2
		 */
		public XBRLDocument getLinkbase2() {
			return linkbase2;
		}

		/**
		 * @return the masterArc
		 */
		public XBRLArc getMasterArc() {
			return masterArc;
		}

		/**
		 * @return the extensionArc
		 */
		public XBRLArc getExtensionArc() {
			return extensionArc;
		}

	}

}
