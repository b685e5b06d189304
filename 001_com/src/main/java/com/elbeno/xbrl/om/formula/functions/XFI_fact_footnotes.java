/*
 * Implements the xfi:fact-footnotes function, which returns the text of the footnotes attached to
 * a fact or measure as a sequence of strings. checkArguments must run before iterate: it turns a
 * 2-argument call (fact, language) into five argument slots by inserting literal URIs for the link
 * role, arcrole and footnote role. iterate resolves those three URIs against the DTS and walks
 * each footnote linkbase for each link role. Along each matching arcrole it follows relationships
 * from the fact, keeping footnote resources whose role and language match. If no resource matches
 * the language exactly, it falls back to one that shares the base language.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.StringValue;

//TODO: check it for mixtures languages approach!
public class XFI_fact_footnotes extends XFFunctionMultiArguments {

	private static final long serialVersionUID = 7072616253208117998L;

	public XFI_fact_footnotes() {
		super();
	}

	@Override
	public SequenceIterator iterate(XPathContext xpc) throws XPathException {
		// The first argument is cast without a type check, so a non-fragment item fails here with
		// a ClassCastException.
		XMLFragment factOrMeasureFragment = (XMLFragment) this.argument[0].evaluateItem(xpc);
		DTSContainer dts = this.getFormulaProcessor().getContainer();
		List<Item> footnotesList = new ArrayList<>();

		// For each of the three URI arguments, a null item or an empty string falls back to the
		// standard XBRL URI for that slot.
		Item ilinkRT = argument[1].evaluateItem(xpc);
		String linkRoleTypeURI = "http://www.xbrl.org/2003/role/link";
		if (ilinkRT != null) {
			String sLinkRT = ilinkRT.getStringValue();
			if (!sLinkRT.isEmpty()) {
				linkRoleTypeURI = sLinkRT;
			}
		}
		// The DTS lookup returns a list. An empty list skips the whole traversal, so the result is
		// then an empty sequence.
		List<XBRLRoleType> linkRoleTypePresentation = dts.getRoleType(linkRoleTypeURI);

		Item iarcRT = argument[2].evaluateItem(xpc);
		String arcRoleTypeURI = "http://www.xbrl.org/2003/arcrole/fact-footnote";
		if (iarcRT != null) {
			String sArcRT = iarcRT.getStringValue();
			if (!sArcRT.isEmpty()) {
				arcRoleTypeURI = sArcRT;
			}
		}
		List<XBRLArcroleType> arcRoleTypesPresentation = dts.getArcroleType(arcRoleTypeURI);

		Item iroleTypeList = argument[3].evaluateItem(xpc);
		String roleTypeListURI = "http://www.xbrl.org/2003/role/footnote";
		if (iroleTypeList != null) {
			String sRoleType = iroleTypeList.getStringValue();
			if (!sRoleType.isEmpty()) {
				roleTypeListURI = sRoleType;
			}
		}
		List<XBRLRoleType> roleTypesList = dts.getRoleType(roleTypeListURI);
		
		Item ilang = argument[4].evaluateItem(xpc);
		// With no language argument, the JVM default locale's language is used. Both sides of
		// every comparison are lowercased, so the match ignores case.
		String lang = (ilang == null ? Locale.getDefault().getLanguage() : ilang.getStringValue()).toLowerCase();
		String baseLang = lang;
		// The base language is the part before the first '-': "en-US" gives lang "en-us" and
		// baseLang "en". Because the test is lind > 0, a string starting with '-' keeps its full
		// value.
		int lind = baseLang.indexOf('-');
		if (lind > 0) baseLang = baseLang.substring(0, lind);
		// Holds the first resource, across all link roles and arcroles, whose language starts with
		// baseLang. It is used only when no exact match is found.
		StringValue genericFootnote = null;
		
		if (!linkRoleTypePresentation.isEmpty()) {
			for (XBRLRoleType lrt : linkRoleTypePresentation) {

				// Each link role type selects its own footnote linkbase, and relationships are
				// searched only inside that base.
				DTSBase fnLinkbase = dts.getBase(FootnoteLinkbase.lbType, lrt);
				if (!arcRoleTypesPresentation.isEmpty()) {
					for (XBRLArcroleType art : arcRoleTypesPresentation) {
						Iterator<?> rels = GeneralIterable.asIterator(factOrMeasureFragment.getFromRelationships(art, fnLinkbase)).iterator();
						while (rels.hasNext()) {
							XBRLRelationship rel = (XBRLRelationship) rels.next();
							XMLFragment related = rel.getTo();
							// Relationship targets that are not resources carry no footnote text
							// and are skipped.
							if (related instanceof XBRLResource) {
								XBRLResource fnRelResource = (XBRLResource) related;
								XBRLRoleType relResRole = fnRelResource.getRoleType();
								// A resource with no role is compared as if it had the standard
								// footnote role.
								if (relResRole == null) relResRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/footnote");
								for(XBRLRoleType rtConstraint : roleTypesList) {
									if (rtConstraint.equals(relResRole)) {
										String fnLang = fnRelResource.getLang();
										if (fnLang == null) fnLang = Locale.getDefault().getLanguage();
										fnLang = fnLang.toLowerCase();
										// For a request of "en-US", a resource tagged "en-us" is
										// added here. A resource tagged "EN-GB" is not added, but
										// it can still become the fallback on the next test.
										if (fnLang.equals(lang)) {
											footnotesList.add(new StringValue(fnRelResource.getStringValue()));
										}
										// An exact match also passes this prefix test, so the
										// fallback can be the same text as an exact result. Only
										// the first qualifying resource is kept.
										if (fnLang.startsWith(baseLang) && genericFootnote == null) {
											genericFootnote = new StringValue(fnRelResource.getStringValue());
										}
									}
								}
							}
						}
						
						
					}
				}

			}
		}
		// The result is every exact-language match, or else the single fallback, or else an empty
		// sequence.
		if (footnotesList.isEmpty() && genericFootnote != null) footnotesList.add(genericFootnote);
		return new ListIterator(footnotesList);
	}

	
	
	
	@Override
	public void checkArguments(ExpressionVisitor visitor) throws XPathException {
		// The guard makes repeated calls cheap once the five slots have been filled.
		if (argumentsResolved) return;
		// The argument count is checked against the function details only when a visitor is
		// supplied.
		if (visitor != null) checkArgumentCount(this.getDetails().minArguments, this.getDetails().maxArguments);
		if (incomingArguments != null) {
			this.argument = new Expression[5];
			this.argument[0] = incomingArguments[0];
			switch (incomingArguments.length) {
			// With two arguments, the second one supplied is the language, so it moves to slot 4.
			// Slots 1 to 3 receive the same default URIs that iterate uses.
			case 2:
				Container container = this.getContainer();
				this.argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
				this.argument[2] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/arcrole/fact-footnote"), container);
				this.argument[3] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/footnote"), container);
				this.argument[4] = incomingArguments[1];
				this.argumentsResolved = true;
				break;
			case 3:
			case 4:
				// Partial URI lists cannot be mapped to slots, so 3 or 4 arguments are rejected
				// outright.
				throw new XPathException("Incorrect number of arguments to xfi:fact-footnotes function call. Only 2 or 5 arguments are allowed!");
			case 5:
				this.argument[1] = incomingArguments[1];
				this.argument[2] = incomingArguments[2];
				this.argument[3] = incomingArguments[3];
				this.argument[4] = incomingArguments[4];
				this.argumentsResolved = true;
				break;
			// Any other count leaves argumentsResolved false, so the per-slot checks below are
			// skipped.
			default:
				break;
			}
			if (this.argumentsResolved) {
				for (int i=0; i<this.argument.length; i++) checkArgument(i, visitor);
			}
		}
	}
}
