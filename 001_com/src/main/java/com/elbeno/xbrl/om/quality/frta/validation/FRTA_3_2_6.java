/*
 * Checks each tuple declared in the DTS against the presentation parent-child tree rooted at it.
 * validate resolves the parent-child arcrole once and hands it to validateTuple for every tuple.
 * validateTuple flattens the tuple's schema content model into a set of element fingerprints,
 * walks presentation relationships outward from the tuple into a set of concept QNames, and
 * compares the two sets. Each expected concept missing from the tree is reported on its own, and
 * all extra tree concepts are reported together in one inconsistency.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.schema.ElementWildcard;
import com.saxonica.ee.schema.ModelGroup;
import com.saxonica.ee.schema.Particle;
import com.saxonica.ee.schema.UserComplexType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashSet;

public class FRTA_3_2_6 extends FRTA_rule
{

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

	@Override
	public String getRuleCode() {
		return "3.2.6";
	}

	@Override
	public String getRuleName() {
		return "For every tuple there SHOULD be at least one tree of presentation parent-child relationships in which every concept that can appear as a descendant of the tuple in an instance appears as a descendant of the tuple in that presentation tree, and there SHOULD NOT exist any tree of presentation parent-child relationships in which a non-abstract concept that cannot appear as a descendant of the tuple in an instance appears as a descendant of the tuple in that presentation tree.";
	}

	@Override
	public String getRuleDescription() {
		return "The intent of this rule is to ensure that there is at least one presentation defined in the DTS rooted at the taxonomy where a tuple is defined, that matches the entire content of that tuple (to all depths of nesting of descendant tuples) that was anticipated by the taxonomy author.";
	}

	/**
	 * Validation strategy:
	 * <ul>
	 * <li>1. for each tuple in the current schema recovers the permitted content
	 * <li>2. compare it with the presentation tree rooted at the tuple
	 * </ul>
	 */
	@Override
	public XBRLValidationReport validate(QualityProcessor validator)
	{

		DTSContainer dts = validator.getContainer();
		XBRLValidationReport report = new XBRLValidationReport(dts);

		Iterator<XBRLTuple> iTuples = dts.getTupleDeclarations();
		// arcType stays null when no parent-child arc is used in the DTS; validateTuple then has
		// no tree to compare and takes its noPresentationLinkbase branch.
		XBRLArcroleType arcType=null;
		if (dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/parent-child") ) {
			arcType = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");
		}
		while (iTuples.hasNext()) {
			validateTuple(iTuples.next(), report, arcType);
		}

		return report;
	}

	private void validateTuple(XBRLTuple xbrlTuple, XBRLValidationReport report,XBRLArcroleType arcType)
	{
		//1. recover the permitted tuple content
		SchemaType schemaType = xbrlTuple.getType().getXSDType();
		// Only user-defined complex types are examined; a tuple of any other schema type produces
		// no report.
		if (schemaType instanceof UserComplexType)
		{
			// A SchemaException raised while flattening the content model ends this tuple's check
			// without adding any inconsistency.
			try
			{
				// Saxon fingerprints identify element names, so a concept allowed in several
				// nested groups is stored only once.
				IntHashSet fingeprints = new IntHashSet(); 
				// The touched set is shared by the whole recursion, so a complex type reached more
				// than once, as with a tuple nested in itself, is expanded only once.
				materializeContentModel((UserComplexType) schemaType, fingeprints, new HashSet<SchemaType>());
				// A tuple whose content holds at least one non-abstract element is reported when
				// there are no parent-child arcs; an empty content model passes.
				if (arcType==null)
				{
					if (fingeprints.size()>0)
						report.addInconsistency(new FRTA_3_2_6_Inconsistency(xbrlTuple, this,FRTA_3_2_6_Inconsistency.noPresentationLinkbase));
					return;
				}
				
				//2. recover the content associated with the presentation linkbase starting with the tuple root
				Set<QName> rollup = new HashSet<>();
				// A fresh visited set per tuple lets a concept shared by two tuples be walked
				// again for each of them.
				materializePresentationTree(xbrlTuple, arcType, rollup, new HashSet<XMLElementDefinition>());
				
				//3. compare the tree content with the expected content
				Set<QName> commons = new HashSet<>();
				// Each expected name that is removed from rollup, or was already matched, counts
				// as present. For example, content {a, b} and tree {a, c} give a match for a, an
				// "Incomplete tree" report for b, and c left in rollup.
				int[] tmp = fingeprints.getValues();
				for(int fp:tmp) {
					QName tst = XMLTools.javaxQName(fp, report.getContainer());
					if (rollup.remove(tst) || commons.contains(tst))
					{
						commons.add(tst);
					}else {
						report.addInconsistency(new FRTA_3_2_6_Inconsistency(xbrlTuple, this,"Incomplete tree (missing "+ XMLTools.qnameToString3(tst) + " concept)"));
					}
						
				}
				// Names still in rollup were reached in the tree but are not allowed by the
				// content model; "s" is added when there is more than one.
				if (!rollup.isEmpty()) {
					report.addInconsistency(new FRTA_3_2_6_Inconsistency(xbrlTuple, this,"Extra element" + (rollup.size()>1?"s":"") + " in presentation tree " +qnameCollectionToString(rollup)));
				}
				
				
			}
			catch (SchemaException ex)
			{
			}
		}
	}
	
    /**
     * Marks the type as touched before reading its particle, so a cycle through element types
     * stops when it returns to this type.
     */
    private void materializeContentModel(UserComplexType type, IntHashSet flatList, Set<SchemaType> touched) throws SchemaException
    {
    	if (touched.contains(type))
    	{
    		return;
    	}
    	touched.add(type);
    	Particle part = type.getParticle();
    	materializeContentModel(part,flatList,touched);
    }    
    
    /**
     * Flattens one particle. A null particle or a wildcard adds nothing, a model group recurses
     * into each of its particles, and an element declaration adds its own name and then its
     * complex type's content. Any other target is ignored.
     */
    private void materializeContentModel(Particle part, IntHashSet flatList, Set<SchemaType> touched) throws SchemaException
    {
    	if (part==null)
    		return;
    	if (part instanceof ElementWildcard)
    	{
    		//we have here the end of the children chain for a model group of any
    		return;
    	}
    	
    	SchemaComponent mg = part.getTarget();
    	if (mg instanceof ModelGroup)
    	{
    		List<Particle> parts = ((ModelGroup)mg).getParticles(); 
    		for(Particle sub:parts)
    		{
    			materializeContentModel(sub,flatList,touched);
    		}
    		return;
    	}
    	
    	if (mg instanceof ElementDecl)
    	{
    		//Particle is pointing to an element
    		ElementDecl mgEx = (ElementDecl)mg;
    		// An abstract element is skipped together with its type's content, which matches the
    		// tree walk, where abstract concepts are neither collected nor descended into.
    		if (mgEx.isAbstract())
    		{
    			return;
    		}
    		
    		flatList.add(mgEx.getFingerprint());
    		SchemaType type=mgEx.getType();
    		if (type instanceof UserComplexType)
    		{
    			materializeContentModel((UserComplexType) type,flatList,touched);
    		}
    		
    		return;
    	}    	
    }    
    
    /**
     * Builds the tail of the message: "is x" for one name, or "are a, b" followed by the localized
     * AND word and "c" for three. The AND word goes only before the last name, and commas separate
     * the others.
     */
    private String qnameCollectionToString(Collection<QName> elements) {
		StringBuilder tmp = new StringBuilder();
		int index=0;
		int next = elements.size();
		if (next==1)
			tmp.append("is ");
		else
			tmp.append("are ");
				
		for(Iterator<QName> it = elements.iterator();it.hasNext();index++)
		{
			if (index!=0)
			{
				if (index==next-1)
				{
					tmp.append(' ');
					tmp.append(Messages.getString("AND"));
					tmp.append(' ');
				}else {
					tmp.append(", ");
				}
			}
			tmp.append(XMLTools.qnameToString3(it.next()));			
		}
		return tmp.toString();
	}    
    
    /**
     * Limits the walk to relationships found in documents whose DTS keys are in the set that
     * getChildren returns for the tuple's own document key.
     */
    private void materializePresentationTree(XMLElementDefinition currentElement,XBRLArcroleType arcroleType, Set<QName> output, Set<XMLElementDefinition> visited)
    {
    	int key = currentElement.getParentDocument().getDTSKey();
    	materializePresentationTree(currentElement, arcroleType, output, visited, currentElement.getContainer().getChildren(key));
    }

    /**
     * Depth-first walk over the relationships leaving currentElement. The tuple itself is never
     * added to the output, only the targets reached from it.
     */
    private void materializePresentationTree(XMLElementDefinition currentElement,XBRLArcroleType arcroleType, Set<QName> output, Set<XMLElementDefinition> visited, Set<Integer> filter)
    {
    	if (visited.contains(currentElement))
    	{
    		//prevent cycles.
    		return;
    	}
    	visited.add(currentElement);
    	Iterator<XBRLRelationship> it = currentElement.getFromRelationships(arcroleType);
    	while(it.hasNext())
    	{
    		XBRLRelationship rel = it.next();
    		//filter out cross document stuff
    		if (filter.contains(rel.getParentXBRL().getParentDocument().getDTSKey()))
    		{
		    	XMLFragment next = rel.getTo();
		    	// An abstract target or a non-element target is not collected, and the walk does
		    	// not continue below it.
		    	if (next instanceof XMLElementDefinition && ! ((XMLElementDefinition)next).isAbstract())
		    	{
		    		XMLElementDefinition nextElement = (XMLElementDefinition)next;
		    		output.add(nextElement.getQName());
		    		
		    		//recurse
		    		materializePresentationTree(nextElement, arcroleType,output, visited, filter);
		    	}
    		}
    	}
    }    

	/**
	 * Carries the tuple so that report consumers can locate the declaration at fault.
	 */
	public static class FRTA_3_2_6_Inconsistency extends FRTAValidationInconsistency {
		public static final String noPresentationLinkbase="No presentation linkbase";
		private static final String FRTACode_3_2_6 = "The tuple %1$s SHOULD contain a presentation parent-child relationships tree matching its content model.";

		private XBRLTuple tuple;

		public FRTA_3_2_6_Inconsistency( XBRLTuple tuple, QualityCheck<QualityProcessor> check, String reason) {
			// When reason is null the message is the bare template. Otherwise the reason follows
			// the template after a space and ends with a period.
			super((reason==null)?String.format(FRTACode_3_2_6, XMLTools.qnameToString3(tuple.getQName())):String.format(FRTACode_3_2_6+" %2$s.", XMLTools.qnameToString3(tuple.getQName()),reason), check);
			this.tuple = tuple;
		}

		public XBRLTuple getTuple() {
			return tuple;
		}
	}	
}
