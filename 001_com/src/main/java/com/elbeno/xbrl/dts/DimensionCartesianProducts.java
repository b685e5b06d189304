package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class computes the Cartesian products to display members combinations on the rows and columns of the table.
 * 
 * To use this class, simply call the static with a List<Dimension<?>> containing the dimensions required to display the table.
 *
 */
public class DimensionCartesianProducts {
	
	private DimensionCartesianProducts() {}
	
	/**
	 * If the list of baseDimensions contains a DurationDimension and an InstantDimension, the result gets computed to only contain allowed combinations of (duration, instant) 
	 * @param baseDimensions
	 */
	public static List<Member<?>> computeMembers(List<Dimension<?>> baseDimensions, HasBoySupport tableRevision, Set<ValidCombinationsFilter.PeriodCombination> invalidPeriodCombinations) {
		LinkedList<Member<?>> result=new LinkedList<Member<?>>();
		Dimension<?> instantP=null;
		Dimension<?> durationP=null;
		for (Dimension<?> dim : baseDimensions) {
			if (PeriodDimensionInstant.getName(null).equals(dim.getName())) instantP=dim;
			if (PeriodDimensionDuration.getName(null).equals(dim.getName())) durationP=dim;
		}
		if (instantP!=null && durationP!=null) {
			PeriodDimensionValidCombinations newDim=new PeriodDimensionValidCombinations();
			for (Member<?> durationMemberT : durationP.getDomain()) {
				for (Member<?> instantMemberT : instantP.getDomain()) {
					// Null members in either domain are skipped rather than paired.
					if (instantMemberT==null || durationMemberT==null) continue;
					ColumnPeriod durationMember=(ColumnPeriod) durationMemberT.getMember();
					ColumnPeriod instantMember=(ColumnPeriod) instantMemberT.getMember();
					// Keeps only pairs where the duration ends on the instant's date.
					if (!durationMember.isEnd(instantMember.getEnd())) continue;
					ValidCombinationsFilter.PeriodCombination perComb=new ValidCombinationsFilter.PeriodCombination(durationMember, instantMember);
					if (invalidPeriodCombinations!=null && invalidPeriodCombinations.contains(perComb)) {
						continue;
					}
					newDim.addMember(new ValidCombinationMember(perComb, newDim));
				}
			}
			// Appended last, so the combined period becomes the innermost level of the tree.
			baseDimensions.add(newDim);
			baseDimensions.remove(instantP);
			baseDimensions.remove(durationP);
		}
		// Each later dimension nests under the leaves built so far: domains of 2, 3 and 2 members
		// give 2 top nodes, 6 below them and 12 leaf combinations.
		for (Dimension<?> dim : baseDimensions) {
			addDomainToVector(result, dim, baseDimensions, invalidPeriodCombinations);
		}
		return result;
	}
	
	/** Recursively adds the given dimension to the member Vector */
	private static void addDomainToVector(LinkedList<Member<?>> outMembers, Dimension<?> dimension, List<Dimension<?>> baseDimensions, Set<ValidCombinationsFilter.PeriodCombination> invalidPeriodCombinations)
	{
		//if first call, we need to clone the members to get a new tree 
		if (outMembers.isEmpty()) {
			// If this dimension yields no members, outMembers stays empty and the next dimension
			// becomes the top level instead.
			for (Iterator<?> itr=dimension.getDomain().iterator();itr.hasNext();)
			{
				Member<?> elem = (Member<?>)itr.next();
				Member<?> cloned = elem.clone();
				//Check if our member is excluded by the predicate
				if(!checkMember(cloned, invalidPeriodCombinations, true)){
					continue;
				}
				outMembers.add(cloned);
			}
		}
		else {
			for(Member<?> elem : outMembers)
			{
				addToLastNodesOfTree(elem, dimension, baseDimensions, invalidPeriodCombinations);
			}
		}
	}
	
