/*
 * Catalogue of ESEF quality checks keyed by rule code. A static block fills two ordered maps with
 * rule classes once, at class load. getQualityCheck and getIxQualityCheck build instances by
 * reflection and bind them to this library and a processor, while iterator and ixIterator walk the
 * codes in registration order and create checks lazily. Inline XBRL checks are cached per library
 * object in stateFullRules, so repeated requests return the same instance until
 * cleanStateFullRules is called.
 */
package com.elbeno.xbrl.adins.esef;

import com.elbeno.xbrl.adins.esef.validation.ESEFIxRule;
import com.elbeno.xbrl.adins.esef.validation.ESEFRule;
import com.elbeno.xbrl.adins.esef.validation.ESEF_1_1_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_1_4_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_1_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_1_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_1_3_a;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_1_3_b;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_1_4;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_3;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_4;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_6_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_6_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_7_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_2_7_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_3_1_a;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_3_1_b;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_3_1_c;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_3_1_d;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_4_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_4_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_5_1_a;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_5_1_b;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_5_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_5_3;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_5_4;
import com.elbeno.xbrl.adins.esef.validation.ESEF_2_6_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_1_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_1_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_1_5;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_2_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_2_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_2_3;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_2_4;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_2_5;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_3_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_2_a;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_2_b;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_2_c;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_2_d;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_2_e;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_3_a;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_3_b;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_4;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_5_a;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_5_b;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_5_c;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_4_6;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_5_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_RTS_Art_6_a;
import com.elbeno.xbrl.adins.esef.validation.ESEF_RTS_II_p1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_RTS_IV_p4_1;
import com.elbeno.xbrl.adins.esef.validation.ESEF_RTS_IV_p4_2;
import com.elbeno.xbrl.adins.esef.validation.ESEF_RTS_IV_p7;
import com.elbeno.xbrl.adins.esef.validation.ESEF_RTS_IV_p8;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckIx;
import com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary;
import com.elbeno.xbrl.om.quality.QualityCheckRuntimeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ESEFRulesLibrary implements QualityCheckProviderLibrary<ESEFProcessor>
{
	private static final Logger log = Logger.getLogger(ESEFRulesLibrary.class);
	
	/**
	 * Holds every registered rule by code. It is a LinkedHashMap, so getRuleCodes and iterator
	 * follow the order of the register calls below.
	 */
	private static LinkedHashMap<String, Class<? extends ESEFRule>> rulesFactories = new LinkedHashMap<String, Class<? extends ESEFRule>>();
	/**
	 * Holds the subset of rulesFactories whose classes are also ESEFIxRule, in the same order;
	 * such codes therefore sit in both maps.
	 */
	private static LinkedHashMap<String, Class<? extends ESEFIxRule>> ixRulesFactories = new LinkedHashMap<String, Class<? extends ESEFIxRule>>();

	/**
	 * Per-library cache of inline XBRL check instances by code. It is null until getIxQualityCheck
	 * first creates one, and cleanStateFullRules sets it back to null.
	 */
	private Map<String, QualityCheckIx<ESEFProcessor>> stateFullRules = null;
	
	private static void register(String ruleCode, Class<? extends ESEFRule> ruleClass)
	{
		// A repeated code replaces the earlier class and only logs an error. In a LinkedHashMap
		// the key keeps its first position.
		Class<? extends ESEFRule> oldValue =  rulesFactories.put (ruleCode, ruleClass);

		if (oldValue != null)
		{
			log.error ("Duplicate quality check: " + ruleCode);
		}		
		
		// This is checked at runtime because register accepts any ESEFRule; the unchecked cast
		// below holds once this test passes.
		if (ESEFIxRule.class.isAssignableFrom(ruleClass))
		{
			ixRulesFactories.put(ruleCode, (Class<? extends ESEFIxRule>) ruleClass);
		}
	}
	
	
	static
	{
		// These keys are the exact strings callers look rules up with. Several combine multiple
		// references in one string, so a lookup must match the text, spacing and punctuation
		// included.
		register ("1.1.1", ESEF_1_1_1.class);
		register ("RTS Annex IV Par 9, Par 10; G1.4.1; G1.4.2; G3.3.1", ESEF_1_4_1.class);
		register ("RTS Annex IV Par 2; G2.1.1", ESEF_2_1_1.class);
		register ("G2.1.2", ESEF_2_1_2.class);
		register ("G2.1.3 (1)", ESEF_2_1_3_a.class);
		register ("G2.1.3 (2)", ESEF_2_1_3_b.class);
		register ("RTS Annex IV Par 1; G2.1.4", ESEF_2_1_4.class);
		register ("G2.2.1", ESEF_2_2_1.class);
		register ("G2.2.2", ESEF_2_2_2.class);
		register ("G2.2.3", ESEF_2_2_3.class);
		register ("RTS Annex IV Par 12; G2.2.4", ESEF_2_2_4.class);
		register ("G2-2-6_1", ESEF_2_2_6_1.class);
		register ("G2-2-6_2", ESEF_2_2_6_2.class);
		register ("G2-2-7_1", ESEF_2_2_7_1.class);
		register ("G2-2-7_2", ESEF_2_2_7_2.class);
		register ("G2.3.1 (1)", ESEF_2_3_1_a.class);
		register ("G2.3.1 (2)", ESEF_2_3_1_b.class);
		register ("G2.3.1 (3)", ESEF_2_3_1_c.class);
		register ("G2.3.1 (4)", ESEF_2_3_1_d.class);
		register ("G2.4.1", ESEF_2_4_1.class);
		register ("G2.4.2", ESEF_2_4_2.class);
		register ("RTS Annex IV Par 14, G2.5.1", ESEF_2_5_1_a.class);
		register ("G2.5.1", ESEF_2_5_1_b.class);
		register ("G2.5.2", ESEF_2_5_2.class);
		register ("G2.5.3", ESEF_2_5_3.class);
		register ("G2.5.4", ESEF_2_5_4.class);
		register ("G2.6.1", ESEF_2_6_1.class);
		register ("G3.1.1", ESEF_3_1_1.class);
		register ("G3.1.2", ESEF_3_1_2.class);
		register ("G3.1.5", ESEF_3_1_5.class);
		register ("G3.2.1", ESEF_3_2_1.class);
		register ("RTS Annex IV Par 11; G3.2.2", ESEF_3_2_2.class);
		register ("G3.2.3", ESEF_3_2_3.class);
		register ("G3.2.4", ESEF_3_2_4.class);
		register ("G3.2.5", ESEF_3_2_5.class);
		register ("RTS Annex IV Par 9, Par 10; G3.3.2", ESEF_3_3_2.class);
		register ("G3.4.1", ESEF_3_4_1.class);
		register ("G3.4.2 (1)", ESEF_3_4_2_a.class);
		register ("G3.4.2 (2)", ESEF_3_4_2_b.class);
		register ("G3.4.2 (3)", ESEF_3_4_2_c.class);
		register ("G3.4.2 (4)", ESEF_3_4_2_d.class);
		register ("G3.4.2 (5)", ESEF_3_4_2_e.class);
		register ("G3.4.3 (1)", ESEF_3_4_3_a.class);
		register ("G3.4.3 (2)", ESEF_3_4_3_b.class);
		register ("G3.4.4", ESEF_3_4_4.class);
		register ("G3.4.5 (1)", ESEF_3_4_5_a.class);
		register ("RTS Annex IV Par 4; G3.4.5", ESEF_3_4_5_b.class);
		register ("RTS Annex IV Par 4; G3.4.5 (2)", ESEF_3_4_5_c.class);
		register ("RTS Annex IV Par 4,5,6", ESEF_3_4_6.class);
		register ("RTS Annex IV Par 14, G3.5.1", ESEF_3_5_1.class);
		register ("RTS Annex II Par 1", ESEF_RTS_II_p1.class);
		register ("RTS Annex IV Par 4 (a)", ESEF_RTS_IV_p4_1.class);
		register ("RTS Annex IV Par 4 (b)", ESEF_RTS_IV_p4_2.class);
		register ("RTS Annex II Par 1; RTS Annex IV Par 7", ESEF_RTS_IV_p7.class);
		register ("RTS Annex IV Par 8", ESEF_RTS_IV_p8.class);
		register ("RTS Article 6 a)", ESEF_RTS_Art_6_a.class);
	}
	
	
	@Override
	public String getProviderName ()
	{
		return "ESEF";
	}

	@Override
	public QualityCheck<ESEFProcessor> getQualityCheck (String ruleCode, ESEFProcessor proc)
	{
		// An unknown code returns null rather than throwing.
		Class<? extends QualityCheck<ESEFProcessor>> ruleClass = (Class<? extends QualityCheck<ESEFProcessor>>) rulesFactories.get (ruleCode);
		if (ruleClass == null) {
			return null;
		}
		
		try
		{
			// If this code's inline XBRL check is already cached, that shared instance is returned
			// so the state it has gathered is kept. The proc argument is ignored in that case.
			if (this.stateFullRules != null)
			{
				QualityCheckIx<ESEFProcessor> check = this.stateFullRules.get(ruleCode);
				if (check != null)
				{
					return check;
				}
			}
				
			// Otherwise a new instance is made on every call through the no-argument constructor
			// and bound to this library and the given processor. It is not cached, even when its
			// class is an inline XBRL rule.
			ESEFRule r = (ESEFRule) ruleClass.newInstance ();
			r.setLibrary (this);
			r.setProcessor (proc);

			return r;
		}
		catch (InstantiationException e)
		{
			// Reflection failures are wrapped in an unchecked QualityCheckRuntimeException whose
			// message is the localized pattern filled in with the rule code.
			throw new QualityCheckRuntimeException (String.format(Messages.getString("ESEFQualityCheckLibrary.getQualityCheck"), ruleCode), e);
		}
		catch (IllegalAccessException e)
		{
			throw new QualityCheckRuntimeException (String.format(Messages.getString("ESEFQualityCheckLibrary.getQualityCheck"), ruleCode), e);
		}
	}
	
	public QualityCheckIx<ESEFProcessor> getIxQualityCheck (String ruleCode, ESEFProcessor proc)
	{
		// Only codes whose class is an ESEFIxRule are found here; any other code returns null.
		Class<? extends QualityCheckIx<ESEFProcessor>> ruleClass = (Class<? extends QualityCheckIx<ESEFProcessor>>) ixRulesFactories.get (ruleCode);
		if (ruleClass == null) {
			return null;
		}
		
		try
		{
			QualityCheckIx<ESEFProcessor> check = null;
			
			if (this.stateFullRules != null)
			{
				check = this.stateFullRules.get(ruleCode);
			}
				
			// On a cache miss the check is created, bound and stored. A later call for the same
			// code on this library returns that object even with another processor: calling with
			// proc A and then proc B yields the instance bound to A both times.
			if (check == null)
			{
				check = (ESEFIxRule) ruleClass.newInstance ();
				check.setLibrary (this);
				check.setProcessor (proc);

				// create the map
				if (stateFullRules == null)
				{
					// The map is created lazily on first use, which is why both getters test it
					// for null first.
					this.stateFullRules = new HashMap<>();
				}
				
				this.stateFullRules.put(ruleCode, check);
			}
			
			return check;
		}
		catch (InstantiationException e)
		{
			throw new QualityCheckRuntimeException (String.format(Messages.getString("ESEFQualityCheckLibrary.getQualityCheck"), ruleCode), e);
		}
		catch (IllegalAccessException e)
		{
			throw new QualityCheckRuntimeException (String.format(Messages.getString("ESEFQualityCheckLibrary.getQualityCheck"), ruleCode), e);
		}
	}


	@Override
	public XBRLValidationReport validate (ESEFProcessor proc)
	{
		// Always throws. Checks are obtained one by one through getQualityCheck, getIxQualityCheck
		// or the iterators instead.
		throw new RuntimeException ("Do not call this method");
	}


	@Override
	public String[] getRuleCodes ()
	{
		// Returns a fresh array in registration order, so callers may alter it without touching
		// the registry.
		return rulesFactories.keySet ().toArray (new String[0]);
	}

	public String[] getIxRuleCodes ()
	{
		return ixRulesFactories.keySet ().toArray (new String[0]);
	}
	
	public Iterator<QualityCheck<ESEFProcessor>> iterator (final ESEFProcessor proc)
	{
		return new Iterator<QualityCheck<ESEFProcessor>> ()
		{
			// The key iterator runs over the static map, which is written only during class
			// initialisation, so iteration never meets concurrent changes. Each call to next
			// builds its check through getQualityCheck.
			Iterator<String> keysIter = rulesFactories.keySet ().iterator ();

			@Override
			public boolean hasNext ()
			{
				return keysIter.hasNext ();
			}

			@Override
			public QualityCheck<ESEFProcessor> next ()
			{
				String key = keysIter.next ();
				return getQualityCheck (key, proc);
			}

			@Override
			public void remove ()
			{
				throw new UnsupportedOperationException ();
			}
		};
	}
	
	public Iterator<QualityCheckIx<ESEFProcessor>> ixIterator (final ESEFProcessor proc)
	{
		return new Iterator<QualityCheckIx<ESEFProcessor>> ()
		{
			// Walks only the inline XBRL codes. Because next goes through getIxQualityCheck, it
			// fills stateFullRules, and a second pass returns the same instances.
			Iterator<String> keysIter = ixRulesFactories.keySet ().iterator ();

			@Override
			public boolean hasNext ()
			{
				return keysIter.hasNext ();
			}

			@Override
			public QualityCheckIx<ESEFProcessor> next ()
			{
				String key = keysIter.next ();
				return getIxQualityCheck (key, proc);
			}

			@Override
			public void remove ()
			{
				throw new UnsupportedOperationException ();
			}
		};
	}
	
	public void cleanStateFullRules()
	{
		// Clearing and dropping the map makes the next getIxQualityCheck create fresh instances
		// bound to the processor it is given. Until that happens, getQualityCheck returns new,
		// uncached instances for those codes.
		if (this.stateFullRules != null)
		{
			this.stateFullRules.clear();
			this.stateFullRules = null;
		}
	}

}
