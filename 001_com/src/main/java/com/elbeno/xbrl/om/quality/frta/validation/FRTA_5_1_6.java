/*
 * Reports, as advisory, linkbases that prohibit relationships of five standard arcroles. validate
 * calls check once for each arcrole together with the linkbase type whose bases hold it. check
 * skips arcroles the DTS never uses, then goes through each base of that type by role code and
 * looks for top prohibiting arcs in the base set for the arcrole. When any are found, it reports
 * the document holding one of them. The nested inconsistency formats that document's relative URI
 * and the arcrole into its message.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

public class FRTA_5_1_6 extends FRTA_rule {

	@Override
	public String getRuleCode() {
		return "5.1.6";
	}

	@Override
	public String getRuleName() {
		return "The concept-label, essence-alias, similar-tuples, concept-reference, and general-special relationships should not be prohibited.";
	}

	@Override
	public String getRuleDescription() {
		return "This rule is advisory, not mandatory, because sometimes an extension linkbase encompasses necessary amendments to the base.  "+
		"An example of a necessary amendment would be to incorporate a terminology change to an existing concept, as mandated by a newly issued "+
		"accounting standard.";
	}

	@Override
	public boolean isMust() {
		// Returning false marks the rule as advisory rather than mandatory.
		return false;
	}
	@Override
	public boolean isPersist() {
		return false;
	}
	@Override
	public Approach getApproach() {
		return Approach.Auto;
	}

	@Override
	public XBRLValidationReport validate(QualityProcessor qp) {
		DTSContainer c = qp.getContainer();
		XBRLValidationReport vr = new XBRLValidationReport(c);

		// Each arcrole is searched only in bases of the given type, so a prohibition placed in a
		// base of another type is not found.
		check(LabelLinkbase.lbType,			   "http://www.xbrl.org/2003/arcrole/concept-label",		vr,c);
		check(DefinitionLinkbase.lbType,	   "http://www.xbrl.org/2003/arcrole/essence-alias", vr,c);
		check(DefinitionLinkbase.lbType,	   "http://www.xbrl.org/2003/arcrole/similar-tuples",vr,c);
		check(ReferenceLinkbase.lbType,		   "http://www.xbrl.org/2003/arcrole/concept-reference",    vr,c);
		check(DefinitionLinkbase.lbType,	   "http://www.xbrl.org/2003/arcrole/general-special",vr,c);

		return vr;
	}

	private void check(QName qname,String arcrole,XBRLValidationReport vr,DTSContainer c ) {
		// no point in doing something if we know that the arcrole URI is not used anywhere so there can't be a problem
		if (! c.isArcroleTypeUsed(arcrole)) return;
		// Integer code used to look up base sets for this arcrole in each base.
		Integer arcrolecode = c.getArcroleCode(arcrole);
		Iterator<Integer> j = c.getBaseRoleCodes(qname);
		while (j.hasNext()) {
			DTSBase b = c.getBase(qname, j.next());
			// getBaseSet is only called once isBaseSetDefined confirms a set exists for the code
			// in this base.
			if (b.isBaseSetDefined(arcrolecode)) {
				Set<XBRLArc> topProhibitingArcs = b.getBaseSet(arcrolecode).getTopProhibitingArcs();
				if (topProhibitingArcs != null && topProhibitingArcs.size() > 0) {
					// Only one arc is taken from the set, so each base gives at most one
					// inconsistency per arcrole, naming whichever document the set's iterator
					// returns first even when several documents prohibit.
					XBRLArc a = topProhibitingArcs.iterator().next();
					XBRLDocument d = a.getParentDocument();
					vr.addInconsistency(new FRTA_5_1_6_Inconsistency(d,this,arcrole));
				}
			}
		}
	}

	public static class FRTA_5_1_6_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s is the document's relative URI and %2$s is the prohibited arcrole URI.
		 */
		public static final String FRTACode_5_1_6 =
			"On linkbase file %1$s there are arcs prohibiting relationships of type %2$s.";
		private XBRLDocument document;

		public XBRLDocument getDocument() {
			return this.document;
		}

		public FRTA_5_1_6_Inconsistency(XBRLDocument d, QualityCheck<QualityProcessor> rule,String prohibitedArcrole) {
			super(String
					.format(FRTACode_5_1_6,
							d.getContainer().getRelativeURI(d.getDocumentURI()).toString(),prohibitedArcrole),rule);
			this.document = d;
		}

	}
}