	// true if not excluded by predicate
	private static boolean checkMember(Member<?> member, Set<ValidCombinationsFilter.PeriodCombination> invalidPeriodCombinations, boolean allowDomain) {
		if (invalidPeriodCombinations!=null) {
			if (member instanceof PeriodMember) {
				ColumnPeriod cp=((PeriodMember)member).getMember();
				if (cp.isInstant()) {
					if (invalidPeriodCombinations.contains(new ValidCombinationsFilter.PeriodCombination(null, cp))) return false; // return false if invalid
				} else {
					if (invalidPeriodCombinations.contains(new ValidCombinationsFilter.PeriodCombination(cp, null))) return false; // return false if invalid					
				}
			}
		}
		if (member instanceof PMember) {
			Dimension<?> dim=member.getDimension();
			if (dim instanceof XDimension) {
				Object o=member.getMember();
				if (o instanceof MemberInfo) {
					// check the concept of the member
					return ((XDimension) dim).isUsable(((MemberInfo) o).getItem().getQName()) || (allowDomain && member.hasDomain());
				} 
			}
		}
		return true;
	}
	
	/**
	 * This method recursively gets to the last nodes or any depth and adds a clone of the
	 * passed dimension to the sons of the receiving node.
	 * @param node
	 * @param dimension
	 */
	private static void addToLastNodesOfTree(Member<?> node, Dimension<?> dimension, List<Dimension<?>> baseDimensions, Set<ValidCombinationsFilter.PeriodCombination> invalidPeriodCombinations)
	{
		if(!node.hasDomain())
		{
			//we must explore the rest of the baseDimension list to find the cloned member of the dimension parameter
			cloneDimensionMembersAndAddToMember(node, dimension, baseDimensions, invalidPeriodCombinations);
		}
		else
		{
			//Node has sons, we should explore them
			for(Member<?> son : node.getDomain())
			{
				addToLastNodesOfTree(son, dimension, baseDimensions, invalidPeriodCombinations);
			}
			// An inner node gets the next dimension's members only if it passes with allowDomain
			// false, so having children does not rescue an unusable concept here.
			if (checkMember(node, invalidPeriodCombinations, false)) {
				//We get here when the node travel is ended. Time to clone
				cloneDimensionMembersAndAddToMember(node, dimension, baseDimensions, invalidPeriodCombinations);			
			}
		}
	}
	
	
	/**
	 * This method clones the members of the dimension parameter and add them to the given parent node, but only
	 * if the parent node is the clone of the parent of the given dimension in the baseDimension vector.
	 * @param parentNode : the parent node
	 * @param dimension : the dimension where we will get the members to add
	 */
	private static void cloneDimensionMembersAndAddToMember(Member<?> parentNode, Dimension<?> dimension, List<Dimension<?>> baseDimensions, Set<ValidCombinationsFilter.PeriodCombination> invalidPeriodCombinations)
	{
		// Members are added only when the requested dimension comes right after the node's own
		// dimension in the list, which attaches each level to the right parent.
		int indexOfBaseDimensionEqualToTheDimensionParameter=baseDimensions.indexOf(parentNode.getDimension());
		if(indexOfBaseDimensionEqualToTheDimensionParameter < 0){
			// the node's dimension is not among the base dimensions
			return;
		}
		// The second test leaves out a lone base dimension, where there is nothing to nest.
		if(baseDimensions.size() >= indexOfBaseDimensionEqualToTheDimensionParameter && (baseDimensions.size() != 1 || indexOfBaseDimensionEqualToTheDimensionParameter != 0))
		{
			Dimension<?> nextDimension = baseDimensions.get(indexOfBaseDimensionEqualToTheDimensionParameter+1);
			//we need to return if the dimension parameter is not equal to the next one
			if(!nextDimension.equals(dimension)){
				return;
			}
			
			LinkedList<Member<?>> d=new LinkedList<Member<?>>();
			for (Iterator<?> itr=dimension.getDomain().iterator();itr.hasNext();)
			{

				Member<?> elem = (Member<?>)itr.next();
				//Check if our member is excluded by the predicate
				if(!checkMember(elem, invalidPeriodCombinations, true)){
					continue;
				}
				// Cloned so each parent node gets its own copies of the members.
				d.add(elem.clone());
			}
			parentNode.addDomain(d);
		}
		//otherwise nothing to do, this dimension is the only one
	}

}
