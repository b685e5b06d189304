/*
 * Collects the output of a validation run for one DTSContainer: exceptions, inconsistencies,
 * assertion results and a formula-generated instance. Each collection is created lazily as a
 * concurrent collection. A static map, guarded by one lock, holds one shared empty report per
 * container. That entry is dropped by property-change listeners once the container's status
 * becomes LOADED or CLEARING. merge folds another report into this one, and assumeIfEmpty swaps an
 * empty report for the shared one. Adding an exception or a non-warning inconsistency also pulls
 * what the container's XBRLSchemaErrorListener has gathered into this report.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.gui.interfaces.XBRLValidationReportSerializer;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyXMLWarning;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.util.EmptyIterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.namespace.QName;

import net.sf.saxon.lib.UnfailingErrorListener;

public class XBRLValidationReport implements Serializable
{
	private static final long serialVersionUID = -5672983435396410383L;
	
	/**
	 * Null until the first add. The set is backed by a ConcurrentHashMap, so entries that are
	 * equal collapse into one, and iteration stays valid while other threads add or remove.
	 */
	private Set<XBRLInconsistency> vInconsistencies = null;
	private Set<XBRLValidationException> vExceptions = null;
	/**
	 * Transient, like assertionResults, so both fields come back null after Java deserialization.
	 */
	private transient XBRLInstance formulaGeneratedInstance = null;
	private DTSContainer dts;
	
	private transient Collection<XBRLAssertionResult> assertionResults = null;
	
	
	private static final Object LCK_emptyValidationReport = new Object();
	/**
	 * Lazily created and set back to null when its last entry is removed; every access holds
	 * LCK_emptyValidationReport.
	 */
	private static HashMap<DTSContainer,XBRLValidationReport> emptyValidationReportByDTS = null;

	
	public enum ReportParts
	{
		ERRORS,
		INCONSISTENCIES,
		ASSERTIONS
	}
	
	
	/**
	 * Used only for shared empty reports; getEmptyValidationReport sets the container right after.
	 */
	private XBRLValidationReport()
	{
	}
	
	public XBRLValidationReport(DTSContainer dts)
	{
		setContainer(dts);
	}
	
	/**
	 * Returns the same instance for a container on every call until that container reaches LOADED
	 * or CLEARING. At that point the listeners remove the entry and detach its container, so the
	 * next call builds and registers a new instance.
	 */
	public static XBRLValidationReport getEmptyValidationReport(final DTSContainer dts)
	{
		synchronized (LCK_emptyValidationReport)
		{
			if (emptyValidationReportByDTS == null)
			{
				emptyValidationReportByDTS = new HashMap<DTSContainer,XBRLValidationReport>();
			}
			XBRLValidationReport r = emptyValidationReportByDTS.get(dts);
			if (r == null)
			{
				r = new XBRLValidationReport();
				r.setContainer(dts);
				emptyValidationReportByDTS.put(dts, r);
				
				final PropertyChangeListener onLoaded = new PropertyChangeListener()
				{
					
					@Override
					public void propertyChange(PropertyChangeEvent event)
					{
						if (dts.getStatus() == DTSContainer.Status.LOADED)
						{
							// Only this listener is removed on LOADED; onClearing stays registered
							// on the container.
							dts.removePropertyChangeListener("STATUS_CHANGED", this);
							synchronized (LCK_emptyValidationReport)
							{
							
							if (emptyValidationReportByDTS != null)
							{
								// it could be null if already reset
								
								XBRLValidationReport r2 = emptyValidationReportByDTS.get(dts);
								if (r2 != null)
								{
									// The old shared instance loses its container, so holders of
									// it get null from getContainer, and serialize does nothing
									// for it.
									r2.setContainer(null);
								}
								emptyValidationReportByDTS.remove(dts);
								if (emptyValidationReportByDTS.size() == 0)
								{
									emptyValidationReportByDTS = null;
								}
							}
							}
						}
					}
				};
				PropertyChangeListener onClearing = new PropertyChangeListener()
				{
					
					@Override
					public void propertyChange(PropertyChangeEvent event)
					{
						if (dts.getStatus() == DTSContainer.Status.CLEARING)
						{
							dts.removePropertyChangeListener("STATUS_CHANGED", this);
							// On CLEARING both listeners are removed, so neither can fire again
							// for this container.
							dts.removePropertyChangeListener("STATUS_CHANGED", onLoaded);
							synchronized (LCK_emptyValidationReport)
							{
							
							if (emptyValidationReportByDTS != null)
							{
								// it could be null if already reset
								
								XBRLValidationReport r2 = emptyValidationReportByDTS.get(dts);
								if (r2 != null)
								{
									r2.setContainer(null);
								}
								emptyValidationReportByDTS.remove(dts);
								if (emptyValidationReportByDTS.size() == 0)
								{
									emptyValidationReportByDTS = null;
								}
							}
							}
						}
					}
				};
				
				dts.addPropertyChangeListener("STATUS_CHANGED", onLoaded);
				dts.addPropertyChangeListener("STATUS_CHANGED", onClearing);
			}
			return r;
		}
	}
	
	public void setContainer(DTSContainer dts)
	{
		this.dts = dts;
	}
	
	private synchronized Set<XBRLInconsistency> getInconsistenciesHs()
	{
		// Synchronized so that two threads calling this at once cannot each create a separate set.
		if ( vInconsistencies == null ) vInconsistencies = Collections.newSetFromMap(new ConcurrentHashMap<XBRLInconsistency, Boolean>());
		return vInconsistencies;
	}
	
	private synchronized Set<XBRLValidationException> getExceptionsHs()
	{
		if ( vExceptions == null ) vExceptions = Collections.newSetFromMap(new ConcurrentHashMap<XBRLValidationException, Boolean>());
		return vExceptions;
	}
	
	private synchronized Collection<XBRLAssertionResult> getAssertionResults()
	{
		if (assertionResults == null) assertionResults = new ConcurrentLinkedQueue<XBRLAssertionResult>();
		return assertionResults;
	}
	
	public synchronized XBRLValidationReport merge(XBRLValidationReport vr)
	{
		// Null, empty and self arguments leave this report unchanged. The container is never taken
		// from vr.
		if (vr == null || vr.isEmpty()) return this;
		if (vr == this) return this;
		
		if (vr.vInconsistencies != null && vr.vInconsistencies.size() > 0)
		{
			getInconsistenciesHs().addAll(vr.vInconsistencies);
		}
		if (vr.vExceptions != null && vr.vExceptions.size() > 0)
		{
			getExceptionsHs().addAll(vr.vExceptions);
		}
		if (vr.assertionResults != null && vr.assertionResults.size() > 0)
		{
			getAssertionResults().addAll(vr.assertionResults);
		}
		if (vr.formulaGeneratedInstance != null)
		{
			if (formulaGeneratedInstance == null)
			{
				// The formula instance is adopted by reference when this report has none.
				// Otherwise vr's instance is merged into the one this report already holds.
				formulaGeneratedInstance = vr.formulaGeneratedInstance;
			}
			else
			{
				formulaGeneratedInstance.merge(vr.formulaGeneratedInstance);
			}
		}
		return this;
	}
	
	/**
	 * Example: two inconsistencies with codes A and B and messages m1 and m2 throw exception code
	 * 524 with QName "A, B" and message "m1, m2". The order follows the set's iteration, not the
	 * order of insertion.
	 */
	public void inconsistenciesAsExceptions() throws XBRLValidationException
	{
		if(vInconsistencies != null && !vInconsistencies.isEmpty())
		{
			StringBuilder codes = new StringBuilder();
			StringBuilder messages = new StringBuilder();
			
			for (XBRLInconsistency inc : vInconsistencies)
			{
				if (codes.length() > 0) codes.append(", ");
				codes.append(inc.getCode());

				if (messages.length() > 0) messages.append(", ");
				messages.append(inc.getMessage());
			}
			
			throw new XBRLValidationException(524, new QName(codes.toString()) , messages.toString() );
		}
	}
	
	public void addException(XBRLValidationException e)
	{
		// Null exceptions are ignored here. addInconsistency has no such check, and the
		// ConcurrentHashMap-backed set throws NullPointerException on null.
		if (e == null) return;
		getExceptionsHs().add(e);
		
		// code 590 is not forwarded to the schema error listener
		if (e.getCode() != 590)
		{
			DTSContainer dts = getContainer();
			if (dts != null)
			{
				UnfailingErrorListener errorListener = dts.getConfiguration().getUnderlyingConfiguration().getErrorListener();
				if (errorListener instanceof XBRLSchemaErrorListener)
				{
					// pull the warnings and errors collected by the listener into this report
					XBRLSchemaErrorListener xsel = (XBRLSchemaErrorListener) errorListener;
					xsel.merge(this);
					xsel.clear();
				}
			}
		}
	}
	
	public void addInconsistency(XBRLInconsistency inc)
	{
		getInconsistenciesHs().add(inc);

		// XML warnings are stored but do not trigger the pull from the schema error listener.
		if (!(inc instanceof XBRLInconsistencyXMLWarning))
		{
			DTSContainer dts = getContainer();
			if (dts != null)
			{
				UnfailingErrorListener errorListener = dts.getConfiguration().getUnderlyingConfiguration().getErrorListener();
				if (errorListener instanceof XBRLSchemaErrorListener)
				{
					// pull the warnings and errors collected by the listener into this report
					XBRLSchemaErrorListener xsel = (XBRLSchemaErrorListener) errorListener;
					xsel.merge(this);
					xsel.clear();
				}
			}
		}
	}
	
	public void throwExceptions() throws XBRLValidationException
	{
		if (vExceptions != null && vExceptions.size() > 0)
		{
			// Throws only the first exception the set's iterator yields, which need not be the
			// first added; every exception stays in the report.
			throw vExceptions.iterator().next();
		}
	}

	public Iterator<XBRLValidationException> getExceptions()
	{
		if (vExceptions == null)
		{
			return EmptyIterator.<XBRLValidationException>newInstance();
		}
		// Iterator over the live set: later changes may or may not show up, and it never throws
		// ConcurrentModificationException.
		return vExceptions.iterator();
	}

	public Iterator<XBRLInconsistency> getInconsistencies()
	{
		if (vInconsistencies == null)
		{
			return EmptyIterator.<XBRLInconsistency>newInstance();
		}
		return vInconsistencies.iterator();
	}

	/**
	 * Also drops the container, so serialize then does nothing and adds no longer consult the
	 * error listener. formulaGeneratedInstance is kept, so isEmpty can still be false.
	 */
	public void clear()
	{
		if (vExceptions != null)
		{
			vExceptions.clear();
		}
		if (vInconsistencies != null)
		{
			vInconsistencies.clear();
		}
		if (assertionResults != null)
		{
			assertionResults.clear();
		}
		vExceptions = null;
		vInconsistencies = null;
		assertionResults = null;
		dts = null;
	}
	
	public void removeExceptions(int code)
	{
		if (vExceptions != null)
		{
			// Removing through the iterator is supported by the concurrent set view.
			Iterator<XBRLValidationException> it = vExceptions.iterator();
			while (it.hasNext())
			{
				XBRLValidationException e = it.next();
				if (e.getCode() == code)
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * Removes one exception; the concurrent set allows this while the exceptions are iterated.
	 */
	public void removeException(XBRLValidationException e)
	{
		if (vExceptions != null)
			vExceptions.remove(e);
	}

	public XBRLInstance getFormulaProcessorGeneratedInstance()
	{
		return formulaGeneratedInstance;
	}

	public void setFormulaInstance(XBRLInstance instance)
	{
		this.formulaGeneratedInstance = instance;
	}

	public DTSContainer getContainer()
	{
		return dts;
	}

	public void serialize(XBRLValidationReportSerializer r)
	{
		// A report with no container, such as one after clear or a detached shared report, is not
		// passed to the serializer.
		if (dts != null)
		{
			r.serialize(this);	
		}
	}
	
	public int getExceptionsCount()
	{
		if (vExceptions == null) return 0;
		return vExceptions.size();
	}
	
	public int getInconsistenciesCount()
	{
		if (vInconsistencies == null) return 0;
		return vInconsistencies.size();
	}

	public void addAssertionTest(XBRLAssertionResult r)
	{
		getAssertionResults().add(r);
	}

	/**
	 * Counts results with a matching ID that report isOK; getCountAssertionsNotSatisfied counts
	 * isNotOk the same way.
	 */
	public int getCountAssertionsSatisfied(String assertionID)
	{
		int count = 0;
		if (assertionResults != null)
		{
			for (XBRLAssertionResult r : assertionResults)
			{
				if (r.getAssertionID().equals(assertionID))
				{
					count += r.isOK() ? 1 : 0;
				}
			}
		}
		return count;
	}
	
	public int getCountAssertionsNotSatisfied(String assertionID)
	{
		int count = 0;
		if (assertionResults != null)
		{
			for (XBRLAssertionResult r : assertionResults)
			{
				if (r.getAssertionID().equals(assertionID))
				{
					count += r.isNotOk() ? 1 : 0;
				}
			}
		}
		return count;
	}
	
	public Collection<String> getAssertionResultIDs()
	{
		// A new HashSet with each distinct assertion ID once, in no fixed order.
		Set<String> hsStr = new HashSet<String>();
		if (assertionResults != null)
		{
			for (XBRLAssertionResult r : assertionResults)
			{
				hsStr.add(r.getAssertionID());
			}
		}
		return hsStr;
	}
	
	/**
	 * 
	 * @param report
	 * @return the report passed if not empty, otherwise the common EMPTY report
	 */
	public static XBRLValidationReport assumeIfEmpty(XBRLValidationReport report)
	{
		// Examples: a non-empty report comes back as is and null comes back null. An empty report
		// without a container comes back itself, and an empty report with container D becomes D's
		// shared empty report.
		if (report != null && !report.isEmpty()) return report;
		return report == null || report.getContainer() == null ? report : getEmptyValidationReport(report.getContainer());
	}

	public boolean isEmpty()
	{
		// A formula-generated instance alone makes the report non-empty; the container plays no
		// part.
		return 
				(vExceptions == null || vExceptions.isEmpty())
				&& (vInconsistencies == null || vInconsistencies.isEmpty())
				&& (assertionResults == null || assertionResults.isEmpty())
				&& (formulaGeneratedInstance == null);
	}

	public boolean assertionResultsAvailable()
	{
		return assertionResults != null && assertionResults.size() > 0;
	}

	public XBRLAssertionResult[] getAssertionResult(String assertionID)
	{
		ArrayList<XBRLAssertionResult> l = new ArrayList<XBRLAssertionResult>();
		if (assertionResults != null)
		{
			for (XBRLAssertionResult r : assertionResults)
			{
				if (r.getAssertionID().equals(assertionID))
				{
					l.add(r);
				}
			}
		}
		// Copies the matches into an array of exactly the right size; no match gives an empty
		// array.
		XBRLAssertionResult[] result = new XBRLAssertionResult[l.size()];
		result = l.toArray(result);
		return result;
	}
	
	@Override
	public String toString()
	{
		// Builds a summary line, then a ValidationDetail line if anything was found, then numbered
		// lists of exceptions, inconsistencies and assertions. Numbering starts at 1 in each list,
		// and a count header appears only for lists with more than one entry. With no exceptions,
		// NoErrorsOrInconsistencies is written even when inconsistencies follow.
		StringBuilder sb = new StringBuilder();
		boolean addValidationDetailText = false;
		boolean hasErrors = false;
		
		if (vExceptions != null && vExceptions.size() != 0)
		{
			addValidationDetailText = true;
			sb.append(Messages.getString("XBRLValidationReport.ErrorsFound"));
			if (vExceptions.size() == 1)
			{
				sb.append("\n");
				sb.append(Messages.getString("XBRLValidationReport.Errors1"));
			}
			else
			{
				sb.append("\n");
				sb.append(String.format(Messages.getString("XBRLValidationReport.ErrorsN"), vExceptions.size())); //$NON-NLS-1$
			}
			hasErrors = true;
		}
		else
		{
			sb.append(Messages.getString("XBRLValidationReport.NoErrorsOrInconsistencies"));
		}


		if (vInconsistencies != null && vInconsistencies.size() > 0)
		{
			addValidationDetailText = true;
			// Example: one exception and two inconsistencies give ErrorsFound, Errors1, then
			// ErrorsAndInconsistenciesn formatted with 2.
			sb.append(" ");
			if (vInconsistencies.size() == 1)
			{
				if (!hasErrors)
				{
					sb.append(Messages.getString("XBRLValidationReport.NoErrorsButInconsistencies1"));
				}
				else
				{
					sb.append(Messages.getString("XBRLValidationReport.ErrorsAndInconsistencies1"));
				}
			}
			else
			{
				if (!hasErrors)
				{
					sb.append(String.format(Messages.getString("XBRLValidationReport.NoErrorsButInconsistenciesn"), vInconsistencies.size()));
				}
				else
				{
					sb.append(String.format(Messages.getString("XBRLValidationReport.ErrorsAndInconsistenciesn"), vInconsistencies.size()));
				}
			}
		}
		
		if (addValidationDetailText)
		{
			sb.append("\n");
			sb.append(Messages.getString("XBRLValidationReport.ValidationDetail"));
		}
		
		if (vExceptions != null && vExceptions.size() > 0)
		{
			sb.append("\n");
			if (vExceptions.size() > 1)
			{
				sb.append(String.format(Messages.getString("XBRLValidationReport.ErrorDetails"), vExceptions.size()));
			}
			int count = 1;
			for (XBRLValidationException i : vExceptions)
			{
				sb.append("\n" + count + ") ");
				sb.append(i.getMessage());
				count++;
			}
		}

		if (vInconsistencies != null && vInconsistencies.size() > 0)
		{
			sb.append("\n");
			if (vInconsistencies.size() > 1)
			{
				sb.append(String.format(Messages.getString("XBRLValidationReport.InconsistencyDetails"), vInconsistencies.size()));
			}
			int count = 1;
			for (XBRLInconsistency x : vInconsistencies)
			{
				sb.append("\n" + count + ") ");
				sb.append(x.getMessage());
				count++;
			}
		}

		if (assertionResults != null && assertionResults.size() > 0)
		{
			sb.append("\n");
			if (assertionResults.size() > 1)
			{
				sb.append(String.format(Messages.getString("XBRLValidationReport.AssertionDetails"), assertionResults.size()));
			}

			int count = 1;
			for (XBRLAssertionResult y : assertionResults)
			{
				String code = y.getCustomCode();
				sb.append("\n");
				sb.append(count);
				sb.append(") ");
				// An assertion's custom code, when present, goes between spaces before its
				// message.
				if (code != null)
				{
					sb.append(" ");
					sb.append(code);
					sb.append(" ");
				}
				sb.append(y.getMessage());
				count++;
			}
		}

		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		// The formula instance is left out here and in equals, so reports that differ only in it
		// hash and compare alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((assertionResults == null) ? 0 : assertionResults.hashCode());
		result = prime * result + ((dts == null) ? 0 : dts.hashCode());
		result = prime * result + ((vExceptions == null) ? 0 : vExceptions.hashCode());
		result = prime * result + ((vInconsistencies == null) ? 0 : vInconsistencies.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XBRLValidationReport))
			return false;
		XBRLValidationReport other = (XBRLValidationReport) obj;
		// ConcurrentLinkedQueue keeps Object.equals, so two assertion queues match only when they
		// are the same object. Distinct reports can therefore be equal only when both lack an
		// assertion queue.
		if (assertionResults == null)
		{
			if (other.assertionResults != null)
				return false;
		}
		else if (!assertionResults.equals(other.assertionResults))
			return false;
		if (dts == null)
		{
			if (other.dts != null)
				return false;
		}
		else if (!dts.equals(other.dts))
			return false;
		if (vExceptions == null)
		{
			if (other.vExceptions != null)
				return false;
		}
		else if (!vExceptions.equals(other.vExceptions))
			return false;
		if (vInconsistencies == null)
		{
			if (other.vInconsistencies != null)
				return false;
		}
		else if (!vInconsistencies.equals(other.vInconsistencies))
			return false;
		return true;
	}

}
