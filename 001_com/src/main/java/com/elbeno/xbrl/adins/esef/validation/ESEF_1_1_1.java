/*
 * Checks that each extension concept that is an item or a tuple has a label, through a
 * concept-label relationship, in every language the container lists. The languages are gathered
 * once into a set. validateLabels removes each language it finds across all label base roles and
 * reports what remains as one inconsistency per concept. The inconsistency class formats that
 * remaining set into a plain message and a linked message.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ESEF_1_1_1 extends ESEFRule {

	@Override
	public String getRuleCode() {
		return "1.1.1";
	}

	@Override
	public String getRuleName() {
		return "Use of languages and labels";
	}

	@Override
	public String getRuleDescription() {
		return "The RTS on ESEF does not alter the language regime set " + "out in Article 20 of the TD. Therefore, the "
				+ "labels of the elements used for marking up the "
				+ "annual financial report including the issuers\u00e2\u20ac\u2122 "
				+ "extension taxonomy elements should be in the same "
				+ "language in which the annual financial report is "
				+ "prepared. Issuers are not required to provide labels "
				+ "in other languages. However, ESMA encourages issuers "
				+ "to provide, for the extension taxonomy elements, labels "
				+ "in a language customary in the sphere of international finance, "
				+ "as it would be highly beneficial for users.";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container = processor.getContainer();
		final XBRLValidationReport report = new XBRLValidationReport(container);

		// try to ensure labels for the main languages exist at DTS level
		XBRLArcroleType arcroleType = container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		// A set, so a language listed twice is checked only once.
		final Set<String> langs = new HashSet<>();
		for (String l : GeneralIterable.asIterator(container.getLanguages())) {
			langs.add(l);
		}
		Collection<XMLElementDefinition> elements = new ArrayList<>();
		elements.addAll(processor.getExtensionConcepts());
		for (XMLElementDefinition e : elements) {
			// Concepts that are neither items nor tuples are skipped.
			if ((e instanceof XBRLItem) || (e instanceof XBRLTuple))
				validateLabels(e, langs, report, arcroleType, container);
		}

		return report;
	}

	private void validateLabels(XMLElementDefinition e, Set<String> langs, XBRLValidationReport report,
			XBRLArcroleType arcroleType, DTSContainer container) {

		// A fresh copy per concept, because languages are removed as they are found and the shared
		// set must stay intact for the next concept.
		Set<String> curlangs = new HashSet<>(langs);
		// for each Base
		baseCheck: for (XBRLRoleType rtype : GeneralIterable
				.asIterator(container.getBaseRoles(LabelLinkbase.lbType))) {
			// Each label base role gives its own base, and only relationships from this concept in
			// that base are read.
			for (XBRLRelationship rel : GeneralIterable
					.asIterator(e.getFromRelationships(arcroleType, container.getBase(LabelLinkbase.lbType, rtype.getCode())))) {
				String lang = rel.getTo().getLang();
				// Labels without a language are ignored. remove returns false for a language
				// already found or not in the set, so repeats change nothing. Once the set is
				// empty, the labeled break ends both loops.
				if ((lang != null) && curlangs.remove(lang)) {
					if (curlangs.isEmpty())
						break baseCheck; // we found all
				}
			}
		}
		// Whatever is left is missing. For example, with languages {en, fr, de} and only an en
		// label found, one inconsistency names fr and de.
		if (!curlangs.isEmpty())
			report.addInconsistency(new ESEF_1_1_1_Inconsistency(e, curlangs, this));
	}

	public static class ESEF_1_1_1_Inconsistency extends ESEFValidationInconsistency {
		private XMLElementDefinition element;
		private Set<String> missingLangs;

		/**
		 * The arguments are the concept QName, the plural suffix and the joined language list.
		 */
		public final static String ESEFCode_1_1_1 = "Concept %1$s is missing a label on the following language%2$s %3$s.";

		public ESEF_1_1_1_Inconsistency(XMLElementDefinition element, Set<String> missingLangs, ESEF_1_1_1 rule) {
			// A null element gives an empty concept name instead of failing.
			super(ESEFErrorMessage.useOfLanguages,
					String.format(ESEFCode_1_1_1, element == null ? "" : XMLTools.qnameToString3(element.getQName()),
							pluralize(missingLangs), toLangsList(missingLangs)),
					rule);
			this.element = element;
			this.missingLangs = missingLangs;
		}

		/**
		 * Joins with commas and puts "and" before the last entry. Three languages give "a, b and
		 * c", one gives just "a", and none gives an empty string; the order follows the set's
		 * iteration.
		 */
		private static String toLangsList(Set<String> langs) {
			StringBuilder sb = new StringBuilder();
			int size = langs.size();
			Iterator<String> i = langs.iterator();
			for (int k = 0; k < size; k++) {
				String l = i.next();
				if (k > 0) {
					if (k == size - 1) {
						sb.append(" and ");
					} else {
						sb.append(", ");
					}
				}
				sb.append(l);
			}
			return sb.toString();
		}

		private static String pluralize(Set<String> langs) {
			// The suffix "s" is added only for two or more languages.
			return langs.size() > 1 ? "s" : "";
		}

		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keysForFactsProvider,
				LabelsProvider labelsProvider) {
			// Without a provider the link target is empty. Otherwise the element is registered,
			// and the returned string becomes the href.
			String href = keysForFactsProvider == null ? ""
					: keysForFactsProvider.addElementRef(new KeysForFactsProvider.ReferenciableElement(getElement()));
			return String.format(ESEFCode_1_1_1,
					element == null ? "" : "<a href=\"" + href + "\">" + XMLTools.qnameToString3(element.getQName()) + "</a>",
					pluralize(missingLangs), toLangsList(missingLangs));
		}

		public XMLElementDefinition getElement() {
			return element;
		}
	}

}
