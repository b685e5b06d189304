/*
 * Finds tuples whose content model can reach, through nested element declarations, an element
 * already on the current path, such as the tuple itself. validate runs validateTuple on each tuple
 * declaration and merges each per-tuple report into its result. validateTuple seeds a name set
 * with the tuple's QName and starts the mutual recursion of checkType and checkParticle. An
 * element particle is checked against the set, then added to it, and its complex type is
 * descended. A model group gives each child its own copy of the set, so sibling branches never see
 * each other's names. A repeated name ends that branch, which also stops the descent on a
 * self-referencing type.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.schema.ElementParticle;
import com.saxonica.ee.schema.ModelGroupParticle;
import com.saxonica.ee.schema.Particle;
import com.saxonica.ee.schema.UserComplexType;

import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.type.SchemaType;

public class FRTA_2_3_6 extends FRTA_rule {

    

    
    public static class FRTA_2_3_6_Inconsistency extends FRTAValidationInconsistency 
    {
	/**
	 * Filled with the tuple's name first and the repeated element's name second.
	 */
	private static final String FRTACode_2_3_6 =
		 "The content model of tuple %s contains a reference to itself or an ancestor. The offending element is %s";
		
		private XBRLTuple tuple;
		private QName elementName;
	
	
		public FRTA_2_3_6_Inconsistency(XBRLTuple xd, QName elementName,QualityCheck<QualityProcessor> frtaRule)
		{
		    super(String.format(FRTA_2_3_6_Inconsistency.FRTACode_2_3_6,
			    XMLTools.qnameToString3(xd.getQName()),
			    XMLTools.qnameToString3(elementName)),frtaRule
			    );
		    this.tuple = xd;
		    this.elementName = elementName;
		    
		}
		
		

	public XBRLTuple getTuple() {
	    return tuple;
	}


	public QName getElementName() {
	    return elementName;
	}

    }



    @Override
    public String getRuleCode() {
	return "2.3.6";
    }

    @Override
    public String getRuleName() {
	return "The content model of a tuple should not contain a reference to itself nor any possible ancestor.";
    }

    @Override
    public String getRuleDescription() {
	return "Tuples group together facts that cannot be independently understood. When a tuple can contain itself, either directly or at some level of nesting, the scope of the individual facts is unclear."; 
    }

    @Override
    public XBRLValidationReport validate(QualityProcessor processor) {
	DTSContainer container = processor.getContainer();
	XBRLValidationReport report = new XBRLValidationReport(container);

	Iterator<XBRLTuple> itTuples = GeneralIterable.asIterator(container.getTupleDeclarations()).iterator();
	
	while(itTuples.hasNext())
	{
		XBRLTuple xt = itTuples.next();
		XBRLValidationReport localReport = validateTuple(xt);
		
		report.merge(localReport);
	}
	
	return report;
    }

    private XBRLValidationReport validateTuple(XBRLTuple xt) {
	DTSContainer container = xt.getContainer();
	// Each tuple gets its own report, built on the tuple's container, which validate then merges
	// into the overall result.
	XBRLValidationReport report = new XBRLValidationReport(container);
	
	SchemaType st = xt.getType().getXSDType();
	QName xtQName = xt.getQName();
	
	HashSet<QName> set = new HashSet<QName>();
	set.add(xtQName);
	
	// A tuple whose type is not a UserComplexType is not examined and yields an empty report.
	if (st instanceof UserComplexType)
	{
		checkType((UserComplexType)st,set,report,xt);
	}
	
	return report;
	
    }

    private void checkType(UserComplexType uct, HashSet<QName> _set, XBRLValidationReport report, XBRLTuple xt) {

	// A null particle means the type has no element content, so nothing is descended.
	Particle p = uct.getParticle();
	
	if (p != null)
	{
		checkParticle(p,_set,report,xt);
	}
	
    }

    private void checkParticle(Particle p, HashSet<QName> _set,
	    XBRLValidationReport report, final XBRLTuple xt) {
	
	// Only element particles and model group particles are handled; any other particle kind falls
	// through without a check.
	if (p instanceof ElementParticle)
	{
		ElementDecl ed = ((ElementParticle)p).getDeclaration();
		
		// The fingerprint is turned into a javax QName through the container, so it compares equal
		// to the tuple QName placed in the set by validateTuple.
		QName qn = XMLTools.javaxQName(ed.getFingerprint(), xt.getContainer());
		
		if (_set.contains(qn))
		{
			// found a conflict
			report.addInconsistency(new FRTA_2_3_6_Inconsistency(xt, qn, this));
			// Returning here reports the repeat once and does not descend into the repeated
			// element again.
			return;
		}
		
		// Example: for tuple T whose child A contains T, the set starts as {T}, A is added to give
		// {T, A}, and descending into A's type meets T, which reports (T, T).
		_set.add(qn);
		
		SchemaType st = ed.getType();
		
		if (st instanceof UserComplexType)
		{
			checkType((UserComplexType)st,_set,report,xt);
		}

		
		
	}
	else if (p instanceof ModelGroupParticle)
	{
	
		for (Particle pc : ((ModelGroupParticle)p).getGroup().getParticles())
		{
			// each child keeps its own copy of the ancestor names
			HashSet<QName> _new = new HashSet<QName>(_set);
			
			checkParticle(pc,_new,report,xt);
		}
	}
	
    }

    @Override
    public boolean isMust() {
	return false;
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
