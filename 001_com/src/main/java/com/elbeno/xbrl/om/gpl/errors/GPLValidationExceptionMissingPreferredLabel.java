package com.elbeno.xbrl.om.gpl.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * Raised when no label with the preferred label role is linked from the element, or when the
 * arcrole needed to follow the links is not declared.
 */
public class GPLValidationExceptionMissingPreferredLabel extends GPLValidationException {
	private static final long serialVersionUID = 7040381689281299198L;
	private XMLFragment from;
	private String arcrole;
	private String role;

	/**
	 * Constructs a new error GPL error report.<br>The "from" element definition does not have the preferred label established by the arc
	 * that has been created.<br><br>
	 *
	 * @param from the "from" element definition in which the arc has been establised
	 * @param arcrole the arc role in which the new preferred label has been established
	 * @param role the role that declares the new preferred label
	 */
	public GPLValidationExceptionMissingPreferredLabel(XMLFragment from, String arcrole, String role) {
		// Under element-label the source is cast to XBRLResource to get its identifier, so it must
		// be a resource in that case. Other arcroles report the name attribute of the element
		// definition.
		super(new QName(namespace, "missingPreferredLabel", prefix), "http://xbrl.org/arcrole/2008/element-label".equals(arcrole)?String.format(Messages.getString("GPLValidationExceptionMissingPreferredLabelNonstandard"), XBRLResource.getResourceIdentifier((XBRLResource)from), role):String.format(Messages.getString("GPLValidationExceptionMissingPreferredLabelStandard"), from.getAttribute(XMLElementDefinition.name), role));
		this.from = from;
		this.arcrole = arcrole;
		this.role = role;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> theData= super.getValidationReportData();
		// Uses the same resource identifier as the message under element-label, so the report data
		// and the text name the same source.
		if ("http://xbrl.org/arcrole/2008/element-label".equals(arcrole)) theData.put(XBRLValidationErrorReport.ErrorValueKey.FROM_RESOURCE, XBRLResource.getResourceIdentifier((XBRLResource)from));
		else if (from instanceof XMLElementDefinition) theData.put(XBRLValidationErrorReport.ErrorValueKey.FROM_CONCEPT, ((XMLElementDefinition)from).getQName());
		else theData.put(XBRLValidationErrorReport.ErrorValueKey.FROM_CONCEPT, from.toString());
		theData.put(XBRLValidationErrorReport.ErrorValueKey.ARCROLE, arcrole);
		theData.put(XBRLValidationErrorReport.ErrorValueKey.ROLE, role);
		return theData;
	}


}
