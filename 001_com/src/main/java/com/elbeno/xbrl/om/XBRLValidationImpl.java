/*
 * Keeps one cached validation report per object and runs the subclass's performXBRLValidation at
 * most once per plug-in processor name, merging each processor's result into that report. validate
 * hands off to mergeXBRLValidation, which calls performXBRLValidation; a flag bit blocks a nested
 * validate on the same object. invalidate drops the cached report and the record of processors,
 * then walks outward from this object. It walks up to the enclosing XBRL holder, down to facts or
 * to contexts and units, and across to child documents. Each walk has its own flag bit, so a walk
 * that loops back to an object already being walked stops there.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.util.HashMap;
import java.util.Iterator;

public abstract class XBRLValidationImpl implements XBRLValidation
{
	/**
	 * Report merged across processors. It is null until the first validation and reset to null by
	 * invalidate; it may also be the container's shared empty report.
	 */
	private XBRLValidationReport theReport = null;
	protected XBRLValidation parent;
	/**
	 * Names of the processors that have already validated this object. It is created lazily in
	 * validate and discarded on invalidation, so afterwards every processor runs again.
	 */
	private HashMap<String, Boolean> htValidationPerProcessor = null;
	
	/**
	 * The bits in flags record which recursive operation is in progress on this object, so a call
	 * that reaches the same object again returns early instead of recursing.
	 */
	private final static short OnInvalidateUpBit = 1; // 00000001
	private final static short OnInvalidateDownBit = 2; // 00000010
	private final static short OnValidationBit = 4; // 00000100
	private final static short OnInvalidateDownDocumentsBit = 8; // 00001000
	private short flags = 0;
	
	private static boolean OnInvalidateUp(XBRLValidationImpl et)
	{
		return (et.flags & OnInvalidateUpBit) == OnInvalidateUpBit;
	} 
	
	private static boolean OnInvalidateDown(XBRLValidationImpl et)
	{
		return (et.flags & OnInvalidateDownBit) == OnInvalidateDownBit;
	} 
	
	private static boolean OnValidation(XBRLValidationImpl et)
	{
		return (et.flags & OnValidationBit) == OnValidationBit;
	} 
	
	private static boolean OnInvalidateDownDocuments(XBRLValidationImpl et)
	{
		return (et.flags & OnInvalidateDownDocumentsBit) == OnInvalidateDownDocumentsBit;
	} 
	
	public XBRLValidationImpl(XBRLValidation parent)
	{
		this.parent = parent;
	}
	
	@Override
	public XBRLValidationReport getValidationReport()
	{
		return theReport;
	}
	
	@Override
	public XBRLValidationReport validate(XBRLPlugInProcessor processor)
	{
		if (htValidationPerProcessor == null)
		{
			htValidationPerProcessor = new HashMap<String, Boolean>(3);
		}
		
		// The lookup is by processor name, so two processor objects with the same name share one
		// cached result.
		Boolean bPerformedValidation = htValidationPerProcessor.get(processor.getName());
		if (bPerformedValidation != null)
		{
			// do nothing, we already calculated this validation object with this processor
			return getValidationReport();
		}
		// A nested call made while this object is already validating gets null rather than a
		// report.
		if (OnValidation(this)) return null;
		flags |= OnValidationBit;
		// assumeIfEmpty swaps an empty result for the container's shared empty report, which
		// mergeXBRLValidation later spots by identity. If performXBRLValidation throws, the
		// validation bit is cleared and the processor is not recorded.
		try
		{
			theReport = XBRLValidationReport.assumeIfEmpty(mergeXBRLValidation(processor)); // will merge with this and previous reports with other processors
		}
		finally
		{
			flags &= ~OnValidationBit;
		}
		
		htValidationPerProcessor.put(processor.getName(), true);
		
		return theReport;
	}
	
	private XBRLValidationReport mergeXBRLValidation(XBRLPlugInProcessor processor)
	{
		XBRLValidationReport report = performXBRLValidation(processor);
		// An empty result leaves theReport as it is, which may still be null.
		if (!report.isEmpty())
		{
			// The shared empty report is replaced rather than merged into, because merging would
			// write into the one instance every empty object of that container holds.
			if (theReport == XBRLValidationReport.getEmptyValidationReport(report.getContainer()))
			{
				// assume the new one
				theReport = report;
			}
			else
			{
				if (theReport == null)
				{
					// The first non-empty result starts a fresh report on the same container, and
					// merge copies its contents in.
					theReport = new XBRLValidationReport(report.getContainer());
				}
				theReport.merge(report);
			}
		}
		return theReport;
	}

	protected abstract XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor processor);

	@Override
	public void invalidate()
	{
		invalidate(Direction.ALL);
	}
	
	@Override
	public boolean invalidate(Direction direction)
	{
		// THIS clears only local state and returns true, so the other directions always go on to
		// their walks; a null or unrecognised direction returns false.
		if (Direction.THIS == direction)
		{
			internalInvalidateForAllProcessors();
			theReport = null;
			return true;
		}
		else if (Direction.DOWN == direction)
		{
			boolean b = invalidate(Direction.THIS);
			if (b)
			{
				invalidateDOWN();
			}
			return b;
		}
		else if (Direction.UP == direction)
		{
			boolean b = invalidate(Direction.THIS);
			if (b)
			{
				invalidateUP();
			}
			return b;
		}
		else if (Direction.ALL == direction)
		{
			boolean b = invalidate(Direction.THIS);
			if (b)
			{
				invalidateDOWN();
				invalidateUP();
			}
			return b;
		}
		else if (Direction.DOWN_DOCUMENTS == direction)
		{
			// DOWN_DOCUMENTS does everything ALL does, plus the walk through child documents.
			boolean b = invalidate(Direction.THIS);
			if (b)
			{
				invalidateDOWN();
				invalidateUP();
				invalidateDOWNDOCUMENTS();
			}
			return b;
		}
		return false;
	}
	
	private void internalInvalidateForAllProcessors()
	{
		if (htValidationPerProcessor != null)
		{
			htValidationPerProcessor.clear();
			htValidationPerProcessor = null;
		}
	}

	private boolean invalidateUP()
	{
		if (OnInvalidateUp(this)) return false;
		flags |= OnInvalidateUpBit;
		// default behavior
		boolean r = false;
		// Upward propagation happens only when the parent is an XMLFragment; its enclosing XBRL
		// holder is invalidated UP and continues the climb itself.
		if (parent instanceof XMLFragment)
		{
			XMLFragment parentHolder = ((XMLFragment) parent).getParentXBRL();
			if (parentHolder != null && parentHolder instanceof XBRLValidation)
			{
				r |= ((XBRLValidation)parentHolder).invalidate(Direction.UP);
			}
		}
		flags &= ~OnInvalidateUpBit;
		return r;
	}
	
	private boolean invalidateDOWN()
	{
		if (OnInvalidateDown(this)) return false;
		flags |= OnInvalidateDownBit;
		// default behavior
		boolean r = false;
		// For a facts list, each fact is invalidated DOWN and the results are OR'd into r. Results
		// from contexts and units below are ignored, so r reflects facts only.
		if (parent instanceof XBRLFactsList)
		{
			for (Iterator<XBRLFact> it = ((XBRLFactsList) parent).iterator(); it.hasNext();)
			{
				XBRLFact f = it.next();
				r |= f.invalidate(Direction.DOWN);
			}
		}
		if (parent instanceof XBRLInstance)
		{
			XBRLInstance inst = (XBRLInstance) parent;
			Iterator<XBRLContext> itContexts = inst.getInstanceRootNode().getContexts();
			while (itContexts.hasNext())
			{
				XBRLContext c = itContexts.next();
				c.invalidate(Direction.DOWN);
			}
			Iterator<XBRLUnit> itUnits = inst.getInstanceRootNode().getUnits();
			while (itUnits.hasNext())
			{
				XBRLUnit u = itUnits.next();
				u.invalidate(Direction.DOWN);
			}
		}
		flags &= ~OnInvalidateDownBit;
		return r;
	}
	
	private boolean invalidateDOWNDOCUMENTS()
	{
		if (OnInvalidateDownDocuments(this)) return false;
		flags |= OnInvalidateDownDocumentsBit;
		// default behavior
		boolean r = false;
		
		// Each child document of a DTS target is invalidated with DOWN_DOCUMENTS, so the walk
		// spreads through the whole document tree.
		if (parent instanceof XBRLHasDTSTarget)
		{
			for (Iterator<XMLDocumentURI> it = ((XBRLHasDTSTarget) parent).getChildren(); it.hasNext();)
			{
				XMLDocumentURI doc = it.next();
				r |= doc.invalidate(Direction.DOWN_DOCUMENTS);
			}
		}
		flags &= ~OnInvalidateDownDocumentsBit;
		return r;
	}

	@Override
	public boolean isOnValidation()
	{
		return OnValidation(this);
	}
}
