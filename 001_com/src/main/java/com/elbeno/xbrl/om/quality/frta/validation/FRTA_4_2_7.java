/*
 * Checks that each label linkbase document holds labels in only one language. validate walks every
 * label base across its role codes, maps each extended link to the linkbase document that owns it,
 * and gathers the distinct lowercased xml:lang values of the link's labels into one set per
 * document. Once every link has been read, each document whose set holds more than one code yields
 * an inconsistency. The nested inconsistency class builds its message from the document's relative
 * URI and a quoted list of the languages found.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRootNode;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.NodeImpl;

public class FRTA_4_2_7 extends FRTA_rule {

	@Override
	public String getRuleCode() {
		return "4.2.7";
	}

	@Override
	public String getRuleName() {
		return "A label linkbase should only contain labels defined in a single language.";
	}

	@Override
	public String getRuleDescription() {
		return "A \"single language\" means a single ISO 639 language code [ISO].  "+
		"For example, \"en\" and \"en-nz\" are distinct for this purpose.";
	}

	@Override
	public boolean isMust() {
		return true;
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
		@SuppressWarnings("unchecked")
		DTSContainer c = qp.getContainer();
		XBRLValidationReport vr = new XBRLValidationReport(c);

		// If the container reports no languages at all, an empty report is returned before any
		// linkbase is read.
		Iterator<String> languages = c.getLanguages();
		// if there are no labels then nothing to validate
		if (! languages.hasNext())
			return vr;

		if (! languages.hasNext())
			return vr;

		@SuppressWarnings("unchecked")
		Map<XBRLLinkbase,Set<String>> documents = new HashMap<XBRLLinkbase,Set<String>>();
		Iterator<Integer> roles = c.getBaseRoleCodes(LabelLinkbase.lbType);
		while (roles.hasNext()) {
			Integer rolecode= roles.next();
			DTSBase lb = c.getBase(LabelLinkbase.lbType, rolecode);
			Iterator<Integer> links = lb.getExtendedLinkCodes();
			while (links.hasNext()) {
				Integer linkcode =links.next();
				XBRLExtendedLink link = c.getXBRLExtendedLink(linkcode);
				NodeImpl parent = link.getParent();
				// A link whose parent is not a linkbase root node, or whose linkbase is null, adds
				// nothing to the map.
				if (parent instanceof XBRLLinkbaseRootNode) {
					XBRLLinkbase l =((XBRLLinkbaseRootNode)parent).getLinkbase();
					if (l != null) {
						Set<String> languageCodes = documents.get(l);
						// The set is created before any labels are read, so a link with no labels
						// leaves an empty set, which is never reported.
						if (languageCodes == null) {
							languageCodes = new HashSet<String>();
							documents.put(l,languageCodes);
						}
						// collect the set of languages referred to in this link
						XdmValue langs = link.getXPath().evaluateList("distinct-values(_rs__link:label/@xml:lang)");
						for (int i=0; i < langs.size(); i++) {
							// Lowercasing merges codes that differ only in case, so "EN" and "en"
							// count once, while "en" and "en-nz" stay distinct and give a set of
							// size 2.
							languageCodes.add(langs.itemAt(i).getStringValue().toLowerCase());
						}
					}
				}
			}
		}
		// look now at all docs and see which have more than 1 language defined
		for (Map.Entry<XBRLLinkbase, Set<String>> e:documents.entrySet()) {
			Set<String> d = e.getValue();
			if (d.size() > 1) {
				vr.addInconsistency(new FRTA_4_2_7_Inconsistency(e.getKey(),this,d));
			}
		}

		return vr;
	}

	public static class FRTA_4_2_7_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s is the linkbase's URI relative to the container and %2$s is the list built by
		 * makeLanguages.
		 */
		public static final String FRTACode_4_2_7 = "The linkbase file %1$s contains labels in %2$s languages.";
		private XBRLLinkbase linkbase;

		public XBRLLinkbase getLinkbase() {
			return this.linkbase;
		}

		@SuppressWarnings("unchecked")
		public FRTA_4_2_7_Inconsistency(XBRLLinkbase d, QualityCheck<QualityProcessor> rule, Set<String> languages) {
			super(String
					.format(FRTACode_4_2_7,
							d.getContainer().getRelativeURI(d.getDocumentURI()).toString(),
							makeLanguages(languages)
							), rule);
			this.linkbase = d;
		}

		/**
		 * Quotes each code and joins them with commas, putting the localized AND word before the
		 * last one; for three codes x is 1, 2, 3 as the items are reached, giving 'a', 'b' AND
		 * 'c', and a single code gives just 'a'. The order follows the set's iteration order.
		 */
		private static Object makeLanguages(Set<String> languages) {
			StringBuilder sb = new StringBuilder();
			int x = 0;
			int n = languages.size();
			for (String l:languages) {
				if (x++ > 0) {
					if (x == n) {
						sb.append(' ');
						sb.append(Messages.getString("AND"));
						sb.append(' ');
					} else {
						sb.append(", ");
					}
				}
				sb.append('\'');
				sb.append(l);
				sb.append('\'');
			}
			return sb.toString();
		}
	}
}
