/*
 * Compiles a concept period-type filter into an XPath test from its periodType attribute. The test
 * is false for any concept whose substitution groups include xbrli:tuple. Other concepts match
 * when their period type equals the attribute text. The constructor compiles at once and logs an
 * XFValidationException only as a warning.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.LogUtils;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.Level;

/**
 * Concept Period Type Filter. Matches facts whose concept has the given period
 * type.
 */
public class XBRLConceptPeriodTypeFilter extends XBRLConceptFilterAbstract {

	/** XBRL resource name **/
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/concept", "conceptPeriodType", "cf"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final long serialVersionUID = -8330966190435426785L;

	public XBRLConceptPeriodTypeFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor, resource);

		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (LogUtils.isEnabledFor(processor.getContainer().log, Level.WARN)) {
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage()); //$NON-NLS-1$
			}
		}

	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> validationErrors) {
		StringBuilder sb = new StringBuilder();

		// Concepts in the tuple substitution group never match
		String backing = getAttributeValue(new QName("periodType")); //$NON-NLS-1$

		// The general comparison "=" is true if the tuple QName equals any item in the concept's
		// substitution sequence, not only the first one.
		sb.append("if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else "); //$NON-NLS-1$
		// The attribute value is placed inside single quotes as a string literal; for example,
		// periodType="duration" yields "... eq 'duration'".
		sb.append("_rs__xfi:concept-period-type(_rs__fn:node-name(.)) eq '" + backing + "'"); //$NON-NLS-1$ //$NON-NLS-2$

		xpathTerm = sb.toString();

		return true; // Compilation was successful
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}
}
