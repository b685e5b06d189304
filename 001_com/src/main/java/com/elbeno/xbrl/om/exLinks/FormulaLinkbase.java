/*
 * Models a formula link (formulaLink in the 2007 formula namespace), an extended link type that
 * reports itself as non-standard. It declares formula arcrole URIs and its element name, and it
 * passes construction and cloning through to XBRLExtendedLink. Relationship validation stops at
 * the first relationship whose report contains an exception. New relationships are accepted
 * without any checks, and the link declares no standard resource names or resource roles.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.EmptyCollection;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

public class FormulaLinkbase extends XBRLExtendedLink {

	private static final long serialVersionUID = -6854078819244254860L;



	public static final String variable_formula_arcrole_URI = "http://xbrl.org/int/formula/arcrole/variable-formula"; 

	public static final String fact_concept_acrole_URI = "http://xbrl.org/int/formula/arcrole/fact-conceptVar";

	public static final String variable_binding_arcrole_URI = "http://xbrl.org/int/formula/arcrole/binding";

	public static final String concept_QNameVar_arcrole_URI = "http://xbrl.org/int/formula/arcrole/concept-QNameVar";
	
	/**
	 * No prefix is given; the StructuredQName below uses an empty prefix to match.
	 */
	public static final QName lbType = new QName("http://xbrl.org/2007/formula","formulaLink");

	public static final StructuredQName sqnLbType = new StructuredQName(
			"","http://xbrl.org/2007/formula","formulaLink");

	private FormulaLinkbase(DTSContainer container) {
		super(container);
	}

	public FormulaLinkbase(XMLFragment linked) {
		super(linked);
		this.replace(linked);
	}

	public FormulaLinkbase(XBRLDocument document, DTSBase owner) throws XBRLInconsistentDTSException {
		super(document, owner, lbType);
	}

	public FormulaLinkbase(XBRLDocument document, XBRLRoleType owner) {
		super(document, owner, lbType);
	}
	
	private FormulaLinkbase(FormulaLinkbase model) {
		super(model);
	}

	private FormulaLinkbase(DTSContainer container, FormulaLinkbase model) {
		super(container, model);
	}


	public QName getStaticLinkbaseType() {
		return lbType;
	}
	
	public String getExtendedLinkTypeName() {
		return Messages.getString("FormulaLinkbaseTypeName"); 
	}


	@Override
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(XBRLCoreProcessor processor) {
		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());
		Iterator<XBRLRelationship> j = this.getRelationships();
		while (j.hasNext() && !vr.getExceptions().hasNext()) {
			vr.merge(j.next().validate(processor));
		}
		return vr;
	}

	@Override
	protected XBRLValidationReport validateNewRelationship(XBRLRelationship new_relationship) {
		return new XBRLValidationReport(getContainer());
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
		super.clear();
	}

	@Override
	public FormulaLinkbase clone() {
		return new FormulaLinkbase(this);
	}

	@Override
	public FormulaLinkbase clone(DTSContainer container) {
		return new FormulaLinkbase(container, this);
	}

}
