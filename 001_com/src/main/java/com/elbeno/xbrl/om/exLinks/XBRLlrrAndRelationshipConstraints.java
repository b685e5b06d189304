/*
 * Holds validation rules for XBRL relationships in two lookup tables, one keyed by arcrole URI and
 * one by extended-link QName, and runs them against a single relationship. validateRelationship
 * looks up one constraint set in each table and passes each to applyConstraints, arcrole first.
 * Each set runs its from-anchor validators on the relationship source and then its to-anchor
 * validators on the target. Each of those chains stops once a validator has reported something,
 * and the extra validators run only while the shared report is still empty. The tables are created
 * on the first add; clear drops them together with the container, after which getContainer returns
 * null.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;

import java.util.HashMap;

import javax.xml.namespace.QName;

public class XBRLlrrAndRelationshipConstraints {

	/**
	 * Extra check that runs after the anchor checks, and only while the whole report built for the
	 * relationship has no content.
	 */
	public static interface ExtraRelationshipValidationInterface {
		public XBRLValidationReport extraValidateRelationship(XBRLExtendedLink exLink, XBRLRelationship r);
	}
	
	/**
	 * Check on one end of a relationship: applyConstraints passes rel.getFrom() for validators in
	 * validationFrom and rel.getTo() for those in validationTo.
	 */
	public static interface ValidateRelationshipAnchor {
		public XBRLValidationReport anchorValidateRelationship (XBRLExtendedLink exLink, XBRLRelationship r, XMLFragment fragment);
	}
	
	public static abstract class ConstraintsBase {
		protected String processor; /* Class name of the processor for thic case */
		/**
		 * These arrays start null and may also hold null entries; applyConstraints skips both
		 * cases, so an unset array simply means no checks of that kind.
		 */
		protected ExtraRelationshipValidationInterface extraValidationInstance[] = null;
		protected ValidateRelationshipAnchor         validationFrom[] = null;
		protected ValidateRelationshipAnchor         validationTo[] = null;
		
		public ConstraintsBase (String processor) {
			this.processor = processor;
		}
	}
	
	public static abstract class RelationshipConstraints extends ConstraintsBase {

		/**
		 * The class name of the common ancestor for the relationship (similar to the
		 * xlink::from in some way)
		 * @return
		 */
		public abstract Class <? extends XMLFragment> getSourceSuperClass();

		/**
		 * The class name of the common ancestor for the relationship (similar to the
		 * xlink::to in some way)
		 * @return
		 */
		public abstract Class <? extends XMLFragment> getTargetSuperClass();

		public RelationshipConstraints(String processor) {
			super(processor);
		}

	}
	
	public static abstract class ExtendedLinkConstraints extends ConstraintsBase {

		public ExtendedLinkConstraints(String processor) {
			super(processor);
		}

	}
	
	/**
	 * Both tables stay null until the first add call, so every reader checks for null before using
	 * them.
	 */
	private HashMap <String,RelationshipConstraints> arcRoleConstraints = null;
	private HashMap <QName                         ,ExtendedLinkConstraints> linkbaseConstraints = null;
	private DTSContainer dts;
	
	public XBRLlrrAndRelationshipConstraints (DTSContainer dts) {
		this.dts = dts;
	}
	
	public void clear () {
		if (arcRoleConstraints != null) {
			arcRoleConstraints.clear();
			arcRoleConstraints = null;
		}
		if (linkbaseConstraints !=null) {
			linkbaseConstraints.clear();
			linkbaseConstraints = null;
		}
		dts = null;
	}
	
	public DTSContainer getContainer () {
		return dts;
	}

	/**
	 * HashMap.put replaces any constraints registered earlier for the same arcrole URI.
	 */
	public void addArcroleConstraints (String arcroleURI, RelationshipConstraints contraints) {
		if (arcRoleConstraints == null)
			arcRoleConstraints = new HashMap<String,RelationshipConstraints>();
		
		arcRoleConstraints.put (arcroleURI, contraints);
	}
	
	public void addExtendedLinkConstraints (QName linkbaseType, ExtendedLinkConstraints contraints) {
		if (linkbaseConstraints == null)
			linkbaseConstraints = new HashMap<QName,ExtendedLinkConstraints> ();
		linkbaseConstraints.put (linkbaseType, contraints);
	}
	
	/**
	 * Each call builds a fresh report, so findings never carry over between relationships.
	 */
	public XBRLValidationReport validateRelationship (XBRLExtendedLink exLink, XBRLRelationship rel) {
		XBRLValidationReport report = new XBRLValidationReport(getContainer());
		
		// The arcrole set is applied before the linkbase set and writes into the same report, so
		// any arcrole finding stops the linkbase set's extra validators from running.
		if (arcRoleConstraints != null)
			applyConstraints (arcRoleConstraints.get(rel.getArcroleType().getRoleAndArcroleURI()), report, exLink, rel);
		
		if (linkbaseConstraints != null)
			applyConstraints (linkbaseConstraints.get(exLink.getLinkbaseType()), report, exLink, rel);
		
		return report;
	}
	
	private void applyConstraints(ConstraintsBase constr, XBRLValidationReport report, XBRLExtendedLink exLink, XBRLRelationship rel) {
		XBRLValidationReport srcReport;
		
		if (constr != null) {
			
			srcReport = new XBRLValidationReport(getContainer());
			// A from-validator runs only while srcReport is empty. For example, with three
			// validators where the second reports an error, the third is skipped.
			if (constr.validationFrom != null)
				for (ValidateRelationshipAnchor validate : constr.validationFrom)
					if (validate != null && srcReport.isEmpty())
						srcReport.merge(validate.anchorValidateRelationship(exLink, rel, rel.getFrom()));
			
			// The from findings go into their own report so they do not stop the to chain, which
			// starts again from an empty srcReport.
			report.merge(srcReport);
			
			srcReport = new XBRLValidationReport(getContainer());
			if (constr.validationTo != null)
				for (ValidateRelationshipAnchor validate : constr.validationTo)
					if (validate != null && srcReport.isEmpty())
						srcReport.merge(validate.anchorValidateRelationship(exLink, rel, rel.getTo()));
			
			report.merge (srcReport);
			
			// This tests the combined report, not srcReport, so a finding on either anchor, or one
			// from a constraint set applied earlier in the same call, skips every extra validator.
			if (report.isEmpty() && constr.extraValidationInstance != null)
				for (ExtraRelationshipValidationInterface extra : constr.extraValidationInstance)
					if (extra != null && report.isEmpty())
						report.merge(extra.extraValidateRelationship(exLink, rel));
		}
		
	}

	/**
	 * Returns null when nothing is registered for the arcrole, including before the first
	 * addArcroleConstraints call.
	 */
	public RelationshipConstraints getRelationshipConstraints(String arcrole) {
		return arcRoleConstraints == null ? null : arcRoleConstraints.get(arcrole);
	}

	public ExtendedLinkConstraints getExtendedLinkConstraints(QName linkbase) {
		return linkbaseConstraints == null ? null : linkbaseConstraints.get(linkbase);
	}
}
