package com.elbeno.xbrl.om.xdt;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Gives access to the dimensional primary items of a processor
 * without exposing its underlying structures.
 *
 */
public class XDTInfosetConsumer {
	private XDTProcessor	xdt;
	/**
	 * Non-abstract items are filled eagerly by the constructor. Abstract ones are added only when
	 * getPrimaryItem is asked for them.
	 */
	private Map<QName, XDTDimensionalPrimaryItem>	htDimensionalTableNonAbstract	= new HashMap<QName, XDTDimensionalPrimaryItem>();
	private Map<QName, XDTDimensionalPrimaryItem>	htDimensionalTableAbstract		= new HashMap<QName, XDTDimensionalPrimaryItem>();


	/**
	 * @param xdt
	 */
	public XDTInfosetConsumer(XDTProcessor xdt) {
		// Wraps every non-abstract primary item of the processor, keyed by its QName.
		this.xdt = xdt;
		// build dimensional data structures
		Iterator<QName> i = xdt.getPrimaryItems();
		while(i.hasNext()) {
			QName qn =i.next();
			XDTPrimaryItem xpi = xdt.getPrimaryItem(qn);
			if (!xpi.getItem().isAbstract()) {
				XDTDimensionalPrimaryItem xdpi =new XDTDimensionalPrimaryItem(xpi);
				this.htDimensionalTableNonAbstract.put(qn,xdpi); 
			}
		}
	}

	public Iterator<QName> getPrimaryItems() {
		return this.htDimensionalTableNonAbstract.keySet().iterator();
	}

	/**
	 * Lists only abstract items already requested through getPrimaryItem, so it is empty until
	 * then.
	 */
	public Iterator<QName> getAbstractPrimaryItems() {
		return this.htDimensionalTableAbstract.keySet().iterator();
	}

	/**
	 * @param qn
	 * @return
	 */
	public XDTDimensionalPrimaryItem getPrimaryItem(QName qn) {
		// Returns null when qn is neither a non-abstract item nor an abstract primary item known
		// to the processor.
		XDTDimensionalPrimaryItem xdpi =htDimensionalTableNonAbstract.get(qn);
		if(xdpi==null)
			xdpi =htDimensionalTableAbstract.get(qn);
		if(xdpi==null)
		{
			//maybe Abstract primary item
			XDTPrimaryItem xpi = getXdt().getPrimaryItem(qn);
			if(xpi!=null && xpi.getItem().isAbstract())
			{				
				xdpi =new XDTDimensionalPrimaryItem(xpi);
				// Cached so repeated lookups of the same abstract item return the same instance.
				this.htDimensionalTableAbstract.put(qn,xdpi); 
			}
		}
		return xdpi;
	}

	
	/**
	 * Obviously any union with an open set should yield an open set.
	 * If A and B are closed sets then A U B is also closed
	 * 
	 * @param c1
	 * @param c2
	 * @return
	 */
	public static Set<XDTValidCombinationSet> union(Collection<XDTValidCombinationSet> c1, Collection<XDTValidCombinationSet> c2)
	{
		//find out if any are oversized
		// if either one is oversized use the slightly different algorithm
		boolean oversized =false;
		// One oversized set in either input switches both to mergeOversized.
		for(XDTValidCombinationSet vc : c1)
			if(vc.isOversized())
			{
				oversized =true;
				break;
			}
		if(!oversized)
			for(XDTValidCombinationSet vc : c2)
				if(vc.isOversized())
				{
					oversized =true;
					break;
				}
		if(!oversized)
		{
			Set<XDTValidCombinationSet> result;
			result =new HashSet<XDTValidCombinationSet>(c1.size()+c2.size());
			result.addAll(c1);
			result.addAll(c2);
			// CLOSED stands for the empty set, so it is dropped once anything else is present.
			// {CLOSED} with {CLOSED} stays {CLOSED}, and two empty inputs give an empty set.
			if(result.size()>1)
				result.remove(XDTValidCombinationSet.CLOSED);
			return result;
		}
		else
			return mergeOversized(c1,c2);
	}
	
	// sign 1 is positive, sign 2 is negative
	private static void distributeCombinations(Collection<XDTValidCombinationSet> c, Collection<XDTValidCombinationSet> positive, Set<XDTValidCombinationSet> negative)
	{
		// Sign 1 goes to positive and sign 2 to negative. Any other sign is dropped.
		for( XDTValidCombinationSet i : c)
			if(i.getSign()== 1)
				positive.add(i);
			else if(i.getSign()== 2)
				negative.add(i);
	}

