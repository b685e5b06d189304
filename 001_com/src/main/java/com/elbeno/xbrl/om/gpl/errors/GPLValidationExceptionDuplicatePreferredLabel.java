package com.elbeno.xbrl.om.gpl.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * Raised when an element has more than one label with the preferred label role under the checked
 * arcrole. Only the first such label is kept.
 */
public class GPLValidationExceptionDuplicatePreferredLabel extends GPLValidationException {
	private static final long serialVersionUID = 7040381689281299198L;
	private XMLFragment from;
	private String arcrole;
	private String role;

	/**
	 * Constructs a new error GPL error report.<br>The "from" element definition has more than one label with the preferred label role.<br><br>
	 *
	 * @param from the "from" element definition that has two preferred labels
	 * @param arcrole the arc role in which the new preferred label has been established
	 * @param role the role that declares the new preferred label
	 */
	public GPLValidationExceptionDuplicatePreferredLabel(XMLFragment from, String arcrole, String role) {
		// The element-label arcrole selects the nonstandard message, which names the source by its
		// toString. Any other arcrole uses the standard message with the name attribute of the
		// element definition.
		super(new QName(namespace, "duplicatePreferredLabel", prefix), "http://xbrl.org/arcrole/2008/element-label".equals(arcrole)?String.format(Messages.getString("GPLValidationExceptionDuplicatePreferredLabelNonstandard"), from.toString(), role):String.format(Messages.getString("GPLValidationExceptionDuplicatePreferredLabelStandard"), from.getAttribute(XMLElementDefinition.name), role));
		this.from = from;
		this.arcrole = arcrole;
		this.role = role;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> theData= super.getValidationReportData();
		// Same split as the message: under element-label the source is reported as a resource
		// string. Otherwise it is reported as a concept, by QName when it is an
		// XMLElementDefinition.
		if ("http://xbrl.org/arcrole/2008/element-label".equals(arcrole)) theData.put(XBRLValidationErrorReport.ErrorValueKey.FROM_RESOURCE, from.toString());
		else if (from instanceof XMLElementDefinition) theData.put(XBRLValidationErrorReport.ErrorValueKey.FROM_CONCEPT, ((XMLElementDefinition)from).getQName());
		else theData.put(XBRLValidationErrorReport.ErrorValueKey.FROM_CONCEPT, from.toString());
		theData.put(XBRLValidationErrorReport.ErrorValueKey.ARCROLE, arcrole);
		theData.put(XBRLValidationErrorReport.ErrorValueKey.ROLE, role);
		return theData;
	}


}
