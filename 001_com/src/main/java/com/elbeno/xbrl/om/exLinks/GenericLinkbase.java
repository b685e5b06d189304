/*
 * Models a generic link (gen:link) and checks each relationship as it is added. Besides the
 * inherited state it holds an optional genLinkRole string. It takes its type from its DTSBase when
 * one is set and declares no standard resource names or roles. validateNewRelationship checks
 * three things: that the arcrole is an absolute URI, that the arcrole type's usedOn list names the
 * arc element, and that element-label and element-reference arcs target generic label and
 * reference resources. When a formula processor is registered, it also checks assertion severity
 * arcs and registers a one-shot container listener that re-checks those severities when a
 * RelationshipEnd event fires.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionElementLabelTargetError;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionElementReferenceTargetError;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFseveAssertionSeveritySourceError;
import com.elbeno.xbrl.om.formula.errors.XFseveAssertionSeverityTargetError;
import com.elbeno.xbrl.om.formula.errors.XFseveMultipleSeveritiesForAssertionError;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.XMLTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

public class GenericLinkbase extends XBRLExtendedLink {

	private static final long serialVersionUID = 4701752259595803537L;
	
	

	public static final QName lbType = new QName("http://xbrl.org/2008/generic","link","gen");

	public static final StructuredQName sqnLbType = new StructuredQName("gen",
			"http://xbrl.org/2008/generic","link");
	
	public static final QName standard_arc = new QName("http://xbrl.org/2008/generic",
			"arc","gen");
	
	public static final String generic_label_role_URI = "http://www.xbrl.org/2008/role/label"; 

	public static final String generic_verbose_label_role_URI = "http://www.xbrl.org/2008/role/verboseLabel";
	
	public static final String generic_terse_label_role_URI = "http://www.xbrl.org/2008/role/terseLabel";
	
	public static final String generic_documentation_label_role_URI = "http://www.xbrl.org/2008/role/documentation";
	
	/**
	 * This arcrole and the next one select the target-name checks in validateNewRelationship.
	 */
	public static final String element_label_arcrole_URI = "http://xbrl.org/arcrole/2008/element-label"; 
	
	public static final String element_reference_arcrole_URI = "http://xbrl.org/arcrole/2008/element-reference"; 
	
	/**
	 * QName equality compares namespace and local part only, so a missing prefix does not affect
	 * the target checks.
	 */
	public static final QName generic_label_resource = new QName("http://xbrl.org/2008/label","label"); 
	
	public static final QName generic_reference_resource = new QName("http://xbrl.org/2008/reference","reference");	

	
	/**
	 * Null until setGenLinkRole is called and reset by clear; the private copy constructors do not
	 * set it, so clones start with null.
	 */
	private String genLinkRole = null;
	
	private GenericLinkbase(DTSContainer container) {
		super(container);
	}

	public GenericLinkbase(XMLFragment linked) {
		super(linked);
		this.replace(linked);
	}

	public GenericLinkbase(XBRLDocument document, DTSBase owner) throws XBRLInconsistentDTSException {
		super(document, owner, lbType);
	}

	public GenericLinkbase(XBRLDocument document, XBRLRoleType owner) {
		super(document, owner, lbType);
	}

	private GenericLinkbase(GenericLinkbase model) {
		super(model);
	}

	private GenericLinkbase(DTSContainer container, GenericLinkbase model) {
		super(container, model);
	}
	
	public String getGenLinkRole() {
		return genLinkRole;
	}

	public void setGenLinkRole(String role) {
		genLinkRole = role;
	}
	


	public QName getStaticLinkbaseType() {
		// Without a DTSBase the fixed gen:link name is used; otherwise the base's linkbase type is
		// returned, which may differ.
		if (getDTSBase() == null) {
			return lbType;
		} else {
			return this.getDTSBase().getLinkbaseType();
		}
	}

	public String getExtendedLinkTypeName() {
		return Messages.getString("GenericLinkbaseTypeName"); 
	}

	
	@Override
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(XBRLCoreProcessor processor) {
		// Validation stops after the first relationship whose report adds an exception.
		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());
		Iterator<XBRLRelationship> j = this.getRelationships();
		while (j.hasNext() && !vr.getExceptions().hasNext()) {
			vr.merge(j.next().validate(processor));
		}
		return vr;
	}

	@Override
	protected XBRLValidationReport validateNewRelationship(XBRLRelationship new_relationship) {
		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());
		XBRLArcroleType at = new_relationship.getArcroleType();
		String arcrole = at.getRoleAndArcroleURI();
		// A relative arcrole such as "arcrole/x" parses but is reported as not absolute. An
		// unparseable one is reported as a wrapped URISyntaxException together with the document
		// URI.
		try {
			URI u = new URI(arcrole);
			if (!u.isAbsolute()) {
				vr.addException( new XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI(arcrole));
			}
		} catch (URISyntaxException e) {
			URI u = null;
			String cd = null; 
			// A null document URI makes toString throw; the catch puts "(null)" into the message
			// instead.
			try {
				cd = new_relationship.getContainerDocumentURI().toString();
			} catch (NullPointerException npe) {
				cd = "(null)";
			}
			vr.addException( new XBRLValidationExceptionEncapsulateURISyntaxException(e, cd, arcrole));
		}
		QName rel_qn = new_relationship.getNodeName();
		Iterator<XBRLUsedOn> i = at.getUsedOn();
		boolean r = false;
		// The scan stops at the first usedOn QName equal to the arc element's name. An empty
		// usedOn list therefore always produces the undeclared-element error.
		while (i.hasNext()&&(!r)) {
			XBRLUsedOn uo = i.next();
			QName used = uo.getQName();
			if (used.equals(rel_qn)) {
				r = true;
			}
		}
		if (!r) {
			URI u = null;
			String cd = null; 
			try {
				cd = new_relationship.getContainerDocumentURI().toString();
			} catch (NullPointerException npe) {
				cd = "(null)";
			}
			vr.addException(new XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement(cd, arcrole, XMLTools.qnameToString2(rel_qn)));
		}
		// At most one of the three branches runs, chosen by exact arcrole match.
		if (element_label_arcrole_URI.equals(arcrole)) {
			XMLFragment target = new_relationship.getTo();
			QName target_qn = target.getNodeName();
			if (!generic_label_resource.equals(target_qn)) {
				URI u = null;
				String cd = null; 
				try {
					cd = new_relationship.getContainerDocumentURI().toString();
				} catch (NullPointerException npe) {
					cd = "(null)";
				}
				vr.addException(new XBRLValidationExceptionElementLabelTargetError(cd));
			}
		} else if (element_reference_arcrole_URI.equals(arcrole)) {
			XMLFragment target = new_relationship.getTo();
			QName target_qn = target.getNodeName();
			if (!generic_reference_resource.equals(target_qn)) {
				URI u = null;
				String cd = null; 
				try {
					cd = new_relationship.getContainerDocumentURI().toString();
				} catch (NullPointerException npe) {
					cd = "(null)";
				}
				vr.addException(new XBRLValidationExceptionElementReferenceTargetError(cd));
			}
		} else if ("http://xbrl.org/arcrole/2016/assertion-unsatisfied-severity".equals(arcrole) && 
				((XBRLFormulaProcessor) getContainer().getProcessor("XBRLFormula") != null) ) {
			XMLFragment source = new_relationship.getFrom();
			// The source must be in the substitution group of either validation:assertion or
			// validation:variableSetAssertion.
			if (!(XMLTools.inSubstitutionGroup(source, new QName("http://xbrl.org/2008/validation","assertion")) || 
					XMLTools.inSubstitutionGroup(source, new QName("http://xbrl.org/2008/validation","variableSetAssertion")))) {
				vr.addException(new XFseveAssertionSeveritySourceError(source));
			}
			XMLFragment target = new_relationship.getTo();
			// The target is tested twice: for the exact severities document base and for one of
			// the OK, Warning or Error names. Each failed test adds its own error.
			if (!"http://www.xbrl.org/2016/severities.xml".equals(target.getBase().toString())) {
				vr.addException(new XFseveAssertionSeverityTargetError(target));
			}
			final QName target_qn = target.getNodeName();
			if (!(target_qn.equals(XBRLAssertionResult.SeverityOK) ||
				target_qn.equals(XBRLAssertionResult.SeverityWarning) ||
				target_qn.equals(XBRLAssertionResult.SeverityError))) {
				vr.addException(new XFseveAssertionSeverityTargetError(target));
			}
			// Each relationship from the source with this arcrole, other than the new one, adds
			// its own error. A source that already has two severity arcs therefore gets two
			// errors.
			Iterator<XBRLRelationship> j = source.getFromRelationships(at);
			while (j.hasNext()) {
				if (j.next() != new_relationship) {
					vr.addException(new XFseveMultipleSeveritiesForAssertionError(source));
				}
			}
			// The listener removes itself on the first RelationshipEnd event, so it runs once. It
			// re-reads all severity arcs from the source and reports any arc whose target name
			// differs from this one. These errors go to the container's report, not to the
			// returned report.
			getContainer().addPropertyChangeListener("RelationshipEnd", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("RelationshipEnd")) {
						getContainer().removePropertyChangeListener("RelationshipEnd", this);
						int arcrole = getContainer().getArcroleCode("http://xbrl.org/arcrole/2016/assertion-unsatisfied-severity");
						Iterator<XBRLRelationship> j = source.getFromRelationships(arcrole);
						while (j.hasNext()) {
							XBRLRelationship xr = j.next();
							if (!xr.getTo().getNodeName().equals(target_qn)) {
								getContainer().getValidationReport().addException(new XFseveMultipleSeveritiesForAssertionError(source));
							}
						}
					} 
				}
            });
		}
		return vr;
	}

	@Override
	public Class<? extends XBRLResource> getResourceClass(NodeInfo node) {
		return XBRLResource.class;
	}

	@Override
	public boolean isStandardExtendedLink() {
		return false;
	}

	@Override
	public Collection<QName> getStandardResourceNodeNames() {
		return new EmptyCollection<QName>();
	}

	@Override
	public Collection<String> getStandardDefinedRolesOnResources() {
		return new EmptyCollection<String>();
	}

	@Override
	public void clear() throws Throwable {
		// The link role is reset before the inherited state is cleared.
		genLinkRole = null;
		super.clear();
	}

	@Override
	public GenericLinkbase clone() {
		// The copy constructor is used, so genLinkRole is not carried over; clone(container) binds
		// the copy to the given container.
		return new GenericLinkbase(this);
	}

	@Override
	public GenericLinkbase clone(DTSContainer container) {
		return new GenericLinkbase(container, this);
	}

}
