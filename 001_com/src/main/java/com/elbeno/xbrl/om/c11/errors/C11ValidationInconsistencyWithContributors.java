/*
 * Reports a calculation 1.1 mismatch between a total fact and its weighted contributors within a
 * role, together with the accumulated interval of the contributions. getValidationReportData
 * flattens the role, total, accumulated interval and contributor list into report fields.
 * getLinkableMessage renders an HTML table of the role, the total with its interval, the total's
 * context, one row per contributor, the accumulated value and a link built from the total and that
 * value. getLinkableMessage and getContributorsMessage build C11ValueInterval objects from facts,
 * so they throw when the container has no rounding mode set.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.c11.C11ValueInterval;
import com.elbeno.xbrl.om.errors.FormatValuesHelper;
import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.errors.LinkableErrorMessageHelpers;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyWithContributors;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.TextTools;

import java.util.Collection;
import java.util.EnumMap;

import javax.xml.namespace.QName;

public class C11ValidationInconsistencyWithContributors extends C11ValidationInconsistency  implements LinkableErrorMessage {
	private XBRLRoleType role; 
	private XBRLFactNumeric factTotal;
	
	/**
	 * Printed as the calculated value in the report data and the HTML, and handed to the final
	 * link helper.
	 */
	private C11ValueInterval accumulatedValueInterval;
	private Collection<XBRLInconsistencyWithContributors.Contributor> contributors;

	/**
	 * Stores the references as given; the message text goes through the parent's " C11 : token -
	 * text" formatting.
	 */
	public C11ValidationInconsistencyWithContributors(XBRLRoleType role, XBRLFactNumeric factTotal,
			C11ValueInterval accumulatedValueInterval, 
			C11StaticInfo.C11InconsistencyMessage errorToken,
			String msg,
			Collection<XBRLInconsistencyWithContributors.Contributor> contributors) {
		
		super(errorToken, msg);
		this.role = role;
		this.factTotal = factTotal;
		this.accumulatedValueInterval = accumulatedValueInterval;
		this.contributors = contributors;
	}

	
	public XBRLFactNumeric getFactTotal() { return factTotal;}
	public XBRLRoleType getRole() { return role; }
	
	public Collection<XBRLInconsistencyWithContributors.Contributor> getContributors() {return contributors; }
	public C11ValueInterval getAccumulated() {return accumulatedValueInterval; }
	
	/**
	 * Builds an inline formula and skips blank, dead and nil facts. A weight of 1 joins with " + "
	 * and -1 joins with " - ", or with a leading "-" when it comes first. Any other weight opens
	 * "(w x " with no separator before it and closes with ")". Weights 1 and -1 for A and B give
	 * "A… - B…". Each entry is the concept's friendly name followed by its formatted interval, and
	 * each shown contributor must be a numeric fact because of the cast.
	 */
	protected static String getContributorsMessage(Iterable<XBRLInconsistencyWithContributors.Contributor> contributors) {
		StringBuilder builder = new StringBuilder();
		for (XBRLInconsistencyWithContributors.Contributor auxContributor : contributors) {
			
			XBRLFactItem factToShow = auxContributor.getFact(); 
			
			if (factToShow.isBlank() || factToShow.isDead() || factToShow.isNil()) {
				continue;
			}
						
			boolean compressPlus = auxContributor.getWeight() == 1;
			boolean compressNegative = auxContributor.getWeight() == -1;
			boolean needEndBracket = false;

			if (builder.length() > 0) {
				if (compressPlus) {
					builder.append(" + ");
				} else if (compressNegative) {
					builder.append(" - ");
				} else {
					builder.append("(" + auxContributor.getWeight() + " x ");
					needEndBracket = true;
				}

			} else if (compressNegative) {
				builder.append("-");
			} else if (!compressPlus) {
				builder.append("(" + auxContributor.getWeight() + " x ");
				needEndBracket = true;
			}

			builder.append(factToShow.getElementDefinition().getFriendlyName(16, null));
			builder.append(FormatValuesHelper.format(new C11ValueInterval((XBRLFactNumeric) auxContributor.getFact()), factToShow.getContainer() ));
					
			if (needEndBracket) {
				builder.append(")");
			}
		}
		
		return builder.toString();
	}	
	
	
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
	
		// The total, its context and the accumulated interval are dereferenced unconditionally
		// here, so none of them may be null.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> res = super.getValidationReportData();
		
		XBRLValidationReportTools.addRoleInfo(role, res);
		XBRLValidationReportTools.addFactInfo(factTotal, res);
		res.put(XBRLValidationErrorReport.ErrorValueKey.CALCULATED_VALUE, accumulatedValueInterval.toString());
		res.put(XBRLValidationErrorReport.ErrorValueKey.CONTEXTID1, factTotal.getContext().getId());
		
		// Contributors become comma-separated "id;sign;value" triples with trimmed string values,
		// e.g. "id1;s1;v1,id2;s2;v2". Unlike the HTML, blank, dead and nil facts are not skipped
		// here.
		if(contributors!= null) {
			StringBuilder contr = new StringBuilder();
			
			for (XBRLInconsistencyWithContributors.Contributor con : contributors) {
				
				XBRLFactItem fact = con.getFact();
				if(contr.length()!= 0)
					contr.append(",");
				contr.append(XBRLValidationReportTools.getFactItemId(fact));
				contr.append(';');
				contr.append(XBRLValidationReportTools.getSign(con.getWeight()));
				contr.append(';');
				contr.append(fact.getStringValue().trim());
			}
			res.put(XBRLValidationErrorReport.ErrorValueKey.OTHER_FACTS, contr.toString());
			
		}
		
		return res;
		
	}
	

	@Override
	public String getLinkableMessage(KeysForFactsProvider keysForFactsProvider, LabelsProvider labelsProvider,
			Object... args) {
		
		StringBuilder strBuilder = new StringBuilder();

		// A deleted total, or one without a context, yields only the revalidate message, because
		// the rest of the rendering reads the total's context and container.
		if (getFactTotal().isDeleted()) {
			return Messages.getString("XBRLInconsistencyCalculationMistmatch.revalidate");
		}

		XBRLContext context = getFactTotal().getContext();
		if (context == null) {
			return Messages.getString("XBRLInconsistencyCalculationMistmatch.revalidate");
		}
		
		
		
		// The layout is one outer single-column table whose rows hold nested tables: the total,
		// the context, a heading, one row per contributor, the accumulated value and the link.
		strBuilder.append("<html><head>").append(TextTools.getStyles()).append("</head>");
		strBuilder.append("<body link=\"#000080\" vlink=\"#000080\">");
		strBuilder.append("<p class=\"space\">"); //$NON-NLS-1$
				
		strBuilder.append(String.format(Messages.getString("XBRLInconsistencyCalculationMistmatch.1"), getRole().getFriendlyName(128, labelsProvider))); //$NON-NLS-1$
		strBuilder.append("<br/></p>");

		strBuilder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody>"); //main table
		strBuilder.append("<tr><td>"); // first tr
		{
			strBuilder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody>");
			strBuilder.append("<tr><td align=\"left\">");
			strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.2")); //parent
			strBuilder.append(" ");
			strBuilder.append(LinkableErrorMessageHelpers.getLinkForFact(getFactTotal(), getRole(), keysForFactsProvider, 16, labelsProvider));
			strBuilder.append(" ");
			strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.3")); //equal to
			strBuilder.append("</td>");
			strBuilder.append("<td align=\"right\">");
			// The total is shown as its interval, so its decimals and rounding mode shape the
			// figure set against the accumulated interval below.
			strBuilder.append(FormatValuesHelper.format(new C11ValueInterval(getFactTotal()), context.getContainer()));
			strBuilder.append("</td></tr>");
			strBuilder.append("</tbody></table>");
			
		}
		strBuilder.append("</td></tr>");
		strBuilder.append("<tr><td>");

		{
			strBuilder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody>");

			strBuilder.append("<tr><td>");

			strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.6")); //Context
			strBuilder.append(":<br/>");
			
			strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.7")); //Period
			strBuilder.append(": " + context.getPeriod().getFriendlyName(2, labelsProvider) + "<br/>");

			// Joins the total's concept with its context so that dimensions and the
			// non-dimensional aspects can be listed by scope.
			FContext fctx = new FContext(getFactTotal().getElementDefinition(), context);

			if (!fctx.getDimensions().isEmpty()) {
				strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.8"));// Dimensions
				strBuilder.append(": <br/>");
				for (QName dim : fctx.getDimensions()) {
					strBuilder.append("&nbsp;");
					strBuilder.append(context.getContainer().getConcept(dim).getFriendlyName(16, labelsProvider)); 
					strBuilder.append(": ");
					XMLFragment xabif = fctx.getDimension(dim);

					// An explicit member shows its concept's friendly name and a typed member
					// shows its first child element as text. Anything else leaves only the
					// dimension name and colon.
					if (FContext.isExplicitDimensionContainer(xabif)) {
						QName qm = xabif.getQNameValue();
						strBuilder.append(context.getContainer().getConcept(qm).getFriendlyName(16, labelsProvider)); 
					} else if (FContext.isTypedDimensionContainer(xabif)) {
						strBuilder.append(xabif.getElements().next().toString()); 
					}
					strBuilder.append("<br/>");
				}
			}

			// 4: element scoped non dimensional information
			if (!fctx.getNonDimensionalInformation(4).isEmpty()) { 
				strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.9")); //Other element scoped aspects
				strBuilder.append(":"); 
				for (XMLFragment xabif : fctx.getNonDimensionalInformation(4)) {
					strBuilder.append(xabif.toString());
					strBuilder.append("<br/>");
				}
			}
			

			// 3: context scoped non dimensional information
			if (!fctx.getNonDimensionalInformation(3).isEmpty()) { 
				strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.10")); //Other  scoped aspects
				strBuilder.append(":"); 
				for (XMLFragment xabif : fctx.getNonDimensionalInformation(3)) {
					strBuilder.append(xabif.toString());
					strBuilder.append("<br/>");
				}
			}
			
			strBuilder.append("</td></tr>");
			strBuilder.append("</tbody></table>");

		}		
		strBuilder.append("</td></tr>");
		
		
		strBuilder.append("<tr><td>"); // start a table (children)
		strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.4")); //Children Contributions
		strBuilder.append("</td></tr>");

		// Contributors are listed in collection order and blank, dead and nil facts are left out,
		// as in getContributorsMessage. The rest must be numeric facts for the cast below.
		for (XBRLInconsistencyWithContributors.Contributor contributor : getContributors()) {
			
			XBRLFactItem factToShow = contributor.getFact(); 
			
			if (factToShow.isBlank() || factToShow.isDead() || factToShow.isNil()) {
				continue;
			}
			
			strBuilder.append("<tr><td>");
			strBuilder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody>");
			strBuilder.append("<tr><td align=\"left\">");
			// The sign and the magnitude of the weight are printed separately, so a weight of -2
			// shows a minus sign followed by 2 in parentheses.
			strBuilder.append(contributor.getWeight() >= 0 ? "+": "-");
			strBuilder.append("(");
			strBuilder.append(Math.abs(contributor.getWeight()));
			strBuilder.append(")");
			strBuilder.append(" x ");
			strBuilder.append(LinkableErrorMessageHelpers.getLinkForFact(contributor.getFact(), getRole(), keysForFactsProvider, 16, labelsProvider));
			strBuilder.append("</td>");
			strBuilder.append("<td align=\"right\">");
			strBuilder.append(FormatValuesHelper.format(new C11ValueInterval((XBRLFactNumeric) factToShow), context.getContainer()));
			strBuilder.append("</td></tr>");
			strBuilder.append("</tbody></table>");
			strBuilder.append("</td></tr>");
			
		}

		// End of the children table!
		strBuilder.append("<tr><td>");
		strBuilder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody><tr><td align=\"left\">");
		
		strBuilder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.5")); //Values

		strBuilder.append("</td>");
		strBuilder.append("<td align=\"right\">");
		strBuilder.append(FormatValuesHelper.format(getAccumulated(), context.getContainer())); //Actual
		strBuilder.append("</td></tr></tbody></table></td></tr>");

		strBuilder.append("<tr><td>");
		strBuilder.append("<table border=\"0\" width=\"100%\" cellpassing=\"0\" cellspacing=\"0\"><tbody><tr><td align=\"left\">");
		// The last row holds the link that the helper builds from the total and the accumulated
		// interval; that helper is named for replacing the reported value with the calculated one.
		strBuilder.append(LinkableErrorMessageHelpers.getLinkForFixReplaceReportedValueWithCalculatedValue(getFactTotal(), getAccumulated(), keysForFactsProvider));
		strBuilder.append("</td></tr></tbody></table></td></tr>");
		strBuilder.append("</tbody></table>");
		strBuilder.append("</body></html>");

		return strBuilder.toString();

	}
	
	
}
