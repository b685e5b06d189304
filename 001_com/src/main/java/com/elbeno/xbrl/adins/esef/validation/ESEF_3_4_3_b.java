/*
 * Checks each dimension declared in the extension taxonomies against the ESMA defaults role. When
 * that role is used in the DTS, validate takes its definition base and examines each extension
 * dimension whose dimension type is 1. It reports one error if the dimensional processor knows no
 * default for the dimension, and another if the dimension item has no dimension-default
 * relationship in that base, so one dimension can get two errors. If the XBRLDimensions processor
 * is missing or the defaults role is unused, the report stays empty.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import java.util.Collection;
import java.util.Iterator;

public class ESEF_3_4_3_b extends ESEFRule {

	public static final String RULE_CODE="G3.4.3 (2)";
	
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Dimensions defined in the extension taxonomy must declare a default value";
	}

	@Override
	public String getRuleDescription() {
		return "Each dimension in an issuer specific extension taxonomy MUST be assigned to a default member in the ELR with role URI http://www.esma.europa.eu/xbrl/esef/role/ifrs-dim_role-990000 defined in esef_cor.xsd schema file";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer dtsContainer = processor.getContainer();
		XBRLValidationReport report = new XBRLValidationReport(dtsContainer);
		XDTProcessor xdtProcessor = (XDTProcessor) dtsContainer.getProcessor("XBRLDimensions");
		if (xdtProcessor == null)
			return report;
		// When the defaults role is absent nothing is reported, even for extension dimensions that
		// lack a default.
		if (dtsContainer.isRoleTypeUsed(processor.getEsmaDefaultsRole())) {
			int rolecode = dtsContainer.getRoleCode(processor.getEsmaDefaultsRole());
			DTSBase base = dtsContainer.getBase(DefinitionLinkbase.lbType, rolecode);
			Collection<XMLElementDefinition> extensionDimensions = processor.getExtensionDimensions();
			for (XMLElementDefinition el:extensionDimensions) {
				XDTDimension dimension = xdtProcessor.getDimension(el.getQName());
				XBRLItem dim = dimension.getItem();
				// Dimensions of any other type are skipped by both checks.
				if (dimension.getDimensionType()==1) {
					// This test looks at the default resolved by the dimensional processor,
					// whatever role it was declared under.
					if (dimension.getDefault()==null) {
						report.addInconsistency(new ESEF_3_4_3_b_Error(dim,String.format("Dimension %1$s MUST contain a default member", dim.getFriendlyName()),this));
					}
					// This check counts only dimension-default arcs from the dimension inside the
					// defaults role's base. A default declared under another role therefore passes
					// the first check but fails this one.
					Iterator<XBRLRelationship> dimension_default = dim.getFromRelationships(xdtProcessor.getArcroleTypeDimensionDefault(),base);
					if (!dimension_default.hasNext()) {
						report.addInconsistency(new ESEF_3_4_3_b_Error(dim,String.format("Dimension %1$s contains a default member not defined in the '%2$s' role",dim.getFriendlyName(),base.getRole().getRoleAndArcroleURI()),this));
					}
				}
			}
		}
		return report;
	}
	
	public static class ESEF_3_4_3_b_Error extends ESEFValidationInconsistency {
		/**
		 * The caller builds the message, so both failure cases share this one error code.
		 */
		public ESEF_3_4_3_b_Error(XBRLItem dim,String message,ESEF_3_4_3_b rule) {
			super(ESEFErrorMessage.extensionTaxonomyDimensionNotAssignedDefaultMemberInDedicatedPlaceholder,message,rule);
		}
	}
	

}
