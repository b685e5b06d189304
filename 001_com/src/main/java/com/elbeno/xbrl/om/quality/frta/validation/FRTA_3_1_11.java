package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.lrr.LrrRegistry;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

/**
<pre>
<b>FRTA-3.1.11.</b> The role URI in a roleType element must be an LRR approved role or begin with the same scheme and authority parts as the target namespace where it appears.
 	<b>ANALYSIS</b>
This limits the potential for accidental merging of independently created networks of relationships.  Only the scheme and authority [RFC2396] must be the same, not the entire path.  When the URI is a URN [RFC2141], this rule is interpreted to mean that the NID must be the same.  
</pre> 
 */
public class FRTA_3_1_11 extends FRTA_rule {
	public static class FRTA_3_1_11_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * Role type declaration of role %1$s is not in the LRR and does not match the namespace declaration %2$s of the schema %3$s where it is defined.
		 */
		public static final String FRTACode_3_1_11 = "Role type declaration of role %1$s is not in the LRR and does not match the namespace declaration %2$s of the schema %3$s where it is defined.";
		
		private XBRLRoleType role;

		public FRTA_3_1_11_Inconsistency(XBRLRoleType role, QualityCheck<QualityProcessor> c) {
			super(String.format(FRTACode_3_1_11, role.getRoleAndArcroleURI(), role.getParentDocument().getTargetNamespace(), role.getContainer().getRelativeURI(role.getContainerDocumentURI()).toString()), c);
			this.role = role;
		}

		public XBRLRoleType getRole() {
			return role;
		}
	}

	@Override
	public String getRuleCode() {
		return "3.1.11";
	}

	@Override
	public String getRuleName() {
		return "The role URI in a roleType element must be an LRR approved role or begin with the same scheme and authority parts as the target namespace of the taxonomy schema where it appears.";
	}

	@Override
	public String getRuleDescription() {
		return "This limits the potential for accidental merging of independently created networks of relationships.  Only the scheme and authority [RFC2396] must be the same, not the entire path.  When the URI is a URN [RFC2141], this rule is interpreted to mean that the NID must be the same.";
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor qp) {
		DTSContainer container = qp.getContainer();
		
		XBRLValidationReport out = new XBRLValidationReport(container);
		
		for (Iterator<XBRLRoleType> it = container.getRoleTypes() ; it.hasNext() ; ) {
			XBRLRoleType role = it.next();
			
			// Static and virtual role types are not checked against this rule.
			if (role.isStatic() || role.isVirtual()) continue;
			
			// An LRR-approved role is accepted whatever its URI, so the scheme and authority
			// comparison runs only for roles outside the LRR.
			if(LrrRegistry.getModel(role.getRoleAndArcroleURI()) != null) continue;
			
			validateRoleUri(role, out);
		}
		
		return out;
	}

	private void validateRoleUri(XBRLRoleType role, XBRLValidationReport out) {
		String namespace = role.getParentDocument().getTargetNamespace();
		
		// A schema whose namespace maps to a static URI is exempt, and none of its roles are
		// reported.
		if (XBRL.getStaticURIforNamespace(namespace) != null) return;
		
		try {
			URI tns = new URI(namespace);
			String rur = role.getRoleAndArcroleURI();
			URI rurUri = new URI(rur);
			
			String scheme = rurUri.getScheme();
			
			// The schemes are compared first. On a mismatch the role is reported once and the NID
			// or authority is not compared.
			if (!TextTools.equalsNullSafe(scheme, tns.getScheme())) {
				out.addInconsistency(new FRTA_3_1_11_Inconsistency(role, this));
				return;
			}
			
			// For URNs only the namespace identifier must agree, and the rest of the URN is
			// ignored.
			if ("urn".equals(scheme)) {
				String ruNid = URITools.getNID(rurUri);
				String tnsNid = URITools.getNID(tns);
				
				if (!TextTools.equalsNullSafe(ruNid, tnsNid)) {
					out.addInconsistency(new FRTA_3_1_11_Inconsistency(role, this));
				}
				
			} else {
				// The raw authority includes any user info and port and is compared undecoded. The
				// same host with a different port therefore counts as a mismatch. For opaque URIs
				// getRawAuthority returns null on both sides.
				String puri = rurUri.getRawAuthority();
				String rawAuthority = tns.getRawAuthority();
	
				if (!TextTools.equalsNullSafe(puri, rawAuthority)) {
					out.addInconsistency(new FRTA_3_1_11_Inconsistency(role, this));
				}
			}
		} catch (URISyntaxException e) {}  // Malformed URIs are not reported by this rule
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

}
