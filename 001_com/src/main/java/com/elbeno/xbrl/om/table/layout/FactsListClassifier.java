package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.dts.CompanyKey;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.PackStringAndFragment;
import com.elbeno.xbrl.om.table.definition.ExplicitDimensionAspectNode;
import com.elbeno.xbrl.om.table.definition.TypedDimensionAspectNode;
import com.elbeno.xbrl.om.table.structural.OCCAspectData;
import com.elbeno.xbrl.om.xdt.DimensionAndFragmentMemberPair;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptySet;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.OEM;
import com.elbeno.xbrl.util.SortedCollection;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FactsListClassifier {
	
	/**
	 * Used only by delFact, to log a NullPointerException that it catches and swallows.
	 */
	private static final Logger	 log = LogManager.getLogger(FactsListClassifier.class);

	
	/**
	 * This is a marker to tell the FactsListClassifier to skip explicit dimensions in search() 
	 */
	public final static SkipExplicitDimTest SKIPEXPLICITDIMTESTS=new SkipExplicitDimTest();
	
	/**
	 * This is a marker to tell the FactsListClassifier to skip typed dimensions in search() 
	 */
	public final static SkipTypedDimTest SKIPTYPEDDIMTESTS=new SkipTypedDimTest();
	
	/**
	 * Object to lock for updates on the "by any aspect" collections:<br/>
	 * - byConceptAspects<br/>
	 * - byPeriodAspects<br/>
	 * - byUnitAspects<br/>
	 * - byEntityAspects<br/>
	 *  ..all the t2 aspects
	 */
	private Object LCK_byAnyAspect=new Object();

	
	
	/**
	 *  [ XBRLFactsList | Set<XBRLFact> ]
	 */
	private Map<XBRLFactsList,Set<XBRLFact>> byLocationAspect=new LinkedHashMap<XBRLFactsList,Set<XBRLFact>> ();
	
	/**
	 * [ QName , Set<XBRLFact> ]
	 */
	private Map<QName,Set<XBRLFact>> byConceptAspect=new LinkedHashMap<QName,Set<XBRLFact>> ();
	

	/**
	 * [ XBRLPeriod | Set<XBRLFactItem> ]
	 */
	private Map<XBRLPeriod,Set<XBRLFactItem>> byPeriodAspect=new LinkedHashMap<XBRLPeriod,Set<XBRLFactItem>> ();

	/**
	 * [ XBRLUnit | Set<XBRLFactNumeric> ]
	 */
	private Map<XBRLUnit,Set<XBRLFactNumeric>> byUnitAspect=new LinkedHashMap<XBRLUnit,Set<XBRLFactNumeric>> ();

	/**
	 * [ XBRLContext | Set<XBRLFactItem> ]
	 */
	private Map<XBRLContext,Set<XBRLFactItem>> byContextAspect=new LinkedHashMap<XBRLContext,Set<XBRLFactItem>> ();
	
	/**
	 * [ XBRLEntity | Set<XBRLFactItem> ]
	 */
	private Map<XBRLEntity,Set<XBRLFactItem>> byEntityAspect= Collections.synchronizedMap(new TreeMap<XBRLEntity,Set<XBRLFactItem>>(
	
			new Comparator<XBRLEntity>(){

				/**
				 * <b>Note</b>: scheme is compared first, then identifier
				 */
				@Override
				public int compare(XBRLEntity o1,XBRLEntity o2){

					// Keys compare on the scheme, then on the identifier, so two entities share one
					// key only when both parts are equal.
					int c=String.valueOf(o1.getScheme()).compareTo(String.valueOf(o2.getScheme()));
					if(c!=0){
						return c;
					}
					return String.valueOf(o1.getIdentifier()).compareTo(String.valueOf(o2.getIdentifier()));
				}
		
			}
			
		)
	);


	/**
	 * Optional source of aspect values for compileSeach. It supplies the member for dimension
	 * aspect nodes (code 32) and fills a missing concept (1), period (16) or entity (8). While it
	 * is null, none of these lookups happen.
	 */
	private OpenAspectValueResolver externalResolver=null;
	
	/**
	 * Container whose dimensions processor drives explicit-dimension indexing and whose fact
	 * events are followed. It comes from the constructor argument, else from the facts list, else
	 * from the first indexed fact, and clear() sets it back to null. While it is null, explicit
	 * dimensions are not indexed and the default-member map is empty.
	 */
	private DTSContainer dts=null;
	/**
	 * Structure is [ QName dimension | [  QName member |  {Set<XBRLFact>} ] ]
	 */
	private Map<QName,Map<QName,Set<XBRLFactItem>>> byExplicitDimensionAndMemberAspect=new ConcurrentHashMap<QName,Map<QName,Set<XBRLFactItem>>> ();
	/**
	 * Structure is [ QName dimension | [ {@link com.elbeno.xbrl.om.table.PackStringAndFragment XMLFragment} member | 
	 * 								{Set<XBRLFactItem>} ] ]
	 */
	private Map<QName,Map<PackStringAndFragment,Set<XBRLFactItem>>> byTypedDimensionAndMemberAspect=new ConcurrentHashMap<QName,Map<PackStringAndFragment,Set<XBRLFactItem>>> ();
	
	/**
	 * For each item, its explicit dimension/member pairs, taken from its context or, for hypercube
	 * dimensions, from their defaults. Both dimension indexers rebuild the entry on every add and
	 * remove it on delete; searchDimensionsANDAlt scans it.
	 */
	private Map<XBRLFactItem,DimensionsFootPrint> factsBySimultaneousDimensions=new ConcurrentHashMap<XBRLFactItem,DimensionsFootPrint>();

	/**
	 * bit mask of the indexed aspects: 1 concept, 2 location, 4 unit, 8 entity, 16 period, 32 dimensions, 2048 context
	 */
	private int aspects=0;
	
	/**
	 * One listener instance is attached to dts, so the same object can be passed to
	 * removePropertyChangeListener later.
	 */
	private FactPropertyChangeEvent formFactEventListener= new FactPropertyChangeEvent();
	
	/**
	 * True while formFactEventListener is attached to dts. It blocks a second attachment and tells
	 * the unregister step whether there is anything to remove.
	 */
	private boolean bEventsRegistered=false;

	/**
	 * caution with this as it might lead to problems (un accounted changes) using this from other threads
	 */
	private boolean onEvent=false;
		
	/**
	 * Fired by an indexed fact on 'cachedHash-reset': the fact is taken out of every index.
	 * onEvent is raised around the call so delFact leaves this listener pair on the fact, and the
	 * finally block lowers it again even when removal throws.
	 */
	private PropertyChangeListener onCachedHashReset=new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
		
			onEvent=true;						
			
			try{
				
				delFact((XBRLFact)(evt.getNewValue()));
				
			}finally{
				onEvent=false;
			}
		}		
	};
	
	/**
	 * Counterpart for 'cachedHash-ready': the fact is indexed again under its current values. With
	 * onEvent raised, addFact does not call addPropertyChangeListener a second time.
	 */
	private PropertyChangeListener onCachedHashReady=new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
		
			onEvent=true;
			
			
			try{
				
				addFact((XBRLFact)(evt.getNewValue()));
				
			}finally{
				onEvent=false;
			}
		}
	};

	

	/**
	 * This method return all values of the selected aspect found on the set of facts.<br/>
	 * In reality it reads from one of the cached collections.<br/> 
	 *  
	 * @param a the aspect
	 * @return the distinct values for the given aspect
	 */
	public Set<?> getAspectDistinctValues(Aspect a ) {
										
		// Forwards the aspect's numeric code and passes the aspect object itself as the dimension
		// key; only the code-32 branch reads that key.
		return getAspectDistinctValues(a.getCode().getCode(),a);
		
	}
	
	/**
	 * Returns the live key set of the index picked by the aspect code, so later adds and deletes
	 * show through it and removing from it would alter the index. For code 32 the
	 * explicit-dimension index is tried before the typed one. A dimension found in neither, a code
	 * not listed here (such as 2048 for context) or an aspect that was never indexed all give an
	 * empty set.
	 */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getAspectDistinctValues(int arrAspects,QName qnDimension){
		
		switch(arrAspects){					
		case 2:
			
			return (Set<T>)(byLocationAspect.keySet());


		case 1:

			return (Set<T>)(byConceptAspect.keySet());

		case 16:

			return (Set<T>)(byPeriodAspect.keySet());
		
		case 4:
			
			return (Set<T>)(byUnitAspect.keySet());

		case 8:
			
			return (Set<T>)(byEntityAspect.keySet());
			
		case 32:
			
			
				// The null check covers a dimension that is removed between containsKey and get.
				if(byExplicitDimensionAndMemberAspect.containsKey(qnDimension)){

					Map<QName,Set<XBRLFactItem>> mChld=byExplicitDimensionAndMemberAspect.get(qnDimension);
					
					if(mChld==null){
						
						return EmptySet.<T>newInstance();
						
					}
			
					return (Set<T>)mChld.keySet();
				
				}
			
				if(byTypedDimensionAndMemberAspect.containsKey(qnDimension)){
				
					Map<PackStringAndFragment,Set<XBRLFactItem>> mChld=byTypedDimensionAndMemberAspect.get(qnDimension);
				
					if(mChld==null){
						
						return EmptySet.<T>newInstance();
					}
			
					return (Set<T>)mChld.keySet();				
				}
		}
		
		return EmptySet.<T>newInstance(); //TODO? is this ok?
	}

	/**
	 * Codes 1, 2, 4, 8 and 16 return their single aspect only when that bit is in the indexed
	 * mask. Code 32 is not checked against the mask: it lists one Aspect per dimension that
	 * currently has facts, explicit dimensions first and typed ones after. Any other code, or an
	 * unindexed bit, gives an empty set.
	 */
	public Set<Aspect> getAspects(int arrAspect){
		
		switch(arrAspect){					
		case 2:
		
			if((aspects & 2)==2){
		
				return Aspects.make(Aspects.LOCATION);
			
			}
			break;
		case 1:
		
			if((aspects & 1)==1){
			
				return Aspects.make(Aspects.CONCEPT);
			
			}
			break;
		
		case 16:
				
				if((aspects & 16)==16){
				
					return Aspects.make(Aspects.PERIOD);
					
				}
				break;
			
		case 4:
						
				if((aspects & 4)==4){
				
					return Aspects.make(Aspects.UNIT);
					
				}
				break;
	
		case 8:
					
				if((aspects & 8)==8){
			
					return Aspects.make(Aspects.ENTITYIDENTIFIER);
				
				}
				break;
	
		case 32:

				Set<Aspect> r=new LinkedHashSet<Aspect>();
				
				if(byExplicitDimensionAndMemberAspect!=null && !byExplicitDimensionAndMemberAspect.isEmpty()){
					
					for(QName qnDims:byExplicitDimensionAndMemberAspect.keySet()){
						
						r.add(new Aspect(qnDims));
					}					
				}
				
				if(byTypedDimensionAndMemberAspect!=null && !byTypedDimensionAndMemberAspect.isEmpty()){
					
					for(QName qnDims:byTypedDimensionAndMemberAspect.keySet()){
						
						r.add(new Aspect(qnDims));
					}
				}
				
				return r;
		}
		
		return EmptySet.newInstance();
	}
	
		
	/**
	 * Takes effect on the next compileSeach; passing null turns the resolver lookups off.
	 */
	public void setOpenAspectValueResolver(OpenAspectValueResolver e){
		
		this.externalResolver=e;
		
	}

	
	/**
	 * Search facts on a list of explicit dimensions in AND.<br/>
	 * 
	 * @param v Collection of {@link DimensionAndMemberQNamesPair}
	 * @return a collection of facts matching the criteria
	 */
	public Set<XBRLFactItem> searchExplicitDimensionsAND(Collection<DimensionAndMemberQNamesPair> v){
		
		
		// Counts the facts for each pair first. A pair with no facts makes the AND empty, so the
		// method returns at once without building any set.
		Map<DimensionAndMemberQNamesPair,Integer> mPivotDimensions=new HashMap<DimensionAndMemberQNamesPair,Integer>();

		for(DimensionAndMemberQNamesPair dd:v){
		
			int t=getNumberOfFactsForDimensionAndMember(dd);
			if(t==0){
			
				return EmptySet.newInstance();
			}
			mPivotDimensions.put(dd,t);
		}
		
		// Groups the pairs by fact count in ascending key order. Example: counts {A:5, B:2, C:5}
		// give {2:[B], 5:[A,C]}.
		Map<Integer,Set<DimensionAndMemberQNamesPair>> mLessFacts=new TreeMap<Integer,Set<DimensionAndMemberQNamesPair>>
															(new Comparator<Integer>() {
					
			                              						@Override
			                              						public int compare(Integer o1, Integer o2) {
			                              							
			                              							return o1.compareTo(o2);
			                              						}					
			                              					}
				                                        );
		
		for(DimensionAndMemberQNamesPair dd:v){
			
			Integer i=mPivotDimensions.get(dd);
			
			Set<DimensionAndMemberQNamesPair> tSet=mLessFacts.get(i);
			
			if(tSet==null){
				
				tSet=new HashSet<DimensionAndMemberQNamesPair>();
				
				mLessFacts.put(i, tSet);
			}
			
			tSet.add(dd);
		}
		
		// Final order for the intersection is fewest facts first, with ties broken by the
		// dimension's Clark name without prefix. Two pairs with equal counts and the same
		// dimension compare as 0 and only one of them is kept, so callers pass one pair per
		// dimension, as the vExpDims map of compileSeach does.
		SortedSet<DimensionAndMemberQNamesPair> sOrdered=new TreeSet<DimensionAndMemberQNamesPair>(
				
			     new Comparator<DimensionAndMemberQNamesPair>() {
				
			 	     @Override
				     public int compare(DimensionAndMemberQNamesPair o1, DimensionAndMemberQNamesPair o2) {
				
					       if(o1.equals(o2)){
						
						       return 0;
					        }else{
						
					                int nDiff=getNumberOfFactsForDimensionAndMember(o1)-getNumberOfFactsForDimensionAndMember(o2);
						            if(nDiff==0){
							
								               return XMLTools.jClarkNoPrefix(o1.getDimension()).compareTo(XMLTools.jClarkNoPrefix(o2.getDimension()));
						            	                                 
							         }else{
								
								               return nDiff;
							         }
					        }
					
				      }
			  }
			
		);
		
		// Flattens mLessFacts into one iterator: it walks the count groups in key order and the
		// pairs inside each group. advance() moves to the next group that still has pairs and sets
		// hasMoreOnValueIterator.
		Iterator<DimensionAndMemberQNamesPair> i=(new Iterable<DimensionAndMemberQNamesPair>() {

			@Override
			public Iterator<DimensionAndMemberQNamesPair> iterator() {

				final Iterator<Integer> superIterator=mLessFacts.keySet().iterator();
				
				// Read once. With no groups, the initializer never calls advance() and hasNext()
				// stays false.
				final boolean hasNext=superIterator.hasNext();
				
				return new Iterator<DimensionAndMemberQNamesPair>(){

					
					Iterator<DimensionAndMemberQNamesPair> valueIterator=null;
					boolean hasMoreOnValueIterator=false;
					
					{
						if(hasNext){
							
							advance();							
						}
					}
					
					// Trace for {2:[B], 5:[A,C]}. The initializer opens group 2 and flags B.
					// next() returns B, finds group 2 used up, steps to group 5 and flags A; the
					// next call returns A and flags C. After C no group is left and the flag turns
					// false.
					private void advance(){
						
						if (valueIterator==null){
							
							if(superIterator.hasNext()){
							
								Integer k0=superIterator.next();
								
								Set<DimensionAndMemberQNamesPair> sValuesOnSuper=mLessFacts.get(k0);
								
								valueIterator=sValuesOnSuper.iterator();
								
								if(valueIterator!=null){
								
									advance();
								}
							}
						}else{
							
							if(valueIterator.hasNext()){
								
								hasMoreOnValueIterator=true;
								
							}else{
								
								if(superIterator.hasNext()){
								
									valueIterator=null;
									
									advance();
									
								}else{
									
									hasMoreOnValueIterator=false;
								}
							}
						}
						
					}
				
					@Override
					public boolean hasNext() {
						
						
						
						return hasMoreOnValueIterator;
					}

					@Override
					public DimensionAndMemberQNamesPair next() {
									
						DimensionAndMemberQNamesPair r=valueIterator.next();
						
						advance();
						
						return r;
					}

					// Does nothing; the pairs stay in mLessFacts.
					@Override
					public void remove() {					 						
					}
					
				};
			}
		}
		
		).iterator();
		
		while(i.hasNext()){
			
			DimensionAndMemberQNamesPair d=i.next();
			
			sOrdered.add(d);
		}
		
		// The intersection starts from the smallest set, so retainAll works on the fewest facts.
		// Each set comes back as a copy, and an empty one ends the search with an empty result.
		Set<XBRLFactItem> r=new LinkedHashSet<XBRLFactItem>();
			
		for(DimensionAndMemberQNamesPair d:sOrdered){
			
			Set<XBRLFactItem> t=getFactsForDimensionAndMemberQNamePair(d);
			
			if(t.isEmpty()){
			
				r.clear();
				
				return r;
			}
		
			synchronized(t){
				
				if(r.isEmpty()){
				
					r.addAll(t);
				
				}else{				
				
					r.retainAll(t);
				
					if(r.isEmpty()){
				
						return r;
					}
				}
			}
		}
		
		return r;		
	}

	/**
	 * search facts on a list of typed dimensions
	 * 
	 * @param v Collection of {@link DimensionAndFragmentMemberPair}
	 * @return a collection of {@link XBRLFactItem} matching the criteria
	 */
	public Set<XBRLFactItem> searchTypedDimensionsAND(Collection<DimensionAndFragmentMemberPair> v){
		
		// Uses the same smallest-first order as the explicit search, with counts from the typed
		// index, and pairs with equal counts and the same dimension again collapse to one. There
		// is no early exit on a zero count: an unknown pair sorts first and its empty set clears
		// the result on the first pass.
		SortedSet<DimensionAndFragmentMemberPair> sOrdered=new TreeSet<DimensionAndFragmentMemberPair>(
				
			     new Comparator<DimensionAndFragmentMemberPair>() {
				
			 	     @Override
				     public int compare(DimensionAndFragmentMemberPair o1, DimensionAndFragmentMemberPair o2) {
				
					       if(o1.equals(o2)){
						
						       return 0;
					        }else{
						
					                int nDiff=getNumberOfFactsForDimensionAndFragment(o1)-getNumberOfFactsForDimensionAndFragment(o2);
						            if(nDiff==0){								
						            	return XMLTools.jClarkNoPrefix(o1.getDimension()).compareTo(XMLTools.jClarkNoPrefix(o2.getDimension()));						            	                                 
							         }
						            
						            return nDiff;
					        }
					
				      }
			  }
			
		);
		
		for(DimensionAndFragmentMemberPair d:v){
			
			sOrdered.add(d);
		}
		
		Set<XBRLFactItem> r=new LinkedHashSet<XBRLFactItem>();
		
		for(DimensionAndFragmentMemberPair d:sOrdered){
			
			Set<XBRLFactItem> t=getFactsForFimensionAndFragmentPair(d);
			
			if(t.isEmpty()){
			
				r.clear();
				
				return r;
			}
		
			synchronized(t){
				
				if(r.isEmpty()){
				
					r.addAll(t);
				
				}else{				
				
					r.retainAll(t);
				
					if(r.isEmpty()){
				
						return r;
					}
				}
			}
		}
		
		return r;
	}

	/**
	 * Search facts whose dimensional foot print contains all the given dimension/member pairs.<br/>
	 * 
	 * @param v
	 * @return
	 */
	public Set<XBRLFactItem> searchDimensionsANDAlt(Collection<DimensionAndMemberQNamesPair> v){
		
		// Scans every footprint instead of the per-dimension index. A fact matches when its
		// footprint contains every queried pair, so an empty query matches every item that has a
		// footprint. The cost grows with the number of indexed items, not with the size of the
		// query.
		Set<XBRLFactItem> r=new LinkedHashSet<XBRLFactItem>();
		
		for(Map.Entry<XBRLFactItem,DimensionsFootPrint> e:factsBySimultaneousDimensions.entrySet()){
			
			
			if(e.getValue().matches(v)){
				
				r.add(e.getKey());				
			}
		
		}
		
		return r;
		
	}

	
	public Set<XBRLFactItem> searchDimensionsOR(Collection<DimensionAndMemberQNamesPair> v){
	
		// Union of the per-pair sets. Pairs with an unknown dimension, an unknown member or a null
		// member add nothing.
		Set<XBRLFactItem> r=new LinkedHashSet<XBRLFactItem>();
		
		for(DimensionAndMemberQNamesPair d:v){
			
			
			Set<XBRLFactItem> t=getFactsForDimensionAndMemberQNamePair(d);
		
			r.addAll(t);
		}
		
		return r;
	}

	/**
	 * Returns a copy taken while holding the member map's lock and then the set's lock, the same
	 * order storeForExplicitDimension uses. Callers can therefore iterate the result while the
	 * index keeps changing.
	 */
	private Set<XBRLFactItem> getFactsForDimensionAndMemberQNamePair(DimensionAndMemberQNamesPair d){
		
		if(byExplicitDimensionAndMemberAspect==null){ //TODO: actually better to fail here please/throw exc
			
			return (Set<XBRLFactItem>)EmptySet.newInstance();
		}
				
		Map<QName,Set<XBRLFactItem>> m=byExplicitDimensionAndMemberAspect.get(d.getDimension());
		
		if(m==null){
				
			return (Set<XBRLFactItem>)EmptySet.newInstance();
		}	
	
		QName member=d.getMember();
		
		if(member==null){
			
			return (Set<XBRLFactItem>)EmptySet.newInstance();
			
		}
		
		synchronized(m){   //TODO: better -- a lot!!!!
			
			Set<XBRLFactItem> t=m.get(member);
		
			if(t==null){
			
				return EmptySet.newInstance();
			}
			
			synchronized(t){
				
				return new LinkedHashSet<XBRLFactItem>(t);				
			}			
		}
	}

	/**
	 * Typed counterpart. The fragment is wrapped in a new PackStringAndFragment, the same key type
	 * storeForTypedDimension builds, so a lookup depends on that key's equality rather than on the
	 * fragment object.
	 */
	private Set<XBRLFactItem> getFactsForFimensionAndFragmentPair(DimensionAndFragmentMemberPair d){
		
		if(byTypedDimensionAndMemberAspect==null){
			
			return EmptySet.newInstance();
		}
				
		Map<PackStringAndFragment,Set<XBRLFactItem>> m=byTypedDimensionAndMemberAspect.get(d.getDimension());
		
		if(m==null){
			
			return EmptySet.newInstance();
		}
		
		XMLFragment member=d.getMember();
		
		if(member==null){
			
			return EmptySet.newInstance();
		}
		
		
		synchronized(m){   //TODO: better -- a lot to do !!!
			
			Set<XBRLFactItem> t=m.get(new PackStringAndFragment(member));
		
			if(t==null){
				
				return EmptySet.newInstance();
			}
			
			synchronized(t){
				
				return new LinkedHashSet<XBRLFactItem>(t);				
			}
		}
	}
	
	/**
	 * Counts instead of copying. It returns 0 for every missing piece (dimension, member or member
	 * set), and searchExplicitDimensionsAND reads 0 as 'no match'.
	 */
	private int getNumberOfFactsForDimensionAndMember(DimensionAndMemberQNamesPair d){
		
		if(byExplicitDimensionAndMemberAspect==null){ //TODO: actually better to fail here please/throw exc
			
			return 0;
		}				
		
		Map<QName,Set<XBRLFactItem>> m=byExplicitDimensionAndMemberAspect.get(d.getDimension());
		
		if(m==null){
				
			return 0;
		}	

		QName member=d.getMember();
		
		if(member==null){
			
			return 0;
		}
		
		synchronized(m){		
		
			Set<XBRLFactItem> t=m.get(member);
			
			if(t==null){
				
				return 0;
			}
			
			synchronized(t){
				
				return t.size();				
			}
		}
	}

	/**
	 * Typed count, used only as the sort key in searchTypedDimensionsAND.
	 */
	private int getNumberOfFactsForDimensionAndFragment(DimensionAndFragmentMemberPair d){
		
		if(byTypedDimensionAndMemberAspect==null){
			
			return 0;
		}
		
		Map<PackStringAndFragment,Set<XBRLFactItem>> m=byTypedDimensionAndMemberAspect.get(d.getDimension());
		
		if(m==null){
			
			return 0;
		}
		
		XMLFragment member=d.getMember();
		
		if(member==null){
			
			return 0;
		}		
		
		synchronized(m){
			
			Set<XBRLFactItem> t=m.get(new PackStringAndFragment(member));
			
			if(t==null){
			
				return 0;
			}
			
			synchronized(t){
				
				return t.size();
			}
		}
	}
	
	
	/**
	 * Detaches any earlier registration first, so repeated calls leave one set of dts listeners.
	 * Three names are subscribed; FactModified events also reach the listener, but it acts only on
	 * FactAdd and FactDel.
	 */
	private void registerXBRLTableFactsListener(){

		    if (dts!=null){
		    	
		    	unregisterXBRLTableFactsListener();
		    }
		
		    if (dts!=null && !bEventsRegistered){

		    	bEventsRegistered=true;
		    	
		    	dts.addPropertyChangeListener("FactAdd",formFactEventListener);
		    	dts.addPropertyChangeListener("FactDel",formFactEventListener);
		    	dts.addPropertyChangeListener("FactModified",formFactEventListener);
		    }
	  }

	
	/**
	 * Clears the flag even when dts is null, so a later register can attach again.
	 */
	private void unregisterXBRLTableFactsListener(){

		 if(dts!=null && bEventsRegistered){

			 dts.removePropertyChangeListener("FactAdd",formFactEventListener);
			 dts.removePropertyChangeListener("FactDel",formFactEventListener);
			 dts.removePropertyChangeListener("FactModified",formFactEventListener);
		 }
		 
		 bEventsRegistered=false;
	}
	
	
	/**
	 * @param xbrlFactsList
	 */
	public FactsListClassifier(XBRLFactsList xbrlFactsList,DTSContainer t){
		
		// Mask 63 = 1+2+4+8+16+32, which indexes concept, location, unit, entity, period and
		// dimensions. The context aspect (2048) is left out.
		this(xbrlFactsList,63,t);
	}
	
	/**
	 * @param xbrlFactsList
	 * @param nAspects
	 */
	public FactsListClassifier(XBRLFactsList xbrlFactsList,int nAspects,DTSContainer t){
			
		// Order matters: aspects and dts must be set before addFacts, because the indexers read
		// both. The dts listener is attached only after the list has been indexed.
		externalResolver=null;
		
		this.aspects=nAspects;
		
		this.dts=t;
		
		// When t is given this does nothing; when t is null, dts comes from the list's container.
		scanContainer(xbrlFactsList,t);
		
		addFacts(xbrlFactsList);
		
		registerXBRLTableFactsListener();
	}	
	
	
	
	/**
	 * Fills dts only while it is still null, from the list if one is given, else from the
	 * argument, which may be null as well.
	 */
	private void scanContainer	(XBRLFactsList l,DTSContainer i){
		

		if(dts!=null){return;}
		
		if(l!=null){
			
			this.dts=l.getContainer();
			
		}else{
			
			this.dts=i;		
		}		
	}
	
	/**
	 * Called for each fact: the first fact that has a container supplies dts when none is known
	 * yet.
	 */
	private void scanContainer (XMLFragment i){


		if(dts!=null){return;}

		if(i!=null){

			dts=i.getContainer();

		}else{

			return;
		}
		
	}
	
	

	
	/**
	 * Holds LCK_byAnyAspect for the whole list, so a concurrent addFact or delFact waits until
	 * every fact is indexed. It uses the current aspects mask and ignores a null list.
	 */
	public void addFacts(XBRLFactsList xbrlFactsList){		
		
		if(xbrlFactsList==null){return;}
			
		synchronized(LCK_byAnyAspect){
			
			for(Iterator<?> it=GeneralIterable.asIterator(xbrlFactsList.iterator2()).iterator();it.hasNext();){			
				
			      XBRLFact f=(XBRLFact)it.next();
			      
			      addFact(f,aspects);
			}
		}
		
	}

	
	/**
	 * 
	 * @param f
	 */
	public void addFact(XBRLFact f){
		
		// Indexes one fact on every aspect in the current mask. This is also the entry point for
		// FactAdd events and for the cached-hash-ready listener.
		synchronized(LCK_byAnyAspect){
			
			addFact(f,aspects);
		}
	}
	
	/**
	 * Needs the concept index (bit 1) and throws otherwise. The result is not built from the
	 * index. Starting from the first indexed fact that has an XBRLInstanceRootNode ancestor, it
	 * walks up to that root and returns whatever the root iterates, so facts under other roots are
	 * not included. When no fact has such an ancestor, the set is empty.
	 */
	@SuppressWarnings("unchecked")
	public Set<XBRLFact> getAllFacts(){
		
	     Set<XBRLFact> r=new LinkedHashSet<XBRLFact>();
	     
	     if((aspects & 1)==1){
	    	 
	    	 synchronized(LCK_byAnyAspect){
	    		 
	    		 for(Set<XBRLFact> s:byConceptAspect.values()){
	    			 
	    			 XMLFragment f=null;
	    			 
	    			 for(XBRLFact fact:s){
	    				 
	    				 f=fact.getParentXBRL();
	    				 
	    				 while(f!=null && !(f instanceof XBRLInstanceRootNode)){	    					 
	    					
	    					 f=f.getParentXBRL();
	    					 
	    				 }
	    				 
	    				 if(f instanceof XBRLInstanceRootNode){	    					 
	    					 
	    					 // every child of the instance root is taken, as it is iterated
	    					 for(Iterator<?> it=((XBRLInstanceRootNode)(f)).iterator();it.hasNext();){
	    						 
	    						 ((Set<Object>)(Set<?>)r).add(it.next());
	    						 
	    					 }
	    					 
	    					 return r;
	    					 
	    				 }
	    				 
	    			 }
	    		 }
	    		 
	    		 return r;
	    		 
	    	 }	    	 
	     }
    
	     throw new RuntimeException("getAllFacts() require index by Concept aspect");

	}

	
	/**
	 * 
	 * @param f
	 * @param nAspects bitmask
	 * @return
	 */
	private boolean addFact(XBRLFact f,int nAspects){

		// May set dts from this fact before the dimension indexers, which need it, run.
		scanContainer(f);

		 // Every storeFor method returns true on an add. bChanged is therefore false only when no
		 // selected aspect applies to the fact, for example a non-numeric fact indexed with mask
		 // 4.
		 boolean bChanged=false;

		 if((nAspects & 2)==2){

			 bChanged|=doLocationAspect(f,true);
		 }

		
		 if((nAspects & 1)==1){

			 bChanged|=doConceptAspect(f,true);
		 }


		 if((nAspects & 0x10)==16){
			 
			 bChanged|=doPeriodAspect(f,true);
		 }


		 if((nAspects & 4)==4){

			 bChanged|=doUnitAspect(f,true);
		 }


		 if((nAspects & 8)==8){

			 bChanged|=doEntityAspect(f,true);
		 }

		
		 // Bit 32 runs both dimension indexers, and each one rewrites the fact's footprint.
		 if((nAspects & 0x20)==32){

			bChanged |= doExplicitDimensionAspect(f,true);
			
			bChanged |= doTypedDimensionAspect(f,true);			
		}

		 if((nAspects & 0x800)==2048){
			 
			 bChanged|=doContextAspect(f,true);
		 }

		 
		 // Listeners are attached only outside a cached-hash event, so a re-add during that event
		 // does not call addPropertyChangeListener again.
		 if(!onEvent &&
				 bChanged
		   ){

			 registerChangeCachedHashEvent(f);

		 }
		 
		return bChanged;
	}

	private void registerChangeCachedHashEvent(XBRLFact f){

		f.addPropertyChangeListener("cachedHash-reset", onCachedHashReset);		
		
		f.addPropertyChangeListener("cachedHash-ready", onCachedHashReady);
	}

	
	
	private void unregisterChangeCachedHashEvent(XBRLFact f){

		f.removePropertyChangeListener("cachedHash-reset", onCachedHashReset);
		
		f.removePropertyChangeListener("cachedHash-ready", onCachedHashReady);
	}

	
	/**
	 * 
	 * @param f
	 */
	public void delFact(XBRLFact f){
		
		// Removes the fact from every index in the current mask while holding LCK_byAnyAspect. A
		// store step whose key has no set returns false and leaves its map unchanged.
		synchronized(LCK_byAnyAspect){
			
			if((aspects & 2)==2){
			
				doLocationAspect(f,false);
			}
			
			if((aspects & 1)==1){
				
				doConceptAspect(f,false);
			}

			if((aspects & 0x10)==16){
				
				doPeriodAspect(f,false);
			
			}

			if((aspects & 4)==4){
			
				doUnitAspect(f,false);
			}

			if((aspects & 8)==8){
				
				doEntityAspect(f,false);
			}

			if((aspects & 0x20)==32){
				
				// A NullPointerException from explicit-dimension removal is logged, with the
				// fact's text or the message of a failing toString, and then swallowed.
				// Typed-dimension and context removal still run afterwards.
				try{
				
					doExplicitDimensionAspect(f,false);
					
				}catch(NullPointerException e){
					
					
					String dbgFact="null";
					
					try{
					
						dbgFact=f.toString();
						
					}catch(Exception e1){
						
						dbgFact="fact.toString() raised " + e1.getMessage();
					}
					
					log.error("delFact NPE catch for fact: " + dbgFact);
					
					
					log.error("NPE generated for fact",e);
						
					
					
				}
				
				doTypedDimensionAspect(f,false);
			}

			if((aspects & 0x800)==2048){
				
				doContextAspect(f,false);
			}			

			// Outside a cached-hash event the fact's listeners are removed too. Inside one they
			// stay, so the ready event can re-add the fact.
			if(!onEvent){
				
				unregisterChangeCachedHashEvent(f);
			}
		}
	}

	/**
	 * remove all cached facts leaving the completely uninitialized
	 */
	public void clearFacts(){

		// For each indexed map, detaches the cached-hash listeners from every fact in it and then
		// empties the map; a fact held in several maps is detached once per map. Maps for aspects
		// outside the mask are left alone, while the footprint map is always emptied. The dts
		// listener and dts itself stay; clear() removes those.
		synchronized(LCK_byAnyAspect){

			if(byConceptAspect!=null && (aspects & 1)==1){

				for(Set<XBRLFact> sFacts:byConceptAspect.values()){

					for(XBRLFact f:sFacts){

						unregisterChangeCachedHashEvent(f);
					}
				}

				byConceptAspect.clear();
			}

			if(byPeriodAspect!=null && (aspects & 0x10)==16){

				for(Set<XBRLFactItem> sFacts:byPeriodAspect.values()){

					for(XBRLFact f:sFacts){

						unregisterChangeCachedHashEvent(f);
					}
				}

				byPeriodAspect.clear();
			}


			if(byUnitAspect!=null && (aspects & 4)==4){

				for(Set<XBRLFactNumeric> sFacts:byUnitAspect.values()){

					for(XBRLFact f:sFacts){

						unregisterChangeCachedHashEvent(f);
					}
				}

				byUnitAspect.clear();
			}


			if(byEntityAspect!=null && (aspects & 8)==8){

				for(Set<XBRLFactItem> sFacts:byEntityAspect.values()){

					for(XBRLFact f:sFacts){

						unregisterChangeCachedHashEvent(f);
					}
				}

				byEntityAspect.clear();
			}


			if(byExplicitDimensionAndMemberAspect!=null && (aspects & 0x20)==32){

				for(Map<QName,Set<XBRLFactItem>> m:byExplicitDimensionAndMemberAspect.values()){			

					// Takes the member-map lock and then the set lock, the same order
					// storeForExplicitDimension uses.
					synchronized(m){

						for(Set<XBRLFactItem> sFacts:m.values()){

							synchronized(sFacts){

								for(XBRLFact f:sFacts){

									unregisterChangeCachedHashEvent(f);
								}  
							}
						}
					}
				}


				byExplicitDimensionAndMemberAspect.clear();
			}

			if(byContextAspect!=null && (aspects & 0x800)==2048){

				for(Set<XBRLFactItem> sFacts:byContextAspect.values()){

					for(XBRLFact f:sFacts){

						unregisterChangeCachedHashEvent(f);
					}
				}

				byContextAspect.clear();
			}


			if(byLocationAspect!=null && (aspects & 2)==2){

				for(Set<XBRLFact> sFacts:byLocationAspect.values()){

					for(XBRLFact f:sFacts){

						unregisterChangeCachedHashEvent(f);
					}
				}

				byLocationAspect.clear();
			}

			if(byTypedDimensionAndMemberAspect!=null && (aspects & 0x20)==32){

				for(Map<PackStringAndFragment,Set<XBRLFactItem>> m:byTypedDimensionAndMemberAspect.values()){			

					synchronized(m){

						for(Set<XBRLFactItem> sFacts:m.values()){

							synchronized(sFacts){

								for(XBRLFact f:sFacts){

									unregisterChangeCachedHashEvent(f);
								}
							}
						}
					}
				}

				byTypedDimensionAndMemberAspect.clear();
			}

			if(factsBySimultaneousDimensions!=null){

				factsBySimultaneousDimensions.clear();
			}
		} //sync(LCK_byAnyAspect)
	}
	
	/**
	 * Clear all recursively the internal caches, including listeners created. <br/>
	 */
	public void clear(){		
		
		// The dts listener must be detached before dts is set to null, because
		// unregisterXBRLTableFactsListener does nothing without dts. The dimension default and
		// typed-dimension caches are kept.
		unregisterXBRLTableFactsListener();
		
		clearFacts();				
		
		externalResolver = null;
		
		dts=null;

	}

	
	
	/**
	 * Please refer to bath related cached Map structures like [ QName dimension | Set<XBRLFactItem> ] for pre conditions and post conditions on adds.
	 * 
	 * @param xbrlFact
	 * @return
	 *   new dimension/member scanned and facts added to the cache instance 
	 */
	private boolean doExplicitDimensionAspect(XBRLFact xbrlFact,boolean add){
			
		boolean bChanged=false;
		
		// Without dts there is no dimensions processor to ask, so nothing is indexed and false is
		// returned.
		if(dts==null){
			
			return bChanged;
		}
				
		if(xbrlFact instanceof XBRLFactItem){
			
			XBRLFactItem i=(XBRLFactItem)xbrlFact;
			
			FContext c=new FContext(i);
		
			// Reuses the container's registered 'XBRLDimensions' processor, or creates one if none
			// is registered. Creation failures are rethrown as unchecked RuntimeExceptions.
			XDTProcessor pXDT=(XDTProcessor)dts.getProcessor("XBRLDimensions");
			
			if(pXDT==null){
			
				try {
					pXDT=XDTProcessor.create(dts);
				} catch (LicenseVerificationException e) {
			
					throw new RuntimeException(e);
				} catch (XBRLValidationException e) {
			
					throw new RuntimeException(e);
				}				
			}
			
			// Builds the default-member cache once, before getDimensionsWithDefaults is read
			// further down.
			prepareExplicitDimensionCache(pXDT);
							
			XDTPrimaryItem pi=pXDT.getPrimaryItem(xbrlFact.getNodeName());
		
			Set<QName> ssQNDims=new LinkedHashSet<QName>();
			
			// When the primary item is unknown to the processor, only the context's dimensions of
			// type 1 (explicit) are indexed, each under the member QName found in the context.
			if(pi==null){
			
				for(QName qnSsDims:c.getDimensions()){
				
					if(pXDT.getDimension(qnSsDims).getDimensionType()==1){

						bChanged|=storeForExplicitDimension(qnSsDims,c.getDimension(qnSsDims).getQNameValue(),i,add);

						ssQNDims.add(qnSsDims);					
					}
				}
			}else{			
			
				// For a known primary item, every explicit dimension of all its hypercubes is
				// indexed under its context member, or under the dimension's default when the
				// context has none. A dimension with neither is skipped.
				for(QName qnAllDims:GeneralIterable.asIterator(pi.allDimensionsInAllHypercubes())){

					if(pXDT.getDimension(qnAllDims).getDimensionType()==1){	

						// caution! make sure that this goes well on several null cases!
						
						XMLFragment xf=c.getDimension(qnAllDims);
						QName qnMember=null;
						if(xf!=null){
							qnMember=xf.getQNameValue();
						}

						if(qnMember==null){

							qnMember=pXDT.getDimension(qnAllDims).getDefault();
						}

						if(qnMember!=null){	

							bChanged|=storeForExplicitDimension(qnAllDims,qnMember,i,add);

							ssQNDims.add(qnAllDims);
						}
					}
				}			
			}
			
			// Every explicit dimension with a default that the steps above did not touch also gets
			// the fact under its default member. Example: dimension D with default m0, absent from
			// both the fact's context and its hypercubes, stores the fact under (D, m0). Queries
			// that compileSeach seeds with defaults therefore find facts that never mention D.
			for(Map.Entry<QName, DimensionAndMemberQNamesPair> e:getDimensionsWithDefaults().entrySet()){
				
				  if(!ssQNDims.contains(e.getKey())){
					  
					  
					  bChanged|=storeForExplicitDimension(e.getKey(),e.getValue().getMember(),i,add);				
				 }
			}
			
			// The footprint is rebuilt on every add, replacing any earlier one for the same fact,
			// and dropped on a delete.
			if(add){
				factsBySimultaneousDimensions.put(i, new DimensionsFootPrint(i));
			}else{
				factsBySimultaneousDimensions.remove(i);
			}
		}
	
		return bChanged;
	}

	/**
	 * Note: the "typed" part is achieved when second index ( member,{collection }) is
	 * set to the dimension instance (XMLFragment dimension), 
	 * 
	 * @param xbrlFact
	 * @return
	 *  new dimension/member(dimension instance) scanned and facts added to the cache instance 
	 */
	private boolean doTypedDimensionAspect(XBRLFact xbrlFact,boolean add){
		
		boolean bChanged=false;
		
		if(xbrlFact instanceof XBRLFactItem){			
		
			XBRLFactItem i=(XBRLFactItem)xbrlFact;
			
			FContext c=new FContext(i);

			DTSContainer tContainer=i.getContainer();
	
			try {
				
				// Unlike the explicit indexer, this one gets its processor from the fact's own
				// container through create, so it does not depend on dts.
				XDTProcessor pXDT=XDTProcessor.create(tContainer);
	
				XDTPrimaryItem pi=pXDT.getPrimaryItem(xbrlFact.getNodeName());
								
				Set<QName> ssQNDims=new LinkedHashSet<QName>();
				
				if(pi!=null){				
								
					// Typed (type 2) hypercube dimensions present in the context are stored under
					// the first element of their context fragment. Typed dimensions have no
					// default member here, so absent ones are skipped.
					for(QName qnAllDims:GeneralIterable.asIterator(pi.allDimensionsInAllHypercubes())){
											
						if( pXDT.getDimension(qnAllDims).getDimensionType() == 2 &&
							!ssQNDims.contains(qnAllDims)
						  ){
						
							XMLFragment xfDim=c.getDimension(qnAllDims);
							
							XMLFragment qnMember=null;
								
							if(xfDim!=null){
								
								qnMember=xfDim.getNthElement(0);
							}
							
							if(qnMember!=null){							
								
								bChanged|=storeForTypedDimension(qnAllDims,qnMember,i,add);
								
								ssQNDims.add(qnAllDims);
							}
						}
					}
				}
				
				// Then come the typed dimensions in the context that the hypercube pass did not
				// record; ssQNDims keeps a dimension from being stored twice.
				for(QName qnSsDims:c.getDimensions()){
					
					/**
					 * Note: typed dimensions reported in the context but not reached through the
					 * hypercubes of the primary item are indexed too.
					 */
					
					XDTDimension t=pXDT.getDimension(qnSsDims);
					
					if(t!=null && 						
						t.getDimensionType() == 2 &&
						!ssQNDims.contains(qnSsDims)
					  ){
						
						bChanged|=storeForTypedDimension(qnSsDims,
										c.getDimension(qnSsDims).getNthElement(0),
										i,
										add);

						ssQNDims.add(qnSsDims);					
					}
				}
			} catch (LicenseVerificationException e) {
			
				// Processor failures are rethrown as XBRLRuntimeException, with the license
				// failure wrapped together with the text '(no file)'.
				throw new XBRLRuntimeException(FactsListClassifier.class.getSimpleName(),new XBRLValidationExceptionEncapsulateLicenseVerificationException(e,
						                                                                                                                                    "(no file)"));
			} catch (XBRLValidationException e) {
			
				throw new XBRLRuntimeException(FactsListClassifier.class.getSimpleName(),e);
			}
			
			// Rewrites the footprint that doExplicitDimensionAspect also writes; both build it
			// from the same fact with the same constructor.
			if(add){
				factsBySimultaneousDimensions.put(i, new DimensionsFootPrint(i));
			}else{
				factsBySimultaneousDimensions.remove(i);
			}
		}
		
		return bChanged;
	}
	
	/**
	 * Items only. The key is the context's entity, and the comparator on byEntityAspect merges
	 * entities with equal scheme and identifier.
	 */
	private boolean doEntityAspect(XBRLFact xbrlFact,boolean add){
		
		if(xbrlFact instanceof XBRLFactItem){
			
			XBRLFactItem fi=(XBRLFactItem)xbrlFact;
			
			return storeForEntity(fi.getContext().getEntity(),fi,add);
		}
		
		return false;

	}

	/**
	 * Numeric facts only, keyed by their unit; any other fact returns false.
	 */
	private boolean doUnitAspect(XBRLFact xbrlFact,boolean add){

		if(xbrlFact instanceof XBRLFactNumeric){
			
			XBRLFactNumeric f=(XBRLFactNumeric)xbrlFact;
			
			return storeForUnit(f.getUnit(),f,add);
		}
		
		return false;
	}

	/**
	 * Items only, keyed by the period of their context.
	 */
	private boolean doPeriodAspect(XBRLFact xbrlFact,boolean add){

		if(xbrlFact instanceof XBRLFactItem){
						
			XBRLFactItem fi=(XBRLFactItem)xbrlFact;
			
			return storeForPeriod(fi.getContext().getPeriod(),fi,add);
		}

		return false;
	}

	/**
	 * Items only, keyed by the context object; used only when bit 2048 is in the mask.
	 */
	private boolean doContextAspect(XBRLFact xbrlFact,boolean add){
		
		if(xbrlFact instanceof XBRLFactItem){
			
			XBRLFactItem fi=(XBRLFactItem)xbrlFact;
			
			return storeForContext(fi.getContext(),fi,add);
		}

		return false;

	}
	
	/**
	 * 
	 * @param qnDimension
	 * @param qnMember
	 * @param xbrlFact
	 * @param add
	 * @return
	 */
	private boolean storeForExplicitDimension(QName qnDimension,QName qnMember,XBRLFactItem xbrlFact,boolean add){
				
		// Creates the dimension's member map on first use. The member map is a LinkedHashMap
		// guarded by its own monitor, while the outer map is concurrent.
		Map<QName,Set<XBRLFactItem>> v=byExplicitDimensionAndMemberAspect.get(qnDimension);				
		
		if(v==null){
			
			v=new LinkedHashMap<QName, Set<XBRLFactItem>>();
		
			byExplicitDimensionAndMemberAspect.put(qnDimension, v);
		}								
		
		/**
		 * One can decide to lock on byExplicitDimensionAndMemberAspect instead
		 */
		synchronized(v){			
          
					// Runs under the member-map lock. On delete, a missing member set means the
					// fact was never stored there, so false is returned and nothing changes.
					Set<XBRLFactItem> t=v.get(qnMember);
		
					if(t==null){
			
						if(add){
			
							t=new LinkedHashSet<XBRLFactItem>();
				
							v.put(qnMember, t);
			
						}else{
							
							return false;
						}
					}			
		
					synchronized(t){
				
						if(add){
						
							t.add(xbrlFact);
						
						}else{
							
							// remove() can miss a fact whose hashCode is no longer the one it was
							// stored under. In that case the copy keeps every element not equal to
							// the fact and replaces the set in the map; the old set t is still the
							// one locked, but later readers see the new set.
							boolean d=t.remove(xbrlFact);

							if(!d){

								Set<XBRLFactItem> sTmp=new LinkedHashSet<>(); //TODO: to check!

								for(XBRLFactItem f:t){	        									

									if(!f.equals(xbrlFact)){

										sTmp.add(f);
									}

								}	

								v.put(qnMember,sTmp);

								t=sTmp;
							}

							// Empty sets and empty dimension maps are dropped, so the key sets
							// read by getAspectDistinctValues and getAspects list only values that
							// still have facts.
							if(t.isEmpty()){
								
								v.remove(qnMember);
								
								if(v.isEmpty()){
									
									byExplicitDimensionAndMemberAspect.remove(qnDimension);
								}								
							}
						}
					}				
				} //lock off
		
		// True for every add, and for every delete that found a set, even if the fact was not in
		// it.
		return true;
	}
	
	
	/**
	 * 
	 * Note: Deep value semantics for  {@link PackStringAndFragment byTypedDimensionAndFragmentAspects}
	 * 
	 * @param qnDimension
	 * @param qnMember
	 * @param xbrlFact
	 * @return
	 */
	private boolean storeForTypedDimension(QName qnDimension,XMLFragment qnMember,XBRLFactItem xbrlFact,boolean add){
	
		// Same layout as the explicit store but with fragment keys. The inner map is a HashMap, so
		// member order is not kept.
		Map<PackStringAndFragment,Set<XBRLFactItem>> v=byTypedDimensionAndMemberAspect.get(qnDimension);		
		
		if(v==null){
			
			v=new HashMap<PackStringAndFragment,Set<XBRLFactItem>>();
            
			byTypedDimensionAndMemberAspect.put(qnDimension, v);			
		}
		
		synchronized(v){
			
			  // Each call wraps the fragment in a new key object, so matching relies on
			  // PackStringAndFragment equality and hashCode, not on fragment identity.
			  PackStringAndFragment q=new PackStringAndFragment(qnMember);

			  Set<XBRLFactItem> t=v.get(q);
				
				if(t==null){
					
					if(add){
				
						t=new LinkedHashSet<XBRLFactItem>();
					
						v.put(q, t);
					
					}else{
						
						return false;
					}
				}			
				
				synchronized(t){
				
					if(add){
						
						t.add(xbrlFact);				
					
					}else{
							
						boolean d=t.remove(xbrlFact);

						if(!d){

							Set<XBRLFactItem> sTmp=new LinkedHashSet<>(); //TODO: to check!

							for(XBRLFactItem f:t){	        									

								if(!f.equals(xbrlFact)){

									sTmp.add(f);
								}

							}	

							v.put(q,sTmp);

							t=sTmp;
						}

						if(t.isEmpty()){
							
							v.remove(q);
							
							if(v.isEmpty()){
								
								byTypedDimensionAndMemberAspect.remove(qnDimension);
							}							
						}
					}
					
				}
				
		}
		
		return true;
	}
	
	private boolean storeForEntity(XBRLEntity e,XBRLFactItem xbrlFact,boolean add){
		
			// Unlike the dimension stores, there is no per-set lock here. addFact, addFacts and
			// delFact call this under LCK_byAnyAspect, and byEntityAspect itself is a synchronized
			// wrapper.
			Set<XBRLFactItem> s=byEntityAspect.get(e);
			
			if(s==null){
				
				if(add){
				
					s=new LinkedHashSet<XBRLFactItem>();
									
					byEntityAspect.put(e, s);
					
				}else{
					
					return false;
				}
			}
		
			if(add){
				
				s.add(xbrlFact);
			
			}else{
				
                boolean d=s.remove(xbrlFact);
                
                if(!d){

                	Set<XBRLFactItem> sTmp=new LinkedHashSet<>(); //TODO: to check!

                	for(XBRLFactItem f:s){	        									
                        
                		if(!f.equals(xbrlFact)){
        									
                			sTmp.add(f);
                		}

                	}	

                	byEntityAspect.put(e,sTmp);
                	
                	s=sTmp;
                }

				// An entity key is removed once its set is empty, so getFirstCompany only ever
				// returns an entity that has facts.
				if(s.isEmpty()){
					
					byEntityAspect.remove(e);
				}
			}
			
		return true;
	}						

	private boolean storeForUnit(XBRLUnit u,XBRLFactNumeric xbrlFactNumeric,boolean add){
		
		// The key is the XBRLUnit object, so two units share a set only when their equals and
		// hashCode agree.
		Set<XBRLFactNumeric> s=byUnitAspect.get(u);
		
		if(s==null){		
			
			if(add){
				
				s=new LinkedHashSet<XBRLFactNumeric>();
				
				byUnitAspect.put(u, s);
		
			}else{
				
				return false;
			}
		}
		
		if(add){
			
			s.add(xbrlFactNumeric);
		
		}else{
			
	         boolean d=s.remove(xbrlFactNumeric);
             
	         if(!d){

	        	 	Set<XBRLFactNumeric> sTmp=new LinkedHashSet<>(); //TODO: to check!

	        	 	for(XBRLFactNumeric f:s){	        									

	        	 		if(!f.equals(xbrlFactNumeric)){
        									
	        	 			sTmp.add(f);
	        	 		}

	        	 	}	

        	 	byUnitAspect.put(u,sTmp);
        	
        	 	s=sTmp;
	         }

			if(s.isEmpty()){
				
				byUnitAspect.remove(u);
			}
		}
			
		return true;
	}
	
	private boolean storeForPeriod(XBRLPeriod p,XBRLFactItem xbrlFact,boolean add){
		
		// Keyed on the period taken from the context; facts whose contexts yield equal periods
		// share one set.
		Set<XBRLFactItem> s=byPeriodAspect.get(p);
		
		if(s==null){
			
			if(add){
			
				s=new LinkedHashSet<XBRLFactItem>();
				
				byPeriodAspect.put(p, s);
		
			}else{
					
				return false;
			}
		}
		
		
		if(add){
			
			s.add(xbrlFact);
		
		}else{
			
	         boolean d=s.remove(xbrlFact);
             
	         if(!d){

	        	 	Set<XBRLFactItem> sTmp=new LinkedHashSet<>(); //TODO: to check!

	        	 	for(XBRLFactItem f:s){	        									

	        	 		if(!f.equals(xbrlFact)){
        									
	        	 			sTmp.add(f);
	        	 		}

	        	 	}	

        	 	byPeriodAspect.put(p,sTmp);
        	
        	 	s=sTmp;
	         }

			if(s.isEmpty()){
				
				byPeriodAspect.remove(p);
			}
		}
			
		return true;
	}
	

	private boolean storeForContext(XBRLContext c,XBRLFactItem xbrlFact,boolean add){

		// Keyed on the context; removal follows the other stores and drops the key once its set is
		// empty.
		Set<XBRLFactItem> s=byContextAspect.get(c);
		
		if(s==null){
			
			if(add){
		
				s=new LinkedHashSet<XBRLFactItem>();
				
				byContextAspect.put(c, s);
	
			}else{
				
				return false;
			}		
		}
		
		if(add){
		
			s.add(xbrlFact);
		
		}else{
			
	         boolean d=s.remove(xbrlFact);
             
	         if(!d){

	        	 	Set<XBRLFactItem> sTmp=new LinkedHashSet<>(); //TODO: to check!

	        	 	for(XBRLFactItem f:s){	        									

	        	 		if(!f.equals(xbrlFact)){
        									
	        	 			sTmp.add(f);
	        	 		}

	        	 	}	

        	 	byContextAspect.put(c,sTmp);
        	
        	 	s=sTmp;
	         }

			if(s.isEmpty()){
				
				byContextAspect.remove(c);
			}
		}
			
		return true;
	}
	
	
	/**
	 * The key is the fact's parent facts list, so a location search returns the facts whose parent
	 * is exactly that list.
	 */
	private boolean doLocationAspect(XBRLFact xbrlFact,boolean b){

		XBRLFactsList v=xbrlFact.getParentXBRLFactsList();

		return storeForLocationKey(v,xbrlFact,b);
	}
	
	
	/**
	 * Values are XBRLFact, so any kind of fact is kept here, not only items.
	 */
	private boolean storeForLocationKey(XBRLFactsList v,XBRLFact f,boolean b){
		
		Set<XBRLFact> s=byLocationAspect.get(v);
		
		if(s==null){
			
			if(b){
			
				s=new LinkedHashSet<XBRLFact>();
				
				byLocationAspect.put(v, s);
				
			}else{
				
				return false;
			}
		}
		
		if(b){
			
			s.add(f);
		
		}else{
			
	         boolean d=s.remove(f);
             
	         if(!d){

	        	 	Set<XBRLFact> sTmp=new LinkedHashSet<>(); //TODO: to check!

	        	 	for(XBRLFact ff:s){	        									

	        	 		if(!ff.equals(f)){
        									
	        	 			sTmp.add(ff);
	        	 		}

	        	 	}	

        	 	byLocationAspect.put(v,sTmp);
        	
        	 	s=sTmp;
	         }

			if(s.isEmpty()){
				
				byLocationAspect.remove(v);
			}
		}
		
		return true;
	}
	
	
	/**
	 * Keyed on the fact's element QName; like location, this indexes every kind of fact.
	 */
	private boolean doConceptAspect(XBRLFact xbrlFact,boolean b){
		
		QName concept=xbrlFact.getNodeName();

		return storeForQNameKey(concept,xbrlFact,b);
	}
	
	
	private boolean storeForQNameKey(QName concept,XBRLFact f,boolean b){

		Set<XBRLFact> s=byConceptAspect.get(concept);
		
		if(s==null){
			
			if(b){
		
				s=new LinkedHashSet<XBRLFact>();
				
				byConceptAspect.put(concept, s);
			
			}else{
				
				return false;
			}
		}
		
		if(b){
			
			s.add(f);
		
		}else{
			
	         boolean d=s.remove(f);
             
	         if(!d){

	        	 	Set<XBRLFact> sTmp=new LinkedHashSet<>(); //TODO: to check!

	        	 	for(XBRLFact ff:s){	        									

	        	 		if(!ff.equals(f)){
        									
	        	 			sTmp.add(ff);
	        	 		}

	        	 	}	

        	 	byConceptAspect.put(concept,sTmp);
        	
        	 	s=sTmp;
	         }

			if(s.isEmpty()){
				
				byConceptAspect.remove(concept);
			}
		}
		
		return true;
	}

	/**
	 * Search without a trace buffer.
	 */
	public Collection<XBRLFact> search(Collection<Object> dims) {
		
		return search(dims,null);
	}
	
	/**
	 * Sorts each criterion object into a SearchCriteria field by its runtime type. For concept,
	 * location, period, entity, unit, scenario, segment and context, a later object of the same
	 * kind overwrites an earlier one. Unknown object types, including the skip markers, are
	 * ignored inside the loop.
	 */
	public SearchCriteria compileSeach(Collection<Object> q){
		
		
        SearchCriteria s=new SearchCriteria();
		
		for(Object dob:q){
		
			if(dob instanceof QName){
				
				s.concept=(QName)dob;										
				
			}else if(dob instanceof XBRLFactsList){
				
				s.location=(XBRLFactsList)dob;
			
				
			}else if(dob instanceof DimensionAndMemberQNamesPair){

				DimensionAndMemberQNamesPair dd=(DimensionAndMemberQNamesPair)dob;

				// The first explicit pair seeds vExpDims with a copy of every dimension default,
				// which leaves the shared cache untouched and makes unmentioned dimensions still
				// require their default member. Example: defaults {D1:m0, D2:n0} and the pair
				// (D1,m5) give {D1:m5, D2:n0}.
				if(s.vExpDims==null){

					s.vExpDims=new HashMap<QName,DimensionAndMemberQNamesPair>(getDimensionsWithDefaults());	
				}
	
				if(((DimensionAndMemberQNamesPair)(dob)).getMember()!=null){

					s.vExpDims.put(((DimensionAndMemberQNamesPair)dob).getDimension(),((DimensionAndMemberQNamesPair)dob));

				}else{

					// A null member asks for facts without that dimension; searchByOmitDim applies
					// this later.
					s.vOmitDim.add(dd.getDimension());	
				}
			
			}else if(dob instanceof DimensionAndFragmentMemberPair){

				DimensionAndFragmentMemberPair dd=(DimensionAndFragmentMemberPair)dob;

				if(s.vTypedDim==null){

					s.vTypedDim= new LinkedList<DimensionAndFragmentMemberPair>();
				}
	
				// A typed pair counts only when its fragment has a node name; otherwise its
				// dimension goes to the omit list.
				if(dd.getMember()!=null && dd.getMember().getNodeName()!=null){					
					
					s.vTypedDim.add(dd);
					
				}else{
					
					s.vOmitDim.add(dd.getDimension());
				}
			
			}else if(dob instanceof XBRLPeriod){
				
				s.p=(XBRLPeriod)dob;
			
			}else if(dob instanceof XBRLEntity){

				s.e=(XBRLEntity)dob;
			
			}else if(dob instanceof XBRLUnit){
				
				s.u=(XBRLUnit)dob;			
			
			}else if(dob instanceof OCCAspectData){
				
				OCCAspectData oData=(OCCAspectData)dob;
					
				// Container code 4 fills the scenario test; any other code fills the segment test.
				if(oData.getContainer()==4){
										
					s.scenario=oData.getNodes();
				
				}else{
					
					s.segment=oData.getNodes();					
					
				}
			
			}else if(dob instanceof ExplicitDimensionAspectNode){

				// An aspect node carries only a dimension, so the resolver supplies the member
				// under code 32. A QName gives an explicit pair, while anything else, null
				// included, omits the dimension. Without a resolver the node is ignored.
				if(externalResolver!=null){
						
					ExplicitDimensionAspectNode n=(ExplicitDimensionAspectNode)dob;
			
					Object o1=externalResolver.getSelectedAspectValue(32,n.getDimension());
							
					if(o1 instanceof QName){
						
						DimensionAndMemberQNamesPair dd =new DimensionAndMemberQNamesPair(n.getDimension(),(QName)o1);
						
						if(s.vExpDims==null){
	
							s.vExpDims=new HashMap<QName,DimensionAndMemberQNamesPair>(getDimensionsWithDefaults());							
						}
						
						s.vExpDims.put(n.getDimension(), dd);					
						
					}else{
						
						s.vOmitDim.add(n.getDimension());						
					}					
				}
				
			}else if(dob instanceof TypedDimensionAspectNode){
			
				if(externalResolver!=null){
				
					TypedDimensionAspectNode n=(TypedDimensionAspectNode)dob;
		
					Object o1=externalResolver.getSelectedAspectValue(32,n.getDimension());
				
					if(o1 instanceof XMLFragment){
											
						DimensionAndFragmentMemberPair dd= new DimensionAndFragmentMemberPair(n.getDimension(),(XMLFragment)o1);
						
						if(s.vTypedDim==null){

							s.vTypedDim=new LinkedList<DimensionAndFragmentMemberPair>();
						}
						
						s.vTypedDim.add(dd);
						
					}else{
						
						s.vOmitDim.add(n.getDimension());						
					}
				}
				
			}else if(dob instanceof XBRLContext){
				
				s.context=(XBRLContext)dob;
			}
		}
		
		
		// When no explicit pair was given, vExpDims still gets every default unless
		// SKIPEXPLICITDIMTESTS is in the query. With the marker it stays null and searchByExplDim
		// does nothing.
		if(s.vExpDims==null){
			
			if(!q.contains(SKIPEXPLICITDIMTESTS)){
			
				s.vExpDims=new HashMap<QName,DimensionAndMemberQNamesPair>(getDimensionsWithDefaults());
			}
		}
		
		// In the same way, vTypedDim becomes an empty list unless SKIPTYPEDDIMTESTS is present. An
		// empty list makes searchByTypedDim drop facts that carry any typed dimension; null skips
		// that test.
		if(s.vTypedDim==null){
			
			if(!q.contains(SKIPTYPEDDIMTESTS)){

				s.vTypedDim=new LinkedList<DimensionAndFragmentMemberPair>();
			}
		}
		
		// The resolver only fills gaps: concept first, then period (asked with the concept just
		// found), then entity. Unit and location are never resolved.
		if(externalResolver!=null){
			
			if(s.concept==null){		
						
						
						Object o1=externalResolver.getSelectedAspectValue(1,null);
						
						if(o1 instanceof QName){
							
							s.concept=(QName)o1;
						}								
						
			}				

			if(s.p==null){
			
						Object o1=externalResolver.getSelectedAspectValue(16,s.concept);
						
						if(o1 instanceof XBRLPeriod){
							
							s.p=(XBRLPeriod)o1;
						}				
			}
			
			if(s.e==null){
				
						Object o1=externalResolver.getSelectedAspectValue(8,null);
						
						if(o1 instanceof XBRLEntity){
							
							s.e=(XBRLEntity)o1;
						}				
			}	
	
		}
		
		return s;
	}
		
	/**
	 * All filters share one pattern. An empty r at entry means no earlier filter has run, because
	 * each filter returns false once it leaves r empty and search stops there. So an empty r is
	 * filled from the index and a non-empty one is intersected. The trace gets ' +n' on a fill and
	 * the signed change on an intersect; 10 facts cut to 4 append ' -6'. The method returns true
	 * when the concept is unset or not indexed, meaning no constraint.
	 */
	public boolean searchByConcept(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){
		
		
					if(s.concept!=null && 
					    (aspects & 1)==1
					  ){
						
						
						/**
						 * Note: if qName is not present in Cached dataSet then no fact with that given concept
						 * exist.
						 * 
						 */
						
						if(b!=null){b.append(" By concept");}
								
						Set<XBRLFact> sConcept=byConceptAspect.get(s.concept);
						
						    if(sConcept==null){
						    	  
						    	  
						    	  if(b!=null){b.append(" none");}						    	  
						    	  
						    	  r.clear();
						    	  return false;
						    }
						
						    if(r.isEmpty()){
						    	
						    	if(b!=null){b.append(" +" + sConcept.size());}						    	
						    	
						    	r.addAll(sConcept);
						    
						    }else{
						    	
						    	int nSize=r.size();
						    	
						    	r.retainAll(sConcept);
						    	
						    	if(b!=null){b.append(" " + (r.size()-nSize));}						    	
						    	
						    }
						
						    if(r.isEmpty()){
						    	
						    	return false;
						    }			        
						}
					
						return true;
	}
	
	/**
	 * Returns the index's own set, not a copy, so callers must not change it. An unknown concept
	 * or an unindexed concept aspect gives a new empty set.
	 */
	public Set<XBRLFact> getByConcept(QName q){
		
			 if((aspects & 1)==1){
					
						Set<XBRLFact> sConcept=byConceptAspect.get(q);
						
						    if(sConcept==null){
						    								    	  
						    	  return new LinkedHashSet<XBRLFact>();
						    }

						    return sConcept;
			 }
			 
			 return new LinkedHashSet<XBRLFact>(); //TODO: beware: this cost! unless returns empty
	}

	/**
	 * Union of all member sets, copied under the member-map lock; an unknown dimension gives
	 * EmptySet.
	 */
	public Set<XBRLFact> getByTypedDimension(QName d){
		
        Map<PackStringAndFragment,Set<XBRLFactItem>> med=byTypedDimensionAndMemberAspect.get(d);
        
        if(med==null){
        	
        	
        	return EmptySet.newInstance();
        }
       
        Set<XBRLFact> sTyped=null;
        
        synchronized(med){
        	
        	sTyped=new LinkedHashSet<XBRLFact>();
        	
            for(Set<XBRLFactItem> s:med.values()){

                   sTyped.addAll(s);					
            }
        }
        
        return sTyped;		
	}			
	
	/**
	 * Explicit counterpart: the union of every member's facts for the dimension, copied under the
	 * member-map lock.
	 */
	public Set<XBRLFact> getByExplicitDimension(QName d){
		
        Map<QName,Set<XBRLFactItem>> med=byExplicitDimensionAndMemberAspect.get(d);
        
        if(med==null){
        	
        	
        	return EmptySet.newInstance();
        }
        
        Set<XBRLFact> sExplicit=null;
        
        synchronized(med){
        	
        	sExplicit=new LinkedHashSet<XBRLFact>();
        	
            for(Set<XBRLFactItem> s:med.values()){

                   sExplicit.addAll(s);					
            }
        }
        
        return sExplicit;		
		
	}
	
	/**
	 * Counts the distinct members that have facts for the dimension, not the facts.
	 */
	public int lenByExplicitDimension(QName d){
		
        Map<QName,Set<XBRLFactItem>> med=byExplicitDimensionAndMemberAspect.get(d);
        
        if(med!=null){
            
            return med.size();
        	
        }
        
        return 0;
	}
	
	/**
	 * Copy of one member's set. An unknown member gives a new empty set and an unknown dimension
	 * gives EmptySet.
	 */
	public Set<XBRLFact> getByExplicitDimensionAndMember(QName d,QName m){
		
        Map<QName,Set<XBRLFactItem>> med=byExplicitDimensionAndMemberAspect.get(d);
        
        if(med==null){
        	
        	return EmptySet.newInstance();
        }
        
        synchronized(med){

        	Set<XBRLFactItem> sExplicit=med.get(m);

        	if(sExplicit==null){

        		return new LinkedHashSet<XBRLFact>();
        	}
	        
        	return new LinkedHashSet<XBRLFact>(sExplicit);
        }
	}
	
	/**
	 * Fact count for one dimension/member pair; 0 for an unknown dimension or member.
	 */
	public int lenByExplicitDimensionAndMember(QName d,QName m){
		
        Map<QName,Set<XBRLFactItem>> med=byExplicitDimensionAndMemberAspect.get(d);
        
        if(med!=null){
        
        	Set<XBRLFactItem> sExplicit=med.get(m);
        
        	if(sExplicit==null){ //prob: members can have 0 size ..
        	
        		return 0;
        	
        	}
        
        	return sExplicit.size();
        }
        
        return 0;
	}
	
	/**
	 * Active only when the context aspect (2048) is indexed, so with the default mask 63 a context
	 * criterion is ignored.
	 */
	private boolean searchByContext(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){
		

		
		if(s.context!=null && 
			    (aspects & 0x800)==2048
			  ){
		
			if(b!=null){b.append(" By context");}
			
			Set<XBRLFactItem> sCTs=byContextAspect.get(s.context);
				    
			if(sCTs==null){
				
				if(b!=null){b.append(" none");}
				
				r.clear();
				return false;
		    }	
			
			if(r.isEmpty()){
		    	
		    	   if(b!=null){b.append(" +" + sCTs.size());}
		  
		    	   r.addAll(sCTs);
		    	
			}else{

				  int nSize=r.size();
		    
				  r.retainAll(sCTs);
		    	
				  if(b!=null){b.append(" " + (r.size()-nSize));}
			}

			if(r.isEmpty()){

				return false;
			}			        
	    } 
		
		return true;
	}
	
	/**
	 * 0 for a context with no facts, or when contexts are not indexed.
	 */
	public int lenByContext(XBRLContext q){
		
	    Set<XBRLFactItem> sCTsx=byContextAspect.get(q);
			    
	    if(sCTsx!=null){
	    
	    		return sCTsx.size();
	    }
			    
	    return 0;	
	}

	

	
	
	/**
	 * AND over all pairs, defaults included, through the smallest-first intersection. Skipped when
	 * vExpDims is null or empty, or when dimensions are not indexed.
	 */
	private boolean searchByExplDim(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){

		
				    if(s.vExpDims!=null &&
				       (aspects & 0x20)==32 &&
				    	!s.vExpDims.isEmpty()
					  ){	    	

						if(b!=null){b.append(" By explt dim");}
					
						Set<XBRLFactItem> sItm=searchExplicitDimensionsAND(s.vExpDims.values());
						
						if(sItm==null){
							
							if(b!=null){b.append(" none");}
							
							r.clear();
							return false;
						}
						
						if(r.isEmpty()){
					    	
					    	if(b!=null){b.append(" +" + sItm.size());}
					    	
					    	r.addAll(sItm);
					    
					    }else{
					    	
					    	int nSize=r.size();
					    	
					    	r.retainAll(sItm);
					    	
					    	if(b!=null){b.append(" " + (r.size()-nSize));}
					    }
				    
					    if(r.isEmpty()){
					    	
					    	return false;
					    }		 					
				    }
			
			return true;
	}
	
    
	


	


	/**
	 * With a non-empty list, r is intersected with the typed AND search. With an empty list, only
	 * the items in r that carry none of the DTS's typed dimensions are kept. That branch only
	 * reads r, so when no earlier filter has filled r it stays empty and the search stops. For
	 * example, a query with only a location and no explicit defaults returns nothing unless it
	 * contains SKIPTYPEDDIMTESTS.
	 */
	private boolean searchByTypedDim(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){

		
				    if( s.vTypedDim!=null &&				       
				        (aspects & 0x20)==32
					  ){	    	

						if(!s.vTypedDim.isEmpty()){
							
							if(b!=null){b.append(" By typed dim");}
							
								Set<XBRLFactItem> sItm=searchTypedDimensionsAND(s.vTypedDim);
								
								if(sItm==null){
						    	
									if(b!=null){b.append(" none");}
						    	
									r.clear();
									return false;
								}
					
								if(r.isEmpty()){
							    	
							    	if(b!=null){b.append(" +" + sItm.size());}
							    	
							    	r.addAll(sItm);
							    
							    }else{
							    	
							    	int nSize=r.size();
							    	
							    	r.retainAll(sItm);
							    	
							    	if(b!=null){b.append(" " + (r.size()-nSize));}
							    }
							    				    
						}else{

							if(b!=null){b.append(" NO typed dim");}
							
							/**
							 * TODO: not really good this! It might raise a JVM like exception ..;?
							 */
							Set<QName> vTypedDims=getCacheOfTypedDimensions();

							if(!vTypedDims.isEmpty()){

								Set<XBRLFactItem> sFactsTypedDim = new LinkedHashSet<XBRLFactItem>();

								FContext fc;

								// Only XBRLFactItem entries can be collected, so the retainAll
								// below also removes any non-item from r.
								for(XBRLFact ff:r){


									if(ff instanceof XBRLFactItem){


										fc=new FContext(((XBRLFactItem)(ff)));

										boolean bDimPresent=false;

										for(QName dim:vTypedDims){

											if(fc.getDimension(dim)!=null){
												bDimPresent=true;
												break;
											}
										}

										if(!bDimPresent){

											sFactsTypedDim.add((XBRLFactItem)ff);
										}
									}
								}


								if(r.isEmpty()){

									if(b!=null){b.append(" +" + sFactsTypedDim.size());}

									r.addAll(sFactsTypedDim);

								}else{

									int nSize=r.size();

									r.retainAll(sFactsTypedDim);

									if(b!=null){b.append(" " + (r.size()-nSize));}
								}				 					
							}
						}
						
						if(r.isEmpty()){
				    	
						   return false;
						}
				    }
				    
			return true;

	}
	
	/**
	 * Keeps the items in r whose context has none of the omitted dimensions, and removes
	 * non-items. Like the typed branch, this filter can only narrow r, never fill it.
	 */
	private boolean searchByOmitDim(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){		

		
	   if(!s.vOmitDim.isEmpty()){
					    
			   if(b!=null){b.append(" by omit dim");}
			
		       Set<XBRLFact> sFactsOmitDim = new LinkedHashSet<XBRLFact>(); 
		
		       FContext fc;
		
		       for(XBRLFact ff:r){
		    
		    	   if(ff                 instanceof XBRLFactItem){		       
		    		   
		    		   fc=new FContext(((XBRLFactItem)(ff)));		   
		    
		    		   boolean bDimPresent=false;
					
		    		   for(QName dim:s.vOmitDim){
						    	
		    			   if(fc.getDimension(dim)!=null){
							
		    				   bDimPresent=true;
		    				   break;
		    			   }
		    		   }
						
		    		   if(!bDimPresent){
		    		
		    			   sFactsOmitDim.add((XBRLFactItem)ff);
		    		   }
		    	   }
		       }
		      
		       if(r.isEmpty()){
		    	
		    	   if(b!=null){b.append(" +" + sFactsOmitDim.size());}
		    	
			       r.addAll(sFactsOmitDim);
			    
			   }else{
			    	
			      int nSize=r.size();
			    	
			      r.retainAll(sFactsOmitDim);
			    	
			      if(b!=null){b.append(" " + (r.size()-nSize));}
			   }
			
			   if(r.isEmpty()){
			    	
				   return false;
			   }
	   }
		
		return true;
	}

	
	
	/**
	 * Uses the period index, so the requested period must equal a key built from the indexed
	 * contexts.
	 */
	private boolean searchByPeriod(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){

		
				if(s.p!=null && 
			       (aspects & 0x10)==16
				  ){
					if(b!=null){b.append(" by period");}

					Set<XBRLFactItem> sPeriods=byPeriodAspect.get(s.p);						    
									    
					if(sPeriods==null){
					    
						if(b!=null){b.append(" none");}

						r.clear();
						return false;
					}
		    
					if(r.isEmpty()){
				    	
				    	if(b!=null){b.append(" +" + sPeriods.size());}

				    	r.addAll(sPeriods);
				    
				    }else{				    	
				    	int nSize=r.size();
				    	
				    	r.retainAll(sPeriods);
				    
				    	if(b!=null){b.append(" " + (r.size()-nSize));}
				    
				    }
					
			
					if(r.isEmpty()){
				    
						return false;
					}
				}
		
			return true;
	}
	
	/**
	 * Looks up by scheme and identifier only, through the byEntityAspect comparator; segment
	 * content is checked separately by searchBySegment.
	 */
	private boolean searchByEntityIdentifier(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){
		

				if(s.e!=null && 
				    (aspects & 8)==8
				 ){
					
					if(b!=null){b.append(" by entity");}

					Set<XBRLFactItem> sCompanyTuple=byEntityAspect.get(s.e);

					if(sCompanyTuple==null){
			    
						if(b!=null){b.append(" none");}

						r.clear();
						return false;
					}

					if(r.isEmpty()){

						if(b!=null){b.append(" +" + sCompanyTuple.size());}

						r.addAll(sCompanyTuple);

					}else{
						int nSize=r.size();

						r.retainAll(sCompanyTuple);

						if(b!=null){b.append(" " + (r.size()-nSize));}
					}

					if(r.isEmpty()){
			    
						return false;
					}
				}
		
			return true;

	}


	
	/**
	 * Filters only the facts already in r and cannot fill it. An item passes when nodesExists
	 * finds that the non-dimensional content of its scenario equals the requested nodes.
	 */
	private boolean searchByScenario(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){

				
				XBRLContext ctx;
				
				if(s.scenario!=null){
			
					if(b!=null){b.append(" by scenario");}
					 
					Set<XBRLFactItem> sExt=new LinkedHashSet<XBRLFactItem>();
					
					for(XBRLFact ff:r){
							
					   if(ff instanceof XBRLFactItem){
						
						   XBRLFactItem fi=(XBRLFactItem)(ff);
						
						   ctx=fi.getContext();
						
						   if(nodesExists(ctx.getScenario(),s.scenario)){
						
							  sExt.add(fi);
						   }
					   }
					}					
					
					if(r.isEmpty()){
				    	
				    	if(b!=null){b.append(" +" + sExt.size());}

				    	r.addAll(sExt);
				    
				    }else{				    	
				    	int nSize=r.size();
				    	
				    	r.retainAll(sExt);
				    
				    	if(b!=null){b.append(" " + (r.size()-nSize));}
				    
				    }
					
			
					if(r.isEmpty()){
				    
						return false;
					}
				}
		
			return true;
	}
	
	


	
	
	/**
	 * Same test as searchByScenario, applied to the segment of the context's entity.
	 */
	private boolean searchBySegment(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){
			
				
				XBRLContext ctx;
				
				if(s.segment!=null){
					
					 if(b!=null){b.append(" by segment");}

					 Set<XBRLFactItem> sExt=new LinkedHashSet<XBRLFactItem>();
					
					 for(XBRLFact ff:r){
							
					   if(ff instanceof XBRLFactItem){
						
						   XBRLFactItem fi=(XBRLFactItem)(ff);
						
						   ctx=fi.getContext();
						
						   if(nodesExists(ctx.getEntity().getSegment(),s.segment)){
						
							  sExt.add(fi);
						   }
					   }
					}					
					
					if(r.isEmpty()){
				    	
				    	if(b!=null){b.append(" +" + sExt.size());}

				    	r.addAll(sExt);
				    
				    }else{				    	
				    	
				    	int nSize=r.size();
				    	    				    	
				    	r.retainAll(sExt);
				    
				    	if(b!=null){b.append(" " + (r.size()-nSize));}
				    
				    }
					
			
					if(r.isEmpty()){
				    
						return false;
					}
				}
		
			return true;
	}
	
	
	private boolean searchByLocation(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){
		
		
				if(s.location!=null && 
				     (aspects & 2)==2
				  ){
					
					if(b!=null){b.append("By location");}
								
					Set<XBRLFact> sLocation=byLocationAspect.get(s.location);
					
					if(sLocation==null){
					    	   						    	  
				    	if(b!=null){b.append(" none");}						    	  
				    	  
				    	r.clear();
				    	return false;
					}
						
					if(r.isEmpty()){
				    	
				    	 if(b!=null){b.append(" +" + sLocation.size());}
				    	 
				    	 r.addAll(sLocation);
				    
				     }else{
				    	 
				    	 int nSize=r.size();
				    	 
				    	 r.retainAll(sLocation);
				    	 
				    	 if(b!=null){b.append(" " + (r.size()-nSize));}				    	 
				     }
						
				     if(r.isEmpty()){
				    	 
				    	 return false;
				     }			        
				}
					
				return true;
	}				
	
	
	/**
	 * Non-numeric facts are absent from the unit index, so a unit criterion removes them from r.
	 */
	private boolean searchByUnit(SearchCriteria s,Set<XBRLFact> r,StringBuilder b){
		
		
				if(s.u!=null && 
				     (aspects & 4)==4
				  ){
					
					if(b!=null){b.append(" by unit");}
						
					Set<XBRLFactNumeric> sPeriods=byUnitAspect.get(s.u);						    
									
					if(sPeriods==null){
													    	  						    	  
				    	if(b!=null){b.append(" none");}						    	  
						    	  
				    	r.clear();
				    	return false;
				    }
					
					if(r.isEmpty()){
				    	
				    	if(b!=null){b.append(" +" + sPeriods.size());}

				    	r.addAll(sPeriods);
				    
				    }else{				    	
				    	int nSize=r.size();
				    	
				    	r.retainAll(sPeriods);
				    
				    	if(b!=null){b.append(" " + (r.size()-nSize));}
				    
				    }
					
			
					if(r.isEmpty()){
				    
						return false;
					}
				}
		
			return true;
	}
	
	
	
		
	/**
	 * 
	 * 
	 * @param q
	 */
	public Collection<XBRLFact> search(Collection<Object> q, StringBuilder b){				
		
	    // Filters run in a fixed order. Concept, context and the dimension filters come first,
	    // ahead of the omit, scenario and segment filters that can only narrow r. The first filter
	    // that fails stops the chain.
	    SearchCriteria s=compileSeach(q);	
		
			
		Set<XBRLFact> r = new LinkedHashSet<XBRLFact>();
		
		boolean bMainSuccess=true;
			
		if(bMainSuccess){
			
				bMainSuccess=searchByConcept(s,r,b);
		}
	    
		if(bMainSuccess){
		    
				bMainSuccess=searchByContext(s,r,b);
		}
		
		if(bMainSuccess){
			
				bMainSuccess=searchByExplDim(s,r,b);		
		}

		if(bMainSuccess){
			
				bMainSuccess=searchByTypedDim(s,r,b);
		}
		
		if(bMainSuccess){
		
				bMainSuccess=searchByOmitDim(s,r,b);		
		}
	    
		if(bMainSuccess){
	    
				bMainSuccess=searchByPeriod(s,r,b);
		}
		
		if(bMainSuccess){
	    
			bMainSuccess=searchByEntityIdentifier(s,r,b);
		}
	   
		if(bMainSuccess){
	    
				bMainSuccess=searchByScenario(s,r,b);
		}

		if(bMainSuccess){
	    
				bMainSuccess=searchBySegment(s,r,b);
		}
		
		if(bMainSuccess){			
	
				bMainSuccess=searchByUnit(s,r,b);	
		}		
		
		if(bMainSuccess){
				
				bMainSuccess=searchByLocation(s,r,b);
		}
		
		// Fewer than two facts, or a failed chain, return the LinkedHashSet as it is; larger
		// results are copied into a SortedCollection.
		if(!bMainSuccess || r.size()<2){ 
			
			return r;
			
		}else{

			SortedCollection<XBRLFact>  sOut=new SortedCollection<XBRLFact>(
					
					                                               new Comparator<XBRLFact>() {

					                                            	   @Override
					                                            	   public int compare(XBRLFact f1, XBRLFact f2) {
							
					                                            	   // Order: sibling position first. For two items, by
					                                            	   // period: a forever period comes before any other,
					                                            	   // instants use the instant date and durations the end date. Anything
					                                            	   // else falls back to toString().
					                                            	   if(f1==f2){return 0;}
					
					                                            	   int i1=f1.getSiblingPosition();
					                                            	   int i2=f2.getSiblingPosition();
					
					                                            	   if(i1!=i2){
					
					                                            		   return i1-i2;
					                                            	   }
							
					                                            	   if(f1 instanceof XBRLFactItem && f2 instanceof XBRLFactItem){
							
					                                            		   XBRLFactItem f1i=(XBRLFactItem)(f1);
					                                            		   XBRLFactItem f2i=(XBRLFactItem)(f2);
							
					                                            		   XBRLPeriod p1=f1i.getContext().getPeriod();
					                                            		   XBRLPeriod p2=f2i.getContext().getPeriod();
							
					                                            		   if(p1.isForever()){
							
					                                            			 return -1;
							
					                                            		   }

					                                            		   if(p2.isForever()){
							
					                                            			   return 1;
							
					                                            		   }
							
					                                            		   GregorianCalendar g1=null;
					                                            		   GregorianCalendar g2=null;
							
					                                            		   if(p1.isInstant()){
					                                            			   
					                                            			   g1=p1.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);			                                            			   
						                                               }
							
					                                            		   if(p1.isDuration()){

					                                            			   g1=p1.getGregorianCalendarDate(XBRLPeriod.DATE_END);			                                            			   
					                                            		   }						
							
					                                            		   if(p2.isInstant()){
						
					                                            			   g2=p2.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
							
					                                            		   }

					                                            		   if(p2.isDuration()){

					                                            			   g2=p2.getGregorianCalendarDate(XBRLPeriod.DATE_END);							
					                                            		   }
							
					                                            		   return g1.compareTo(g2);
					                                            	   }
							
					                                            	   /**
					                                            	    * Here is the branch for cNodes, cNods equal in position, cItem-cNods comparisons etc..
					                                            	    */
					
					                                            	   int toReturn=(f1.toString().compareTo(f2.toString()));
					                                            	   
					                                            	   // Returning 1 on equal strings keeps the comparator
					                                            	   // from ever reporting two distinct facts as equal.
					                                            	   if(toReturn==0){
					                                            		   return 1;
					                                            	   }
					                                            	   
					                                            	   return toReturn; 
					                                            }
								                     }
					                                 );
			
			sOut.addAll(r);

			return sOut;			
		}	
	}

	
	/**
	 * With requested nodes, the container's children outside the xbrldi namespace must match them
	 * in count and, position by position, under s_equal2. Example: a scenario holding one xbrldi
	 * member and one other element matches a one-node request equal to that element. With no
	 * requested nodes, the result is true only when the container is absent or holds xbrldi
	 * children only.
	 */
	private boolean nodesExists(XBRLDimensionsContainer xc,XdmValue q){
		
		   if ((q!=null) && (q.size() > 0)){

			      List<XMLFragment> l=new LinkedList<XMLFragment>();

				  if(xc!=null){

					 for(XMLFragment f:GeneralIterable.asIterator(xc.getContent())){

							 if(f.getNodeName().getNamespaceURI().equals("http://xbrl.org/2006/xbrldi")){
								 continue;
							 }

							 l.add(f);
					 }
				  }

				  if(  q.size() != l.size()){
					  return false;
				  }

				  int i=0;

				  XMLFragment f0;
				  XMLFragment f1;

				  for( XdmItem item : q){

					   // Each requested item is expected to be a node whose underlying object is
					   // an XMLFragment.
					   f0=(XMLFragment)(((XdmNode)(item)).getUnderlyingNode());

					   f1=l.get(i);

					   if(            !(f0).s_equal2(f1)){
						   return false;
					   }
					   i++;
				  }

			    return true;
		   }

		   if(xc!=null){

			   for(XMLFragment f:GeneralIterable.asIterator(xc.getContent())){

				      if(  !f.getNodeName().getNamespaceURI().equals("http://xbrl.org/2006/xbrldi")){

				    	   return false;
				      }
			   }
		   }
       
		   return true;
	}	
	
	/**
	 * Built lazily from the dimensions processor: explicit dimensions that have a default, and the
	 * set of typed dimensions. Each field stays null until at least one such dimension is found,
	 * and once built it is not refreshed.
	 */
	private Map<QName,DimensionAndMemberQNamesPair> cacheDimensionAndDefaults=null;
	private Map<QName,Boolean> cacheTypedDimensions=null;
	
	/**
	 * Returns the shared cache, which callers copy before changing it. Without dts, or when no
	 * explicit dimension has a default, a fresh empty map is returned on every call and the scan
	 * repeats. Only a processor already registered as 'XBRLDimensions' is used here.
	 */
	private Map<QName,DimensionAndMemberQNamesPair> getDimensionsWithDefaults(){
		
		  if(cacheDimensionAndDefaults==null){
				
				if(dts==null){
				
					return new ConcurrentHashMap<QName,DimensionAndMemberQNamesPair>();
				}
			
				XDTProcessor pXDT=(XDTProcessor)dts.getProcessor("XBRLDimensions");
			
				prepareExplicitDimensionCache(pXDT);
			
				if(cacheDimensionAndDefaults==null){
					
					return new ConcurrentHashMap<QName,DimensionAndMemberQNamesPair>();
				}
		  }
		  
		  return cacheDimensionAndDefaults;
		
	}
	
	/**
	 * Key set of the typed-dimension cache, with the same fallbacks as getDimensionsWithDefaults.
	 */
	private Set<QName> getCacheOfTypedDimensions(){
		
		  if(cacheTypedDimensions==null){
				
				if(dts==null){
				
					return EmptySet.newInstance();
				}
			
				XDTProcessor pXDT=(XDTProcessor)dts.getProcessor("XBRLDimensions");
			
				prepareTypedDimensionCache(pXDT);
			
				if(cacheTypedDimensions==null){
					
					return EmptySet.newInstance();
				}
		  }
		  
		  return cacheTypedDimensions.keySet();
		
	}	
	
	
	/**
	 * A null processor leaves the cache null. Each type 1 dimension that has a default gets a
	 * (dimension, default) pair keyed by the dimension.
	 */
	private void prepareExplicitDimensionCache(XDTProcessor pXDT){
		
		if(pXDT!=null){
			
	           if(cacheDimensionAndDefaults!=null){return;}
			
			 for(XDTDimension i:GeneralIterable.asIterator(pXDT.getDimensions())){
				
				if(i.getDimensionType()==1){

					QName qnDimension = i.getItem().getQName();

					QName qnDefault = i.getDefault();

					if(qnDefault != null){

						if(cacheDimensionAndDefaults==null){

							cacheDimensionAndDefaults=new ConcurrentHashMap<QName, DimensionAndMemberQNamesPair>();
						}

						cacheDimensionAndDefaults.put(qnDimension, new DimensionAndMemberQNamesPair(qnDimension,qnDefault));
					}
				}
			}
		}
	}
	
	/**
	 * Records each type 2 dimension. The Boolean value is always true and only the keys are read.
	 */
	private void prepareTypedDimensionCache(XDTProcessor pXDT){

		if(pXDT!=null){

			if(cacheTypedDimensions!=null){
				
				return;
			}

			for(XDTDimension i:GeneralIterable.asIterator(pXDT.getDimensions())){

				if(i.getDimensionType() == 2){
                    
					if(cacheTypedDimensions==null){
						
						cacheTypedDimensions=new ConcurrentHashMap<QName,Boolean>();
					}
					
					cacheTypedDimensions.put(i.getItem().getQName(), true);
				}
			}
		}
    }
	
		
	
	/**
	 * Set of explicit dimension/member pairs for one item, computed once at construction. For an
	 * unknown primary item it holds every context dimension with its QName value. For a known one
	 * it holds every hypercube dimension with its context member or, failing that, its default.
	 * Example: hypercube dimensions D (context member a) and E (default e0, absent from the
	 * context) give {(D,a),(E,e0)}.
	 */
	private static class DimensionsFootPrint extends HashSet<DimensionAndMemberQNamesPair>{
		
		private static final long serialVersionUID = 4762579502000225628L;

		public DimensionsFootPrint(XBRLFactItem f){
			
			 FContext c=new FContext(f);
				
			DTSContainer g=f.getContainer();
	
	        try{

	        	XDTProcessor pXDT=XDTProcessor.create(g);
	        	
	        	
				XDTPrimaryItem pi=pXDT.getPrimaryItem(f.getNodeName());

				QName qnDefault;

				if(pi==null){

					for(QName qnSsDims:c.getDimensions()){
				
						qnDefault=c.getDimension(qnSsDims).getQNameValue();
					
						this.add(new DimensionAndMemberQNamesPair(qnSsDims,qnDefault));
					}

				}else{
				
					for(QName qnAllDims:GeneralIterable.asIterator(pi.allDimensionsInAllHypercubes())){
				
						XMLFragment xf=c.getDimension(qnAllDims);
						QName qnMember=null;
					
						if(xf!=null){
							qnMember=xf.getQNameValue();
						}

						if(qnMember==null){
							qnMember=pXDT.getDimension(qnAllDims).getDefault();
						}

						if(qnMember!=null){	
							this.add(new DimensionAndMemberQNamesPair(qnAllDims,qnMember));		
						}
					}
				}
			
	        } catch (LicenseVerificationException e) {
	
	        	throw new XBRLRuntimeException(FactsListClassifier.class.getSimpleName(),new XBRLValidationExceptionEncapsulateLicenseVerificationException(e,
	        			"(no file)"));
	        } catch (XBRLValidationException e) {
	        	throw new XBRLRuntimeException(FactsListClassifier.class.getSimpleName(),e);
	        }
		}
		
		/**
		 * True when every queried pair is in the footprint, so an empty query always matches.
		 * Example: {(D,a),(E,e0)} matches [(D,a)] but not [(D,b)].
		 */
		public boolean matches(Collection<DimensionAndMemberQNamesPair> q){
			
			       return this.containsAll(q);
		}
	}

	
	/**
	 * Container-level listener. FactAdd indexes the event's new value and FactDel removes it, each
	 * only when that value is an XBRLFact; any other event is ignored.
	 */
	private class FactPropertyChangeEvent implements PropertyChangeListener{
		
		@Override
		public void propertyChange(PropertyChangeEvent evt){
	
			String p=evt.getPropertyName();
	
			if("FactAdd".equals(p)){
	
				Object oValue=evt.getNewValue();
						
				if(oValue instanceof XBRLFact){	
	
					addFact(((XBRLFact)oValue));
				}
				
			}else if("FactDel".equals(p)){
				
				Object oValue=evt.getNewValue();
						
				if(oValue instanceof XBRLFact){	
	
					delFact(((XBRLFact)oValue));
				}					
			}			
		}
	}


	/**
	 * With no indexed entity, a key is built from the platform verifier's 'Name' feature and the
	 * OEM default scheme. If that lookup throws, the stack trace is printed and null is returned.
	 */
	public CompanyKey getFirstCompany(){
		
		if(        	    byEntityAspect!=null &&
		        	        !byEntityAspect.isEmpty()
		        	       ){
		        	            
			         // The first key in comparator order has the smallest scheme, then the smallest
			         // identifier within that scheme.
			         return new CompanyKey(byEntityAspect.keySet().iterator().next());
			        	            
		}else{
			
			try {
				
				return new CompanyKey(Platform.getVerifier().getFeature("Name"),
						                                                       OEM.getStaticDefaultScheme().toString());
			} catch (LicenseVerificationException e) {
			
				e.printStackTrace();
				
				return null;
			}
		}
		
	}
	
	
	/**
	 * Returns the aspects enabled in the mask, plus one per dimension that has facts, ordered by
	 * how many distinct values each has, most first, with aspects that have none placed last.
	 * Equal non-zero counts return 1, so both aspects stay in the TreeSet. Counts are read again
	 * on each comparison, from the live indexes.
	 */
	public Iterator<Aspect> getAspectsByDistribution(){
		
		      TreeSet<Aspect> s=new TreeSet<Aspect>(
				                
				                        new Comparator<Aspect>() {

				                           @Override
				                           public int compare(Aspect o1, Aspect o2) {

				                        	   Set<?> d1=FactsListClassifier.this.getAspectDistinctValues(o1);

				                        	   Set<?> d2=FactsListClassifier.this.getAspectDistinctValues(o2);

				                        	   int s1=d1.size();
				                        	   int s2=d2.size();
				
				                        	   if(s1==0){
				                        		   if(s2==0){
				                        			   return 0;

				                        		   }else{
				                        			   return 1;
				                        		   }

				                        	   } else if(s2==0){

				                        		   return -1;

				                        	   }else if(s1==s2){

				                        		   return 1;

				                        	   }else if(s1>s2){

				                        		   return -1;

				                        	   }else{

				                        		   return 1;
				                        	   }
				                           }
				                        }
		      );

		      if((aspects & 2) ==  2){

		    	  s.add(Aspects.LOCATION);
		      }
		
		      if((aspects & 1) == 1){

		    	  s.add(Aspects.CONCEPT);
		      }

		      if((aspects & 0x10) == 16){

		    	  s.add(Aspects.PERIOD);
		      }
		
		      if((aspects & 4) == 4){

		    	  s.add(Aspects.UNIT);
		      }

		      if((aspects & 8) == 8){

		    	  s.add(Aspects.ENTITYIDENTIFIER);
		      }

		      if((aspects & 0x20) == 32){

                  for(QName q:byExplicitDimensionAndMemberAspect.keySet()){

                     s.add(new Aspect(q));
                  }
                  
                  for(QName q:byTypedDimensionAndMemberAspect.keySet()){

                      s.add(new Aspect(q));
                   }
		      }
		      
              if((aspects & 0x800) == 2048){

	    	  s.add(Aspects.CONTEXT);
	      }
		      
		      
		      return s.iterator();           
	}

	
	/**
	 * Index the facts of the list on the wanted aspects that are not indexed yet.<br/>
	 * 
	 * @param l
	 * @param nWantedAspect bit mask of aspects
	 * 
	 */
	public void addAspects(XBRLFactsList l,int nWantedAspect){
		
		 // nNewAspects ends up as nWantedAspect & ~aspects. Example: aspects 63 and wanted 2048|1
		 // give 2048, so only the context index is filled.
		 int nNewAspects=0;
		 
		 for(int i=0;i<32;i++){
			 
			 int bAspect=(1<<i);
			 
			 if((nWantedAspect & bAspect) ==  bAspect){
			 
				 if((aspects & bAspect) == 0){
					 
					 nNewAspects |= bAspect;				 
				 }
			 }			
		 }
		 
		 if(nNewAspects!=0){
	
			 // Only the facts of l are indexed on the new aspects; facts indexed earlier from
			 // other lists get none. The loop runs without LCK_byAnyAspect, and the mask is
			 // widened only after it, so a public addFact during the loop still uses the old mask.
			 for(Iterator<?> it=GeneralIterable.asIterator(l.iterator2()).iterator();it.hasNext();){
		
				 XBRLFact f=(XBRLFact)it.next();
				 
				 addFact(f,nNewAspects);
			 }
			 
			 aspects |= nNewAspects;
		 }
	}

	/**
	 * Marker types with private constructors, so the static instances are the only ones, and
	 * compileSeach looks for them in the query with contains.
	 */
	public static class SkipTypedDimTest{
		
		private SkipTypedDimTest(){}
	}

	public static class SkipExplicitDimTest{
		
		private SkipExplicitDimTest(){}
	}
}
