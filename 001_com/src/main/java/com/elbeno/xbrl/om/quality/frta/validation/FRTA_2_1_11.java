/*
 * Checks the labels of every concept in the container, one language at a time, for repeated text.
 * validate first collects each concept's standard label (or role-less label) in that language into
 * a set. When a text repeats, validateConceptsList looks at the verbose labels for that language
 * instead. It reports concepts that share a verbose label text and concepts that have no verbose
 * label. All findings go into a single XBRLValidationReport as FRTA_2_1_11_Inconsistency entries,
 * and the mode passed to each entry chooses its message template.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.I18n;
import com.elbeno.xbrl.util.TextTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FRTA_2_1_11 extends FRTA_rule {

	public String getRuleCode() {
		return "2.1.11";
	}

	public String getRuleName() {
		return "All concepts within a taxonomy schema should have a unique label for the standard or verbose role in each language used.";
	}

	public String getRuleDescription() {
		return "Uniqueness within the scope of an entire DTS cannot be guaranteed by any single taxonomy author. Although the standard label for a concept need not be unique, for each value of xml:lang that appears on label resource elements in the taxonomy, one of the following holds true:\n\n" +
				"\t1. No two concepts have the same content for the element containing their standard label (role http://www.xbrl.org/2003/role/label); or\n" +
				"\t2. Every concept has a verbose label (role http://www.xbrl.org/2003/role/verboseLabel) AND no two concepts have the same content for their verbose labels.";
	}
	
	/**
	 * Returns after one general inconsistency when no concept-label arcs exist at all. Otherwise
	 * it runs the standard-label pass for each language and calls the verbose-label pass at most
	 * once per language.
	 */
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {

		DTSContainer dts = processor.getContainer();
		XBRLValidationReport output = new XBRLValidationReport(dts);
	
		//Validate
		if (!dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/concept-label")) {
			// A null language and a null concept list select the general template, and the last
			// argument fills its reason slot; the early return means no language is examined.
			FRTA_2_1_11_Inconsistency error = new FRTA_2_1_11_Inconsistency(null, null, this, 1, "No concept has labels in the DTS using standard http://www.xbrl.org/2003/arcrole/concept-label arc role");
			output.addInconsistency(error);
			return output;
		}

		XBRLArcroleType labelArc = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		// labelRole stays null when the standard label role is unused, and buildMap then accepts
		// only labels whose role type is null.
		XBRLRoleType labelRole = null;
		if (dts.isRoleTypeUsed("http://www.xbrl.org/2003/role/label"))
			labelRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
		
		//For each distinct Locale in the labels
		for (String lang : GeneralIterable.asIterator(getProcessor().getContainer().getLanguages())) {
			// A fresh set per language, so the same text in two languages is never counted as a
			// repeat.
			Set<String> uniqueStandardLabels = new HashSet<String>();
			//For each element, get the standard labels
			for (XMLElementDefinition element : GeneralIterable.asIterator(dts.getConcepts())) {
				// Example: concepts A and B both carry "Revenue" in "en". A's text is added, B's
				// is found, buildMap returns true, and the verbose check runs for "en". The break
				// stops the same language from being reported twice.
				if (buildMap(element, labelArc, labelRole, uniqueStandardLabels, lang)) {
					validateConceptsList(lang, output, labelArc);
					break;
				}
			}
		}
				
		return output;
	}

	/**
	 * Groups concepts by the text of their verbose labels in one language and collects the
	 * concepts that have none. It reports one mode-1 inconsistency per text shared by more than
	 * one concept, and one mode-2 inconsistency listing every concept without a verbose label.
	 */
	private void validateConceptsList(String lang, XBRLValidationReport output, XBRLArcroleType labelArc) {
		DTSContainer dts = output.getContainer();
		XBRLRoleType verboseLabel = null;
		if (dts.isRoleTypeUsed("http://www.xbrl.org/2003/role/verboseLabel"))
			verboseLabel = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/verboseLabel");
		else {
			// When the verbose role is not used anywhere, the only outcome is this general
			// inconsistency for the language, and no concept is examined.
			FRTA_2_1_11_Inconsistency error = new FRTA_2_1_11_Inconsistency(lang, null, this, 1, "No concept has labels in the DTS using standard http://www.xbrl.org/2003/role/verboseLabel role");
			output.addInconsistency(error);
			return;
		}
		
		
		// Set as soon as a text is seen a second time, so the map scan below is skipped when every
		// text is distinct.
		boolean duplicate = false;			
		Map<String, List<XMLElementDefinition>> labelsBak = new HashMap<String, List<XMLElementDefinition>>();
		List<XMLElementDefinition> noLabelsBak = new LinkedList<XMLElementDefinition>();

		for (XMLElementDefinition element : GeneralIterable.asIterator(dts.getConcepts())) {
			boolean hasVerboseLabel = false;
			Iterator<XBRLRelationship> iterator = element.getFromRelationships(labelArc);
			while (iterator.hasNext()) {
				XBRLRelationship rel = iterator.next();
				XMLFragment frag = rel.getTo();
				// The instanceof test guards the casts. Only labels whose role equals the verbose
				// role and whose language matches the current one are grouped.
				if ((frag instanceof XBRLResource) && verboseLabel.equals(((XBRLResource) frag).getRoleType()) &&
						lang.equals(((XBRLResource) frag).getLang())) {
					hasVerboseLabel = true;
					String textValue = frag.getStringValue();
					// Example: the first concept with "Total revenue" creates a new list. The next
					// concept with that text finds the list, sets duplicate, and is appended, so
					// both end up in one report.
					List<XMLElementDefinition> v = labelsBak.get(textValue);
					if (v == null) {
						v = new LinkedList<XMLElementDefinition>();
						labelsBak.put(textValue, v);
					}
					else
						duplicate = true;
					v.add(element);
				}
			}
			// A concept with label relationships but none in the verbose role for this language is
			// still listed here.
			if (!hasVerboseLabel) {
				noLabelsBak.add(element);
			}
		}
		
		if (duplicate)
			for (Map.Entry<String, List<XMLElementDefinition>> entry : labelsBak.entrySet()) {
				List<XMLElementDefinition> v = entry.getValue();
				if (v.size() > 1) {
					// Mode 1 with a non-null list selects the per-concept template that names the
					// shared-label concepts.
					FRTA_2_1_11_Inconsistency error = new FRTA_2_1_11_Inconsistency(lang, v, this, 1, null);
					output.addInconsistency(error);
				}
			}
		
		if (!noLabelsBak.isEmpty()) {
			// Mode 2 selects the template saying the listed concepts lack a verbose label in this
			// language.
			FRTA_2_1_11_Inconsistency error = new FRTA_2_1_11_Inconsistency(lang, noLabelsBak, this, 2, null);
			output.addInconsistency(error);
		}
	}

	/**
	 * Looks at the concept's label relationships until it meets the first label in the standard
	 * role (or with no role) in the given language. It returns true if that text is already in the
	 * set; otherwise it adds the text and returns false. Any later matching labels of the same
	 * concept are never read, because both branches return.
	 */
	private boolean buildMap(
			XMLElementDefinition element,
			XBRLArcroleType labelArc,
			XBRLRoleType labelRole,
			Set<String> uniqueStandardLabels,
			String lang) {
		Iterator<XBRLRelationship> iterator = element.getFromRelationships(labelArc);
		for (XBRLRelationship link : GeneralIterable.asIterator(iterator)) {
			XMLFragment frag = link.getTo();
			if (frag instanceof XBRLResource) {
				XBRLResource label = (XBRLResource) frag;
				XBRLRoleType roleType = label.getRoleType();
				// A label without a role type is treated as a standard label.
				if ((roleType == null || roleType.equals(labelRole)) &&
						lang.equals(label.getLang())) {
					String textValue = label.getStringValue();
					if (uniqueStandardLabels.contains(textValue)) {
						return true;
					}
					uniqueStandardLabels.add(textValue);
					return false;
				}
			}
		}
		return false;
	}


	public boolean isMust() {
		return true;
	}

	public boolean isPersist() {
		return false;
	}

	/**
	 * Auto means validate produces findings, unlike the rules in this package that report Manual
	 * and return null.
	 */
	public Approach getApproach() {
		return Approach.Auto;
	}

	/**
	 * Holds one finding together with the language and concepts it concerns, and builds its text
	 * from one of three templates. Mode 1 with no concepts uses the general template. Mode 1 with
	 * concepts uses the shared-label template. Mode 2 uses the missing-verbose-label template.
	 */
	public static class FRTA_2_1_11_Inconsistency extends FRTAValidationInconsistency {
		
		/**
		 * Placeholders: %1$s is the count-dependent concept word, %2$s the concept list, %3$s the
		 * language phrase and %4$s the reason. Only the general template uses %4$s, and
		 * String.format ignores the arguments a template does not reference.
		 */
		public final static String FRTACode_2_1_11 = "%1$s %2$s SHOULD have a unique label for the standard or verbose label role in %3$s.";
		public final static String FRTACode_2_1_11_general = "Concepts SHOULD have a unique label for the standard or verbose label role in %3$s. %4$s.";

		public final static String FRTACode_2_1_11_2 = "%1$s %2$s SHOULD have a label for the verbose label role in %3$s.";

		/**
		 * Example: lang "en" becomes "language 'en'", and a null lang becomes "each language".
		 */
		private final static String languagePrefix = "language '";
		private final static String eachLanguage = "each language"; 
		
		private List<XMLElementDefinition> concepts;
		private String lang;
		private int mode;
		private String deepReason;

		/**
		 * Formats the plain-text message once for the superclass. A null concept list counts as
		 * zero when the concept word is built.
		 */
		public FRTA_2_1_11_Inconsistency(String lang, List<XMLElementDefinition> concepts, QualityCheck<QualityProcessor> qc, int mode, String deepReason) {
			super(
					TextTools.upperFirstLetter(
					String.format(mode == 1 ? (concepts == null ? FRTACode_2_1_11_general :
							FRTACode_2_1_11) : FRTACode_2_1_11_2,
						  I18n.getNumberMale(concepts == null ? 0 : concepts.size(), Messages.getString("Concept")),
						  makeConceptsList(concepts),
						  lang == null ? eachLanguage : languagePrefix + lang + '\'',
						  deepReason)), qc);
			
			// These fields are stored so that getLinkableMessageForRule can rebuild the same text
			// later with linked concept names.
			this.lang = lang;
			this.concepts = concepts;
			this.mode = mode;
			this.deepReason = deepReason;
		}

		/**
		 * Uses the same template choice and arguments as the constructor, but replaces the plain
		 * concept list with an HTML list built from the given key provider.
		 */
		@Override
		public String getLinkableMessageForRule(KeysForFactsProvider kp, LabelsProvider labelsProv) {
			return
				TextTools.upperFirstLetter(
				String.format(mode == 1 ? (concepts == null ? FRTACode_2_1_11_general :
					FRTACode_2_1_11) : FRTACode_2_1_11_2,
				  I18n.getNumberMale(concepts == null ? 0 : concepts.size(), Messages.getString("Concept")),
				  makeConceptsListHTML(concepts, kp),
				  lang == null ? eachLanguage : languagePrefix + lang + '\'',
				  deepReason));
		}

		/**
		 * @return the concepts
		 */
		public List<XMLElementDefinition> getConcepts() {
			return concepts;
		}

		/**
		 * @return the lang
		 */
		public String getLang() {
			return lang;
		}
		
	}
}
