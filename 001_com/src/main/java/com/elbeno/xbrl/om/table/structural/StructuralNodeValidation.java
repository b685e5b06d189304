package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteMissingAspectValue;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.HashSet;
import java.util.Iterator;

public class StructuralNodeValidation
{
	/**
	 * Walks one subtree depth-first and collects the aspect types of the untagged rule set along
	 * each path. Every leaf sharing the same collectedAspects must end with an identical set, or
	 * XTxbrlteMissingAspectValue is thrown.
	 */
	static void checkMissingAspectValue(final XBRLStructuralNode xBRLStructuralNode, final int ruleSetIdx,
			HashSet<Integer> aspects, final HoldCollectedAspectsRef collectedAspects)
			throws XTxbrlteMissingAspectValue
	{
		// Retrieve only this rule set aspects
		for (Iterator iterator = GeneralIterable.asIterator(xBRLStructuralNode.getAspects("**TAG_NAME_FOR_UNTAGGED_RULE_SET**")).iterator(); iterator.hasNext();)
		{
			AspectAndDistanceToLeaf aspect = (AspectAndDistanceToLeaf) iterator.next();
			int aspectType = aspect.getAspect().getAspectType();
			if (aspectType != 32) // dimension aspects are not checked
				aspects.add(aspectType);
		}

		if (!xBRLStructuralNode.isLeaf())
		{
			// We have not yet reached the last axis:
			// clone set of aspects we detected on this rule node so far and
			// ignore application of aspect at this level
			for (Iterator iterator = GeneralIterable.asIterator(xBRLStructuralNode.getNodes()).iterator(); iterator.hasNext();)
			{
				XBRLStructuralNode childNode = (XBRLStructuralNode) iterator.next();
				// Each child gets its own copy, so aspects found in one sibling's subtree never
				// leak into another sibling's path.
				checkMissingAspectValue(childNode, ruleSetIdx, (HashSet<Integer>) aspects.clone(), collectedAspects);
			}
		}
		else
		{
			// we reached one leaf: check if all collected aspects equals the
			// aspect set of all the previous leaf we visited
			if (!collectedAspects.referenceSet)
			{
				// The first leaf reached fixes the reference set that all later leaves are
				// compared against.
				collectedAspects.aspectTypes = aspects;
				collectedAspects.referenceSet = true;
			}
			else if (!collectedAspects.aspectTypes.equals(aspects))
			{
				throw new XTxbrlteMissingAspectValue(ruleSetIdx, ""); //TODO: put the node path in the exception

			}
		}
	}

	static void checkMissingAspectValue(final XBRLStructuralBreakdown xBRLStructuralBreakdown, final int ruleSetIdx)
			throws XTValidationException
	{
		for (Iterator iterator = GeneralIterable.asIterator(xBRLStructuralBreakdown.getNodes()).iterator(); iterator.hasNext();)
		{
			XBRLStructuralNode firstChildNode = (XBRLStructuralNode) iterator.next();
			// A fresh set and holder for each top-level node: leaves are compared only within the
			// same top-level subtree, never across them.
			checkMissingAspectValue(firstChildNode, ruleSetIdx, new HashSet<Integer>(), new HoldCollectedAspectsRef());
		}
	}

	static class HoldCollectedAspectsRef
	{
		boolean referenceSet = false;
		HashSet<Integer> aspectTypes;
	}

}
