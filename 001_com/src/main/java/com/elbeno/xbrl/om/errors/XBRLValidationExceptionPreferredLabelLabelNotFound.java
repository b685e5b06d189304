package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

import java.util.EnumMap;

/**
 * Raised when the target of a relationship has no label with the relationship's preferred label role.
 * The relationship and the label role are added to the validation report data.
 */
public class XBRLValidationExceptionPreferredLabelLabelNotFound extends XBRLValidationException {

	private static final long 	serialVersionUID 	= 8101892502472447262L;
	/**
	 * The relationship and label role are kept so that getValidationReportData can report them as
	 * structured values as well as in the message.
	 */
	private XBRLRelationship 	rel;
	private String 		labelRole;
	
	public XBRLValidationExceptionPreferredLabelLabelNotFound(XBRLRelationship r, String labelRole) {
		super(553,
				String.format(Messages.getString("XBRLValidationExceptionPreferredLabelLabelNotFound"),
						r.getFriendlyName(),
						r.getTo().getFriendlyName(),
						labelRole
						)
				);
		
		this.rel = r;
		this.labelRole = labelRole;
	}
	
	/**
	 * The map from super is extended rather than replaced. A LABELROLE value set by super is
	 * overwritten.
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> v = super.getValidationReportData();
		XBRLValidationReportTools.addRelationshipInfo(rel, v);
		v.put(XBRLValidationErrorReport.ErrorValueKey.LABELROLE, labelRole);
		return v;
	}

}
