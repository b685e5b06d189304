/*
 * Builds an aspect cover filter from its resource and reports which aspects and dimensions it
 * covers, without restricting any fact. The constructor first runs readResource, which fills
 * fixedAspects from acf:aspect tokens and fills the include and exclude dimension sets, and then
 * compiles the filter. Compiling sets the XPath term to true(). getRelatedAspect and
 * processFilters apply fixedAspects to a caller's covered-aspect set, and processFilters also
 * checks for conflicts with other aspect cover filters. isCoveringDimension and
 * addInclude/ExcludeDimensions read the two dimension sets, and any expression entries are
 * evaluated against the processor each time they are read.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFilterUse;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlacfeInconsistentAspectCoverFilters;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.Level;

public class XBRLAspectCoverFilter extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = 3864771124681842063L;
	public static final QName resourceName=new QName("http://xbrl.org/2010/filter/aspect-cover","aspectCover","acf");
	/**
	 * Stays null until compileFilter(Collection) runs and is "true()" afterwards, so getXPathTerm
	 * returns null on an uncompiled filter.
	 */
	private String xpathTerm=null;

	public static final QName aspect=new QName("http://xbrl.org/2010/filter/aspect-cover","aspect","acf");
	public static final QName dimension=new QName("http://xbrl.org/2010/filter/aspect-cover","dimension","acf");
	public static final QName excludeDimension=new QName("http://xbrl.org/2010/filter/aspect-cover","excludeDimension","acf");
	public static final QName qname=new QName("http://xbrl.org/2010/filter/aspect-cover","qname","acf");
	public static final QName qnameExpression=new QName("http://xbrl.org/2010/filter/aspect-cover","qnameExpression","acf");

	/**
	 * The whole string is compared case-insensitively against each single token, so at most one
	 * branch matches. "all" adds every member of Aspects.ANY, and null or unrecognised text gives
	 * an empty set.
	 */
	public static Set<Aspect> parseAspect(String commaSeparatedAspect) {
		HashSet<Aspect> aspectList = new HashSet<Aspect>();
		if ("all".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.addAll(Aspects.ANY);
		}
		if ("concept".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.CONCEPT);
		}
		if ("entity-identifier".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.ENTITYIDENTIFIER);
		}
		if ("location".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.LOCATION);
		}
		if ("period".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.PERIOD);
		}
		if ("unit".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.UNIT);
		}
		if ("complete-segment".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.COMPLETESEGMENT);
		}
		if ("complete-scenario".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.COMPLETESCENARIO);
		}
		if ("non-XDT-segment".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.NONXDTSEGMENT);
		}
		if ("non-XDT-scenario".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.NONXDTSCENARIO);
		}
		if ("dimensions".equalsIgnoreCase(commaSeparatedAspect)) {
			aspectList.add(Aspects.DIMENSION);
		}
		return aspectList;
	}
	/**
	 * Gives "all" when the set holds every member of Aspects.ANY. Otherwise it names a token only
	 * for a one-element set, so {PERIOD} gives "period", while an empty set or {PERIOD, UNIT}
	 * (unless that is all of ANY) gives null.
	 */
	public static String aspectToString(Set<Aspect> filterAspect) {
		if(filterAspect.containsAll(Aspects.ANY)){
			return "all";
		} else if(filterAspect.contains(Aspects.COMPLETESCENARIO) && filterAspect.size()==1){
			return "complete-scenario";
		} else if(filterAspect.contains(Aspects.COMPLETESEGMENT) && filterAspect.size()==1){
			return "complete-segment";
		} else if(filterAspect.contains(Aspects.CONCEPT) && filterAspect.size()==1){
			return "concept";
		} else if(filterAspect.contains(Aspects.DIMENSION) && filterAspect.size()==1){
			return "dimensions";
		} else if(filterAspect.contains(Aspects.ENTITYIDENTIFIER) && filterAspect.size()==1){
			return "entity-identifier";
		} else if(filterAspect.contains(Aspects.LOCATION) && filterAspect.size()==1){
			return "location";
		} else if(filterAspect.contains(Aspects.NONXDTSCENARIO) && filterAspect.size()==1){
			return "non-XDT-scenario";
		} else if(filterAspect.contains(Aspects.NONXDTSEGMENT) && filterAspect.size()==1){
			return "non-XDT-segment";
		} else if(filterAspect.contains(Aspects.PERIOD) && filterAspect.size()==1){
			return "period";
		} else if(filterAspect.contains(Aspects.UNIT) && filterAspect.size()==1){
			return "unit";
		}
		return null;
	}

	/**
	 * readResource must run before compileFilter so the sets are filled. A compile exception is
	 * only logged at WARN, and construction still completes.
	 */
	public XBRLAspectCoverFilter(XBRLFormulaProcessor system, XBRLResource xbrlResource) {
		super(system, xbrlResource);
		readResource();
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (LogUtils.isEnabledFor(system.getContainer().log, Level.WARN)) system.getContainer().log.warn("Compilation problems on filter: "+e.getMessage());
		}
	}

	/**
	 * Returned as the same object by getRelatedAspect, not a copy. DIMENSION is added whenever any
	 * dimension or excludeDimension element appears, even if no acf:aspect names it.
	 */
	private HashSet<Aspect> fixedAspects=new HashSet<Aspect>();

	/**
	 * Each entry holds either a fixed QName or expression text, and the expression is evaluated
	 * again at every lookup.
	 */
	private HashSet<VariableDimensionOrExpression> dimensions=new HashSet<VariableDimensionOrExpression>();
	private HashSet<VariableDimensionOrExpression> excludedDimensions=new HashSet<VariableDimensionOrExpression>();

	/**
	 * Child elements other than aspect, dimension and excludeDimension are ignored. Aspect text is
	 * trimmed so that surrounding whitespace does not stop a token match.
	 */
	private void readResource(){
		for(XMLFragment xfrag:GeneralIterable.asIterator(getElements())){
			QName qname = xfrag.getNodeName();
			if(aspect.equals(qname)){
				fixedAspects.addAll(parseAspect(xfrag.getStringValue().trim()));
			} else if(dimension.equals(qname)){
				addVariableOrExpression(dimensions, xfrag.getNthElement(0));
				fixedAspects.add(Aspects.DIMENSION);
			} else if(excludeDimension.equals(qname)){
				addVariableOrExpression(excludedDimensions, xfrag.getNthElement(0));
				fixedAspects.add(Aspects.DIMENSION);
			}
		}
	}

	/**
	 * Only the first child element is examined. A qname child keeps its typed QName value, a
	 * qnameExpression child keeps its raw text, and any other child adds nothing.
	 */
	private void addVariableOrExpression(HashSet<VariableDimensionOrExpression> elements, XMLFragment xfrag) {
		QName qname = xfrag.getNodeName();
		if(XBRLAspectCoverFilter.qname.equals(qname)){
			VariableDimensionOrExpression coverType = new VariableDimensionOrExpression();
			coverType.iKind=VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME;
			coverType.qMem=(QNameValue) xfrag.getValue().getUnderlyingValue();
			elements.add(coverType);
		} else if (qnameExpression.equals(qname)){
			VariableDimensionOrExpression coverType = new VariableDimensionOrExpression();
			coverType.iKind=VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION;
			coverType.expression=xfrag.getStringValue();
			elements.add(coverType);
		}
	}

	// Aspect cover filters do not restrict facts
	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> variables) {
		// Every fact passes this term, and the variables argument is ignored.
		xpathTerm="true()";
		return true;
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> variables)
			throws XFValidationException {
		return xpathTerm;
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return fixedAspectsToInt();
	}

	@Override
	public void collectVariables(Collection<QName> variables, Collection<net.sf.saxon.s9api.QName> booleanVars) {
	}

	/**
	 * The weight comes from the processor's filter order, looked up by this class.
	 */
	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
	}

	private Set<Aspect> fixedAspectsToInt() {
		return fixedAspects;
	}

	/**
	 * The filters are walked in order, and only aspect cover filters are acted on; their cover
	 * flag decides between adding to and removing from set.
	 */
	public void processFilters(Set<Aspect> set, Collection<XBRLFilterUse> filters, boolean recomputeNow) throws XFValidationException {
		boolean first=true;
		boolean self=false;
		for (XBRLFilterUse filterUse:filters) {
			XBRLFormulaFilter filter = filterUse.getFilter();
			if (filter instanceof XBRLAspectCoverFilter) {
				// self becomes true only when this filter is the first aspect cover filter in the
				// list, because first is cleared after that first one.
				if (first && filter==this) self=true;
				// Example: this covers {PERIOD}, and a later filter whose use has isCover()
				// different from recomputeNow covers {PERIOD, UNIT}; they share PERIOD, so the
				// inconsistency exception is thrown.
				if (self && filter!=this && recomputeNow != filterUse.isCover()) {
					Set<Aspect> n=new HashSet<Aspect>(fixedAspects);
					n.retainAll(((XBRLAspectCoverFilter)filter).fixedAspects);
					Set<Aspect> o=new HashSet<Aspect>(((XBRLAspectCoverFilter)filter).fixedAspects);
					o.retainAll(fixedAspects);
					if (!n.isEmpty() || !o.isEmpty()) {
						throw new XFxbrlacfeInconsistentAspectCoverFilters(this, (XBRLAspectCoverFilter) filter);
					}
				}
				first=false;
				for (Aspect aspect: fixedAspects) {
					if (filterUse.isCover()) {
						set.add(aspect);
					} else {
						set.remove(aspect);
					}
				}
			}
		}
	}

	/**
	 * A QName listed in both sets gives false in either mode. In cover mode a QName that is only
	 * included gives true, and in non-cover mode a QName that is only excluded gives true.
	 */
	public boolean isCoveringDimension(QName qName, boolean isCover) {
		if (isCover) {
			return isIncluded(qName) && !isExcluded(qName);
		} else {
			return isExcluded(qName) && !isIncluded(qName);
		}
	}

	/**
	 * This is a linear scan. An expression whose result is not a QNameValue fails with a
	 * ClassCastException in evaluateExpression.
	 */
	private boolean isExcluded(QName qName) {
		for (VariableDimensionOrExpression coverType:excludedDimensions) {
			if (coverType.iKind==VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) {
				if (XMLTools.javaxQName(coverType.qMem).equals(qName)) return true;
			} else if (coverType.iKind==VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION) {
				QName evaluated=evaluateExpression(coverType);
				if (evaluated.equals(qName)) return true;
			}
		}
		return false;
	}

	/**
	 * This mirrors isExcluded but reads the included set.
	 */
	private boolean isIncluded(QName qName) {
		for (VariableDimensionOrExpression coverType:dimensions) {
			if (coverType.iKind==VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) {
				if (XMLTools.javaxQName(coverType.qMem).equals(qName)) return true;
			} else if (coverType.iKind==VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION) {
				QName evaluated=evaluateExpression(coverType);
				if (evaluated.equals(qName)) return true;
			}
		}
		return false;
	}

	/**
	 * The expression is evaluated through the processor's XPath helper and unwrapped to a javax
	 * QName.
	 */
	private QName evaluateExpression(VariableDimensionOrExpression item) {
		return XMLTools.javaxQName((QNameValue)getProcessor().getXPathHelper().evaluateList(item.expression).getUnderlyingValue());
	}

	/**
	 * Resolved QNames are added to the caller's set, and the filter's own sets are left unchanged.
	 */
	public void addIncludeDimensions(Set<QName> dims) {
		addToDimensionsList(dims,dimensions);
	}

	public void addExcludeDimensions(Set<QName> dims) {
		addToDimensionsList(dims,excludedDimensions);
	}

	/**
	 * Expression entries are evaluated at call time, so the QNames added can depend on the
	 * processor's state at that moment.
	 */
	private void addToDimensionsList(Set<QName> dims, Collection<VariableDimensionOrExpression> dimSet) {
		for (VariableDimensionOrExpression dimension:dimSet) {
			if (dimension.iKind==VariableDimensionOrExpression.VarTypeEnum.KIND_QNAME) {
				dims.add(XMLTools.javaxQName(dimension.qMem));
			} else if (dimension.iKind==VariableDimensionOrExpression.VarTypeEnum.KIND_EXPRESSION) {
				dims.add(evaluateExpression(dimension));
			}
		}
	}

	/**
	 * Example: included entries x,y and excluded entry z give "Included (x,y) and
	 * DimensionExcluded (z)". Only excluded entries give "Excluded (z)", and no entries give "".
	 */
	public String getAspectsText() {
		StringBuilder sbf=new StringBuilder();
		if (dimensions!=null && !dimensions.isEmpty()) {
			sbf.append("Included (");
			int n=0;
			for (VariableDimensionOrExpression e:dimensions) {
				if (n>0) sbf.append(",");
				sbf.append(e.getAspectsText());
				n++;
			}
			sbf.append(")");
		}
		if (excludedDimensions!=null && !excludedDimensions.isEmpty()) {
			if (sbf.length()>0) sbf.append(" and Dimension");
			sbf.append("Excluded (");
			int n=0;
			for (VariableDimensionOrExpression e:excludedDimensions) {
				if (n>0) sbf.append(",");
				sbf.append(e.getAspectsText());
				n++;
			}
			sbf.append(")");
		}
		return sbf.toString();
	}

	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}

	/**
	 * Returns null because the covered aspects have no distinct values taken from the DTS.
	 */
	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}

}