	/**
	 * Note that if there are no common elements the set will be CLOSED
	 * 
	 * @param vcs1
	 * @param vcs2
	 * @return
	 */
	public static Set<XDTValidCombinationSet> intersection(Collection<XDTValidCombinationSet> vcs1, Collection<XDTValidCombinationSet> vcs2)
	{
		//find out if any are oversized
		// if either one is oversized use the different algorithm
		boolean oversized =false;
		for(XDTValidCombinationSet vc : vcs1)
			if(vc.isOversized())
			{
				oversized =true;
				break;
			}
		if(!oversized)
			for(XDTValidCombinationSet vc : vcs2)
				if(vc.isOversized())
				{
					oversized =true;
					break;
				}

		if(!oversized)
		{
			//If either one is open (has closed = false) then intersection is just the other
		    if(vcs1.size()==1 && vcs1.contains(XDTValidCombinationSet.OPEN))
		    {
				Set<XDTValidCombinationSet> result;
				result =new HashSet<XDTValidCombinationSet>(vcs2.size());
				result.addAll(vcs2);
				return result;
		    }
		    else if(vcs2.size()==1 && vcs2.contains(XDTValidCombinationSet.OPEN))
		    {
				Set<XDTValidCombinationSet> result;
				result =new HashSet<XDTValidCombinationSet>(vcs1.size());
				result.addAll(vcs1);
				return result;
		    }
		    else
		    {
				Set<XDTValidCombinationSet> positive1 =new HashSet<XDTValidCombinationSet>(Math.max(vcs1.size(),vcs2.size()));
				Set<XDTValidCombinationSet> negative1 =new HashSet<XDTValidCombinationSet>(Math.max(vcs1.size(),vcs2.size()));
				
				Set<XDTValidCombinationSet> positive2 =new HashSet<XDTValidCombinationSet>(Math.max(vcs1.size(),vcs2.size()));
				Set<XDTValidCombinationSet> negative2 =new HashSet<XDTValidCombinationSet>(Math.max(vcs1.size(),vcs2.size()));
				
				distributeCombinations(vcs1, positive1, negative1);
				distributeCombinations(vcs2, positive2, negative2);
	
				// get intersection of positives

				Set<XDTValidCombinationSet> result1 =new HashSet<XDTValidCombinationSet>(positive1.size());
				result1.addAll(positive1);
				result1.retainAll(positive2);
				
				Set<XDTValidCombinationSet> result2 =new HashSet<XDTValidCombinationSet>(positive2.size());
				result2.addAll(positive2);
				result2.retainAll(positive1);
	
				// combine and drop the negatives
				Set<XDTValidCombinationSet> result3 =new HashSet<XDTValidCombinationSet>(result1.size()+result2.size());
				result3.addAll(result1);
				result3.addAll(result2);
				// Negatives from either side are removed only after the positives are combined.
				result3.removeAll(negative1);
				result3.removeAll(negative2);
				
				// An empty intersection is represented by CLOSED, e.g. {A positive} with {B
				// positive} gives {CLOSED}.
				if(result3.isEmpty())
					result3.add(XDTValidCombinationSet.CLOSED);

				return result3;
		    }
		}
		else
			return mergeOversized(vcs1,vcs2);
	}
	
	/**
	 * at least one of the sets is Oversized
	 * 
	 * @param vcs1
	 * @param vcs2
	 * @return
	 */
	private static Set<XDTValidCombinationSet> mergeOversized(Collection<XDTValidCombinationSet> vcs1, Collection<XDTValidCombinationSet> vcs2) {
		Set<XDTValidCombinationSet> result;
		result =new HashSet<XDTValidCombinationSet>();
		// The result always holds this single set. A count of 0 means it has not been seeded yet.
		XDTValidCombinationSet myOnlyCombination =new XDTValidCombinationSet();
		myOnlyCombination.setOversized(0L);
		result.add(myOnlyCombination);
		// concatenate both vectors

		List<Collection<XDTValidCombinationSet>> l =new LinkedList<Collection<XDTValidCombinationSet>>();
		l.add(vcs1);
		l.add(vcs2);
		Iterator<Collection<XDTValidCombinationSet>> il = l.iterator();
		while(il.hasNext())
		{
			Collection<XDTValidCombinationSet> ll =il.next(); 
			Iterator<XDTValidCombinationSet> i = ll.iterator();
			while(i.hasNext())
			{
				XDTValidCombinationSet vc =i.next();
				if(vc.isOversized())
				{
					// inject the single combination if required
					if(myOnlyCombination.getCombinations()==0)
					{
						// The first oversized set seeds the count, closed flag, sign and items.
						myOnlyCombination.setOversized(vc.getCombinations());
						myOnlyCombination.setClosed(vc.isClosed());
						myOnlyCombination.setSign(vc.getSign());
						myOnlyCombination.addAll(vc);
					}
					else
					{
						// calculate number of combinations
						myOnlyCombination.setOversized(Math.max(myOnlyCombination.getCombinations(),vc.getCombinations()));
						//still add the dimension_explicitMember (because it may be unique)
						Iterator<XDTCombinationItemHead> ii = vc.iterator();
						while(ii.hasNext())
						{
							XDTCombinationItemHead vcih = ii.next();
							if(!myOnlyCombination.contains(vcih))
								myOnlyCombination.add(vcih);
						}
					}
				}
				else
				{
					Iterator<XDTCombinationItemHead> ii = vc.iterator();
					Set<XDTDimensionUse> vtd =new HashSet<XDTDimensionUse>(); 
					while(ii.hasNext())
					{
						XDTCombinationItemHead vcih = ii.next();
						vtd.add(vcih.getDimensionUse());
					}
					// the size of this set is added to the oversize count
					if(myOnlyCombination.getCombinations()==0)
					{
						// An empty non-oversized set leaves the count at 0, so the next set seeds
						// it again.
						myOnlyCombination.setOversized(vc.size());
						myOnlyCombination.setClosed(vc.isClosed());
						myOnlyCombination.setSign(vc.getSign());
						myOnlyCombination.addAll(vc);
					}
					else
					{
						// calculate number of combinations
						myOnlyCombination.setOversized(myOnlyCombination.getCombinations()*vc.size());
						//still add the dimension_explicitMember (because it may be unique)
						Iterator<XDTCombinationItemHead> iii = vc.iterator();
						while(iii.hasNext())
						{
							XDTCombinationItemHead vcih = iii.next();
							if(!myOnlyCombination.contains(vcih))
								myOnlyCombination.add(vcih);
						}
					}
				}
			}
		}
		return result;
	}
	
	
	public XDTProcessor getXdt() {
		return xdt;
	}
	
}
