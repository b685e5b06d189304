/*
 * Selects facts by the balance of their concept. At construction it builds an XPath term from the
 * balance attribute, and compile failures are only logged.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.LogUtils;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.Level;

public class XBRLConceptBalanceFilter extends XBRLConceptFilterAbstract {
	private static final long serialVersionUID = 7924367857063054103L;
	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/concept","conceptBalance","cf");

	public XBRLConceptBalanceFilter(XBRLFormulaProcessor system, XBRLResource xbrlResource) {
		super(system, xbrlResource);
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (LogUtils.isEnabledFor(system.getContainer().log, Level.WARN)) system.getContainer().log.warn("Compilation problems on filter: "+e.getMessage());
		}
	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> variables) {
		StringBuilder term=new StringBuilder();
		// The attribute text is spliced into the XPath as it stands, inside quotes.
		String balance = getAttributeValue(new QName("balance"));
		// "none" matches concepts whose balance is the empty string. Any other value, for example
		// "debit", must equal the concept's balance exactly.
		term.append("if ('"+balance+"' eq 'none') then (_rs__xfi:concept-balance(_rs__fn:node-name(.)) eq '') else (_rs__xfi:concept-balance(_rs__fn:node-name(.)) eq '"+balance+"')");
		xpathTerm=term.toString();
		return true;
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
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
