/*
 * Process-wide collector of ESEF pre-validation messages, grouped by rule code. A single instance
 * fronts a static concurrent map from each code to a list of messages. addInconsistency appends to
 * that list, getRuleCodes and getRuleInconsistencies read from the map, and clearErrors drops one
 * code's messages.
 */
package com.elbeno.xbrl.adins.esef;

import com.elbeno.xbrl.util.EmptyList;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ESEFPreValidation
{
	private static ESEFPreValidation instance = new ESEFPreValidation();
	
	private static Map<String, List<String>> storedErrors = new ConcurrentHashMap<String, List<String>>();
	
	public static ESEFPreValidation getInstance() {
		return instance;
	}

	private ESEFPreValidation() {}

	public void addInconsistency(String code, String msg)
	{
		List<String> messages = storedErrors.get(code);
		if (messages == null)
		{
			// The class-level lock plus a second lookup ensure that two threads adding the first
			// message for the same code share one list, rather than one thread's list being lost.
			synchronized (ESEFPreValidation.class)
			{
				messages = storedErrors.get(code);
				if (messages == null)
				{
					messages = new LinkedList<String>();
					storedErrors.put(code, messages);
				}
			}
		}
		
		// Each LinkedList is guarded by its own monitor, which readers also take before copying
		// it.
		synchronized (messages)
		{
			messages.add(msg);
		}
	}
	
	
	public Set<String> getRuleCodes()
	{
		// Returns a read-only view of the live key set, so codes added or cleared later show
		// through it.
		return Collections.unmodifiableSet(storedErrors.keySet());
	}
	
	public List<String> getRuleInconsistencies(String code)
	{
		List<String> messages = storedErrors.get(code);
		if (messages == null)
		{
			return EmptyList.newInstance();
		}
		else
		{
			synchronized (messages)
			{
				// Returns a read-only snapshot copy, so later additions do not appear in it; an
				// unknown code gets EmptyList.newInstance() instead.
				return Collections.unmodifiableList(new LinkedList<String>(messages));
			}
		}
	}
	
	public void clearErrors(String code)
	{
		storedErrors.remove(code);
	}

}
