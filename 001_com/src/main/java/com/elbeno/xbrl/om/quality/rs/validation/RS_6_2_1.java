/*
 * Finds concepts that share the same standard label text in one language and checks that each such
 * group is told apart by distinct verbose labels in that language. validate first needs the
 * concept-label arcrole; if it is unused, one general inconsistency is reported and nothing else
 * runs. For each container language, buildMap groups every concept by its standard-label text and
 * flags whether any text is shared. validateConceptsList then checks each group of two or more.
 * Each failing group becomes one RS_6_2_1_Inconsistency carrying the group's concepts.
 */
package com.elbeno.xbrl.om.quality.rs.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.rs.errors.RSCHTQValidationInconsistency;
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

public class RS_6_2_1  extends RS_rule {

	public RS_6_2_1(){
		;
	}
	
	@Override
	public String getRuleCode() {
		return "6.2.1";
	}

	@Override
	public String getRuleName() {
		return Messages.getString("RS_6_2_1.6")+'.';
	}

	@Override
	public String getRuleDescription() {
		return Messages.getString("RS_6_2_1.7")+'.';
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		DTSContainer container = processor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(container);
		// Without concept-label relationships no label can be checked, so a single inconsistency
		// with a null concept list is reported and the rule stops.
		if(!container.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/concept-label")) {
			result.addInconsistency(new RS_6_2_1_Inconsistency(null, this));
			return result;
		}
		XBRLArcroleType ralatedArcrole = container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		XBRLRoleType defaultRole = null;
		// If the standard label role is unused, defaultRole stays null and buildMap then groups
		// only labels that have no role type at all.
		if(container.isRoleTypeUsed("http://www.xbrl.org/2003/role/label"))
			defaultRole = container.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
		Map<String, List<XMLElementDefinition>> conceptsMap;
		for(String lang : GeneralIterable.asIterator(getProcessor().getContainer().getLanguages())){
			boolean hit = false;
			// A fresh map for each language keeps groups from mixing labels of different
			// languages.
			conceptsMap = new HashMap<String, List<XMLElementDefinition>>();
			for(XMLElementDefinition el : GeneralIterable.asIterator(container.getConcepts()))
				hit = buildMap(el, ralatedArcrole, defaultRole, conceptsMap, lang) || hit;
			// Groups are only checked when this language has at least one shared label text.
			// Single-concept groups still reach validateConceptsList but return at once.
			if(hit)
				for(Map.Entry<String, List<XMLElementDefinition>> e : conceptsMap.entrySet())
					validateConceptsList(e.getValue(), lang, result, ralatedArcrole);
		}
		return result;
	}

	/**
	 * A group of fewer than two concepts cannot conflict. If the verbose label role is unused,
	 * every group is reported. Otherwise each concept adds its first verbose label, in the given
	 * language, to a set. A set smaller than the group means a missing or shared verbose text.
	 * Example: 3 concepts, two with verbose "X" and one with none, give a set of size 1, not 3, so
	 * the group is reported.
	 */
	private void validateConceptsList(List<XMLElementDefinition> conceptsList, String lang, XBRLValidationReport result, XBRLArcroleType ralatedArcrole) {
		if (conceptsList.size() < 2)
			return;
		DTSContainer container = result.getContainer();
		XBRLRoleType verboseLabelRole = null;
		if (container.isRoleTypeUsed("http://www.xbrl.org/2003/role/verboseLabel"))
			verboseLabelRole = container.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/verboseLabel");
		if (verboseLabelRole == null){
			result.addInconsistency(new RS_6_2_1_Inconsistency(conceptsList, this));
			return;
		} else {
			Set<String> verboseStrSet = new HashSet<String>();
			for (XMLElementDefinition el : conceptsList) {
				Iterator<XBRLRelationship> relationships = el.getFromRelationships(ralatedArcrole);
				while (relationships.hasNext()) {
					XBRLRelationship relation = relationships.next();
					XMLFragment to = relation.getTo();
					if (to instanceof XBRLResource) {
						if (verboseLabelRole.equals(((XBRLResource) to).getRoleType()) && lang.equals(((XBRLResource) to).getLang())) {
							verboseStrSet.add(to.getStringValue());
							// Only the first verbose label in the language counts for each
							// concept; a concept with none adds nothing, which shrinks the set.
							break;
						}
					}
				}
			}
			if (verboseStrSet.size()!=conceptsList.size())
				result.addInconsistency(new RS_6_2_1_Inconsistency(conceptsList, this));
		}
	}

	/**
	 * Adds el to the list keyed by the text of each of its standard labels in lang and returns
	 * true when a key already had a list. Example: A labelled "Revenue" gives {"Revenue":[A]} and
	 * returns false; B labelled "Revenue" then gives {"Revenue":[A,B]} and returns true.
	 */
	private boolean buildMap(XMLElementDefinition el, XBRLArcroleType ralatedArcrole, XBRLRoleType defaultRole, Map<String, List<XMLElementDefinition>> conceptsMap, String lang) {
		boolean conflictExists = false;
		Iterator<XBRLRelationship> relationships = el.getFromRelationships(ralatedArcrole);
		for (XBRLRelationship relation : GeneralIterable.asIterator(relationships)){
			XMLFragment to = relation.getTo();
			if (to instanceof XBRLResource) {
				XBRLResource label = (XBRLResource) to;
				XBRLRoleType currentRole = label.getRoleType();
				// A label matches when it has no role type or the standard label role, and its
				// language equals lang exactly.
				if ((currentRole == null || currentRole.equals(defaultRole)) && lang.equals(label.getLang())) {
					String labelStr = label.getStringValue();
					List<XMLElementDefinition> list = conceptsMap.get(labelStr);
					if (list == null) {
						list = new LinkedList<XMLElementDefinition>();
						conceptsMap.put(labelStr, list);
					} else {
						conflictExists = true;
					}
					list.add(el);
				}
			}
		}
		return conflictExists;
	}

	/**
	 * Uses the general message when concepts is null, with an empty count text; otherwise fills
	 * the message with a count phrase from I18n and the text from makeConceptsList. The first
	 * letter is then upper-cased.
	 */
	static public class RS_6_2_1_Inconsistency extends RSCHTQValidationInconsistency {

		/**
		 * 0=a(n) Concept(s)
		 * 1=concepts list
		 */
		final static public String RSCode_6_2_1 = Messages.getString("RS_6_2_1.2")+'.';

		/**
		 * General message text: two message parts with the concept-label arcrole URI between them.
		 */
		final static public String RSCode_6_2_1_general = Messages.getString("RS_6_2_1.3")+ "http://www.xbrl.org/2003/arcrole/concept-label"+' '+Messages.getString("RS_6_2_1.4")+'.';

		/**
		 * Null for the general inconsistency, so getConcepts can return null.
		 */
		private List<XMLElementDefinition> concepts;

		public RS_6_2_1_Inconsistency(List<XMLElementDefinition> concepts, QualityCheck<QualityProcessor> rule) {
			super(TextTools.upperFirstLetter(String.format(concepts == null ? RSCode_6_2_1_general : RSCode_6_2_1,
					concepts == null ? "": I18n.getNumberMale(concepts.size(), Messages.getString("Concept")),
					makeConceptsList(concepts) )),
					rule);
			this.concepts = concepts;
		}

		public List<XMLElementDefinition> getConcepts() {
			return concepts;
		}

	}

}
